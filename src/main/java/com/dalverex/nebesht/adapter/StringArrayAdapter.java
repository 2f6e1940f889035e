/*
 * Shows strings in a list and filters them by prefix with its own Filter. The first filtering call
 * copies the current items into originalItems, and every later filter, clearing the prefix
 * included, works from that copy. Filtering runs on Filter's worker thread and publishResults on
 * the UI thread. publishResults swaps the items list that getItem, getCount and getView read, so
 * only the filtered strings are displayed.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.dalverex.nebesht.ferdosi.R;

import java.util.ArrayList;
import java.util.List;

public class StringArrayAdapter extends ArrayAdapter<String> {

    private final Context context;
    /**
     * One filter instance is created per adapter and returned on every call.
     */
    private final ListFilter filter = new ListFilter();
    private List<String> items;
    private List<String> originalItems;
    private final int resourceId;

    public StringArrayAdapter(Context context, int textViewResourceId, List<String> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.resourceId = textViewResourceId;
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * The layout given as the resource must contain a TextView with id tv_ish_Caption.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        TextView itemText = convertView.findViewById(R.id.tv_ish_Caption);
        itemText.setText(getItem(position));
        return convertView;
    }

    class ListFilter extends Filter {

        private final Object lock = new Object();

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The copy is taken only once, so later changes to the first list are never seen by
            // the filter.
            if (originalItems == null)
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }

            // A null or empty prefix restores the whole copy; items then refers to the
            // originalItems list itself.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    results.values = originalItems;
                    results.count = originalItems.size();
                }
            } else {
                // Only the items that start with the typed prefix are kept.
                ArrayList<String> matches = new ArrayList<>();
                for (String item : originalItems)
                    if (item.startsWith(prefix.toString()))
                        matches.add(item);
                results.values = matches;
                results.count = matches.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.values != null)
                items = (ArrayList<String>) results.values;
            else
                items = null;
            // An empty result calls notifyDataSetInvalidated instead of notifyDataSetChanged.
            if (results.count > 0)
                notifyDataSetChanged();
            else
                notifyDataSetInvalidated();
        }
    }
}
