/*
 * Shows a reorderable list of poets in a RecyclerView, each row with a name, optional titles and
 * bookmark, star and note counts that are hidden at zero. Row and count taps go to separate click
 * listeners with the row's current adapter position, and a touch-down on a row's handle asks the
 * StartDragListener to begin a drag. Drags and swipes arrive through the ItemTouchAdapter
 * callbacks, which change the shared poets list first, notify the RecyclerView and then report
 * positions and sort keys to the moved or removed listener. The query set by setQuery drives both
 * findQueryPosition and the row backgrounds chosen at bind time, and updateItems replaces the list
 * through a DiffUtil pass keyed by sort key.
 */
package com.dalverex.nebesht.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.controls.RecyclerViewFastScroller;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.Poet;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.ItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PoetAdapter extends RecyclerView.Adapter<PoetAdapter.PoetViewHolder> implements ItemTouchCallback.ItemTouchAdapter, RecyclerViewFastScroller.SectionTextProvider {

    private final Context context;
    /**
     * Starts as "" and is compared ignoring case; setQuery sends no notification, so a new query
     * shows only on rows bound afterwards or on the next findQueryPosition call.
     */
    private String query;
    /**
     * The caller's list is kept as is, so moves, dismissals and updateItems change that same list.
     */
    private final List<Poet> poets;
    private final ItemClickListener rowClickListener;
    private final ItemClickListener bookmarkListener;
    private final ItemClickListener starListener;
    private final ItemClickListener noteListener;
    private final PoetMovedListener onItemMovedListener;
    private final PoetRemovedListener onItemRemovedListener;
    private final StartDragListener touchListener;
    private final ItemSelectListener selectListener;

    public PoetAdapter(final Context context, final ArrayList<Poet> poets, final ItemClickListener rowClickListener,
                       final ItemClickListener bookmarkListener, final ItemClickListener starListener, final ItemClickListener noteListener,
                       final PoetMovedListener onItemMovedListener, final PoetRemovedListener onItemRemovedListener,
                       final StartDragListener touchListener, final ItemSelectListener selectListener) {
        this.context = context;
        this.poets = poets;
        this.rowClickListener = rowClickListener;
        this.bookmarkListener = bookmarkListener;
        this.starListener = starListener;
        this.noteListener = noteListener;
        this.onItemMovedListener = onItemMovedListener;
        this.onItemRemovedListener = onItemRemovedListener;
        this.touchListener = touchListener;
        this.selectListener = selectListener;
        this.query = "";
        // Stable ids come from getItemId, which returns sort keys, so no two poets in the list may
        // share a sort key.
        setHasStableIds(true);
    }

    /**
     * The positions and sort keys are read after the list has been swapped.
     */
    public interface PoetMovedListener {
        void onMoved(int oldPos, long oldSortKey, int newPos, long newSortKey);
    }

    public interface PoetRemovedListener {
        void onRemoved(int position, long sortKey);
    }

    public interface StartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    public interface ItemSelectListener {
        void onSelect(View view);
    }

    public static class PoetViewHolder extends RecyclerView.ViewHolder implements ItemTouchCallback.ItemTouchViewHolder {

        final TextView nameView;
        final TextView titlesView;
        final TextView bookmarkCountView;
        final TextView starCountView;
        final TextView noteCountView;
        final ImageView handleView;
        final RelativeLayout row;
        final ItemClickListener rowClickListener;
        final ItemClickListener bookmarkListener;
        final ItemClickListener starListener;
        final ItemClickListener noteListener;
        final ItemSelectListener selectListener;

        PoetViewHolder(Context context, final View row, final ItemClickListener rowClickListener,
                       final ItemClickListener bookmarkListener, final ItemClickListener starListener,
                       final ItemClickListener noteListener, final ItemSelectListener selectListener) {
            super(row);
            this.rowClickListener = rowClickListener;
            this.bookmarkListener = bookmarkListener;
            this.starListener = starListener;
            this.noteListener = noteListener;
            this.selectListener = selectListener;
            this.row = row.findViewById(R.id.item_Poet);
            nameView = row.findViewById(R.id.tv_ip_Name);
            titlesView = row.findViewById(R.id.tv_ip_Titles);
            handleView = row.findViewById(R.id.iv_ip_Handle);
            bookmarkCountView = row.findViewById(R.id.tv_ip_BookmarkCount);
            starCountView = row.findViewById(R.id.tv_ip_StarCount);
            noteCountView = row.findViewById(R.id.tv_ip_NoteCount);
            row.setOnClickListener(this::onRowClick);
            bookmarkCountView.setOnClickListener(this::onBookmarkClick);
            starCountView.setOnClickListener(this::onStarClick);
            noteCountView.setOnClickListener(this::onNoteClick);
        }

        private void onRowClick(View view) {
            // The position is read at click time, not stored at bind, so a row that has moved
            // reports where it is now; NO_POSITION, seen while a row is being removed or laid out,
            // drops the click.
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && rowClickListener != null)
                rowClickListener.onItemClick(view, position);
        }

        private void onBookmarkClick(View view) {
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && bookmarkListener != null)
                bookmarkListener.onItemClick(view, position);
        }

        private void onStarClick(View view) {
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && starListener != null)
                starListener.onItemClick(view, position);
        }

        private void onNoteClick(View view) {
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && noteListener != null)
                noteListener.onItemClick(view, position);
        }

        /**
         * onSelected and onCleared both call onSelect with the same view, so the listener gets no
         * flag that tells the two apart.
         */
        @Override
        public void onSelected() {
            itemView.setBackgroundResource(R.drawable.bg_lv_item);
            if (selectListener != null)
                selectListener.onSelect(itemView);
        }

        @Override
        public void onCleared() {
            itemView.setBackgroundResource(R.drawable.bg_rv_item_row);
            if (selectListener != null)
                selectListener.onSelect(itemView);
        }
    }

    /**
     * Only ACTION_DOWN starts the drag, so it begins as soon as the handle is touched. Returning
     * false leaves the event unconsumed, so other touch handling on the handle still runs.
     */
    private boolean onHandleTouch(PoetViewHolder holder, View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchListener != null)
            touchListener.onStartDrag(holder);
        return false;
    }

    /**
     * @return position of query in list, if found and the query was not empty, <b>-1</b> otherwise.
     */
    public int findQueryPosition() {
        // A blank or whitespace-only query returns -1 without scanning. Otherwise the first name
        // containing the query, ignoring case, wins: query "ab" over names "Xy", "Cabd", "Ab"
        // returns 1. Only the blank test uses the trimmed query; the match uses it untrimmed.
        if (!query.trim().isEmpty())
            for (int i = 0; i < poets.size(); i++)
                if (poets.get(i).getName().toUpperCase().contains(query.toUpperCase()))
                    return i;
        return -1;
    }

    public String getPoetName(final int position) {
        return poets.get(position).getName();
    }

    /**
     * Builds the WHEN clauses of an SQL CASE that maps each sort key to its 1-based list position:
     * keys 7 then 3 give "WHEN 7 THEN 1\nWHEN 3 THEN 2\n". An empty list gives "".
     */
    public String buildWhenSql() {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < poets.size(); i++) {
            sql.append("WHEN ").append(poets.get(i).getSortKey()).append(" THEN ").append(i + 1).append("\n");
        }
        return sql.toString().length() == 0 ? "" : sql.toString();
    }

    public long getPoetId(final int position) {
        return poets.get(position).getPoetId();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(PoetViewHolder holder, int position) {
        Poet poet = poets.get(position);
        final String name = poet.getName();
        holder.nameView.setText(name);
        final String titles = poet.getTitles();
        holder.titlesView.setText(titles);
        // Null or empty titles are hidden so the row shows only the name.
        holder.titlesView.setVisibility(titles == null || titles.isEmpty() ?
                View.GONE : View.VISIBLE);
        // Each count is shown in local digits and hidden when it is zero or less.
        holder.bookmarkCountView.setText(AppUtils.toLocalDigits(String.valueOf(poet.getBookmarkCount())));
        holder.bookmarkCountView.setVisibility(poet.getBookmarkCount() > 0 ?
                View.VISIBLE : View.GONE);
        holder.starCountView.setText(AppUtils.toLocalDigits(String.valueOf(poet.getStarCount())));
        holder.starCountView.setVisibility(poet.getStarCount() > 0 ?
                View.VISIBLE : View.GONE);
        holder.noteCountView.setText(AppUtils.toLocalDigits(String.valueOf(poet.getNoteCount())));
        holder.noteCountView.setVisibility(poet.getNoteCount() > 0 ?
                View.VISIBLE : View.GONE);
        // The touch listener is set again on every bind so that the lambda refers to this holder.
        holder.handleView.setOnTouchListener((view, event) -> onHandleTouch(holder, view, event));
        // A name containing a non-empty query, ignoring case, gets bg_rv_item_row and every other
        // row gets bg_lv_item. Both branches set a background because a recycled row would
        // otherwise keep the one from its earlier bind.
        if (!query.isEmpty() && name.toUpperCase().contains(query.toUpperCase()))
            holder.row.setBackgroundResource(R.drawable.bg_rv_item_row);
        else
            holder.row.setBackgroundResource(R.drawable.bg_lv_item);
    }

    @Override
    public PoetViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        final View v = LayoutInflater.from(context).inflate(R.layout.item_poet, parent, false);
        return new PoetViewHolder(context, v, rowClickListener, bookmarkListener, starListener, noteListener, selectListener);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * The diff must be computed before the clear, because the callback holds this.poets itself as
     * its old list. Clearing first would diff against an empty list. dispatchUpdatesTo runs last
     * so the notifications match the new contents.
     */
    public void updateItems(final List<Poet> newItems) {
        final DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(new PoetDiffCallback(this.poets, newItems));
        poets.clear();
        poets.addAll(newItems);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public CharSequence getSectionText(int position) {
        return poets.get(position).getName();
    }

    @Override
    public void onItemDismiss(int position) {
        // The sort key is read before the removal because the poet is no longer in the list
        // afterwards.
        long sortKey = poets.get(position).getSortKey();
        poets.remove(position);
        notifyItemRemoved(position);
        if (onItemRemovedListener != null)
            onItemRemovedListener.onRemoved(position, sortKey);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Collections.swap exchanges only the two items, so the result equals a move only for
        // neighbouring positions. Because the keys are read after the swap, each key is that of
        // the poet now at that position: keys [10, 20] moved 0 to 1 give [20, 10] and onMoved(0,
        // 20, 1, 10).
        Collections.swap(poets, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        if (onItemMovedListener != null)
            onItemMovedListener.onMoved(
                    fromPosition, poets.get(fromPosition).getSortKey(),
                    toPosition, poets.get(toPosition).getSortKey());
        // Returning true tells the caller that the move was applied.
        return true;
    }

    @Override
    public int getItemCount() {
        return poets.size();
    }

    @Override
    public long getItemId(int position) {
        return poets.get(position).getSortKey();
    }

    /**
     * Rows are matched by sort key and compared with Poet.equals, so a changed count is rebound
     * only if Poet.equals compares counts.
     */
    static class PoetDiffCallback extends DiffUtil.Callback {
        private final List<Poet> oldList;
        private final List<Poet> newList;

        PoetDiffCallback(List<Poet> oldList, List<Poet> newList) {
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

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).getSortKey() ==
                    newList.get(newItemPosition).getSortKey();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }

        /**
         * The default payload is null, so a changed row is rebound in full.
         */
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }
}
