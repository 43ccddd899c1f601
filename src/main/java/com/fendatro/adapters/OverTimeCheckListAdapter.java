/*
 * Shows a JSON array of options as a single-choice checklist, each row labelled with the option's
 * description and checked when its id equals the selected id string. A tap hands the row's object
 * to the OnSelectListener; the adapter does not move the check itself, which changes only when
 * notifyList is called with a new id. Rows are separated by dividers, with none under the last
 * row.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NotifyDataSetChanged")
public class OverTimeCheckListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    /**
     * Fixed at construction; notifyList changes only the selection, not the rows.
     */
    private JSONArray item;
    private OnSelectListener onSelectListener;
    /**
     * Id of the checked option; null or an id matching no row leaves every box unchecked.
     */
    private String selectedItem;

    public OverTimeCheckListAdapter(JSONArray item, String selectedItem) {
        this.item = item;
        this.selectedItem = selectedItem;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_check_overtime, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders viewHolders = (RecyclerViewHolders) holder;
        try {
            final JSONObject jsonObject = item.getJSONObject(position);
            viewHolders.itemListCheckOvertimeNameTV.setText(jsonObject.getString("description"));

            // Both branches set the box explicitly because row views are reused and would
            // otherwise keep an earlier row's check state.
            if (jsonObject.getString("id").equals(selectedItem)) {
                viewHolders.itemListCheckOvertimeCheckBox.setChecked(true);
            } else {
                viewHolders.itemListCheckOvertimeCheckBox.setChecked(false);
            }

            // Hides the divider only on the final row: with 4 options, position 3 has none.
            if (position == item.length() - 1) {
                viewHolders.itemListCheckOvertimeDividerView.setVisibility(View.GONE);
            } else {
                viewHolders.itemListCheckOvertimeDividerView.setVisibility(View.VISIBLE);
            }

            viewHolders.itemListCheckOvertimeMainLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the option bound here; the receiver decides whether to call
                    // notifyList with its id.
                    onSelectListener.onSelect(jsonObject);
                }
            });
        } catch (JSONException j) {
            j.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return item.length();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyList(String selectedItem) {
        this.selectedItem = selectedItem;
        // Every row is redrawn, since both the previously checked row and the newly checked one
        // must update.
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        CheckBox itemListCheckOvertimeCheckBox;
        TextView itemListCheckOvertimeNameTV;
        View itemListCheckOvertimeDividerView;
        LinearLayout itemListCheckOvertimeMainLL;

        RecyclerViewHolders(View view) {
            super(view);
            itemListCheckOvertimeMainLL = view.findViewById(R.id.itemListCheckOvertimeMainLL);
            itemListCheckOvertimeNameTV = view.findViewById(R.id.itemListCheckOvertimeNameTV);
            itemListCheckOvertimeCheckBox = view.findViewById(R.id.itemListCheckOvertimeCheckBox);
            itemListCheckOvertimeDividerView = view.findViewById(R.id.itemListCheckOvertimeDividerView);
        }
    }

    public interface OnSelectListener {
        void onSelect(JSONObject object);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}
