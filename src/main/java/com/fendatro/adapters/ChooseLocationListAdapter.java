/*
 * Shows a list of stops from a JSON array. Each row has the stop name, its address and a check box
 * that is ticked when the stop's id is in a list of selected ids. Rows are read from each
 * element's "display_stop" object at bind time. A tap only hands the row's whole JSON object to
 * the registered listener. The check box changes only after the caller passes a new id list to
 * notifySelectedList, which rebinds every row.
 */
package com.fendatro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.R;
import com.fendatro.core.WebConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLocationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private JSONArray item;
    private final Context context;
    /**
     * Ids matched against "display_stop"."stop_id"; the list starts empty, so no row is ticked
     * until notifySelectedList is called.
     */
    private List<String> selectedItems;

    private OnClickListener onClickListener;

    public ChooseLocationListAdapter(Context context, JSONArray item) {
        this.item = item;
        this.context = context;

        selectedItems = new ArrayList<>();

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_choose_location, parent, false);

        return new RecyclerViewHolders(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        final RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;

        try {

            // If any key below is absent, getJSONObject or getString throws, the rest of this
            // row's binding is skipped and the trace is logged; views set earlier keep their new
            // values while later ones keep what the recycled holder showed.
            final JSONObject jsonObject = item.getJSONObject(position);

            recyclerViewHolders.itemListChooseLocationNameTV.setText(jsonObject.getJSONObject("display_stop").getString("stop_name"));
            recyclerViewHolders.itemListChooseLocationAddressTV.setText(getAddress(jsonObject.getJSONObject("display_stop").getJSONObject("address")));
            recyclerViewHolders.itemListChooseLocationCheckBox.setChecked(selectedItems.contains(jsonObject.getJSONObject("display_stop").getString("stop_id")));

            recyclerViewHolders.itemListChooseLocationMainCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The listener gets the element as stored in the array, not a copy that
                    // carries any selection state.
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

    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Keeps the given list itself, so later changes the caller makes to it show on the next
     * rebind.
     */
    public void notifySelectedList(List<String> selectedItems) {
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {

        CardView itemListChooseLocationMainCV;
        TextView itemListChooseLocationNameTV, itemListChooseLocationAddressTV;
        CheckBox itemListChooseLocationCheckBox;

        RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListChooseLocationMainCV = itemView.findViewById(R.id.itemListChooseLocationMainCV);
            itemListChooseLocationNameTV = itemView.findViewById(R.id.itemListChooseLocationNameTV);
            itemListChooseLocationCheckBox = itemView.findViewById(R.id.itemListChooseLocationCheckBox);
            itemListChooseLocationAddressTV = itemView.findViewById(R.id.itemListChooseLocationAddressTV);
        }
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {
        void onSelect(JSONObject data);

    }

}
