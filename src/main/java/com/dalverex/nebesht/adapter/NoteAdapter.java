/*
 * Lists notes in a RecyclerView with delete and export buttons, a link icon for notes whose link
 * id is positive, and a context menu opened by long press. A long press first stores the pressed
 * position in selectedPosition through onPositionSelected, then returns false so the view goes on
 * to open the context menu, whose items use ids 1 and 2 for the delete and export-text titles.
 * getSelectedPosition exposes that position to whatever handles the chosen menu item. updateItems
 * refills the caller's list in place and dispatches a DiffUtil result, with notes matched by id,
 * while row, delete and export taps each reach their own listener.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.Note;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteViewHolder> {

    private final Context context;
    /**
     * The caller's list, cleared and refilled by updateItems.
     */
    private final List<Note> items;

    private final ItemClickListener itemListener;
    private final ItemClickListener deleteListener;
    private final ItemClickListener exportListener;

    /**
     * Starts at 0, not -1, until a long press or setSelectedPosition sets it.
     */
    private int selectedPosition;

    public NoteAdapter(Context context, ArrayList<Note> items,
                       ItemClickListener itemListener, ItemClickListener deleteListener,
                       ItemClickListener exportListener) {

        this.context = context;
        this.items = items;
        this.itemListener = itemListener;
        this.deleteListener = deleteListener;
        this.exportListener = exportListener;

        // Stable ids assume each note's id is distinct within the list.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public NoteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        var inflator = LayoutInflater.from(context);
        View view = inflator.inflate(R.layout.item_note, parent, false);

        // The adapter's own onPositionSelected is handed over as the long-press listener, which is
        // how a holder writes the shared selectedPosition.
        return new NoteViewHolder(
                view, itemListener, deleteListener, exportListener, this::onPositionSelected);
    }

    @Override
    public void onBindViewHolder(@NonNull NoteViewHolder holder, int position) {

        var item = items.get(position);

        holder.title.setText(item.getTitle());
        // For id 7 this shows the digits of 7 in local form inside parentheses.
        holder.id.setText("(".concat(AppUtils.toLocalDigits(item.getId())).concat(")"));
        holder.note.setText(item.getText());
        // Text made only of whitespace hides the note body; trim means getText must not return
        // null here.
        holder.note.setVisibility(item.getText().trim().isEmpty() ? View.GONE: View.VISIBLE);
        // A link id of 0 or less counts as no link.
        holder.linkIcon.setVisibility(item.getLinkId() > 0 ? View.VISIBLE : View.GONE);
    }

    public void updateItems(List<Note> items) {
        // The diff is computed while this.items still holds the old rows, since the callback keeps
        // a reference to that list; clearing first would leave nothing to compare.
        var diffResult = DiffUtil.calculateDiff(new NoteDiffCallback(this.items, items));

        this.items.clear();
        this.items.addAll(items);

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

    // resets the selected position before handing the holder on
    @Override
    public void onViewRecycled(@NonNull NoteViewHolder holder) {
        // Any holder being recycled clears the selection, whichever row it showed, so after
        // scrolling getSelectedPosition can return -1.
        setSelectedPosition(-1);
        super.onViewRecycled(holder);
    }

    /**
     * Has ItemClickListener's shape so it can be passed as a method reference; the view argument
     * is not used.
     */
    private void onPositionSelected(View view, int position) {
        setSelectedPosition(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public static class NoteViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView id;
        final TextView note;
        final ImageView linkIcon;
        final ImageButton deleteButton;
        final ImageButton exportButton;

        private final ItemClickListener itemListener;
        private final ItemClickListener deleteListener;
        private final ItemClickListener exportListener;
        private final ItemClickListener longPressListener;

        public NoteViewHolder(View view, ItemClickListener itemListener,
                              ItemClickListener deleteListener, ItemClickListener exportListener,
                              ItemClickListener longPressListener) {
            super(view);

            this.itemListener = itemListener;
            this.deleteListener = deleteListener;
            this.exportListener = exportListener;
            this.longPressListener = longPressListener;

            title = view.findViewById(R.id.tv_in_Title);
            id = view.findViewById(R.id.tv_in_Id);
            note = view.findViewById(R.id.tv_in_Note);
            linkIcon = view.findViewById(R.id.iv_in_Link);

            deleteButton = view.findViewById(R.id.ib_in_Delete);
            exportButton = view.findViewById(R.id.ib_in_Export);

            deleteButton.setOnClickListener(this::notifyDeleteClick);
            exportButton.setOnClickListener(this::notifyExportClick);
            view.setOnClickListener(this::notifyItemClick);
            view.setOnLongClickListener(this::notifyLongClick);
            // Group 0 with item ids 1 and 2, titled by the delete and export-text strings; the
            // menu handler tells the items apart by these ids.
            view.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
                menu.add(0, 1, 0, R.string.msg_delete);
                menu.add(0, 2, 0, R.string.msg_export_text);
            });
        }

        private void notifyDeleteClick(View view) {

            var position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && deleteListener != null) {
                deleteListener.onItemClick(view, position);
            }
        }

        private void notifyExportClick(View view) {

            var position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && exportListener != null) {
                exportListener.onItemClick(view, position);
            }
        }

        private void notifyItemClick(View view) {

            var position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemListener != null) {
                itemListener.onItemClick(view, position);
            }
        }

        // remembers the pressed position and lets the context menu open
        private boolean notifyLongClick(View view) {

            // Unlike the click handlers, the position goes on unchecked, so it can be NO_POSITION,
            // which is -1, the same value as no selection; the listener is the adapter's own
            // method, so it is never null.
            var position = getAdapterPosition();
            longPressListener.onItemClick(view, position);
            // Leaving the long click unconsumed makes the view build its context menu from the
            // listener set in the constructor.
            return false;
        }
    }

    /**
     * Same rules as the bookmark diff: notes match by id and are rebound only when equals says
     * they differ.
     */
    static class NoteDiffCallback extends DiffUtil.Callback {

        private final List<Note> oldItems;
        private final List<Note> newItems;

        NoteDiffCallback(List<Note> items, List<Note> newItems) {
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

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // Returns the default payload, so a changed row is rebound in full.
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }
}
