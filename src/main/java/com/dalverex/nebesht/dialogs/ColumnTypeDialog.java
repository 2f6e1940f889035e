/*
 * Lets the user pick one of four column types from a radio group and hands the choice to a
 * listener as an int from 1 to 4. The constructor stores the starting type and an optional
 * default. onCreate inflates the layout, checks the radio button matching the starting type and
 * wires three buttons. Select maps the checked button to 1–4, calls the listener and dismisses.
 * Default re-checks the button for the default type, and Close dismisses without calling the
 * listener.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.ferdosi.R;

// ============================================================
// Column type selection dialog.
// ============================================================
public class ColumnTypeDialog extends Dialog {

    /**
     * Starting type, mapped to a radio button in onCreate; values other than 2, 3 or 4 select the
     * first button. Default overwrites it, but the value reported on Select is read from the radio
     * group, not from this field.
     */
    private int selectedType;
    /**
     * When false, the Default button is hidden and onDefaultClicked does nothing.
     */
    private final boolean defaultEnabled;
    private final int defaultType;
    private final ColumnTypeListener listener;
    private RadioGroup radioGroup;

    // ── Interface ─────────────────────────────────────────────
    public interface ColumnTypeListener {
        /**
         * Receives 1 to 4 and is called only from the Select button.
         */
        void onSelected(int columnType);
    }

    // ── Constructor ───────────────────────────────────────────
    public ColumnTypeDialog(Context context, int selectedType,
                            boolean defaultEnabled, int defaultType,
                            ColumnTypeListener listener) {
        super(context);
        this.selectedType   = selectedType;
        this.defaultEnabled = defaultEnabled;
        this.defaultType    = defaultType;
        this.listener       = listener;
    }

    // ── Button handlers ───────────────────────────────────────
    private void onSelectClicked(View v) {
        // With no listener the dialog still dismisses, so Select then behaves like Close.
        if (listener != null) {
            int checkedId = radioGroup.getCheckedRadioButtonId();
            // Fallback for an unrecognised id, including the -1 RadioGroup returns when no button
            // is checked.
            int type = 1;
            if      (checkedId == R.id.rb_dct_ColType1) type = 1;
            else if (checkedId == R.id.rb_dct_ColType2) type = 2;
            else if (checkedId == R.id.rb_dct_ColType3) type = 3;
            else if (checkedId == R.id.rb_dct_ColType4) type = 4;
            listener.onSelected(type);
        }
        dismiss();
    }

    private void onDefaultClicked(View v) {
        if (defaultEnabled) {
            int defaultRadio = R.id.rb_dct_ColType1;
            // Same mapping as in onCreate: defaultType 3 checks the third button, and any value
            // outside 2–4, such as 0 or 7, checks the first.
            switch (defaultType) {
                case 2:
                    defaultRadio = R.id.rb_dct_ColType2;
                    break;
                case 3:
                    defaultRadio = R.id.rb_dct_ColType3;
                    break;
                case 4:
                    defaultRadio = R.id.rb_dct_ColType4;
                    break;
                default:
                    defaultRadio = R.id.rb_dct_ColType1;
                    break;
            }
            radioGroup.check(defaultRadio);
            selectedType = defaultType;
        }
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    // ── Lifecycle ─────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so this call has
        // to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_column_type);

        findViewById(R.id.dialog_column_type)
                .setBackgroundColor(MainActivity.getBackgroundColor(getContext()));

        // Full screen width, with height fitted to the content.
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setTitle(R.string.image_layout);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Restore currently selected type.
        radioGroup = findViewById(R.id.rg_dct_ColType);
        int  radioId = R.id.rb_dct_ColType1;
        switch (selectedType) {
            case 2:
                radioId = R.id.rb_dct_ColType2;
                break;
            case 3:
                radioId = R.id.rb_dct_ColType3;
                break;
            case 4:
                radioId = R.id.rb_dct_ColType4;
                break;
            default:
                radioId = R.id.rb_dct_ColType1;
                break;
        }
        // radioGroup is assigned just above, and both Select and Default read it, so their
        // handlers only work after onCreate has run.
        radioGroup.check(radioId);

        Button btnSelect = findViewById(R.id.btn_dct_Select);
        btnSelect.setOnClickListener(v -> onSelectClicked(v));

        Button btnDefault = findViewById(R.id.btn_dct_Default);
        btnDefault.setOnClickListener(v -> onDefaultClicked(v));
        btnDefault.setVisibility(defaultEnabled ? View.VISIBLE : View.GONE);

        Button btnClose = findViewById(R.id.btn_dct_Close);
        btnClose.setOnClickListener(v -> onCloseClicked(v));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            // The window background is set again each time the dialog starts, not only once at
            // creation.
            getWindow().setBackgroundDrawable(
                    new ColorDrawable(
                            ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }
}
