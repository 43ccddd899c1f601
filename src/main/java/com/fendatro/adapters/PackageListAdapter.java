/*
 * Lists stops, each with its packages, and tracks which packages are picked per stop. Two maps
 * keyed by stop_id hold lists of package ids: selectedItems, which this adapter edits in place as
 * packages are toggled or checked all, and removedItems, which it only reads and which
 * notifyRemovedList replaces. Each stop row totals quantities from its packages array against
 * those maps and hosts an inner StopPackageListAdapter for the package rows, whose taps either
 * toggle selection here or go to the OnClickListener with the stop id. getSelectedItems returns
 * the same map that was passed in and edited.
 */
package com.fendatro.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.R;
import com.fendatro.core.WebConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NotifyDataSetChanged")
public class PackageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private JSONArray item;
    /**
     * Used for the inner list's layout manager and adapter, and for the removed and check-all
     * strings.
     */
    private final Context context;
    private OnClickListener onClickListener;
    /**
     * Removed package ids per stop_id; a stop without an entry has nothing removed.
     */
    private HashMap<String, List<String>> removedItems;
    /**
     * Selected package ids per stop_id; a stop without an entry has nothing selected. Its lists
     * are changed in place and also handed to the inner adapters.
     */
    private final HashMap<String, List<String>> selectedItems;

    public PackageListAdapter(Context context, JSONArray item, HashMap<String, List<String>> selectedItems, HashMap<String, List<String>> removedItems) {
        this.item = item;
        this.context = context;
        this.removedItems = removedItems;
        this.selectedItems = selectedItems;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_package, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders viewHolders = (RecyclerViewHolders) holder;
        try {
            final JSONObject jsonObject = item.getJSONObject(position);
            viewHolders.itemListPackageNameTV.setText(jsonObject.getJSONObject("display_stop").getString("stop_name"));
            final JSONObject addressObj = jsonObject.getJSONObject("display_stop").getJSONObject("address");
            viewHolders.itemListPackageAddressTV.setText(getAddress(addressObj));
            final JSONArray packages = jsonObject.getJSONArray("packages");
            // A stop with no packages hides the count area, shows the no-package text, and gets no
            // inner list or check-all listener.
            if (packages.length() > 0) {
                viewHolders.itemListPackageCountRL.setVisibility(View.VISIBLE);
                viewHolders.itemListPackageNoPackageTV.setVisibility(View.GONE);

                // Stays an empty list unless the stop has a selection entry, in which case it
                // becomes that same stored list rather than a copy.
                List<String> selectedPackages = new ArrayList<>();
                final List<String> removedItemsPackages = removedItems.get(jsonObject.getString("stop_id"));
                int totalQuantity = 0;
                int removedQuantity = 0;
                int availablePackageCount = 0;
                int selectedQuantity = 0;

                // Quantities are summed per package, but availablePackageCount counts package
                // entries. Example: A qty 2, B qty 3, C qty 1 with C removed and A selected give
                // total 6, removed 1, selected 2 and available count 2, shown as "1 removed" and
                // "2 of 6".
                for (int j = 0; j < packages.length(); j++) {
                    final JSONObject obj = packages.getJSONObject(j);

                    totalQuantity = totalQuantity + obj.getInt("quantity");
                    if (removedItemsPackages != null && removedItemsPackages.contains(obj.getString("id"))) {
                        removedQuantity = removedQuantity + obj.getInt("quantity");
                    } else {
                        availablePackageCount++;
                    }
                    if (selectedItems.containsKey(jsonObject.getString("stop_id"))) {
                        selectedPackages = selectedItems.get(jsonObject.getString("stop_id"));
                        if (selectedPackages.contains(obj.getString("id"))) {
                            selectedQuantity = selectedQuantity + obj.getInt("quantity");
                        }
                    }
                }

                viewHolders.itemListPackageRemovedCountTV.setText(removedQuantity + " " + context.getResources().getString(R.string.removed));
                viewHolders.itemListPackageAvailableCountTV.setText(selectedQuantity + " of " + totalQuantity);

                final boolean isChecked;
                // Compares the number of selected ids with the number of non-removed packages, not
                // quantities; in the example 1 is not 2, so the label offers to check all. With
                // every package removed and none selected, 0 equals 0 and the label offers to
                // uncheck all.
                if (selectedPackages.size() == availablePackageCount) {
                    isChecked = true;
                    viewHolders.itemListPackageCheckAllTV.setText(context.getResources().getString(R.string.uncheck_all));
                } else {
                    isChecked = false;
                    viewHolders.itemListPackageCheckAllTV.setText(context.getResources().getString(R.string.check_all));
                }

                // A new layout manager and inner adapter are built on each bind, so the inner list
                // follows the current maps.
                viewHolders.itemListPackageStopsRV.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                // The inner adapter receives this stop's stored selected list (or the empty one)
                // and its removed list, which is null when the stop has no entry.
                final StopPackageListAdapter stopPackageListAdapter = new StopPackageListAdapter(context, packages, selectedPackages, removedItemsPackages);
                viewHolders.itemListPackageStopsRV.setAdapter(stopPackageListAdapter);

                stopPackageListAdapter.setOnClickListener(new StopPackageListAdapter.OnClickListener() {
                    @Override
                    public void onClick(JSONObject object, boolean isRemoved) {
                        try {
                            // Package taps that are not selections go to the outer listener
                            // together with this stop's id and the inner adapter's removed flag.
                            onClickListener.onClick(object, jsonObject.getString("stop_id"), isRemoved);
                        } catch (JSONException j) {
                            j.printStackTrace();
                        }
                    }
                    @Override
                    public void onSelect(JSONObject object) {
                        try {
                            // Toggles the package id in this stop's list, creating the list on
                            // first selection; the put in the else branch stores the same list
                            // already mapped.
                            if (!selectedItems.containsKey(jsonObject.getString("stop_id"))) {
                                List<String> selectedPackagesList = new ArrayList<>();
                                selectedPackagesList.add(object.getString("id"));
                                selectedItems.put(jsonObject.getString("stop_id"), selectedPackagesList);
                            } else {
                                List<String> selectedPackagesList = selectedItems.get(jsonObject.getString("stop_id"));
                                if (selectedPackagesList.contains(object.getString("id"))) {
                                    selectedPackagesList.remove(object.getString("id"));
                                } else {
                                    selectedPackagesList.add(object.getString("id"));
                                }
                                selectedItems.put(jsonObject.getString("stop_id"), selectedPackagesList);
                            }

                            // The inner adapter gets the updated list, and this adapter redraws so
                            // the counts and check-all label follow.
                            stopPackageListAdapter.notifySelectedList(selectedItems.get(jsonObject.getString("stop_id")));
                            notifyDataSetChanged();
                        } catch (JSONException j) {
                            j.printStackTrace();
                        }
                    }
                });

                viewHolders.itemListPackageCheckAllTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // isChecked was fixed at bind time; the full redraw afterwards rebinds
                            // the row with a fresh value.
                            if (isChecked) {
                                // Unchecking leaves an empty list for the stop rather than no
                                // entry; the counts treat both as nothing selected.
                                selectedItems.remove(jsonObject.getString("stop_id"));
                                selectedItems.put(jsonObject.getString("stop_id"), new ArrayList<String>());
                            } else {
                                List<String> selectedPackagesList = new ArrayList<>();
                                // Checking all picks only packages not listed as removed, so with
                                // C removed the list becomes A and B.
                                for (int b = 0; b < packages.length(); b++) {
                                    final JSONObject obj = packages.getJSONObject(b);
                                    if (removedItemsPackages == null || !removedItemsPackages.contains(obj.getString("id")))
                                        selectedPackagesList.add(obj.getString("id"));
                                }
                                selectedItems.put(jsonObject.getString("stop_id"), selectedPackagesList);
                            }
                            notifyDataSetChanged();
                        } catch (JSONException j) {
                            j.printStackTrace();
                        }
                    }
                });
            } else {
                viewHolders.itemListPackageCountRL.setVisibility(View.GONE);
                viewHolders.itemListPackageNoPackageTV.setVisibility(View.VISIBLE);
            }

            viewHolders.itemListPackageAddTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the whole stop object, whether or not the stop has packages.
                    onClickListener.addPackage(jsonObject);
                }
            });

        } catch (JSONException j) {
            j.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return item.length();
    }

    public void notifyList(JSONArray stops) {
        this.item = stops;
        notifyDataSetChanged();
    }

    public void notifySelectedList(String key, String packageId) {
        // Drops one package id from a stop's selection and redraws; a stop with no selection list
        // is left alone and nothing is redrawn.
        List<String> packages = selectedItems.get(key);
        if (packages != null) {
            packages.remove(packageId);
            selectedItems.put(key, packages);
            notifyDataSetChanged();
        }
    }

    public void notifyRemovedList(HashMap<String, List<String>> removedItems) {
        // Only the removed map is replaced; selections are untouched, and the redraw recomputes
        // every stop's counts against the new map.
        this.removedItems = removedItems;
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListPackageNameTV, itemListPackageAddressTV, itemListPackageAvailableCountTV, itemListPackageRemovedCountTV, itemListPackageCheckAllTV, itemListPackageAddTV, itemListPackageNoPackageTV;
        RecyclerView itemListPackageStopsRV;
        RelativeLayout itemListPackageCountRL;

        RecyclerViewHolders(View itemView) {
            super(itemView);
            itemListPackageAddTV = itemView.findViewById(R.id.itemListPackageAddTV);
            itemListPackageNameTV = itemView.findViewById(R.id.itemListPackageNameTV);
            itemListPackageStopsRV = itemView.findViewById(R.id.itemListPackageStopsRV);
            itemListPackageCountRL = itemView.findViewById(R.id.itemListPackageCountRL);
            itemListPackageAddressTV = itemView.findViewById(R.id.itemListPackageAddressTV);
            itemListPackageCheckAllTV = itemView.findViewById(R.id.itemListPackageCheckAllTV);
            itemListPackageNoPackageTV = itemView.findViewById(R.id.itemListPackageNoPackageTV);
            itemListPackageRemovedCountTV = itemView.findViewById(R.id.itemListPackageRemovedCountTV);
            itemListPackageAvailableCountTV = itemView.findViewById(R.id.itemListPackageAvailableCountTV);
        }
    }

    public interface OnClickListener {
        void addPackage(JSONObject object);
        void onClick(JSONObject packageObject, String stopId, boolean isRemoved);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public HashMap<String, List<String>> getSelectedItems() {
        // Returns the map passed to the constructor, with all in-place edits, not a copy.
        return selectedItems;
    }
}
