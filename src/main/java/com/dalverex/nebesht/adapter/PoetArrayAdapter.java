/*
 * Feeds poet names to a list widget through ArrayAdapter, reusing row views with a holder kept in
 * each view's tag. Each bind sets a fresh click listener on the name text that reports that row's
 * position, so a reused view does not keep an earlier row's position.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.PoetItem;
import com.dalverex.nebesht.ui.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class PoetArrayAdapter extends ArrayAdapter<PoetItem> {

    private final Context context;
    private final List<PoetItem> items;
    private final ItemClickListener listener;

    public PoetArrayAdapter(Context context, int resource, ArrayList<PoetItem> items, ItemClickListener listener) {
        super(context, resource, items);

        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        PoetViewHolder holder;

        if (convertView == null) {

            var inflator = LayoutInflater.from(context);
            // The layout is always item_bio_poet; the resource given to the constructor is passed
            // only to ArrayAdapter.
            convertView = inflator.inflate(R.layout.item_bio_poet, parent, false);

            holder = new PoetViewHolder();
            holder.title = convertView.findViewById(R.id.tv_ibp_Poet);

            // Storing the holder as the tag lets a reused convertView skip findViewById.
            convertView.setTag(holder);
        }
        else {
            holder = (PoetViewHolder) convertView.getTag();
        }

        var item = items.get(position);

        holder.title.setText(item.getName());
        // Replaced on every bind, so the position captured in the lambda matches the item now
        // shown.
        holder.title.setOnClickListener((View view) -> notifyItemClick(position, view));

        return convertView;
    }

    private void notifyItemClick(int position, View view) {
        if (listener != null) {
            listener.onItemClick(view, position);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // True because getItemId returns each poet's own id, not the position.
        return true;
    }

    static class PoetViewHolder {
        TextView title;
    }
}
