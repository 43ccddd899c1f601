/*
 * Shows a single-choice list of drivers from a JSON array, each row with a name, a check box and a
 * divider. The check box is ticked only on rows whose "driver_id" equals the stored selected id,
 * so only one row is ticked unless ids repeat. A tap hands the row's object to the listener. The
 * tick moves only when the caller passes the new id to notifySelectedItem.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverCheckListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private JSONArray item;
    /**
     * May be null; equals(null) is false, so in that case no row is ticked.
     */
    private String selectedItem;
    private OnSelectListener onSelectListener;

    public DriverCheckListAdapter(JSONArray item, String selectedItem) {
        this.item = item;
        this.selectedItem = selectedItem;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_check_driver, parent, false);

        return new RecyclerViewHolders(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        final RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;

        try {

            final JSONObject jsonObject = item.getJSONObject(position);

            recyclerViewHolders.itemListCheckDriverNameTV.setText(jsonObject.getString("name"));
            // A missing "driver_id" throws after the name is set, which skips the divider and
            // click setup for this row.
            recyclerViewHolders.itemListCheckDriverCheckBox.setChecked(jsonObject.getString("driver_id").equals(selectedItem));

            // No divider after the last row
            if (position == item.length() - 1) {

                recyclerViewHolders.itemListCheckDriverDividerView.setVisibility(View.GONE);

            } else {

                // Set explicitly because a recycled holder that last showed the final row would
                // still have its divider hidden.
                recyclerViewHolders.itemListCheckDriverDividerView.setVisibility(View.VISIBLE);
            }

            recyclerViewHolders.itemListCheckDriverMainLL.setOnClickListener(new View.OnClickListener() {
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

    /**
     * Rebinds every row, since both the old and the new selected rows must change.
     */
    public void notifySelectedItem(String selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    /**
     * Replaces the array; which row counts as last, and so which divider is hidden, follows the
     * new length.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {

        LinearLayout itemListCheckDriverMainLL;
        TextView itemListCheckDriverNameTV;
        CheckBox itemListCheckDriverCheckBox;
        View itemListCheckDriverDividerView;

        RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListCheckDriverMainLL = itemView.findViewById(R.id.itemListCheckDriverMainLL);
            itemListCheckDriverNameTV = itemView.findViewById(R.id.itemListCheckDriverNameTV);
            itemListCheckDriverCheckBox = itemView.findViewById(R.id.itemListCheckDriverCheckBox);
            itemListCheckDriverDividerView = itemView.findViewById(R.id.itemListCheckDriverDividerView);

        }
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onSelect(JSONObject data);

    }

}
