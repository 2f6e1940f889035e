/*
 * Shows a list of strings whose rows can be narrowed by the Filter returned from getFilter.
 * getCount, getItem and getView all read items; on the first filtering a copy of the full list is
 * saved in originalItems, every later filtering searches that copy, and publishResults replaces
 * items with the result before notifying. performFiltering runs on Filter's worker thread and
 * publishResults on the main thread, so items is only replaced on the main thread.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dalverex.nebesht.ferdosi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter whose filter keeps the rows containing the typed text, ignoring case, while the
 * full list is kept aside in originalItems.
 */
public class SearchableListAdapter extends ArrayAdapter<String> {

    /**
     * Not final: publishResults replaces it with each filter result, so after the first filtering
     * it no longer refers to the constructor's list.
     */
    private List<String> items;
    // copy of the unfiltered items, taken on the first filtering
    private List<String> originalItems;
    private final Context context;
    /**
     * Row layout used by getView; it must contain tv_isl_Caption.
     */
    private final int resource;

    private final SearchFilter filter = new SearchFilter();

    public SearchableListAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);

        this.context = context;
        this.items = items;
        this.resource = resource;
    }

    @Override
    public String getItem(int position) {
        // Reads the current filtered list rather than ArrayAdapter's own storage.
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

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            var inflator = LayoutInflater.from(parent.getContext());
            convertView = inflator.inflate(this.resource, parent, false);
        }

        // Looked up on every bind because no holder is kept.
        TextView title = convertView.findViewById(R.id.tv_isl_Caption);
        title.setText(this.getItem(position));

        return convertView;
    }

    class SearchFilter extends Filter {

        private final Object lock = new Object();

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            var results = new FilterResults();

            // Only the first call takes the snapshot, so later changes to the list passed to the
            // constructor are not seen by filtering.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            if (constraint != null && constraint.length() != 0) {

                // Both the text and each item are lowercased with the default locale, so "Ab"
                // matches "xaBy".
                var lowerConstraint = constraint.toString().toLowerCase();

                var matches = new ArrayList<String>();
                for (var item : originalItems) {

                    if (item.toLowerCase().contains(lowerConstraint)) {
                        matches.add(item);
                    }
                }

                results.values = matches;
                results.count = matches.size();

            } else {
                // Null or empty text gives back the full saved list.
                synchronized (lock) {
                    results.values = originalItems;
                    results.count = originalItems.size();
                }
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // With no text this is the very originalItems list, so both fields then share one list
            // object.
            if (results.values != null)
                items = (ArrayList<String>) results.values;
            else
                items = null;

            // An empty result invalidates the list instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
