/*
 * Shows a grid of square image cells whose first cell is a picture-choosing tile, followed by one
 * cell per entry of a JSON array. Each entry is either an uploaded image object, loaded by Picasso
 * from its nested image.download_url, or a plain string read as a local file path. Taps go to the
 * OnClickListener: the tile calls choosePicture, and an image cell calls onSelect with the adapter
 * position, the entry's URL or path, and a flag saying which kind it was. notifyList swaps in a
 * new array and redraws every cell.
 */
package com.fendatro.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.fendatro.R;
import com.fendatro.core.WebConstants;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NotifyDataSetChanged")
public class ImageGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    /**
     * Entries shown after the tile; cell position p shows entry p - 1.
     */
    private JSONArray item;
    private OnClickListener onClickListener;
    /**
     * Width and height, in pixels, given to every cell's root layout.
     */
    private final int size;

    /**
     * Shared by all cells and overwritten on each tap just before onSelect reads them; isUrl is
     * true for an uploaded image object and false for a file path.
     */
    boolean isUrl;
    String imageUrl;

    public ImageGridAdapter(JSONArray item, int size) {
        this.item = item;
        this.size = size;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_image, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        RecyclerViewHolders holder = (RecyclerViewHolders) viewHolder;

        try {
            // The first cell is the "choose picture" tile; images start at position 1
            if (position == 0) {
                holder.itemGridImageCV.setVisibility(View.GONE);
                holder.itemGridImageChooseCV.setVisibility(View.VISIBLE);
            } else {
                holder.itemGridImageCV.setVisibility(View.VISIBLE);
                holder.itemGridImageChooseCV.setVisibility(View.GONE);
                try {
                    // If getJSONObject fails, the entry is read as a path instead; if getString
                    // also fails, the outer catch logs it and the listeners below are not set for
                    // this cell.
                    final JSONObject jsonObject = item.getJSONObject(position - 1);
                    Picasso.get().load(jsonObject.getJSONObject("image").getString("download_url")).into(holder.itemGridImageIV);
                } catch (JSONException j) {
                    // Not an uploaded image object, so the entry is a local file path
                    final String filePath = item.getString(position - 1);
                    final File f = new File(filePath);
                    Picasso.get().load(f).into(holder.itemGridImageIV);
                }
            }

            // The entry lookup is repeated at tap time rather than reusing the bind-time result;
            // the tile cell at position 0 also gets this listener, but its image view is hidden.
            holder.itemGridImageIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        final JSONObject jsonObject = item.getJSONObject(position - 1);
                        imageUrl = jsonObject.getJSONObject("image").getString("download_url");
                        isUrl = true;
                    } catch (JSONException j) {
                        try {
                            imageUrl = item.getString(position - 1);
                            isUrl = false;
                        } catch (JSONException k){
                            k.printStackTrace();
                        }
                    }

                    // The adapter position still counts the tile, so the tapped entry's array
                    // index is this value minus one. setOnClickListener must have been called
                    // before any tap.
                    onClickListener.onSelect(viewHolder.getAdapterPosition(), imageUrl, isUrl);
                }
            });

            holder.itemGridImageChooseCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickListener.choosePicture();
                }
            });
        } catch (JSONException j) {
            j.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // One extra cell for the tile: an array of 3 gives 4 cells, and position 2 shows entry 1.
        // An empty array still shows the tile.
        return item.length() + 1;
    }

    @SuppressLint({"NotifyDataSetChanged", "RestrictedApi"})
    public void notifyList(JSONArray attachments) {
        this.item = attachments;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        AppCompatImageView itemGridImageIV;
        CardView itemGridImageCV;
        CardView itemGridImageChooseCV;
        LinearLayout itemGridImageMainLL;

        RecyclerViewHolders(View itemView) {
            super(itemView);
            itemGridImageIV = itemView.findViewById(R.id.itemGridImageIV);
            itemGridImageCV = itemView.findViewById(R.id.itemGridImageCV);
            itemGridImageMainLL = itemView.findViewById(R.id.itemGridImageMainLL);
            itemGridImageChooseCV = itemView.findViewById(R.id.itemGridImageChooseCV);

            // Sets each cell to size by size, so every grid cell is square.
            itemGridImageMainLL.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        }
    }

    public interface OnClickListener {
        void onSelect(int position, String url, boolean isUrl);
        void choosePicture();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
