/*
 * Lists JSON objects as rows reading "quantity x name". Each row is either active or removed,
 * depending on whether its "id" is in the removed list. Active rows show a check box ticked from
 * the selected list and a select area that reports onSelect. Removed rows hide the check box, show
 * a removed icon, get a single tint and have no select handler. Tapping the name reports onClick
 * for both kinds, with a flag saying which kind the row was when bound. Selection is replaced
 * through notifySelectedList; the removed list object is fixed at construction.
 */
package com.fendatro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.R;
import com.fendatro.core.WebConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopPackageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements WebConstants {

    /**
     * Used only to resolve color resources while binding.
     */
    private final Context context;
    private JSONArray item;
    /**
     * A null passed to the constructor becomes an empty list so contains can run on it;
     * notifySelectedList assigns its argument as given.
     */
    private List<String> selectedItems;
    /**
     * Final, so the adapter never swaps this list, but the caller can still change its contents,
     * which takes effect at the next rebind.
     */
    private final List<String> removedItems;
    private StopPackageListAdapter.OnClickListener onClickListener;

    /**
     * Both lists are kept by reference; null for either becomes a new empty list.
     */
    public StopPackageListAdapter(Context context, JSONArray item, List<String> selectedItems, List<String> removedItems) {
        this.item = item;
        this.context = context;
        if (selectedItems == null) {
            this.selectedItems = new ArrayList<>();
        } else {
            this.selectedItems = selectedItems;
        }
        if (removedItems == null) {
            this.removedItems = new ArrayList<>();
        } else {
            this.removedItems = removedItems;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_stop_package, parent, false);
        return new StopPackageListAdapter.RecyclerViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        try {
            final JSONObject jsonObject = item.getJSONObject(position);
            // A row with quantity 3 and name "Box" reads "3 x Box"; getString turns a numeric
            // quantity into text. A missing key throws, and the catch skips the rest of this row's
            // binding.
            holders.itemListStopPackageNameTV.setText(jsonObject.getString("quantity") + " x " + jsonObject.getString("name"));

            //Removed packages are greyed out and can't be selected
            boolean isRemoved = false;
            // Removal takes precedence over selection: an id in both lists shows as removed, and
            // its check box is hidden rather than updated.
            if (removedItems != null && removedItems.contains(jsonObject.getString("id"))) {
                isRemoved = true;
                holders.itemListStopPackageCheckBox.setVisibility(View.GONE);
                holders.itemListStopPackageRemovedIV.setVisibility(View.VISIBLE);
                // Every visibility and color set in this branch has a counterpart in the else
                // branch. Views are recycled, so dropping either side would carry one row's look
                // into another.
                holders.itemListStopPackageNameTV.setTextColor(context.getResources().getColor(R.color.solid3));
                holders.itemListStopPackageSelectIV.setColorFilter(context.getResources().getColor(R.color.solid3));
                holders.itemListStopPackageMainCV.setCardBackgroundColor(context.getResources().getColor(R.color.solid3));
                holders.itemListStopPackageDividerView.setBackgroundColor(context.getResources().getColor(R.color.solid3));
                holders.itemListStopPackageSelectView.setOnClickListener(null);
            } else {
                holders.itemListStopPackageRemovedIV.setVisibility(View.GONE);
                holders.itemListStopPackageCheckBox.setVisibility(View.VISIBLE);
                holders.itemListStopPackageNameTV.setTextColor(context.getResources().getColor(R.color.solid13));
                holders.itemListStopPackageSelectIV.setColorFilter(context.getResources().getColor(R.color.solid13));
                holders.itemListStopPackageMainCV.setCardBackgroundColor(context.getResources().getColor(R.color.solid15));
                holders.itemListStopPackageDividerView.setBackgroundColor(context.getResources().getColor(R.color.solid15));
                // The check state is written only for active rows; removed rows hide the box
                // instead of clearing it.
                holders.itemListStopPackageCheckBox.setChecked(selectedItems.contains(jsonObject.getString("id")));
                // The select area's listener is set only here; a removed row clears it, so a view
                // recycled from an active row selects nothing.
                holders.itemListStopPackageSelectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickListener.onSelect(jsonObject);
                    }
                });
            }

            // isRemoved is reassigned above, so it cannot be captured by the anonymous class; this
            // copy is effectively final, as Java requires.
            final boolean finalIsRemoved = isRemoved;
            // Set on every row, replacing the handler of a recycled view, so the reported flag
            // always matches this bind.
            holders.itemListStopPackageNameTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickListener.onClick(jsonObject, finalIsRemoved);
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

        CardView itemListStopPackageMainCV;
        TextView itemListStopPackageNameTV;
        CheckBox itemListStopPackageCheckBox;
        AppCompatImageView itemListStopPackageSelectIV;
        AppCompatImageView itemListStopPackageRemovedIV;
        View itemListStopPackageSelectView;
        View itemListStopPackageDividerView;

        RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListStopPackageMainCV = itemView.findViewById(R.id.itemListStopPackageMainCV);
            itemListStopPackageNameTV = itemView.findViewById(R.id.itemListStopPackageNameTV);
            itemListStopPackageCheckBox = itemView.findViewById(R.id.itemListStopPackageCheckBox);
            itemListStopPackageSelectIV = itemView.findViewById(R.id.itemListStopPackageSelectIV);
            itemListStopPackageRemovedIV = itemView.findViewById(R.id.itemListStopPackageRemovedIV);
            itemListStopPackageSelectView = itemView.findViewById(R.id.itemListStopPackageSelectView);
            itemListStopPackageDividerView = itemView.findViewById(R.id.itemListStopPackageDividerView);
        }
    }

    /**
     * Replaces the rows and redraws them with the current selected and removed lists.
     */
    public void notifyList(JSONArray item) {
        this.item = item;
        notifyDataSetChanged();
    }

    /**
     * Redraws every row; only active rows reflect the new selection.
     */
    public void notifySelectedList(List<String> selectedItems) {
        this.selectedItems = selectedItems;
        notifyDataSetChanged();
    }

    /**
     * onClick comes from the name of any row, with the removed flag; onSelect comes only from the
     * select area of active rows.
     */
    public interface OnClickListener {
        public void onClick(JSONObject jsonObject, boolean isRemoved);

        public void onSelect(JSONObject jsonObject);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
