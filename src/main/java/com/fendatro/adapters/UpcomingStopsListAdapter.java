/*
 * Binds a JSONArray of route stops to cards. Each card shows the stop's address, its name or break
 * length, time on stop, arrival time, package totals and a type badge. RecyclerView calls
 * onCreateViewHolder to inflate a card and cache its child views in RecyclerViewHolders, then
 * calls onBindViewHolder to fill them from the object at that position. The array is shared state:
 * getItemCount and binding both read it, and notifyList swaps it and redraws every row. Tapping a
 * card hands that row's JSONObject to the listener from setOnSelectListener, which must be set
 * before any card is tapped.
 */
package com.fendatro.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.R;
import com.fendatro.core.WebConstants;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpcomingStopsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private final Context context;
    private OnSelectListener onSelectListener;
    /**
     * Backing data for every row; it must not be null, because getItemCount calls length() on it.
     * Only notifyList replaces it, and it does so as a whole.
     */
    private JSONArray item;

    public UpcomingStopsListAdapter(Context context, JSONArray item) {
        this.item = item;
        this.context = context;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_upcoming_stops, parent, false);
        return new RecyclerViewHolders(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates RecyclerViewHolders.
        final RecyclerViewHolders recyclerViewHolder = (RecyclerViewHolders) holder;
        // Any missing key or wrong-typed value throws JSONException, which skips every step after
        // it. Views not yet reached then keep what they showed for the row they were last bound
        // to.
        try {
            JSONObject jsonObject = item.getJSONObject(position);
            // Visibility is set on both branches because holders are recycled: a row without an
            // address must hide a view that an earlier row may have shown.
            if (!jsonObject.isNull("address")) {
                recyclerViewHolder.itemListUpcomingStopAddressTV.setVisibility(View.VISIBLE);
                recyclerViewHolder.itemListUpcomingStopAddressTV.setText(getAddress(jsonObject.getJSONObject("address")));
            } else
                recyclerViewHolder.itemListUpcomingStopAddressTV.setVisibility(View.GONE);
            // A break has no name or measures. Its title is built from its duration instead, so
            // estimated_time_on_stop "15" gives "15 min break", and the volume/weight row is
            // hidden.
            if (jsonObject.getString("stop_type").equals("break")) {
                recyclerViewHolder.itemListUpcomingStopMeasureLL.setVisibility(View.GONE);
                recyclerViewHolder.itemListUpcomingStopNameTV.setText(jsonObject.getString("estimated_time_on_stop") + " min break");
            } else {
                recyclerViewHolder.itemListUpcomingStopMeasureLL.setVisibility(View.VISIBLE);
                recyclerViewHolder.itemListUpcomingStopNameTV.setText(jsonObject.getString("stop_name"));
            }

            recyclerViewHolder.itemListUpcomingStopEstimatedTimeTV.setText(jsonObject.getString("estimated_time_on_stop") + " min");
            // estimated_arrival must be present; if it can't be parsed, convertedTime returns an
            // empty string and the label shows blank.
            recyclerViewHolder.itemListUpcomingStopEstimatedArrivalTV.setText(convertedTime(jsonObject.getString("estimated_arrival")));

            // With no package_info, the three measures show zero placeholders instead of keeping
            // the previous row's values.
            if (jsonObject.isNull("package_info")) {
                recyclerViewHolder.itemListUpcomingStopVolumeTV.setText("0.0 m3");
                recyclerViewHolder.itemListUpcomingStopWeightTV.setText("0.0 kg");
                recyclerViewHolder.itemListUpcomingStopPackagesTV.setText("0 colli");
            } else {
                // total_packages is read as a string and shown as sent, while volume and weight
                // are read as doubles and passed to the trim helpers for formatting.
                recyclerViewHolder.itemListUpcomingStopPackagesTV.setText(jsonObject.getJSONObject("package_info").getString("total_packages") + " colli");
                recyclerViewHolder.itemListUpcomingStopVolumeTV.setText(getVolumeTrimmed(jsonObject.getJSONObject("package_info").getDouble("total_volume")));
                recyclerViewHolder.itemListUpcomingStopWeightTV.setText(getWeightTrimmed(jsonObject.getJSONObject("package_info").getDouble("total_weight")));
            }

            // Picks the icon, label and colours by stop type. Pickup and batch_pickup share
            // colours, and delivery shares its colours with the default. Any type not listed,
            // including an unexpected value, is styled as batch delivery.
            switch (jsonObject.getString("stop_type")) {
                case "delivery":
                    recyclerViewHolder.itemListUpcomingStopTypeIV.setImageResource(R.drawable.image_delivery);
                    recyclerViewHolder.itemListUpcomingStopTypeTV.setText(context.getResources().getString(R.string.delivery));
                    recyclerViewHolder.itemListUpcomingStopTypeTV.setTextColor(context.getResources().getColor(R.color.textColor11));
                    recyclerViewHolder.itemListUpcomingStopTypeCV.setCardBackgroundColor(context.getResources().getColor(R.color.solid23));
                    break;

                case "pickup":
                    recyclerViewHolder.itemListUpcomingStopTypeIV.setImageResource(R.drawable.image_pickup);
                    recyclerViewHolder.itemListUpcomingStopTypeTV.setText(context.getResources().getString(R.string.pick_up));
                    recyclerViewHolder.itemListUpcomingStopTypeTV.setTextColor(context.getResources().getColor(R.color.textColor7));
                    recyclerViewHolder.itemListUpcomingStopTypeCV.setCardBackgroundColor(context.getResources().getColor(R.color.solid7));
                    break;

                case "break":
                    recyclerViewHolder.itemListUpcomingStopTypeIV.setImageResource(R.drawable.image_break);
                    recyclerViewHolder.itemListUpcomingStopTypeTV.setText(context.getResources().getString(R.string._break_));
                    recyclerViewHolder.itemListUpcomingStopTypeTV.setTextColor(context.getResources().getColor(R.color.solid24));
                    recyclerViewHolder.itemListUpcomingStopTypeCV.setCardBackgroundColor(context.getResources().getColor(R.color.solid25));
                    break;
                case "batch_pickup":
                    recyclerViewHolder.itemListUpcomingStopTypeIV.setImageResource(R.drawable.image_batch_pickup);
                    recyclerViewHolder.itemListUpcomingStopTypeTV.setText(context.getResources().getString(R.string.batch_pickup));
                    recyclerViewHolder.itemListUpcomingStopTypeTV.setTextColor(context.getResources().getColor(R.color.textColor7));
                    recyclerViewHolder.itemListUpcomingStopTypeCV.setCardBackgroundColor(context.getResources().getColor(R.color.solid7));
                    break;
                default:
                    recyclerViewHolder.itemListUpcomingStopTypeIV.setImageResource(R.drawable.image_batch_delivery);
                    recyclerViewHolder.itemListUpcomingStopTypeTV.setText(context.getResources().getString(R.string.batch_delivery));
                    recyclerViewHolder.itemListUpcomingStopTypeTV.setTextColor(context.getResources().getColor(R.color.textColor11));
                    recyclerViewHolder.itemListUpcomingStopTypeCV.setCardBackgroundColor(context.getResources().getColor(R.color.solid23));
                    break;
            }

            // A new listener is set on each bind, replacing the one left from the card's previous
            // row, so a tap reports the object for this position.
            recyclerViewHolder.itemListUpcomingStopMainCV.setOnClickListener(new View.OnClickListener() {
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
        // Reads the length of the current array, so the count changes only after notifyList.
        return item.length();
    }

    public void notifyList(JSONArray jsonArray) {
        // Swaps the whole array and redraws every row. No per-item change notifications are sent,
        // so RecyclerView runs no item animations.
        item = jsonArray;
        notifyDataSetChanged();
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {

        void onSelect(JSONObject jsonObject);

    }

    /**
     * Looks up each child view once per inflated card, so binding never searches the view tree
     * again. Each id must exist in item_list_upcoming_stops, or its field stays null.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        CardView itemListUpcomingStopMainCV;
        AppCompatImageView itemListUpcomingStopTypeIV;
        CardView itemListUpcomingStopTypeCV;
        TextView itemListUpcomingStopTypeTV;
        TextView itemListUpcomingStopNameTV;
        TextView itemListUpcomingStopWeightTV;
        TextView itemListUpcomingStopVolumeTV;
        LinearLayout itemListUpcomingStopMeasureLL;
        TextView itemListUpcomingStopAddressTV;
        TextView itemListUpcomingStopPackagesTV;
        TextView itemListUpcomingStopEstimatedTimeTV;
        TextView itemListUpcomingStopEstimatedArrivalTV;

        RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListUpcomingStopMainCV = itemView.findViewById(R.id.itemListUpcomingStopMainCV);
            itemListUpcomingStopTypeIV = itemView.findViewById(R.id.itemListUpcomingStopTypeIV);
            itemListUpcomingStopTypeCV = itemView.findViewById(R.id.itemListUpcomingStopTypeCV);
            itemListUpcomingStopTypeTV = itemView.findViewById(R.id.itemListUpcomingStopTypeTV);
            itemListUpcomingStopNameTV = itemView.findViewById(R.id.itemListUpcomingStopNameTV);
            itemListUpcomingStopWeightTV = itemView.findViewById(R.id.itemListUpcomingStopWeightTV);
            itemListUpcomingStopVolumeTV = itemView.findViewById(R.id.itemListUpcomingStopVolumeTV);
            itemListUpcomingStopMeasureLL = itemView.findViewById(R.id.itemListUpcomingStopMeasureLL);
            itemListUpcomingStopAddressTV = itemView.findViewById(R.id.itemListUpcomingStopAddressTV);
            itemListUpcomingStopPackagesTV = itemView.findViewById(R.id.itemListUpcomingStopPackagesTV);
            itemListUpcomingStopEstimatedTimeTV = itemView.findViewById(R.id.itemListUpcomingStopEstimatedTimeTV);
            itemListUpcomingStopEstimatedArrivalTV = itemView.findViewById(R.id.itemListUpcomingStopEstimatedArrivalTV);
        }
    }

    // Turns a GMT timestamp into "HH:mm" in the device time zone; empty on parse failure
    public String convertedTime(String dateTime) {
        String localTime;
        // Replacing T and Z with spaces gives the space-separated text that DATE_TIME_FORMAT is
        // meant to match. The trailing space left by Z is ignored, because parse(String) succeeds
        // once a leading part matches. A null dateTime throws here, outside the try.
        dateTime = dateTime.replace("T", " ");
        dateTime = dateTime.replace("Z", " ");
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        // The parser reads the text as GMT, but Calendar.getInstance uses the device zone, so the
        // hour is shifted: 08:05 GMT on a device at GMT+2 reads back as 10:05.
        TimeZone zone = TimeZone.getTimeZone("GMT");
        format.setTimeZone(zone);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(dateTime));
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            // DecimalFormat("00") pads each part to two digits, so hour 9 and minute 5 give
            // "09:05". Only the time of day is kept, so the date is dropped even when the zone
            // shift crosses midnight.
            localTime = new DecimalFormat("00").format(hours) + ":" + new DecimalFormat("00").format(minutes);
        } catch (Exception e) {
            e.printStackTrace();
            localTime = "";
        }
        return localTime;
    }

}
