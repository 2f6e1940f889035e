/*
 * Adapts ItemTouchHelper to a list that is reordered only up and down by a drag started in code.
 * The helper asks getMovementFlags which moves are allowed. It passes each step of a drag to the
 * adapter's onItemMove with the two adapter positions. A holder that implements
 * ItemTouchViewHolder hears onSelected as the drag begins and onCleared when the helper clears the
 * view.
 */
package com.dalverex.nebesht.adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag to reorder for a list whose drags are started from a handle (ItemTouchHelper.startDrag):
 * long press and swipe are off. The adapter moves the rows; the row holder hears when its drag
 * starts and ends.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

    public interface ItemTouchAdapter {
        boolean onItemMove(int fromPosition, int toPosition);

        void onItemDismiss(int position);
    }

    public interface ItemTouchViewHolder {
        void onSelected();

        void onCleared();
    }

    private final ItemTouchAdapter adapter;

    public ItemTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The swipe directions are 0, so no swipe gesture reaches onSwiped.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // The adapter's result goes back to the helper, which takes true to mean the rows were
        // moved.
        return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only a non-idle state carries a holder to notify; at idle the helper may pass null.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchViewHolder)
            ((ItemTouchViewHolder) viewHolder).onSelected();
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // super runs first, so the helper resets the view before the holder restores its own look.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchViewHolder)
            ((ItemTouchViewHolder) viewHolder).onCleared();
    }
}
