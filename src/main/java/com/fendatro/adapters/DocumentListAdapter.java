/*
 * Shows documents from a JSON array, each row with a name, an optional description and a download
 * control. A tap on the download control hands the row's whole JSON object to the registered
 * listener; the adapter itself fetches nothing. notifyList swaps in a new array and rebinds every
 * row.
 */
package com.fendatro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.R;
import com.fendatro.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private JSONArray item;
    private final Context context;
    /**
     * Must be set before the user taps download, since the click handler calls it directly.
     */
    private OnClickListener onClickListener;

    public DocumentListAdapter(Context context, JSONArray item) {
        this.item = item;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_document, parent, false);

        return new RecyclerViewHolders(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        final RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;

        try {

            // "name" is required: if it is missing, getString throws, the description and click
            // listener are not set for this row, and the trace is logged.
            final JSONObject jsonObject = item.getJSONObject(position);
            recyclerViewHolders.itemListDocumentNameTV.setText(jsonObject.getString("name"));
            // A missing "description" shows empty, so a recycled holder's old description and
            // listener do not stay.
            recyclerViewHolders.itemListDocumentDescTV.setText(jsonObject.optString("description"));

            // Only the download text is clickable; the rest of the row gets no listener from this
            // adapter.
            recyclerViewHolders.itemListDocumentDownloadTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onClickListener.onSelect(jsonObject);

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return item.length();
    }

    /**
     * Keeps the given array itself; getItemCount reads its length from then on.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {

        TextView itemListDocumentNameTV, itemListDocumentDescTV, itemListDocumentDownloadTV;

        RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListDocumentNameTV = itemView.findViewById(R.id.itemListDocumentNameTV);
            itemListDocumentDescTV = itemView.findViewById(R.id.itemListDocumentDescTV);
            itemListDocumentDownloadTV = itemView.findViewById(R.id.itemListDocumentDownloadTV);

        }
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {

        void onSelect(JSONObject data);

    }

}
