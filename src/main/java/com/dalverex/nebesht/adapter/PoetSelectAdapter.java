package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.dialogs.PoetVisibilityDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.Poet2;
import com.dalverex.nebesht.render.FontLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkbox list of poets. Selection lives in each Poet2's selected flag, and the adapter works on
 * the caller's list.
 */
public class PoetSelectAdapter extends ArrayAdapter<Poet2> {

    private final Context context;
    private final List<Poet2> items;
    private final OnCheckChangeListener listener;
    private final int textPrimaryColor;
    private final int textSecondaryColor;

    public PoetSelectAdapter(Context context, int resource, ArrayList<Poet2> items,
                             OnCheckChangeListener listener) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.textPrimaryColor = ContextCompat.getColor(context, R.color.textPrimary);
        this.textSecondaryColor = ContextCompat.getColor(context, R.color.textSecondary);
    }

    public interface OnCheckChangeListener {
        void onCheckChange(PoetSelectAdapter adapter, int position, boolean checked, View view);
    }

    /**
     * Passes the state the click asks for, the inverse of the current flag. The flag is not
     * changed here, so the listener must set it and refresh. Otherwise the row rebinds with the
     * old state.
     */
    private void onCheckChanged(int position, Poet2 poet, View view) {
        if (listener != null)
            listener.onCheckChange(this, position, !poet.isSelected(), view);
    }

    public ArrayList<Long> getSelectedIds() {
        ArrayList<Long> selectedIds = new ArrayList<>();
        for (Poet2 poet : items)
            if (poet.isSelected())
                selectedIds.add(poet.getId());
        return selectedIds;
    }

    /**
     * Returns the selected ids as a parenthesized list: ids 3 and 5 give "(3,5)". The trailing
     * comma is dropped after the opening parenthesis is inserted. No selection gives "".
     */
    public String getSelectedIdsText() {
        StringBuilder selectedIds = new StringBuilder();
        for (Poet2 poet : items)
            if (poet.isSelected())
                selectedIds.append(poet.getId()).append(",");
        if (selectedIds.toString().length() == 0)
            return "";
        selectedIds.insert(0, "(");
        selectedIds.deleteCharAt(selectedIds.length() - 1);
        selectedIds.append(")");
        return selectedIds.toString();
    }

    /**
     * null leaves the selection untouched, and an empty string selects every poet. Otherwise
     * exactly the parsed ids are selected and all others are cleared.
     */
    public void setSelectionFromString(String ids) {
        if (ids == null) return;
        if (ids.isEmpty()) {
            setAllSelected(true);
            return;
        }
        ArrayList<Long> selectedIds = PoetVisibilityDialog.parseIds(ids);
        for (Poet2 poet : items)
            poet.setSelected(selectedIds.contains(poet.getId()));
        notifyDataSetChanged();
    }

    public void setAllSelected(boolean selected) {
        for (int i = 0; i < items.size(); i++)
            items.get(i).setSelected(selected);
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return true;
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
    public View getView(int position, View view, ViewGroup parent) {
        final PoetCheckViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_select_poet, parent, false);
            viewHolder = new PoetCheckViewHolder();
            viewHolder.checkBox = view.findViewById(R.id.cb_isp_Poet);
            // The typeface is set only when a row is inflated, and recycled rows keep it.
            viewHolder.checkBox.setTypeface(FontLoader.loadFromResource(context, R.font.vazir));
            view.setTag(viewHolder);
        } else
            viewHolder = (PoetCheckViewHolder) view.getTag();

        final Poet2 item = items.get(position);

        viewHolder.checkBox.setText(item.getName());
        viewHolder.checkBox.setTextColor(item.isSelected() ? textPrimaryColor : textSecondaryColor);
        viewHolder.checkBox.setChecked(item.isSelected());
        // The click listener is replaced on every bind because a recycled row now shows a
        // different position and item.
        viewHolder.checkBox.setOnClickListener(v -> onCheckChanged(position, item, v));

        return view;
    }

    static class PoetCheckViewHolder {
        CheckBox checkBox;
    }
}
