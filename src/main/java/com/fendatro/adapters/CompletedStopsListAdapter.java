/*
 * Shows completed stops from a JSON array. Each element's first entry in "stops" supplies the
 * name, first address line, time on stop, estimated arrival and stop type, and its optional
 * "packages" object supplies count, volume and weight. The stop type picks one of four sets of
 * icon, label and colours, and any unknown type gets the batch delivery look. Estimated arrival
 * goes through convertedTime, which turns a GMT timestamp into a local "HH:mm" string. A tap on a
 * row hands the whole element to the registered listener.
 */
package com.fendatro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.R;
import com.fendatro.core.WebConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompletedStopsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {

    private JSONArray item;
    private final Context context;

    private OnSelectListener onSelectListener;

    public CompletedStopsListAdapter(Context context, JSONArray item) {
        this.item = item;
        this.context = context;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_completed_stops, parent, false);

        return new RecyclerViewHolders(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        final RecyclerViewHolders recyclerViewHolders = (RecyclerViewHolders) holder;

        try {

            // Each lookup below throws JSONException on a missing key or an empty "stops" array;
            // binding then stops at that point and the trace is logged, so a recycled row can show
            // a mix of this element's and an earlier element's values.
            final JSONObject jsonObject = item.getJSONObject(position);

            // Only the first stop is shown, even if "stops" holds more.
            JSONObject stopJSONObject = jsonObject.getJSONArray("stops").getJSONObject(0);
            recyclerViewHolders.itemListCompletedStopNameTV.setText(stopJSONObject.getString("stop_name"));
            recyclerViewHolders.itemListCompletedStopAddressTV.setText(stopJSONObject.getJSONObject("address").getString("address_1"));
            // The raw value is shown with " min" appended, e.g. "12" becomes "12 min".
            recyclerViewHolders.itemListCompletedStopEstimatedTimeTV.setText(stopJSONObject.getString("estimated_time_on_stop") + " min");
            recyclerViewHolders.itemListCompletedStopEstimatedArrivalTV.setText(convertedTime(stopJSONObject.getString("estimated_arrival")));

            // isNull is true both when "packages" is absent and when it is JSON null; either way
            // the zero texts below are shown, so a recycled row never keeps another stop's totals.
            if (!jsonObject.isNull("packages")) {
                recyclerViewHolders.itemListCompletedStopPackagesTV.setText(
                        jsonObject.getJSONObject("packages").getString("total_packages") + " colli");
                recyclerViewHolders.itemListCompletedStopVolumeTV
                        .setText(
                                getVolumeTrimmed(jsonObject.getJSONObject("packages").getDouble("total_volume")));
                recyclerViewHolders.itemListCompletedStopWeightTV
                        .setText(
                                getWeightTrimmed(jsonObject.getJSONObject("packages").getDouble("total_weight")));
            } else {
                recyclerViewHolders.itemListCompletedStopVolumeTV.setText("0.0 m3");
                recyclerViewHolders.itemListCompletedStopWeightTV.setText("0.0 kg");
                recyclerViewHolders.itemListCompletedStopPackagesTV.setText("0 colli");
            }

            // "pickup" and "batch_pickup" share the textColor7/solid7 colours, and "delivery"
            // shares textColor11/solid23 with the default branch; every branch sets icon, label,
            // text colour and card colour, so nothing from a recycled row survives.
            switch (stopJSONObject.getString("stop_type")) {
                case "pickup":
                    recyclerViewHolders.itemListCompletedStopTypeIV.setImageResource(R.drawable.image_pickup);
                    recyclerViewHolders.itemListCompletedStopTypeTV.setText(context.getResources().getString(R.string.pick_up));
                    recyclerViewHolders.itemListCompletedStopTypeTV.setTextColor(context.getResources().getColor(R.color.textColor7));
                    recyclerViewHolders.itemListCompletedStopTypeCV.setCardBackgroundColor(context.getResources().getColor(R.color.solid7));
                    break;
                case "delivery":
                    recyclerViewHolders.itemListCompletedStopTypeIV.setImageResource(R.drawable.image_delivery);
                    recyclerViewHolders.itemListCompletedStopTypeTV.setText(context.getResources().getString(R.string.delivery));
                    recyclerViewHolders.itemListCompletedStopTypeTV.setTextColor(context.getResources().getColor(R.color.textColor11));
                    recyclerViewHolders.itemListCompletedStopTypeCV.setCardBackgroundColor(context.getResources().getColor(R.color.solid23));
                    break;
                case "batch_pickup":
                    recyclerViewHolders.itemListCompletedStopTypeIV.setImageResource(R.drawable.image_batch_pickup);
                    recyclerViewHolders.itemListCompletedStopTypeTV.setText(context.getResources().getString(R.string.batch_pickup));
                    recyclerViewHolders.itemListCompletedStopTypeTV.setTextColor(context.getResources().getColor(R.color.textColor7));
                    recyclerViewHolders.itemListCompletedStopTypeCV.setCardBackgroundColor(context.getResources().getColor(R.color.solid7));
                    break;
                // Any other stop_type value, including an empty one, is shown as a batch delivery.
                default:
                    recyclerViewHolders.itemListCompletedStopTypeTV.setText("");
                    recyclerViewHolders.itemListCompletedStopTypeIV.setImageResource(R.drawable.image_batch_delivery);
                    recyclerViewHolders.itemListCompletedStopTypeTV.setText(context.getResources().getString(R.string.batch_delivery));
                    recyclerViewHolders.itemListCompletedStopTypeTV.setTextColor(context.getResources().getColor(R.color.textColor11));
                    recyclerViewHolders.itemListCompletedStopTypeCV.setCardBackgroundColor(context.getResources().getColor(R.color.solid23));
                    break;
            }

            // The listener receives the outer element, not the stop object, so it can read both
            // "stops" and "packages".
            recyclerViewHolders.itemListCompletedStopMainRL.setOnClickListener(new View.OnClickListener() {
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
     * Replaces the array reference and rebinds every row.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Holds the row's views, looked up once per inflated layout so rebinding does not search the
     * view tree again.
     */
    private class RecyclerViewHolders extends RecyclerView.ViewHolder {

        RelativeLayout itemListCompletedStopMainRL;
        CardView itemListCompletedStopTypeCV;
        TextView itemListCompletedStopNameTV, itemListCompletedStopAddressTV, itemListCompletedStopTypeTV, itemListCompletedStopEstimatedTimeTV, itemListCompletedStopEstimatedArrivalTV,
                itemListCompletedStopPackagesTV, itemListCompletedStopVolumeTV, itemListCompletedStopWeightTV;
        AppCompatImageView itemListCompletedStopTypeIV;

        RecyclerViewHolders(View itemView) {
            super(itemView);

            itemListCompletedStopMainRL = itemView.findViewById(R.id.itemListCompletedStopMainRL);
            itemListCompletedStopTypeCV = itemView.findViewById(R.id.itemListCompletedStopTypeCV);
            itemListCompletedStopTypeIV = itemView.findViewById(R.id.itemListCompletedStopTypeIV);
            itemListCompletedStopTypeTV = itemView.findViewById(R.id.itemListCompletedStopTypeTV);
            itemListCompletedStopNameTV = itemView.findViewById(R.id.itemListCompletedStopNameTV);
            itemListCompletedStopWeightTV = itemView.findViewById(R.id.itemListCompletedStopWeightTV);
            itemListCompletedStopVolumeTV = itemView.findViewById(R.id.itemListCompletedStopVolumeTV);
            itemListCompletedStopAddressTV = itemView.findViewById(R.id.itemListCompletedStopAddressTV);
            itemListCompletedStopPackagesTV = itemView.findViewById(R.id.itemListCompletedStopPackagesTV);
            itemListCompletedStopEstimatedTimeTV = itemView.findViewById(R.id.itemListCompletedStopEstimatedTimeTV);
            itemListCompletedStopEstimatedArrivalTV = itemView.findViewById(R.id.itemListCompletedStopEstimatedArrivalTV);

        }
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    public interface OnSelectListener {
        void onSelect(JSONObject data);

    }

    // Parses a UTC timestamp and returns the local hour and minute
    public String convertedTime(String inputDateString) {

        // The 'T' separator and trailing 'Z' are stripped before the string is parsed with
        // DATE_TIME_FORMAT; the parser reads in GMT while the Calendar uses the device zone, and
        // that difference is what shifts the hour.
        inputDateString = inputDateString.replace("T", " ");
        inputDateString = inputDateString.replace("Z", "");

        String convertedTime = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar calender = Calendar.getInstance();
        try {
            calender.setTime(dateFormat.parse(inputDateString));
            // On a device one hour ahead of GMT at that moment, 14:05 GMT gives "15:05"; both
            // fields are zero-padded, so 9 h 5 min gives "09:05".
            convertedTime = String.format(Locale.getDefault(), "%02d:%02d", calender.get(Calendar.HOUR_OF_DAY), calender.get(Calendar.MINUTE));

        } catch (Exception e) {
            // Any parse failure is logged and the empty string is returned, so the arrival view
            // shows blank.
            e.printStackTrace();
        }

        return convertedTime;
    }

}
