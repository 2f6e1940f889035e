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

import java.util.Locale;

/**
 * Chooses the line spacing multiplier of the image text, from 0.5 to 3 in steps of 0.05, and
 * previews it on the sample verse.
 */
public class LineSpacingDialog2 extends Dialog {
    private final OnSpacingSelectedListener listener;
    private final boolean showDefault;
    private final float initialSpacing;
    private AppCompatSeekBar spacingBar;
    private float lineSpacing;
    private TextView sampleView, valueView;
    private String sampleText = "";

    public LineSpacingDialog2(@NonNull Context context, float spacing, boolean showDefault,
                              float initialSpacing, OnSpacingSelectedListener listener) {
        super(context);
        this.lineSpacing = spacing;
        this.showDefault = showDefault;
        this.initialSpacing = initialSpacing;
        this.listener = listener;
    }

    private void onSelectClicked(View view) {
        if (this.listener != null)
            this.listener.onSpacingSelected(this.lineSpacing);
        dismiss();
    }

    private void onDefaultClicked(View view) {
        if (showDefault) {
            spacingBar.setProgress(Math.round((this.initialSpacing - 0.5f) / 0.05f));
            this.lineSpacing = this.initialSpacing;
            updatePreview();
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void loadSampleText() {
        DBMain helper = new DBMain(getContext());
        try {
            sampleText = helper.getImageVerseSample();
        } finally {
            helper.close();
        }
        updatePreview();
    }

    private void updatePreview() {
        this.sampleView.setText(this.sampleText);
        // The multiplier scales each line's height, as the image renderer does.
        this.sampleView.setLineSpacing(0, this.lineSpacing);
        this.valueView.setText(AppUtils.toLocalDigits(String.format(Locale.ENGLISH, "%.2f", this.lineSpacing)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_line_space2);
        findViewById(R.id.dialog_line_space2).setBackgroundColor(MainActivity.getBackgroundColor(getContext()));
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setTitle(R.string.scr_line_spacing);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        sampleView = findViewById(R.id.tv_dls2_Sample);
        valueView = findViewById(R.id.tv_dls2_Value);

        // Progress 0..50 maps to 0.5..3.0
        spacingBar = findViewById(R.id.sb_dls2_Space);
        spacingBar.setMax(50);
        spacingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    lineSpacing = 0.5f + progress * 0.05f;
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
        spacingBar.setProgress(Math.round((lineSpacing - 0.5f) / 0.05f));
        updatePreview();

        Button button = findViewById(R.id.btn_dls2_Select);
        button.setOnClickListener(view -> onSelectClicked(view));

        button = findViewById(R.id.btn_dls2_Default);
        button.setOnClickListener(view -> onDefaultClicked(view));
        button.setVisibility((showDefault? View.VISIBLE: View.GONE));

        button = findViewById(R.id.btn_dls2_Close);
        button.setOnClickListener(view -> onCloseClicked(view));

        new Handler(Looper.getMainLooper()).post(() -> loadSampleText());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }

    /**
     * Receives the line height multiplier.
     */
    public interface OnSpacingSelectedListener {
        void onSpacingSelected(float spacing);
    }
}
