/*
 * Feeds a spinner with the "name" of each object in a JSON array, one entry per element and no
 * prompt entry, so position p shows index p. getItem and getItemId return constants, so a chosen
 * position is resolved directly against the array. notifyList replaces the array and redraws.
 */
package com.fendatro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fendatro.R;
import com.fendatro.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitSpinnerAdapter extends BaseAdapter implements WebConstants {

    private final Context context;
    private JSONArray item;

    public UnitSpinnerAdapter(Context context, JSONArray item) {
        this.item = item;
        this.context = context;
    }

    @Override
    public int getCount() {
        // No extra slot: 3 objects give exactly 3 entries, and an empty array gives none.
        return item.length();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = LayoutInflater.from(context).inflate(R.layout.item_spinner_unit, null);
        TextView itemSpinnerUnitNameTV = rowView.findViewById(R.id.itemSpinnerUnitNameTV);
        try {
            // A missing index or "name" key is only logged, so the row keeps the inflated layout's
            // text.
            JSONObject jsonObject = item.getJSONObject(position);
            itemSpinnerUnitNameTV.setText(jsonObject.getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rowView;
    }

    /**
     * Positions keep matching array indices after the swap, since no prompt entry shifts them.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }
}
