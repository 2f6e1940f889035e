/*
 * Shows a drop-down popup listing top-level poets with checkboxes, preset from a selection string,
 * and hands the new selection back as text when the popup closes. The poet list is read once from
 * DBMain per call, and the adapter's checked state is the only selection state. Each change,
 * whether a single check, select all or select none, refreshes the count line in local digits. The
 * listener is called only from the dismiss handler, so nothing is reported while the popup is
 * open.
 */
package com.dalverex.nebesht.ui;

import androidx.core.graphics.ColorUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.adapter.PoetSelectAdapter;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.CheckablePoet;

import java.util.ArrayList;

public class FilterPopup {

    public interface SelectionListener {
        void onSelected(String selectedPoets);
    }

    /**
     * The selection goes in and comes out in the adapter's text form; there is no separate confirm
     * or cancel, since every dismissal reports the current checks.
     */
    public static void show(BaseActivity activity, View anchor,
                            String selectedPoets, SelectionListener listener){
        LayoutInflater inflater = (LayoutInflater)activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_poesy_poets, null);
        TextView tvSelCount = popupView.findViewById(R.id.tv_lsp_SelCount);

        // The database is closed right after the read, even if the query throws.
        DBMain db = new DBMain(activity);
        ArrayList<CheckablePoet> poets;
        try {
            poets = db.getTopTitleItems();
        } finally {
            db.close();
        }

        PoetSelectAdapter poetsAdapter = new PoetSelectAdapter(
                activity, R.layout.item_select_poet, poets,
                (adapter, position, checked, v) -> {
                    // Updates the model item, redraws the list and recounts the selected ids for
                    // the label.
                    poets.get(position).setChecked(checked);
                    adapter.notifyDataSetChanged();
                    tvSelCount.setText(activity.getString(
                            R.string.items_count,
                            AppUtils.toLocalDigits(adapter.getSelectedIds().size())));
                });
        ListView lvPoets = popupView.findViewById(R.id.lv_lsp_Poets);
        lvPoets.setAdapter(poetsAdapter);

        // The count is set after the incoming selection is applied, so the popup opens showing
        // that selection's size.
        poetsAdapter.setSelectionFromString(selectedPoets);
        tvSelCount.setText(activity.getString(R.string.items_count,
                AppUtils.toLocalDigits(poetsAdapter.getSelectedIds().size())));

        ImageButton ibPoetsSelAll = popupView.findViewById(R.id.ib_lsp_PoetsSelAll);
        // Select all and select none change only the adapter's checks, so the label must be
        // refreshed here by hand.
        ibPoetsSelAll.setOnClickListener(view -> {
            poetsAdapter.setAllSelected(true);
            tvSelCount.setText(activity.getString(R.string.items_count,
                    AppUtils.toLocalDigits(poetsAdapter.getSelectedIds().size())));
        });
        ImageButton ibPoetsSelNone = popupView.findViewById(R.id.ib_lsp_PoetsSelNone);
        ibPoetsSelNone.setOnClickListener(view -> {
            poetsAdapter.setAllSelected(false);
            tvSelCount.setText(activity.getString(R.string.items_count,
                    AppUtils.toLocalDigits(poetsAdapter.getSelectedIds().size())));
        });

        final PopupWindow popupWindow = new PopupWindow(activity);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // Focusable so the list and buttons take input and the back key can close the popup.
        popupWindow.setFocusable(true);

        // The app background color at alpha 150 of 255, so the screen beneath shows through
        // faintly.
        int color = ColorUtils.setAlphaComponent(MainActivity.getBackgroundColor(activity), 150);
        popupView.findViewById(R.id.ll_PoesyPoets).setBackgroundColor(color);

        // The only place the selection leaves this class; a listener of null just discards it.
        popupWindow.setOnDismissListener(() -> {
            if (listener != null) {
                listener.onSelected(poetsAdapter.getSelectedIdsText());
            }
        });
        popupWindow.setAnimationStyle(-1); //default

        popupWindow.showAsDropDown(anchor);
    }

}
