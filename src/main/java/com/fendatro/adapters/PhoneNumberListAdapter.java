/*
 * Lists phone number entries from a JSON array and reports delete taps to a listener. It never
 * changes the array itself, so the owner removes the entry and passes the new array to notifyList.
 */
package com.fendatro.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.R;
import com.fendatro.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's phone numbers as "country_code phone_number", each with a delete button.
 */
public class PhoneNumberListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private JSONArray item;
    /**
     * Receiver of delete taps; null until setOnSelectListener is called.
     */
    private OnSelectListener onSelectListener;

    public PhoneNumberListAdapter(JSONArray item) {
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_phone_number, parent, false);
        return new RecyclerViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // country_code is optional and becomes an empty string, leaving a leading space, while
            // a missing phone_number throws and leaves the row unbound; e.g. +47 and 12345678 read
            // "+47 12345678".
            holders.itemListPhoneNumberTV.setText(jsonObject.optString("country_code") + " " + jsonObject.getString("phone_number"));
            holders.itemListPhoneNumberDeleteIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, so it follows later inserts and removals,
                    // and it is RecyclerView.NO_POSITION while the row is being removed.
                    // setOnSelectListener must have been called first, since there is no null
                    // check.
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

        TextView itemListPhoneNumberTV;
        AppCompatImageView itemListPhoneNumberDeleteIV;

        RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListPhoneNumberTV = itemView.findViewById(R.id.itemListPhoneNumberTV);
            itemListPhoneNumberDeleteIV = itemView.findViewById(R.id.itemListPhoneNumberDeleteIV);
        }
    }

    /**
     * Replaces the array and rebinds every row, which also gives each delete button a fresh click
     * handler.
     */
    public void notifyList(JSONArray listItem) {
        this.item = listItem;
        notifyDataSetChanged();
    }

    public interface OnSelectListener {
        public void onDelete(int position);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}
