/*
 * Shows a list of strings in a RecyclerView, one row per string, and reports taps to an
 * ItemClickListener with the adapter position. The caller marks one row as selected through
 * setSelectedPosition, and onBindViewHolder gives that row a bottom-border background and every
 * other row the plain item background. setSelectedPosition only stores the value, so the caller
 * must notify the adapter before the change shows.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.ui.ItemClickListener;

import java.util.List;

public class AlphabetAdapter extends RecyclerView.Adapter<AlphabetAdapter.AlphabetViewHolder> {

    private final Context context;
    private final List<String> items;
    private final ItemClickListener listener;
    /**
     * -1 matches no position, so until setSelectedPosition is called no row gets the selected
     * background.
     */
    private int selectedPosition = -1;

    public AlphabetAdapter(Context context, List<String> items, ItemClickListener listener) {

        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AlphabetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        var inflator = LayoutInflater.from(context);
        View view = inflator.inflate(R.layout.item_alphabet, parent, false);

        return new AlphabetViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull AlphabetViewHolder holder, int position) {

        holder.title.setText(items.get(position));
        holder.container.setBackgroundResource(selectedPosition == position ? R.drawable.bg_border_bottom : R.drawable.bg_lv_item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class AlphabetViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout container;
        private final TextView title;

        private final ItemClickListener listener;

        public AlphabetViewHolder(View view, ItemClickListener listener) {
            super(view);

            this.listener = listener;

            container = view.findViewById(R.id.item_Alphabet);
            title = view.findViewById(R.id.tv_ia_Alphabet);

            view.setOnClickListener(this::notifyItemClick);
        }

        private void notifyItemClick(@NonNull View view) {
            // NO_POSITION means the holder is not tied to an item at the moment, for example
            // during a pending data change, so such a click is dropped; a null listener is also
            // allowed.
            var position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && listener != null) {
                listener.onItemClick(view, position);
            }
        }
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }
}
