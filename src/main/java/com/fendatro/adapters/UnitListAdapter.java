/*
 * Shows each JSON object as an editable row; its label and hint come from "name" and its field
 * starts with "quantity" when present. Every text change reports the row's numeric "id" and the
 * field's full text through onQuantityAdded. The close icon reports the row's adapter position
 * through onDelete. The adapter never writes quantities into the array or removes rows. Those
 * changes show only after notifyList supplies a new array. Each holder keeps its own watcher so
 * that rebinding can detach it before new text is set.
 */
package com.fendatro.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.R;
import com.fendatro.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements WebConstants {

    /**
     * Rows in display order; each object needs "name" and a numeric "id", and "quantity" is
     * optional.
     */
    private JSONArray item;
    private OnSelectListener onSelectListener;

    public UnitListAdapter(JSONArray item) {
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_unit, parent, false);
        return new RecyclerViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        // The watcher of a previously bound item must not see this item's text
        if (holders.textWatcher != null) {
            holders.itemListUnitAmountET.removeTextChangedListener(holders.textWatcher);
        }
        try {
            final JSONObject jsonObject = item.getJSONObject(position);
            holders.itemListUnitHintTV.setText(jsonObject.getString("name"));
            holders.itemListUnitAmountET.setHint(jsonObject.getString("name"));
            // isNull is true for both a missing key and an explicit JSON null, so either case
            // clears the field and hides the label; a quantity of 2 shows "2" with the label
            // visible.
            if(!jsonObject.isNull("quantity")){
                holders.itemListUnitHintTV.setVisibility(View.VISIBLE);
                holders.itemListUnitAmountET.setText(jsonObject.getString("quantity"));
            }else{
                // Clearing is needed because a recycled EditText keeps the text of the row it
                // showed before.
                holders.itemListUnitAmountET.setText("");
                holders.itemListUnitHintTV.setVisibility(View.GONE);
            }

            // Attached only after the text is set, so binding fires no callback; only later edits
            // reach onQuantityAdded, each tagged with this bind's id.
            holders.textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    try {
                        // charSequence is the whole field, so typing "1" then "5" reports "1" and
                        // then "15"; an "id" that is missing or not numeric throws, and the edit
                        // is only logged.
                        onSelectListener.onQuantityAdded(jsonObject.getInt("id"), charSequence.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) { }
            };
            holders.itemListUnitAmountET.addTextChangedListener(holders.textWatcher);

            holders.itemListUnitCloseIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time rather than captured at bind, so it
                    // reflects the holder's current place in the adapter.
                    onSelectListener.onDelete(holder.getAdapterPosition());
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

        TextView itemListUnitHintTV;
        AppCompatImageView itemListUnitCloseIV;
        EditText itemListUnitAmountET;
        /**
         * Null until the first bind; it lets the next bind detach the previous row's watcher.
         */
        TextWatcher textWatcher;

        RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListUnitHintTV = itemView.findViewById(R.id.itemListUnitHintTV);
            itemListUnitCloseIV = itemView.findViewById(R.id.itemListUnitCloseIV);
            itemListUnitAmountET = itemView.findViewById(R.id.itemListUnitAmountET);
        }
    }

    /**
     * Replaces the rows and rebinds every one, which reloads each field from "quantity" without
     * reporting it, because the old watchers are removed first.
     */
    public void notifyList(JSONArray listItem) {
        this.item = listItem;
        notifyDataSetChanged();
    }

    public interface OnSelectListener {
        public void onQuantityAdded(int id, String quantity);
        public void onDelete(int position);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}
