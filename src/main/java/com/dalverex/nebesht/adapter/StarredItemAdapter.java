/*
 * Lists starred items in a RecyclerView with a title, a bracketed id, a path and a first line
 * loaded per row from the database. Each bind tags the line view with the poem id and starts a
 * LoadFirstLineTask. The task reads the line through DBMain in doInBackground and, when done,
 * fills or hides the view only if the view still carries its poem id. Row taps and delete-button
 * taps go to separate listeners with the current adapter position. updateItems swaps the caller's
 * list through a DiffUtil pass matched by star id.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.Star;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BackgroundTask;
import com.dalverex.nebesht.ui.ItemClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StarredItemAdapter extends RecyclerView.Adapter<StarredItemAdapter.StarredItemViewHolder> {

    private final Context context;
    private final List<Star> items;
    private final ItemClickListener itemClickListener;
    private final ItemClickListener deleteListener;

    public StarredItemAdapter(final Context context, final ArrayList<Star> items,
                              final ItemClickListener itemClickListener,
                              final ItemClickListener deleteListener) {
        this.context = context;
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.deleteListener = deleteListener;
        // Stable ids are star ids, so no two stars may share one.
        setHasStableIds(true);
    }

    public static class StarredItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView idView;
        private final TextView pathView;
        private final TextView lineView;
        private final ItemClickListener clickListener;
        private final ItemClickListener deleteListener;

        public StarredItemViewHolder(View item, final ItemClickListener clickListener, final ItemClickListener deleteListener) {
            super(item);
            this.clickListener = clickListener;
            this.deleteListener = deleteListener;
            titleView = item.findViewById(R.id.tv_is_Title);
            idView = item.findViewById(R.id.tv_is_Id);
            pathView = item.findViewById(R.id.tv_is_Path);
            lineView = item.findViewById(R.id.tv_is_Line);
            final ImageButton deleteButton = item.findViewById(R.id.ib_is_Delete);
            // The row click passes the row view and the delete click passes the button view, so
            // each listener gets the view that was tapped.
            item.setOnClickListener(view -> onItemClick(item, view));
            deleteButton.setOnClickListener(this::onDeleteClick);
        }

        private void onItemClick(View item, View view) {
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null)
                clickListener.onItemClick(item, position);
        }

        private void onDeleteClick(View view) {
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && deleteListener != null)
                deleteListener.onItemClick(view, position);
        }
    }

    @Override
    public void onBindViewHolder(StarredItemViewHolder holder, int position) {
        Star item = items.get(position);
        holder.titleView.setText(item.getTitle());
        // The id is shown in local digits inside brackets.
        holder.idView.setText("(".concat(AppUtils.toLocalDigits(item.getId())).concat(")"));
        holder.pathView.setText(item.getPath());
        // A new task starts on every bind, including rebinds of recycled holders. The view is
        // tagged with the poem id, so a late result for an earlier item is dropped.
        holder.lineView.setTag(item.getPoemId());
        // The line view is not cleared here, so a recycled row keeps its earlier text until the
        // new task shows or hides the line.
        new LoadFirstLineTask(context, holder.lineView, item.getPoemId()).execute();
    }

    @Override
    public StarredItemViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        final View v = LayoutInflater.from(context).inflate(R.layout.item_star, parent, false);
        return new StarredItemViewHolder(v, itemClickListener, deleteListener);
    }

    public void updateItems(final List<Star> newItems) {
        // The diff runs before the clear because the callback holds this.items itself as its old
        // list.
        final DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(new StarredDiffCallback(this.items, newItems));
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

    static class StarredDiffCallback extends DiffUtil.Callback {
        private final List<Star> oldList;
        private final List<Star> newList;

        StarredDiffCallback(List<Star> oldList, List<Star> newList) {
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
         * Rows are matched by star id and compared with Star.equals, and the null default payload
         * rebinds changed rows in full.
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

    /**
     * Holds the context and the view only through weak references, so a pending task keeps neither
     * alive; poemId is kept directly so it can be matched against the view's tag.
     */
    private static class LoadFirstLineTask extends BackgroundTask<Void, Void, String> {

        private final WeakReference<Context> contextRef;
        private final WeakReference<TextView> viewRef;
        private final long poemId;

        LoadFirstLineTask(Context context, TextView view, long poemId) {
            this.contextRef = new WeakReference<>(context);
            this.viewRef = new WeakReference<>(view);
            this.poemId = poemId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                final Context context = contextRef.get();
                // A new DBMain is opened for each task and closed on both paths. If
                // getFirstLineText throws, the close is attempted with its own error ignored and
                // the first error is rethrown. Any Exception becomes "", which hides the line
                // view.
                DBMain db = new DBMain(context);
                String text;
                try {
                    text = db.getFirstLineText(poemId);
                } catch (Throwable throwable) {
                    try {
                        db.close();
                    } catch (Throwable closeError) {
                        //ignored
                    }
                    throw throwable;
                }
                db.close();
                return text;
            } catch (Exception ex) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            final TextView v = viewRef.get();
            // Non-blank text is shown as "(text)", and null or blank text hides the view. Nothing
            // happens once the view has been collected or bound to another poem.
            if (v != null && !Long.valueOf(poemId).equals(v.getTag())) return;
            if (s != null && !s.trim().isEmpty()) {
                if (v != null) {
                    // Setting the text is posted to the main looper, while hiding is done directly
                    // in this method.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        v.setText("(".concat(s).concat(")"));
                        v.setVisibility(View.VISIBLE);
                    });
                }
            } else {
                if (v != null)
                    v.setVisibility(View.GONE);
            }
        }
    }
}
