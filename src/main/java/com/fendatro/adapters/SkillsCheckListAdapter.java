/*
 * Shows a JSON array as rows of name and check box, where any number of rows can be checked: a row
 * is ticked when its "id" string appears in the selected-id list. A tap only forwards the row's
 * object to the listener and changes no tick itself. Ticks change through notifyCheckList, and
 * rows change through notifyList; each call rebinds every row. The listener has to be registered
 * before any row is tapped.
 */
package com.fendatro.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.R;
import com.fendatro.core.WebConstants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkillsCheckListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements WebConstants {

    private JSONArray item;
    /**
     * Kept by reference, not copied; must be non-null since each bind calls contains on it, and
     * caller-side changes appear only at the next rebind.
     */
    private List<String> selectedItem;
    private OnSelectListener onSelectListener;

    public SkillsCheckListAdapter(JSONArray item, List<String> selectedItem) {
        this.item = item;
        this.selectedItem = selectedItem;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With attachToRoot false the RecyclerView adds the row itself while the parent still
        // supplies its layout params.
        View layoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_check_skill, parent, false);
        return new RecyclerViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders holders = (RecyclerViewHolders) holder;
        try {
            // JSONException from a missing position, "name" or "id" is only logged, so the rest of
            // this row's setup is skipped.
            final JSONObject jsonObject = item.getJSONObject(position);
            holders.itemListCheckSkillNameTV.setText(jsonObject.getString("name"));
            // ids are matched by equals against getString's text, e.g. a numeric id 12 matches the
            // selected entry "12"; both branches write the state because recycled views keep their
            // last tick.
            if (selectedItem.contains(jsonObject.getString("id"))) {
                holders.itemListCheckSkillCheckBox.setChecked(true);
            } else {
                holders.itemListCheckSkillCheckBox.setChecked(false);
            }

            // Hides the divider under the last row only: 5 items hide it at position 4. Setting
            // VISIBLE otherwise undoes the hide on recycled views.
            if(position == item.length() - 1){
                holders.itemListCheckSkillDividerView.setVisibility(View.GONE);
            }else{
                holders.itemListCheckSkillDividerView.setVisibility(View.VISIBLE);
            }

            // Captures this bind's object; rebinding replaces the handler, so a tap never reports
            // a row the view showed earlier.
            holders.itemListCheckSkillMainLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {

        LinearLayout itemListCheckSkillMainLL;
        TextView itemListCheckSkillNameTV;
        CheckBox itemListCheckSkillCheckBox;
        View itemListCheckSkillDividerView;

        RecyclerViewHolders(@NonNull View itemView) {
            super(itemView);
            itemListCheckSkillMainLL = itemView.findViewById(R.id.itemListCheckSkillMainLL);
            itemListCheckSkillNameTV = itemView.findViewById(R.id.itemListCheckSkillNameTV);
            itemListCheckSkillCheckBox = itemView.findViewById(R.id.itemListCheckSkillCheckBox);
            itemListCheckSkillDividerView = itemView.findViewById(R.id.itemListCheckSkillDividerView);
        }
    }

    /**
     * New rows are drawn with the same selected list, so ids present in both stay ticked.
     */
    public void notifyList(JSONArray listItem) {
        this.item = listItem;
        notifyDataSetChanged();
    }

    /**
     * Replaces the selection as a whole and rebinds every row; ids missing from the new list lose
     * their tick.
     */
    public void notifyCheckList(List<String> selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    public interface OnSelectListener {
        public void onSelect(JSONObject jsonObject);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}
