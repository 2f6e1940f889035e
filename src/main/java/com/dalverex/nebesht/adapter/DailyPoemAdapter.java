/*
 * Lists daily poems in a RecyclerView: each row shows date, title and first line, and the second
 * line only when it is non-empty. Only the row at position 0 shows a reload button. Taps on a row
 * and on the reload button go to two separate listeners with the adapter position. Ids come from
 * each poem's id, and the adapter reads the caller's list directly, so the caller must notify it
 * after changing that list.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.DailyPoem;
import com.dalverex.nebesht.ui.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class DailyPoemAdapter extends RecyclerView.Adapter<DailyPoemAdapter.DailyPoemViewHolder> {

    private final Context context;
    /**
     * Held by reference; a null list yields zero rows in getItemCount, so binding never runs on
     * it.
     */
    private final List<DailyPoem> items;

    private final ItemClickListener itemListener;
    private final ItemClickListener reloadListener;

    public DailyPoemAdapter(Context context, ArrayList<DailyPoem> items,
                            ItemClickListener itemListener, ItemClickListener reloadListener) {

        this.context = context;
        this.items = items;

        this.itemListener = itemListener;
        this.reloadListener = reloadListener;

        // Stable ids assume each poem's id is distinct within the list.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public DailyPoemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        var inflator = LayoutInflater.from(context);
        var view = inflator.inflate(R.layout.item_daily_poem, parent, false);

        return new DailyPoemViewHolder(view, itemListener, reloadListener);
    }

    @Override
    public void onBindViewHolder(@NonNull DailyPoemViewHolder holder, int position) {

        var item = items.get(position);
        holder.date.setText(item.getDate());
        holder.title.setText(item.getTitle());
        holder.line1.setText(item.getLine1());

        var text = item.getLine2();
        holder.line2.setText(text);
        // GONE rather than INVISIBLE, so a null or empty second line takes no space in the row.
        holder.line2.setVisibility(text != null && !text.isEmpty() ? View.VISIBLE : View.GONE);

        // only the first item shows the reload button
        holder.reloadButton.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    public static class DailyPoemViewHolder extends RecyclerView.ViewHolder {

        private final TextView date;
        private final TextView title;
        private final TextView line1;
        private final TextView line2;
        private final ImageButton reloadButton;

        private final ItemClickListener itemListener;
        private final ItemClickListener reloadListener;

        public DailyPoemViewHolder(View view, ItemClickListener itemListener, ItemClickListener reloadListener) {
            super(view);

            this.itemListener = itemListener;
            this.reloadListener = reloadListener;

            reloadButton = view.findViewById(R.id.ib_idp_Reload);
            date = view.findViewById(R.id.tv_idp_Date);
            title = view.findViewById(R.id.tv_idp_Title);
            line1 = view.findViewById(R.id.tv_idp_Line1);
            line2 = view.findViewById(R.id.tv_idp_Line2);

            reloadButton.setOnClickListener(this::notifyReloadClick);
            view.setOnClickListener(this::notifyItemClick);
        }

        private void notifyReloadClick(@NonNull View view) {

            // The reload click also carries the adapter position, though only row 0 shows the
            // button; a holder with NO_POSITION or no listener drops the click.
            var position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && reloadListener != null) {
                reloadListener.onItemClick(view, position);
            }
        }

        private void notifyItemClick(@NonNull View view) {

            var position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemListener != null) {
                itemListener.onItemClick(view, position);
            }
        }
    }
}
