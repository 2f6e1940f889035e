/*
 * Shared base for the one-value image settings dialogs: onCreate finds the views, sets the slider
 * to the starting value and wires three buttons, and each user move of the slider stores a new
 * value and refreshes the preview. The sample verse is read from DBMain in a task posted to the
 * main looper, so the first preview shows empty text until that read finishes. A subclass only
 * supplies the value-to-position mapping, preview() and select(); the base class keeps the value
 * and decides when those two are called.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.ui.AppUtils;

/**
 * The image maker's one-value settings: a slider from 0 to max, the value beside it and a
 * preview on the sample verse (or on a line). A subclass maps the value to the slider, draws the
 * preview and hands the chosen value to its listener.
 */
abstract class SliderDialog extends Dialog {
    /**
     * Controls both whether the default button is visible and whether its click does anything.
     */
    private final boolean showDefault;
    private final float initialValue;
    private final int titleId, max;
    private AppCompatSeekBar valueBar;
    private TextView valueView;
    private String sampleText = "";
    /**
     * The current value that subclasses read in preview() and select(); with the default mapping a
     * starting value of 2.5 puts the slider at 2 but stays 2.5 until the user moves it.
     */
    protected float value;
    protected TextView sampleView;
    protected View lineView;

    SliderDialog(@NonNull Context context, float value, boolean showDefault, float initialValue,
                 int titleId, int max) {
        super(context);
        this.value = value;
        this.showDefault = showDefault;
        this.initialValue = initialValue;
        this.titleId = titleId;
        this.max = max;
    }

    /** The slider position of a value; whole numbers by default. */
    protected int toProgress(float value) {
        // The cast drops the fraction, e.g. 2.7 becomes position 2.
        return (int) value;
    }

    /**
     * Should undo toProgress for whole positions so that moving the slider and reading it back
     * agree.
     */
    protected float fromProgress(int progress) {
        return progress;
    }

    protected String valueText() {
        // Shows only the whole part, so 3.9 is passed to AppUtils.toLocalDigits as 3.
        return AppUtils.toLocalDigits((int) value);
    }

    /** Shows the value on sampleView (its text already set) or lineView. */
    protected abstract void preview();

    /** Hands the value to the listener. */
    protected abstract void select();

    /**
     * The listener gets the value before the dialog closes.
     */
    private void onSelectClicked(View view) {
        select();
        dismiss();
    }

    /**
     * setProgress here is not from the user, so the slider listener skips it; the value is
     * therefore set directly, keeping a fractional default exactly.
     */
    private void onDefaultClicked(View view) {
        if (showDefault) {
            valueBar.setProgress(toProgress(initialValue));
            value = initialValue;
            updatePreview();
        }
    }

    /**
     * The helper is closed in finally even if the read throws; the preview is then redrawn with
     * the loaded text.
     */
    private void loadSampleText() {
        DBMain helper = new DBMain(getContext());
        try {
            sampleText = helper.getImageVerseSample();
        } finally {
            helper.close();
        }
        updatePreview();
    }

    /**
     * The text is set before preview() so that subclass styling applies to the current sample.
     */
    private void updatePreview() {
        sampleView.setText(sampleText);
        preview();
        valueView.setText(valueText());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window feature can no longer be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_slider);
        findViewById(R.id.dialog_slider).setBackgroundColor(MainActivity.getBackgroundColor(getContext()));
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        ((TextView) findViewById(R.id.tv_dsl_Title)).setText(titleId);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        sampleView = findViewById(R.id.tv_dsl_Sample);
        lineView = findViewById(R.id.v_dsl_Line);
        valueView = findViewById(R.id.tv_dsl_Value);

        valueBar = findViewById(R.id.sb_dsl_Value);
        valueBar.setMax(max);
        valueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores programmatic changes, so setProgress calls do not overwrite a fractional
                // value with its truncated position.
                if (fromUser) {
                    value = fromProgress(progress);
                    updatePreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Positions above max are clamped by the SeekBar, but the stored value keeps its original
        // size.
        valueBar.setProgress(toProgress(value));
        updatePreview();

        Button button = findViewById(R.id.btn_dsl_Select);
        button.setOnClickListener(view -> onSelectClicked(view));

        button = findViewById(R.id.btn_dsl_Default);
        button.setOnClickListener(view -> onDefaultClicked(view));
        button.setVisibility((showDefault ? View.VISIBLE : View.GONE));

        button = findViewById(R.id.btn_dsl_Close);
        button.setOnClickListener(view -> dismiss());

        // Posting defers the database read until onCreate has returned; it still runs on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> loadSampleText());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }
}
