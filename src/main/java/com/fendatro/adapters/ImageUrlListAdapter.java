/*
 * Lists images from a JSON array, one row per entry, loading each row's download URL with Picasso
 * and reporting taps as a row position to the OnClickListener. notifyList replaces the array and
 * redraws all rows.
 */
package com.fendatro.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.fendatro.R;
import com.fendatro.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NotifyDataSetChanged")
public class ImageUrlListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private JSONArray item;
    private OnClickListener onClickListener;

    public ImageUrlListAdapter(JSONArray item) {
        this.item = item;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_image, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        RecyclerViewHolders holder = (RecyclerViewHolders) viewHolder;
        try {
            final JSONObject jsonObject = item.getJSONObject(position);
            // isNull is true for a missing or JSON-null image key, so such entries take the URL
            // from the entry itself; otherwise the URL is nested under image.
            if (jsonObject.isNull("image")) {
                Picasso.get().load(jsonObject.getString("download_url")).into(holder.itemListImageIV);
            } else {
                Picasso.get().load(jsonObject.getJSONObject("image").getString("download_url")).into(holder.itemListImageIV);
            }

            holder.itemListImageIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the holder's current adapter position rather than the bound position,
                    // so the value stays right after rows move. setOnClickListener must have been
                    // called before any tap.
                    onClickListener.onSelect(viewHolder.getAdapterPosition());
                }
            });

        } catch (JSONException j) {
            j.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // One row per entry; an empty array shows no rows.
        return item.length();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyList(JSONArray attachments) {
        this.item = attachments;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        AppCompatImageView itemListImageIV;

        RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListImageIV = itemView.findViewById(R.id.itemListImageIV);
        }
    }

    public interface OnClickListener {
        void onSelect(int position);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
