/*
 * Shows a JSON array as rows of name and check box, where any number of rows may be ticked: a row
 * is checked when its "id" string is in the selected-id list. Tapping a row only forwards that
 * row's object to the listener. Ticks change when notifyCheckList supplies a list and every row is
 * rebound. notifyList replaces the rows the same way and keeps the current selection. The listener
 * must be set before the first tap.
 */
package com.fendatro.adapters;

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

public class ProductGroupCheckListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements WebConstants {

    private JSONArray item;
    /**
     * Stored as passed, so edits the caller makes to the same list show on the next rebind, though
     * nothing here triggers one; it must be non-null because binding calls contains on it.
     */
    private List<String> selectedItem;
    private OnSelectListener onSelectListener;

    public ProductGroupCheckListAdapter(JSONArray item, List<String> selectedItem) {
        this.item = item;
        this.selectedItem = selectedItem;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false: the RecyclerView adds the row itself, using the parent only for
        // layout params.
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_check_product_group, parent, false);
        return new RecyclerViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        try {
            // A missing index, "name" or "id" throws JSONException; the catch just logs, leaving
            // the rest of this row's setup undone.
            final JSONObject jsonObject = item.getJSONObject(position);
            holders.itemListCheckProductGroupNameTV.setText(jsonObject.getString("name"));
            // contains compares with equals, so ids match as text; a numeric id 7 is read as "7"
            // by getString and matches a selected entry "7" but not the integer 7. Setting the
            // state on every bind clears ticks left by recycled views.
            holders.itemListCheckProductGroupCheckBox.setChecked(selectedItem.contains(jsonObject.getString("id")));
            // The divider is hidden only under the final row; with 4 items, only position 3 hides
            // it. The explicit VISIBLE keeps a recycled last-row view from staying hidden
            // elsewhere.
            if(position == item.length() - 1){
                holders.itemListCheckProductGroupDividerView.setVisibility(View.GONE);
            }else{
                holders.itemListCheckProductGroupDividerView.setVisibility(View.VISIBLE);
            }

            // Captures the object of this bind; the next bind replaces the handler, so taps always
            // report the row's current data.
            holders.itemListCheckProductGroupMainLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {

        LinearLayout itemListCheckProductGroupMainLL;
        TextView itemListCheckProductGroupNameTV;
        CheckBox itemListCheckProductGroupCheckBox;
        View itemListCheckProductGroupDividerView;

        RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListCheckProductGroupMainLL = itemView.findViewById(R.id.itemListCheckProductGroupMainLL);
            itemListCheckProductGroupNameTV = itemView.findViewById(R.id.itemListCheckProductGroupNameTV);
            itemListCheckProductGroupCheckBox = itemView.findViewById(R.id.itemListCheckProductGroupCheckBox);
            itemListCheckProductGroupDividerView = itemView.findViewById(R.id.itemListCheckProductGroupDividerView);
        }
    }

    /**
     * Swaps the rows and redraws them all; ids still in the selected list stay ticked in the new
     * array.
     */
    public void notifyList(JSONArray listItem) {
        this.item = listItem;
        notifyDataSetChanged();
    }

    /**
     * The new list replaces the old one completely, so an id left out of it is unticked after the
     * rebind.
     */
    public void notifyCheckList(List<String> selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    public interface OnSelectListener {
        public void onSelect(JSONObject jsonObject);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}
