/*
 * Shows a drop-down popup where the user picks a search type, a search place and a set of poets,
 * pre-filled from the three strings passed in, and hands the choices to the listener only when the
 * popup is dismissed. Poets are read from DBMain on each call into a PoetSelectAdapter whose
 * checked state lives on the CheckablePoet items, and a count label is refreshed after every
 * change. Choosing either many-words type opens a hint dialog that is shown until a
 * shared-preference flag is set.
 */
package com.dalverex.nebesht.ui;

import androidx.core.graphics.ColorUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.Nebesht;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.adapter.PoetSelectAdapter;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.CheckablePoet;

import java.util.ArrayList;

public class SearchOptionsPopup {
    public interface SearchOptionsListener {
        void onOptionsSelected(String sType, String sPlace, String sPoets);
    }

    // shows the many-words search hint until the user chooses not to see it again
    private static void showManyWordsInfo(final BaseActivity activity) {
        // The flag defaults to false, so the hint appears on first use and stops only after "don't
        // show" has been tapped.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("manyWordsSearchInfo", false))
            return;

        // Avoids building a dialog on an activity that is already closing.
        if (activity.isFinishing())
            return;

        MainActivity.applyDialogBackground(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.msg_search_many_words_info_cap)
                .setMessage(R.string.msg_search_many_words_info)
                .setNeutralButton(R.string.msg_close, null)
                .setNegativeButton(R.string.msg_dont_show, (dialog, which) -> {
                    // apply() writes the preference asynchronously, so the dialog closes without
                    // waiting for disk.
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("manyWordsSearchInfo", true).apply();
                })
                .setCancelable(false)
                .show();
    }

