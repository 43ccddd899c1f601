/*
 * Lists vehicles from a JSONArray as rows with a checkbox, ticking each row whose "id" appears in
 * a list of selected ids. The adapter never edits that list itself. A row tap passes the row's
 * JSONObject to the listener from setOnSelectListener, and the ticks change only when
 * notifyCheckList supplies a list. notifyList replaces the vehicles the same way.
 */
package com.fendatro.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.R;
import com.fendatro.core.WebConstants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleCheckListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private OnSelectListener onSelectListener;
    private JSONArray item;
    /**
     * Ids of ticked vehicles. Each row's "id" string is looked up with List.contains, which uses
     * equals, so the ids must be held as strings.
     */
    private List<String> selectedItem;

    public VehicleCheckListAdapter(JSONArray item, List<String> selectedItem) {
        this.item = item;
        this.selectedItem = selectedItem;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_check_vehicle, parent, false);
        return new RecyclerViewHolders(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final RecyclerViewHolders recyclerViewHolder = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // The row label joins name and registration number, so "Van 3" and "AB-12" give "Van 3
            // - AB-12".
            recyclerViewHolder.itemListCheckVehicleNameTV.setText(jsonObject.getString("name") + " - " + jsonObject.getString("registration_number"));
            // The checked state is set on both branches, because a recycled row would otherwise
            // keep its last tick.
            if (selectedItem.contains(jsonObject.getString("id"))) {
                recyclerViewHolder.itemListCheckVehicleCheckBox.setChecked(true);
            } else {
                recyclerViewHolder.itemListCheckVehicleCheckBox.setChecked(false);
            }
            // The divider is hidden only under the last row. It is set both ways for the same
            // reason of recycling.
            if(position == item.length()-1){
                recyclerViewHolder.itemListCheckVehicleDividerView.setVisibility(View.GONE);
            }else {
                recyclerViewHolder.itemListCheckVehicleDividerView.setVisibility(View.VISIBLE);
            }
            // A fresh listener on each bind ties the tap to this row's object. onSelectListener
            // must be set before any row is tapped.
            recyclerViewHolder.itemListCheckVehicleMainLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectListener.onSelect(jsonObject);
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

    public void notifyList(JSONArray jsonArray) {
        item = jsonArray;
        notifyDataSetChanged();
    }

    public void notifyCheckList(List<String> selectedItem) {
        // Replacing the list and redrawing every row is the only way the ticks change. Call this
        // again even after editing the same list in place, because binding reads the list only
        // when rows are redrawn.
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {

        void onSelect(JSONObject jsonObject);

    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        LinearLayout itemListCheckVehicleMainLL;
        TextView itemListCheckVehicleNameTV;
        CheckBox itemListCheckVehicleCheckBox;
        View itemListCheckVehicleDividerView;

        RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListCheckVehicleMainLL = itemView.findViewById(R.id.itemListCheckVehicleMainLL);
            itemListCheckVehicleNameTV = itemView.findViewById(R.id.itemListCheckVehicleNameTV);
            itemListCheckVehicleCheckBox = itemView.findViewById(R.id.itemListCheckVehicleCheckBox);
            itemListCheckVehicleDividerView = itemView.findViewById(R.id.itemListCheckVehicleDividerView);
        }
    }
}
