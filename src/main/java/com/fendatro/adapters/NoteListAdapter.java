/*
 * Renders a JSON array of notes as cards, filling each with the note's comment, location name,
 * stop count, creator's first name and a readable label for its type code. Tapping a card passes
 * that note's whole JSON object to the OnClickListener, so the receiver gets every field, not only
 * the shown ones. notifyList replaces the array and redraws every card.
 */
package com.fendatro.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fendatro.R;
import com.fendatro.core.WebConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WebConstants {
    private JSONArray item;
    private OnClickListener onClickListener;
    private final Context context;

    public NoteListAdapter(Context context, JSONArray item) {
        this.item = item;
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_notes, parent, false);
        return new RecyclerViewHolders(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RecyclerViewHolders viewHolders = (RecyclerViewHolders) holder;
        try {
            // Every key read below is required: a missing one throws, the rest of this binding is
            // skipped, and the error is only logged.
            final JSONObject jsonObject = item.getJSONObject(position);
            viewHolders.itemListNotesCommentTV.setText(jsonObject.getString("comment"));
            viewHolders.itemListNotesStopAddressTV.setText(jsonObject.getString("location_name"));
            // The count is the length of the ids array, so a note with three ids shows "3 stops".
            viewHolders.itemListNotesStopCountTV.setText(jsonObject.getJSONArray("ids").length() + " stops");

            // The creator is a nested object, and only its first_name is shown.
            final JSONObject createdByObject = jsonObject.getJSONObject("created_by_contact");
            viewHolders.itemListNotesCreatedByTV.setText(createdByObject.getString("first_name"));


            // An unknown type falls to the default and clears the label, so a reused row does not
            // keep the previous note's type text.
            switch (jsonObject.getString("type")) {
                case "damage":
                    viewHolders.itemListNotesTypeTV.setText("Damage");
                    break;
                case "unable_to_handle":
                    viewHolders.itemListNotesTypeTV.setText("Can't handle");
                    break;
                case "comment":
                    viewHolders.itemListNotesTypeTV.setText("Comment");
                    break;
                case "no_one_there":
                    viewHolders.itemListNotesTypeTV.setText("No one there");
                    break;
                case "waiting_time":
                    viewHolders.itemListNotesTypeTV.setText("Will need to wait");
                    break;
                default:
                    viewHolders.itemListNotesTypeTV.setText("");
            }

            // The listener closes over the object read at this bind; each rebind installs a fresh
            // one. setOnClickListener must have been called before any tap.
            viewHolders.itemListNotesMainCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickListener.onSelect(jsonObject);
                }
            });
        } catch (JSONException j) {
            j.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // One card per note in whichever array the constructor or notifyList last set.
        return item.length();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyList(JSONArray notes) {
        this.item = notes;
        // Redraws every card, since the whole array may have changed.
        notifyDataSetChanged();
    }

    private class RecyclerViewHolders extends RecyclerView.ViewHolder {
        TextView itemListNotesTypeTV, itemListNotesCommentTV, itemListNotesStopAddressTV, itemListNotesStopCountTV, itemListNotesCreatedByTV;
        CardView itemListNotesMainCV;

        RecyclerViewHolders(View view) {
            super(view);
            itemListNotesMainCV = view.findViewById(R.id.itemListNotesMainCV);
            itemListNotesTypeTV = view.findViewById(R.id.itemListNotesTypeTV);
            itemListNotesCommentTV = view.findViewById(R.id.itemListNotesCommentTV);
            itemListNotesStopCountTV = view.findViewById(R.id.itemListNotesStopCountTV);
            itemListNotesCreatedByTV = view.findViewById(R.id.itemListNotesCreatedByTV);
            itemListNotesStopAddressTV = view.findViewById(R.id.itemListNotesStopAddressTV);
        }
    }

    public interface OnClickListener {
        void onSelect(JSONObject jsonObject);
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
