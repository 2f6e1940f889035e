/*
 * Shows every top-level poet from the database with a checkbox for whether it is visible, and
 * saves the hidden ones to shared preferences. loadPoets reads the poets, marks each as checked
 * unless its id is in the stored "poets_Invisible" list, and attaches the adapter; it runs in a
 * task posted to the main looper after onCreate. Row toggles and the show-all and hide-all buttons
 * change only the in-memory checked flags. Apply writes the adapter's unchecked ids back to the
 * same preference and passes them to the callback; cancel or dismissing discards the changes.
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

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.adapter.IpvListAdapter;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.model.CheckablePoet;

import java.util.ArrayList;

public class PoetVisibilityDialog extends Dialog {
    private ArrayList<CheckablePoet> poets;
    private IpvListAdapter adapter;
    private final Callback callback;

    public PoetVisibilityDialog(Context context, Callback cb) {
        super(context);
        callback = cb;
    }

    /**
     * Turns stored text such as "(3),(7)" into [3, 7] by removing all parentheses and splitting on
     * commas. Null or blank text gives an empty list; any piece that is not a plain number, such
     * as one with spaces, makes Long.parseLong throw NumberFormatException.
     */
    public static ArrayList<Long> parseIds(String value) {
        if (value == null || value.trim().isEmpty()) {
            return new ArrayList<>();
        }

        String cleanedValue = value.replace("(", "").replace(")", "");
        ArrayList<Long> result = new ArrayList<>();

        String[] numbers = cleanedValue.split(",");
        for (String number : numbers) {
            result.add(Long.parseLong(number));
        }

        return result;
    }

    private void showAll(View view) {
        adapter.setAllChecked(true);
    }

    private void hideAll(View view) {
        adapter.setAllChecked(false);
    }

    /**
     * Updates the model flag and then redraws the list; the adapter calls this when a row's
     * checkbox changes.
     */
    private void setPoetVisible(int position, boolean isVisible, View v) {
        poets.get(position).setChecked(isVisible);
        adapter.notifyDataSetChanged();
    }

    /**
     * The database helper is closed in finally, even if reading the poets throws.
     */
    private void loadPoets(ListView listView) {
        DBMain dbm = new DBMain(getContext());
        try {
            poets = dbm.getTopTitleItems();
        } finally {
            dbm.close();
        }

        // The preference stores the hidden poets, so a poet is checked, meaning visible, when its
        // id is absent from that list.
        ArrayList<Long> invList = parseIds(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("poets_Invisible", ""));
        for (CheckablePoet poet : poets) {
            poet.setChecked(!invList.contains(poet.getId()));
        }

        // The adapter shares the poets list, so flags set through setPoetVisible are what
        // getUncheckedIds reads on apply.
        adapter = new IpvListAdapter(getContext(), R.layout.item_poet_visibility, poets, this::setPoetVisible);
        listView.setAdapter(adapter);
    }

    private void onCancel(View v) {
        dismiss();
    }

    /**
     * The preference is saved before the callback runs, so the callback sees the stored value.
     */
    private void onApply(View v) {
        String invIds = adapter.getUncheckedIds();
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("poets_Invisible", invIds).apply();
        if (callback != null) {
            callback.onPoetsChanged(invIds);
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_poet_visibility);

        int color = MainActivity.getBackgroundColor(this.getContext());
        this.findViewById(R.id.dialog_poet_visibility).setBackgroundColor(color);
        this.findViewById(R.id.ll_dpv_Title).setBackgroundColor(color);

        if (this.getWindow() != null) {
            this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);

        ImageButton ibShowAll = this.findViewById(R.id.ib_dpv_ShowAll);
        ibShowAll.setOnClickListener(this::showAll);
        ImageButton ibHideAll = this.findViewById(R.id.ib_dpv_HideAll);
        ibHideAll.setOnClickListener(this::hideAll);

        ListView listView = this.findViewById(R.id.lv_dpv_Poets);
        // Posted so the database read runs after onCreate returns; the adapter does not exist
        // until then.
        new Handler(Looper.getMainLooper()).post(() -> loadPoets(listView));

        Button btnCancel = this.findViewById(R.id.btn_dpv_Cancel);
        btnCancel.setOnClickListener(this::onCancel);

        Button btnApply = this.findViewById(R.id.btn_dpv_Apply);
        btnApply.setOnClickListener(this::onApply);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.getWindow() != null) {
            this.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this.getContext(), R.color.windowBackground)));
        }
    }

    public interface Callback {
        void onPoetsChanged(String invIds);
    }
}
