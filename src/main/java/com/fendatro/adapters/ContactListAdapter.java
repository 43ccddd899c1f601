/*
 * Shows contacts from a JSON array as a name and a call button, limited to the first two rows
 * while collapsed. The name is first_name plus last_name when the latter is present and non-empty.
 * Tapping the call button reads the row's "phone_number" and passes it to the listener.
 * setCollapsed switches between the short and the full list and rebinds.
 */
package com.fendatro.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.R;
import com.fendatro.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private JSONArray item;
    private OnSelectListener onSelectListener;
    /**
     * Starts true, so a new adapter shows at most the first two contacts until setCollapsed(false)
     * is called.
     */
    private boolean isCollapsed = true;

    public ContactListAdapter(JSONArray item) {
        this.item = item;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_contact, parent, false);

        return new RecyclerViewHolders(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        final RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;

        try {

            final JSONObject jsonObject = item.getJSONObject(position);
            // A missing first name reads as empty, so the row and its call button still bind.
            String name = jsonObject.optString("first_name");
            // Example: "A" and "B" give "A B"; an empty last_name gives "A"; a missing first_name
            // with last_name "B" gives " B" with a leading space.
            if (jsonObject.has("last_name")) {

                if (!jsonObject.getString("last_name").equals("")) {

                    name += " " + jsonObject.getString("last_name");
                }
            }

            recyclerViewHolders.itemListContactNameTV.setText(name);

            recyclerViewHolders.itemListContactCallCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // The number is read at tap time; if "phone_number" is missing, the
                        // exception is logged and the listener is not called.
                        onSelectListener.onCall(jsonObject.getString("phone_number"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // When collapsed, at most two contacts are shown
        if (isCollapsed) {
            // Examples: collapsed, 5 contacts give 2, 1 gives 1 and 0 gives 0; expanded, 5 give 5.
            if (item.length() > 1) {
                return 2;
            } else {
                return item.length();
            }
        } else {
            return item.length();
        }

    }

    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {

        TextView itemListContactNameTV;
        CardView itemListContactCallCV;

        RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListContactNameTV = itemView.findViewById(R.id.itemListContactNameTV);
            itemListContactCallCV = itemView.findViewById(R.id.itemListContactCallCV);
        }
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onCall(String phoneNumber);

    }

    /**
     * Rebinds the whole list because the count changes between at most two rows and all rows.
     */
    public void setCollapsed(boolean isCollapsed) {
        this.isCollapsed = isCollapsed;
        notifyDataSetChanged();
    }

    public boolean getCollapsed() {
        return isCollapsed;
    }

}
