/*
 * Edits four image margins on seek bars and reports them through MarginsListener only on Select;
 * Close, back and outside taps dismiss without reporting. The margins array is the working state
 * and is indexed in step with bars, texts and defaults. User drags write into margins, and Default
 * copies the defaults into margins and then moves the bars. Each bar's label shows the value
 * stored in margins, not the raw progress.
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.ui.AppUtils;

// ============================================================
// Image margins dialog.
// Four SeekBars (0–200 px) for the top, left, bottom and right
// margins, each with its value beside it.
// ============================================================
public class MarginsDialog extends Dialog {

    /** Order of every array here: top, left, bottom, right. */
    private final int[] margins;
    private final boolean defaultEnabled;
    private final int[] defaults;
    private final MarginsListener listener;
    private final AppCompatSeekBar[] bars = new AppCompatSeekBar[4];
    private final TextView[] texts = new TextView[4];

    // ── Interface ─────────────────────────────────────────────
    /** Called when the user presses "Select". */
    public interface MarginsListener {
        void onMarginsChanged(int top, int left, int bottom, int right);
    }

    // ── Constructor ───────────────────────────────────────────
    public MarginsDialog(Context context,
                         int top, int left, int bottom, int right,
                         boolean defaultEnabled,
                         int defaultTop, int defaultLeft, int defaultBottom, int defaultRight,
                         MarginsListener listener) {
        super(context);
        this.margins        = new int[]{top, left, bottom, right};
        this.defaultEnabled = defaultEnabled;
        this.defaults       = new int[]{defaultTop, defaultLeft, defaultBottom, defaultRight};
        this.listener       = listener;
    }

    // ── Button handlers ───────────────────────────────────────
    private void onSelectClicked(View v) {
        if (listener != null) {
            listener.onMarginsChanged(margins[0], margins[1], margins[2], margins[3]);
        }
        dismiss();
    }

    private void onDefaultClicked(View v) {
        if (defaultEnabled) {
            for (int i = 0; i < 4; i++) {
                // margins is written before setProgress because the progress callback, which gets
                // fromUser false, labels the bar from margins; in this order the label shows the
                // new default.
                margins[i] = defaults[i];
                bars[i].setProgress(margins[i]);
            }
        }
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    /** Wires one bar to its margin and value text. */
    private void setupBar(int index, int barId, int textId) {
        texts[index] = findViewById(textId);
        bars[index] = findViewById(barId);
        // The maximum must be raised before the first setProgress, because the default maximum of
        // 100 would clamp a 150 px margin to 100.
        bars[index].setMax(200);
        bars[index].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The captured index ties this listener to one margin; progress changes made by
                // code leave margins alone.
                if (fromUser) margins[index] = progress;
                // The label is taken from margins rather than from progress, so after Default it
                // shows the copied value.
                texts[index].setText(AppUtils.toLocalDigits(margins[index]));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar)  {}
        });
        bars[index].setProgress(margins[index]);
        // The label is also set directly, because setProgress fires no callback when the bar is
        // already at that value; for example, a margin of 0 on a fresh bar, whose progress starts
        // at 0.
        texts[index].setText(AppUtils.toLocalDigits(margins[index]));
    }

    // ── Lifecycle ─────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_margins);

        findViewById(R.id.dialog_margins)
                .setBackgroundColor(MainActivity.getBackgroundColor(getContext()));

        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setTitle(R.string.scr_margins);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // The indexes passed in these calls fix the top, left, bottom, right order that
        // onSelectClicked reports.
        setupBar(0, R.id.sb_dm_Top, R.id.tv_dm_Top);
        setupBar(1, R.id.sb_dm_Left, R.id.tv_dm_Left);
        setupBar(2, R.id.sb_dm_Bottom, R.id.tv_dm_Bottom);
        setupBar(3, R.id.sb_dm_Right, R.id.tv_dm_Right);

        Button btnSelect = findViewById(R.id.btn_dm_Select);
        btnSelect.setOnClickListener(v -> onSelectClicked(v));

        Button btnDefault = findViewById(R.id.btn_dm_Default);
        btnDefault.setOnClickListener(v -> onDefaultClicked(v));
        btnDefault.setVisibility(defaultEnabled ? View.VISIBLE : View.GONE);

        Button btnClose = findViewById(R.id.btn_dm_Close);
        btnClose.setOnClickListener(v -> onCloseClicked(v));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(
                    new ColorDrawable(
                            ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }
}
