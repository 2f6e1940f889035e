/*
 * Lets the user pick which poets feed the daily poem, keeping a live count of selected poets.
 * loadPoets reads the poet list from the database, attaches a selection adapter and applies the
 * ids stored in the "dailyPoemPoets" preference after normalizing them. Select-all, select-none
 * and each row toggle change the selection and then rewrite the count label in local digits. Save
 * writes the adapter's selected ids to that preference and passes them to the callback; cancel or
 * dismissing leaves the preference unchanged. Loading runs in a task posted to the main looper,
 * after onCreate has built the views.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.adapter.PoetSelectAdapter;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.model.CheckablePoet;
import com.dalverex.nebesht.ui.AppUtils;

import java.util.ArrayList;

public class SelectPoetsDialog extends Dialog {
    private ArrayList<CheckablePoet> poets;
    private PoetSelectAdapter adapter;
    /**
     * Kept to format the count string resource for the selection label.
     */
    private final Context context;
    private final Callback callback;

    public SelectPoetsDialog(Context context, Callback cb) {
        super(context);
        this.context = context;
        callback = cb;
    }

    /**
     * Each selection change ends by setting the label from the adapter's current selected ids, so
     * the count always matches the rows.
     */
    private void selectAll(TextView selCount, View v) {
        adapter.setAllSelected(true);
        selCount.setText(context.getString(R.string.items_count,
                AppUtils.toLocalDigits(adapter.getSelectedIds().size())));
    }

    private void selectNone(TextView selCount, View v) {
        adapter.setAllSelected(false);
        selCount.setText(context.getString(R.string.items_count,
                AppUtils.toLocalDigits(adapter.getSelectedIds().size())));
    }

    /**
     * The row's model flag is set and the list is redrawn before counting, so the count includes
     * this toggle.
     */
    private void onPoetToggled(TextView selCount, PoetSelectAdapter adapter, int position, boolean isChecked, View v) {
        poets.get(position).setChecked(isChecked);
        this.adapter.notifyDataSetChanged();
        selCount.setText(context.getString(R.string.items_count,
                AppUtils.toLocalDigits(adapter.getSelectedIds().size())));
    }

    private void loadPoets(TextView selCount, ListView listView) {
        DBMain dbm = new DBMain(getContext());
        try {
            poets = dbm.getTopTitleItems();
        } finally {
            dbm.close();
        }

        // Stored ids are normalized before being used as the starting selection; an unset
        // preference is read as empty text.
        String currentIds = AppUtils.normalizePoetIds(PreferenceManager
                .getDefaultSharedPreferences(getContext())
                .getString("dailyPoemPoets", ""));

        // The toggle listener takes selCount through the lambda, as the label is not kept in a
        // field.
        adapter = new PoetSelectAdapter(getContext(), R.layout.item_poet_visibility, poets, (poetAdapter, pos, checked, v) -> onPoetToggled(selCount, poetAdapter, pos, checked, v));
        listView.setAdapter(adapter);
        // The stored selection is applied after the adapter is attached to the list, and the count
        // is then shown for it.
        adapter.setSelectionFromString(currentIds);

        selCount.setText(context.getString(R.string.items_count,
                AppUtils.toLocalDigits(adapter.getSelectedIds().size())));
    }

    private void onCancel(View v) {
        dismiss();
    }

    /**
     * The preference is saved before the callback runs, so the callback sees the stored ids.
     */
    private void onSave(View v) {
        String ids = adapter.getSelectedIdsText();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("dailyPoemPoets", ids).apply();
        if (callback != null) {
            callback.onPoetsSaved(ids);
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_select_poets);

        int color = MainActivity.getBackgroundColor(this.getContext());
        this.findViewById(R.id.dialog_select_poets).setBackgroundColor(color);
        this.findViewById(R.id.ll_dsp_Title).setBackgroundColor(color);

        if (this.getWindow() != null) {
            this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);

        TextView selCount = this.findViewById(R.id.tv_lsp_SelCount);
        ImageButton ibSelAll = this.findViewById(R.id.ib_lsp_PoetsSelAll);
        ibSelAll.setOnClickListener(v -> selectAll(selCount, v));
        ImageButton ibSelNone = this.findViewById(R.id.ib_lsp_PoetsSelNone);
        ibSelNone.setOnClickListener(v -> selectNone(selCount, v));

        ListView listView = this.findViewById(R.id.lv_lsp_Poets);
        // Posted so the database read and the first count run after onCreate returns; the adapter
        // does not exist until then.
        new Handler(Looper.getMainLooper()).post(() -> loadPoets(selCount, listView));

        Button btnCancel = this.findViewById(R.id.btn_dsp_Cancel);
        btnCancel.setOnClickListener(this::onCancel);

        Button btnSave = this.findViewById(R.id.btn_dsp_Save);
        btnSave.setOnClickListener(this::onSave);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.getWindow() != null) {
            this.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this.getContext(), R.color.windowBackground)));
        }
    }

    public interface Callback {
        void onPoetsSaved(String poetIds);
    }
}
