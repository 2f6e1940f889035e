/*
 * Shows title rows, each with a count, in a RecyclerView. A tap goes to one click listener with
 * the row's current adapter position, and the fast scroller gets each row's title as its section
 * text. The caller's list is used directly, and stable ids come from each item's id.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.controls.RecyclerViewFastScroller;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.TitleItem;
import com.dalverex.nebesht.ui.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class TitleAdapter extends RecyclerView.Adapter<TitleAdapter.TitleViewHolder> implements RecyclerViewFastScroller.SectionTextProvider {

    private final Context context;
    private final List<TitleItem> titles;
    private final ItemClickListener clickListener;

    public TitleAdapter(final Context context, final ArrayList<TitleItem> titles, final ItemClickListener clickListener) {
        this.context = context;
        this.titles = titles;
        this.clickListener = clickListener;

        // getItemId returns item ids, so no two items may share one.
        setHasStableIds(true);
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView countView;
        private final ItemClickListener clickListener;

        public TitleViewHolder(View item, final ItemClickListener clickListener) {
            super(item);
            this.clickListener = clickListener;
            titleView = item.findViewById(R.id.tv_it_Title);
            countView = item.findViewById(R.id.tv_it_Count);
            item.setOnClickListener(view -> onItemClick(item, view));
        }

        private void onItemClick(View item, View view) {
            // The position is read at click time, and NO_POSITION, seen for a row that is being
            // removed, drops the click.
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null)
                clickListener.onItemClick(item, position);
        }
    }

    @Override
    public void onBindViewHolder(TitleViewHolder holder, int position) {
        TitleItem item = titles.get(position);
        holder.titleView.setText(item.getTitle());
        holder.countView.setText(item.getCount());
    }

    @Override
    public TitleViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        final View v = LayoutInflater.from(context).inflate(R.layout.item_title, parent, false);
        return new TitleViewHolder(v, clickListener);
    }

    /**
     * The fast scroller shows the title of the row at the scrolled position.
     */
    @Override
    public CharSequence getSectionText(int position) {
        return titles.get(position).getTitle();
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    @Override
    public long getItemId(int position) {
        return titles.get(position).getId();
    }
}
