/*
 * Dialog that picks the extra spacing between the verse lines in the image, from 0 to 60, and
 * previews it on the sample verse. It follows the same steps as SliderDialog but keeps its own
 * state: onCreate sets up the views and slider, each user move stores the spacing and refreshes
 * the preview, and the sample verse is loaded from DBMain in a task posted to the main looper.
 * Select hands the spacing to the listener and closes; Default resets to initialSpacing only when
 * showDefault is set.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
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

public class VerseSpacingDialog extends Dialog {
    private final OnSpacingSelectedListener listener;
    private final boolean showDefault;
    private final float initialSpacing;
    private AppCompatSeekBar spacingBar;
    /**
     * Pixels added to each line's height; passed to setLineSpacing as the add term with a
     * multiplier of 1, so 12 adds 12 pixels per line.
     */
    private float lineSpacing;
    private TextView sampleView;
    private String sampleText = "";

    public VerseSpacingDialog(@NonNull Context context, float spacing, boolean showDefault,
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

    /**
     * The programmatic setProgress is skipped by the slider listener, so the spacing is assigned
     * directly and the preview refreshed.
     */
    private void onDefaultClicked(View view) {
        if (showDefault) {
            // The cast drops any fraction for the slider position only.
            spacingBar.setProgress((int) this.initialSpacing);
            this.lineSpacing = this.initialSpacing;
            updatePreview();
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * Same read as the slider dialogs: the helper is closed in finally, then the preview is
     * redrawn.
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

    private void updatePreview() {
        // Text first, then spacing, so the spacing applies to the loaded sample.
        this.sampleView.setText(this.sampleText);
        this.sampleView.setLineSpacing(this.lineSpacing, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_line_space);
        findViewById(R.id.dialog_line_space).setBackgroundColor(MainActivity.getBackgroundColor(getContext()));
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setTitle(R.string.image_verse_spacing);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        sampleView = findViewById(R.id.tv_dls_Sample);
        sampleView.setText(MainActivity.appName);
        // On API 28 and later, fallback fonts no longer enlarge line height, so the gap shown
        // comes only from the chosen spacing.
        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.P) {
            sampleView.setFallbackLineSpacing(false);
        }

        spacingBar = findViewById(R.id.sb_dls_Space);
        // Sets the upper end of the 0 to 60 range.
        spacingBar.setMax(60);
        spacingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves change the spacing; programmatic setProgress calls leave it
                // alone.
                if (fromUser) {
                    lineSpacing = progress;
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
        // A starting spacing above 60 is clamped on the slider but kept in lineSpacing until the
        // user moves it.
        spacingBar.setProgress((int) (lineSpacing));
        updatePreview();

        Button button = findViewById(R.id.btn_dls_Select);
        button.setOnClickListener(view -> onSelectClicked(view));

        button = findViewById(R.id.btn_dls_Default);
        button.setOnClickListener(view -> onDefaultClicked(view));
        // With showDefault false the button is removed from the layout, not just hidden.
        button.setVisibility((showDefault? View.VISIBLE: View.GONE));

        button = findViewById(R.id.btn_dls_Close);
        button.setOnClickListener(view -> onCloseClicked(view));

        // Defers the database read until after onCreate, still on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> loadSampleText());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }

    public interface OnSpacingSelectedListener {
        void onSpacingSelected(float spacing);
    }
}
