/*
 * Feeds a spinner with a fixed prompt entry followed by the "streetNumber" of each JSON object.
 * The spinner has one more entry than the array, and entry p above 0 shows index p - 1. getItem
 * and getItemId return constants, so a selected position is translated to an index the same way.
 * notifyList replaces the array and redraws.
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

public class StreetNumberSpinnerAdapter extends BaseAdapter implements WebConstants {

    private final Context context;
    private JSONArray item;

    public StreetNumberSpinnerAdapter(Context context, JSONArray item) {
        this.item = item;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The +1 is the prompt: 2 objects give 3 entries, and an empty array still shows the
        // prompt alone.
        return item.length() + 1;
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
        View rowView = LayoutInflater.from(context).inflate(R.layout.item_spinner_address, null);
        TextView itemSpinnerStreetNameTV = rowView.findViewById(R.id.itemSpinnerStreetNameTV);
        // Position 0 never reads the array; it shows the same prompt resource text.
        if (position == 0) {
            itemSpinnerStreetNameTV.setText(context.getResources().getString(R.string.choose_location));
        } else {
            try {
                // Position 1 reads index 0; a missing "streetNumber" key is only logged, and the
                // row keeps the layout's text.
                JSONObject jsonObject = item.getJSONObject(position - 1);
                itemSpinnerStreetNameTV.setText(jsonObject.getString("streetNumber"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rowView;
    }

    /**
     * The prompt stays first after the swap, and all entries after it come from the new array.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }
}
