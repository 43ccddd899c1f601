/*
 * Shows a JSON array of package entries as a list, one row per entry, rebuilt in full whenever
 * notifyList hands in a new array.
 */
package com.fendatro.adapters;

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

/**
 * One chip per entry of a packages "summary", shown as "quantity x name".
 */
public class PackageCountListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private JSONArray item;

    public PackageCountListAdapter(JSONArray item) {
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_package_count, parent, false);
        return new RecyclerViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // An entry with quantity 2 and name Box reads "2 x Box"; if either key is missing, the
            // JSONException is only printed and the recycled row keeps its earlier text.
            holders.itemListPackageCountTV.setText(jsonObject.getString("quantity") + " x " + jsonObject.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The array must not be null; a null passed to the constructor or to notifyList fails
        // here.
        return item.length();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {

        TextView itemListPackageCountTV;

        RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListPackageCountTV = itemView.findViewById(R.id.itemListPackageCountTV);
        }
    }

    /**
     * Takes the caller's array itself rather than a copy, so later changes to that array show
     * after the next redraw; every row is rebound.
     */
    public void notifyList(JSONArray listItem) {
        this.item = listItem;
        notifyDataSetChanged();
    }
}
