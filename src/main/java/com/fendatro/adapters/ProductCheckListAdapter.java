/*
 * Shows a JSON array as rows of name plus check box, where at most one row is ticked: the row
 * whose "id" string equals the single stored selected id. A tap on a row does not change the tick.
 * It only hands that row's object to the registered listener. The tick moves only when
 * notifySelection is given a new id, which rebinds every row. notifyList swaps the rows the same
 * way and keeps the selected id. A listener has to be set before the first tap, since the click
 * handler calls it unguarded.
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

public class ProductCheckListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements WebConstants {

    /**
     * Rows in display order; each object needs "name" and "id" keys readable as strings, or its
     * bind stops at the first missing one.
     */
    private JSONArray item;
    /**
     * Compared by equals with each row's "id" string; set once in the constructor and replaced
     * only through notifySelection.
     */
    private String selectedItem;
    private OnSelectListener onSelectListener;

    public ProductCheckListAdapter(JSONArray item) {
        this.item = item;
        selectedItem = "";
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView attaches the row itself while the parent still
        // supplies the layout params.
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_check_product, parent, false);
        return new RecyclerViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        try {
            // getJSONObject and getString throw JSONException for a missing index or key; the
            // catch only logs it, so the remaining steps for this row are skipped.
            final JSONObject jsonObject = item.getJSONObject(position);
            holders.itemListCheckProductNameTV.setText(jsonObject.getString("name"));
            // The state is written on every bind, true or false, because a recycled view keeps the
            // tick of the row it showed last.
            holders.itemListCheckProductCheckBox.setChecked(jsonObject.getString("id").equals(selectedItem));

            // Only the last row hides its divider; with 3 items, position 2 gets GONE and
            // positions 0 and 1 VISIBLE. The else branch is needed because a recycled last-row
            // view would otherwise stay hidden.
            if(position == item.length() - 1){
                holders.itemListCheckProductDividerView.setVisibility(View.GONE);
            }else{
                holders.itemListCheckProductDividerView.setVisibility(View.VISIBLE);
            }

            // The handler captures the object bound at this position and is replaced on the next
            // bind, so a tap reports the data currently shown.
            holders.itemListCheckProductMainLL.setOnClickListener(new View.OnClickListener() {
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

        LinearLayout itemListCheckProductMainLL;
        TextView itemListCheckProductNameTV;
        CheckBox itemListCheckProductCheckBox;
        View itemListCheckProductDividerView;

        RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListCheckProductMainLL = itemView.findViewById(R.id.itemListCheckProductMainLL);
            itemListCheckProductNameTV = itemView.findViewById(R.id.itemListCheckProductNameTV);
            itemListCheckProductCheckBox = itemView.findViewById(R.id.itemListCheckProductCheckBox);
            itemListCheckProductDividerView = itemView.findViewById(R.id.itemListCheckProductDividerView);
        }
    }

    /**
     * Replaces the whole array and redraws every row; the selected id is kept, so it stays ticked
     * if the new array has a row with that id.
     */
    public void notifyList(JSONArray listItem) {
        this.item = listItem;
        notifyDataSetChanged();
    }

    /**
     * Any other id moves the tick, because the old id no longer matches when every row is rebound.
     */
    public void notifySelection(String selectedItem) {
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
