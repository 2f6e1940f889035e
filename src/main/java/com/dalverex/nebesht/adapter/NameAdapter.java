/*
 * Lists names in a RecyclerView and supplies RecyclerViewFastScroller with the section text for a
 * position, which is the name at that position. Each row shows the name, a start text hidden when
 * null or empty, and a localized count hidden when the count is zero or below. Row taps reach the
 * listener with the adapter position, and ids come from each item's id.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.controls.RecyclerViewFastScroller;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.NameItem;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class NameAdapter extends RecyclerView.Adapter<NameAdapter.NameViewHolder>
        implements RecyclerViewFastScroller.SectionTextProvider {

    private final Context context;
    private final List<NameItem> items;
    private final ItemClickListener listener;

    public NameAdapter(Context context, ArrayList<NameItem> items, ItemClickListener listener) {

        this.context = context;
        this.items = items;
        this.listener = listener;

        setHasStableIds(true);
    }

    @NonNull
    @Override
    public NameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        var inflator = LayoutInflater.from(context);
        var view = inflator.inflate(R.layout.item_name, parent, false);

        return new NameViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull NameViewHolder holder, int position) {

        var item = items.get(position);

        holder.nameView.setText(item.getName());

        holder.startView.setText(item.getStart());
        holder.startView.setVisibility(item.getStart() != null && !item.getStart().isEmpty() ? View.VISIBLE : View.GONE);

        // names_count is a format string filled with the count in local digits; a count of 3 is
        // passed as the digits of 3 from AppUtils.toLocalDigits.
        holder.countView.setText(context.getString(R.string.names_count, AppUtils.toLocalDigits(item.getCount())));
        // A count of 0 or less hides the label, though its text is still set.
        holder.countView.setVisibility(item.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public CharSequence getSectionText(int position) {

        // The fast scroller's section text is the full name of the row, not a single letter.
        var item = items.get(position);
        return item.getName();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    public static class NameViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameView;
        private final TextView startView;
        private final TextView countView;
        private final ItemClickListener listener;

        public NameViewHolder(View view, ItemClickListener listener) {
            super(view);

            this.listener = listener;

            nameView = view.findViewById(R.id.tv_in_Name);
            startView = view.findViewById(R.id.tv_in_Start);
            countView = view.findViewById(R.id.tv_in_Count);

            // v is the clicked view, which is this same row view because the listener is set on
            // it; only view is passed on.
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
