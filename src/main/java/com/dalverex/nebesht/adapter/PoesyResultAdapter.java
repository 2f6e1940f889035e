/*
 * Shows line matches in a RecyclerView, each row with two lines of text and a description, and
 * forwards row taps to one listener with the adapter position. Ids come from each match's id with
 * stable ids on, and the list is read in place, so the caller notifies the adapter after changing
 * it.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.LineMatch;
import com.dalverex.nebesht.ui.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class PoesyResultAdapter extends RecyclerView.Adapter<PoesyResultAdapter.PoesyResultViewHolder> {

    private final Context context;
    private final List<LineMatch> items;
    private final ItemClickListener listener;

    public PoesyResultAdapter(Context context, ArrayList<LineMatch> items, ItemClickListener listener) {

        this.context = context;
        this.items = items;
        this.listener = listener;

        // With stable ids on, each match's id should be distinct within the list, or RecyclerView
        // cannot track rows apart.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public PoesyResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        var inflator = LayoutInflater.from(context);
        var view = inflator.inflate(R.layout.item_poesy_result, parent, false);

        return new PoesyResultViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull PoesyResultViewHolder holder, int position) {

        var item = items.get(position);
        holder.line1.setText(item.getLine1());
        holder.line2.setText(item.getLine2());
        holder.description.setText(item.getDescription());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    public static class PoesyResultViewHolder extends RecyclerView.ViewHolder {

        private final TextView line1;
        private final TextView line2;
        private final TextView description;
        private final ItemClickListener listener;

        public PoesyResultViewHolder(View view, ItemClickListener listener) {
            super(view);

            this.listener = listener;

            line1 = view.findViewById(R.id.tv_ipr_Line1);
            line2 = view.findViewById(R.id.tv_ipr_Line2);
            description = view.findViewById(R.id.tv_ipr_Desc);

            // The row view itself is passed on, not v; both refer to the same view because the
            // listener is set on the row.
            view.setOnClickListener(v -> notifyItemClick(view, v));
        }

        private void notifyItemClick(@NonNull View view, View v) {

            // A click on a holder with NO_POSITION, or with no listener set, is dropped.
            var position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && listener != null) {
                listener.onItemClick(view, position);
            }
        }
    }
}
