/*
 * Binds a list of CheckablePoet items to checkbox rows. Each row shows the item's text and checked
 * state, and tints its text and left drawable with one of two colors resolved once in the
 * constructor. Clicks do not change the model. They are forwarded through OnItemCheckedListener
 * with the toggled value, so the listener owns both the update and the refresh. setAllChecked
 * changes every item and refreshes once, and getUncheckedIds reads the same list to build a
 * comma-joined id string; recycled rows reuse a ViewHolder kept in the view's tag.
 */
package com.dalverex.nebesht.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.CheckablePoet;
import com.dalverex.nebesht.render.FontLoader;

import java.util.ArrayList;
import java.util.List;

public class IpvListAdapter extends ArrayAdapter<CheckablePoet> {

    /**
     * Receives the row position, the state the item would toggle to, and the clicked view.
     */
    public interface OnItemCheckedListener {
        void onItemChecked(int position, boolean checked, View view);
    }

    /**
     * Stored in the row's tag so a recycled row skips both the view lookup and the font loading.
     */
    static class ViewHolder {
        CheckBox checkBox;
    }

    private final Context context;
    private final int itemLayoutRes;
    private final List<CheckablePoet> items;
    private final OnItemCheckedListener listener;

    /**
     * Both colors are read from resources once here rather than on every getView call.
     */
    private final int checkedColor;
    private final int uncheckedColor;

    public IpvListAdapter(final Context context, final int itemLayoutRes, ArrayList<CheckablePoet> items, final OnItemCheckedListener listener) {
        super(context, itemLayoutRes, items);

        this.context = context;
        this.itemLayoutRes = itemLayoutRes;
        this.items = items;
        this.listener = listener;

        checkedColor = ContextCompat.getColor(context, R.color.textPrimary);
        uncheckedColor = ContextCompat.getColor(context, R.color.textSecondary);
    }

    private void notifyItemClicked(final int position, final CheckablePoet poet, final View view) {
        if (listener != null)
            listener.onItemChecked(position, !poet.isChecked(), view);
    }

    /**
     * Joins the ids of unchecked items in list order. With ids 3, 7 and 9 and only 7 checked, it
     * yields "3,9"; with no unchecked items it yields an empty string.
     */
    public String getUncheckedIds() {

        StringBuilder sb = new StringBuilder();
        for (CheckablePoet poet : items) {
            if (!poet.isChecked()) {
                sb.append(poet.getId());
                sb.append(",");
            }
        }

        // Returning early keeps deleteCharAt from being called at index -1 on an empty builder.
        if (sb.toString().length() == 0)
            return "";

        // Drops the trailing comma appended after the last id.
        sb.deleteCharAt(sb.length() - 1);

        return sb.toString();
    }

    /**
     * Sets every item first and then notifies once, so the list redraws a single time.
     */
    public void setAllChecked(final boolean checked) {

        for (int i = 0; i < items.size(); i++)
            items.get(i).setChecked(checked);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    /**
     * Requires each CheckablePoet id to be unique within the list.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {

        ViewHolder holder;

        if (view == null) {

            LayoutInflater inflater = LayoutInflater.from(context);

            view = inflater.inflate(itemLayoutRes, parent, false);

            holder = new ViewHolder();
            holder.checkBox = view.findViewById(R.id.cb_ipv_Visible);
            holder.checkBox.setTypeface(FontLoader.loadFromResource(context, R.font.vazir));
            view.setTag(holder);
        } else {

            holder = (ViewHolder) view.getTag();
        }

        CheckablePoet item = items.get(position);

        holder.checkBox.setTextColor(item.isChecked() ? checkedColor : uncheckedColor);
        // Index 0 is the left compound drawable, so the row layout must give the checkbox one;
        // SRC_IN recolors it while keeping its shape.
        holder.checkBox.getCompoundDrawables()[0].setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(item.isChecked() ? checkedColor : uncheckedColor, BlendModeCompat.SRC_IN));

        holder.checkBox.setText(item.getText());
        holder.checkBox.setChecked(item.isChecked());
        // Reports the toggled value, not the current one. The CheckablePoet is not updated here, so the
        // listener must set it and refresh the adapter.
        holder.checkBox.setOnClickListener(v -> notifyItemClicked(position, item, v));

        return view;
    }

}