    public static void showSearchOptions(final BaseActivity activity, View anchor, String sType, String sPlace, String sPoets, final SearchOptionsListener listener) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.popup_search_options, null);

        RadioGroup rgType = popupView.findViewById(R.id.rg_fs_TextType);
        // Registered before the pre-selection below, so restoring a many-words type from sType
        // also raises the hint as soon as the popup opens.
        rgType.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb_fs_ManyWords || checkedId == R.id.rb_fs_ManyWordsSinglePoem)
                showManyWordsInfo(activity);
        });

        // A Java switch on a null String throws, so sType must be non-null; an unknown value
        // matches no case and this code checks no button.
        switch (sType) {
            case "SEARCH_TYPE_WHOLE_WORD":
                ((RadioButton) popupView.findViewById(R.id.rb_fs_WholeWord)).setChecked(true);
                break;
            case "SEARCH_TYPE_NORMAL":
                ((RadioButton) popupView.findViewById(R.id.rb_fs_Normal)).setChecked(true);
                break;
            case "SEARCH_TYPE_START":
                ((RadioButton) popupView.findViewById(R.id.rb_fs_Start)).setChecked(true);
                break;
            case "SEARCH_TYPE_END":
                ((RadioButton) popupView.findViewById(R.id.rb_fs_End)).setChecked(true);
                break;
            case "SEARCH_TYPE_MANY_WORDS":
                ((RadioButton) popupView.findViewById(R.id.rb_fs_ManyWords)).setChecked(true);
                break;
            case "SEARCH_TYPE_MANY_WORDS_SINGLE_POEM":
                ((RadioButton) popupView.findViewById(R.id.rb_fs_ManyWordsSinglePoem)).setChecked(true);
                break;
        }

        RadioGroup rgPlace = popupView.findViewById(R.id.rg_fs_Place);
        // Same rule as sType: non-null, and an unknown value leaves the place unchecked here.
        switch (sPlace) {
            case "SEARCH_PLACE_LINES":
                ((RadioButton) popupView.findViewById(R.id.rb_fs_Lines)).setChecked(true);
                break;
            case "SEARCH_PLACE_NAMES":
                ((RadioButton) popupView.findViewById(R.id.rb_fs_Names)).setChecked(true);
                break;
        }

        final TextView tvPoetSelectedCount = popupView.findViewById(R.id.tv_lsp_SelCount);

        // load poets in listview
        ArrayList<CheckablePoet> poets;
        final PoetSelectAdapter poetSelectAdapter;
        final ListView lvPoets;
        {// temp scope
            // The connection is closed on both paths; on failure the close error is swallowed so
            // the original exception propagates.
            DBMain dbMain = new DBMain(activity);
            try {
                poets = dbMain.getTopTitleItems();
            } catch (Throwable e) {
                try {
                    dbMain.close();
                } catch (Throwable ignored) {
                }
                throw e;
            }
            dbMain.close();

            poetSelectAdapter = new PoetSelectAdapter(activity, R.layout.item_select_poet, poets, (adapter, position, checked, view) -> {
                // The checked state is kept on the CheckablePoet items themselves, and the count label is
                // recomputed after each toggle.
                poets.get(position).setChecked(checked);
                // Redraws the rows so the list reflects the new checked state.
                adapter.notifyDataSetChanged();

                tvPoetSelectedCount.setText(activity.getString(R.string.items_count, AppUtils.toLocalDigits(adapter.getSelectedIds().size())));
            });

            lvPoets = popupView.findViewById(R.id.lv_lsp_Poets);
            lvPoets.setAdapter(poetSelectAdapter);

            // select current poets in listview
            poetSelectAdapter.setSelectionFromString(sPoets);
            // Sets the label once after restoring the selection; afterwards the toggle, select-all
            // and select-none handlers keep it current.
            tvPoetSelectedCount.setText(activity.getString(R.string.items_count, AppUtils.toLocalDigits(poetSelectAdapter.getSelectedIds().size())));
        }

        ImageButton ibSelectAll = popupView.findViewById(R.id.ib_lsp_PoetsSelAll);
        ibSelectAll.setOnClickListener(v -> {
            poetSelectAdapter.setAllSelected(true);
            tvPoetSelectedCount.setText(activity.getString(R.string.items_count, AppUtils.toLocalDigits(poetSelectAdapter.getSelectedIds().size())));
        });

        ImageButton ibSelectNone = popupView.findViewById(R.id.ib_lsp_PoetsSelNone);
        ibSelectNone.setOnClickListener(v -> {
            poetSelectAdapter.setAllSelected(false);
            tvPoetSelectedCount.setText(activity.getString(R.string.items_count, AppUtils.toLocalDigits(poetSelectAdapter.getSelectedIds().size())));
        });

        // Hiding the section does not remove the adapter, so the poets restored from sPoets are
        // still reported on dismiss.
        popupView.findViewById(R.id.ll_SelectPoets).setVisibility(Nebesht.isNonDefaultFlavor() ? View.GONE : View.VISIBLE);

        final PopupWindow popupWindow = new PopupWindow(activity);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // Alpha 150 of 255 makes the panel about 59% opaque over the app background colour.
        int iPopupBackColor = ColorUtils.setAlphaComponent(MainActivity.getBackgroundColor(activity), 150);
        popupView.findViewById(R.id.ll_SearchOptions).setBackgroundColor(iPopupBackColor);
        // Runs on every dismissal, whether by touch outside or back, so there is no cancel path:
        // the current options are always delivered.
        popupWindow.setOnDismissListener(() -> {
            // With no button checked the id is -1, which matches nothing and falls back to
            // SEARCH_TYPE_NORMAL.
            String checkedType = rgType.getCheckedRadioButtonId() == R.id.rb_fs_Normal ? "SEARCH_TYPE_NORMAL" :
                    rgType.getCheckedRadioButtonId() == R.id.rb_fs_Start ? "SEARCH_TYPE_START" :
                            rgType.getCheckedRadioButtonId() == R.id.rb_fs_End ? "SEARCH_TYPE_END" :
                                    rgType.getCheckedRadioButtonId() == R.id.rb_fs_WholeWord ? "SEARCH_TYPE_WHOLE_WORD" :
                                            rgType.getCheckedRadioButtonId() == R.id.rb_fs_ManyWords ? "SEARCH_TYPE_MANY_WORDS" :
                                                    rgType.getCheckedRadioButtonId() == R.id.rb_fs_ManyWordsSinglePoem ? "SEARCH_TYPE_MANY_WORDS_SINGLE_POEM" : "SEARCH_TYPE_NORMAL";
            // Anything other than the lines button, including nothing checked, is reported as
            // SEARCH_PLACE_NAMES.
            String checkedPlace = rgPlace.getCheckedRadioButtonId() == R.id.rb_fs_Lines ? "SEARCH_PLACE_LINES" :
                    "SEARCH_PLACE_NAMES";

            if (listener != null)
                listener.onOptionsSelected(checkedType, checkedPlace, poetSelectAdapter.getSelectedIdsText());
        });

        // -1 selects the platform's default popup animation rather than none.
        popupWindow.setAnimationStyle(-1);
        popupWindow.showAsDropDown(anchor);
    }
}
