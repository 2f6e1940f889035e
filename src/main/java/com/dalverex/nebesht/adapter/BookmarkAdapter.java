/*
 * Shows bookmarks in a RecyclerView, binding title, id in local digits inside parentheses, path,
 * line text and a tint colour for each row. Taps on the row, its delete button and its colour
 * button go to three separate listeners with the adapter position. Stable ids come from each
 * bookmark's id. updateItems refills the list given to the constructor in place and dispatches a
 * DiffUtil result, so only changed rows are animated and rebound, and the caller's list is altered
 * by this adapter.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.Bookmark;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder> {

    private final Context context;
    /**
     * The caller's own list; updateItems clears and refills it, so the caller sees the new
     * contents too.
     */
    private final ArrayList<Bookmark> items;

    private final ItemClickListener itemListener;
    private final ItemClickListener deleteListener;
    private final ItemClickListener colorListener;

    public BookmarkAdapter(Context context, ArrayList<Bookmark> items,
                           ItemClickListener itemListener, ItemClickListener deleteListener,
                           ItemClickListener colorListener) {

        this.context = context;
        this.items = items;
        this.itemListener = itemListener;
        this.deleteListener = deleteListener;
        this.colorListener = colorListener;

        // Stable ids let RecyclerView keep holders matched to bookmarks across changes, so
        // getItemId must give each bookmark a distinct id.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public BookmarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        var inflator = LayoutInflater.from(context);
        var view = inflator.inflate(R.layout.item_bookmark, parent, false);

        return new BookmarkViewHolder(view, itemListener, deleteListener, colorListener);
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarkViewHolder holder, int position) {

        var item = items.get(position);

        holder.title.setText(item.getTitle());
        // For id 12 this shows the digits of 12, as converted by AppUtils.toLocalDigits, inside
        // parentheses.
        holder.id.setText("(".concat(AppUtils.toLocalDigits(item.getId())).concat(")"));

        holder.path.setText(item.getPath());
        // SPANNABLE stores the text as a Spannable, so spans can be applied to it after it is set.
        holder.line.setText(item.getLine(), TextView.BufferType.SPANNABLE);

        // The bookmark's color value tints the colour button's image.
        holder.colorButton.setColorFilter(item.getColor());
    }

    public void updateItems(List<Bookmark> items) {
        // The diff is computed while this.items still holds the old rows, since the callback keeps
        // a reference to the list rather than a copy; clearing first would leave nothing to
        // compare.
        var diffResult = DiffUtil.calculateDiff(new BookmarkDiffCallback(this.items, items));

        this.items.clear();
        this.items.addAll(items);

        // Dispatching after the swap makes RecyclerView rebind against the new contents with
        // insert, remove, move and change events instead of a full refresh.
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

    public static class BookmarkViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final TextView id;
        private final TextView path;
        private final TextView line;
        private final ImageButton colorButton;

        private final ItemClickListener itemListener;
        private final ItemClickListener deleteListener;
        private final ItemClickListener colorListener;

        public BookmarkViewHolder(View view, ItemClickListener itemListener, ItemClickListener deleteListener, ItemClickListener colorListener) {
            super(view);

            this.itemListener = itemListener;
            this.deleteListener = deleteListener;
            this.colorListener = colorListener;

            var deleteButton = view.findViewById(R.id.ib_ib_Delete);
            title = view.findViewById(R.id.tv_ib_Title);
            id = view.findViewById(R.id.tv_ib_Id);
            path = view.findViewById(R.id.tv_ib_Path);
            line = view.findViewById(R.id.tv_ib_Line);
            colorButton = view.findViewById(R.id.ib_ib_Color);

            deleteButton.setOnClickListener(this::notifyDeleteClick);
            colorButton.setOnClickListener(this::notifyColorClick);
            view.setOnClickListener(this::notifyItemClick);
        }

        private void notifyDeleteClick(View view) {

            // A click on a holder with NO_POSITION, or with no listener set, is dropped; the same
            // guard is used for all three buttons.
            var position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && deleteListener != null) {
                deleteListener.onItemClick(view, position);
            }
        }

        private void notifyColorClick(View view) {

            var position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && colorListener != null) {
                colorListener.onItemClick(view, position);
            }
        }

        private void notifyItemClick(View view) {

            var position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemListener != null) {
                itemListener.onItemClick(view, position);
            }
        }
    }

    /**
     * Matches old and new bookmarks by id, and among matched pairs rebinds only those that equals
     * reports as different.
     */
    static class BookmarkDiffCallback extends DiffUtil.Callback {

        private final List<Bookmark> oldItems;
        private final List<Bookmark> newItems;

        BookmarkDiffCallback(List<Bookmark> items, List<Bookmark> newItems) {
            this.oldItems = items;
            this.newItems = newItems;
        }

        // size of the old list
        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        // size of the new list
        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        // compares the whole items
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
        }

        // compares the item ids
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).getId() == newItems.get(newItemPosition).getId();
        }

        /**
         * Returns the default payload, so a changed row is rebound in full.
         */
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }
}
