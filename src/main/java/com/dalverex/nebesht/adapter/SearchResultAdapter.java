/*
 * Lists search results in a RecyclerView; each row has a title with the query highlighted through
 * DBMain.highlightMatches, an optional bracketed count and a description. setQuery and
 * setHighlightEnabled only store their values and send no notification, so they apply to rows
 * bound afterwards. updateItems replaces the caller's list through a DiffUtil pass matched by
 * result id, and a row tap reports its current adapter position to the click listener.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.SearchResult;
import com.dalverex.nebesht.ui.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder> {

    public final Context context;
    private final List<SearchResult> items;
    /**
     * Null until setQuery is called, and passed to highlightMatches as it is; highlightEnabled
     * starts false.
     */
    private String query;
    private boolean highlightEnabled;
    private final ItemClickListener clickListener;

    public SearchResultAdapter(final Context context, final ArrayList<SearchResult> items,
                               final ItemClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
        // Stable ids are result ids, so no two results may share one.
        setHasStableIds(true);
    }

    public static class SearchResultViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView countView;
        final TextView descView;
        private final ItemClickListener clickListener;

        public SearchResultViewHolder(View item, final ItemClickListener clickListener) {
            super(item);
            this.clickListener = clickListener;
            titleView = item.findViewById(R.id.tv_isr_Title);
            countView = item.findViewById(R.id.tv_isr_Cnt);
            descView = item.findViewById(R.id.tv_isr_Desc);
            item.setOnClickListener(view -> {
                // The position is read at click time; NO_POSITION, seen for a row that is being
                // removed, drops the click.
                final int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null)
                    clickListener.onItemClick(item, position);
            });
        }
    }

    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }

    @Override
    public void onBindViewHolder(SearchResultViewHolder holder, int position) {
        SearchResult item = items.get(position);
        String title = item.getTitle();
        // A null title becomes "" so that the SpannableString gets a text.
        if (title == null || title.isEmpty())
            title = "";
        holder.titleView.setText(DBMain.highlightMatches(new SpannableString(title), query, false, highlightEnabled));
        // A count "12" is shown as "(12)". The view is hidden when the count is null or
        // empty.
        holder.countView.setText(item.getCount() == null || item.getCount().isEmpty() ? "" : "(" + item.getCount() + ")");
        holder.countView.setVisibility(item.getCount() == null || item.getCount().isEmpty() ? View.GONE : View.VISIBLE);
        // A null description is shown as "", and the view stays visible.
        holder.descView.setText(item.getDescription() == null ? "" : item.getDescription());
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        final View v = LayoutInflater.from(context).inflate(R.layout.item_search_result, parent, false);
        return new SearchResultViewHolder(v, clickListener);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void updateItems(final List<SearchResult> newItems) {
        // The diff runs before the clear because the callback holds this.items itself as its old
        // list.
        final DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(new SearchResultDiffCallback(this.items, newItems));
        items.clear();
        items.addAll(newItems);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    static class SearchResultDiffCallback extends DiffUtil.Callback {
        private final List<SearchResult> oldList;
        private final List<SearchResult> newList;

        SearchResultDiffCallback(List<SearchResult> oldList, List<SearchResult> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        /**
         * Rows are matched by id and compared with SearchResult.equals, and the null default
         * payload rebinds changed rows in full.
         */
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).getId() ==
                    newList.get(newItemPosition).getId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }
}
