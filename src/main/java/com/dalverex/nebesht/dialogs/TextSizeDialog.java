/*
 * Lets the user pick the image text size with a seek bar and previews it on a sample verse read
 * from DBMain. The bar's progress is the size minus 8, so the range is 8 to 96. Only user drags
 * write textSize, so setProgress calls made by the code leave a fractional starting size
 * untouched. Select passes textSize to the listener and dismisses the dialog. Default, shown only
 * when showDefault is set, restores initialSize. The sample verse is read in a main-thread message
 * posted at the end of onCreate.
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

public class TextSizeDialog extends Dialog {
    private final OnSizeSelectedListener listener;
    private final boolean showDefault;
    private final float initialSize;
    private AppCompatSeekBar sizeBar;
    private float textSize;
    private TextView sampleView;
    private String sampleText;

    public TextSizeDialog(@NonNull Context context, float size, boolean showDefault,
                          float initialSize, OnSizeSelectedListener listener) {
        super(context);
        this.textSize = size;
        this.showDefault = showDefault;
        this.initialSize = initialSize;
        this.listener = listener;
    }

    private void onSelectClicked(View view) {
        // The listener may be null, in which case Select only dismisses.
        if (this.listener != null)
            this.listener.onSizeSelected(textSize);
        dismiss();
    }

    private void onDefaultClicked(View view) {
        if (showDefault) {
            // The cast applies before the subtraction, so 20.7 becomes 20 - 8 = 12. Because
            // fromUser is false here, the bar callback ignores this call, and textSize receives
            // the exact 20.7 on the next line.
            sizeBar.setProgress((int) this.initialSize - 8);
            this.textSize = this.initialSize;
            updatePreview();
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void loadSampleText() {
        DBMain helper = new DBMain(getContext());
        try {
            // The helper is closed in finally even if the query throws; the preview is refreshed
            // only after a successful read.
            sampleText = helper.getImageVerseSample();
        } finally {
            helper.close();
        }
        updatePreview();
    }

    private void updatePreview() {
        this.sampleView.setText(this.sampleText);
        // TextView.setTextSize(float) interprets the value as scaled pixels (sp).
        this.sampleView.setTextSize(this.textSize);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_text_size);
        findViewById(R.id.dialog_text_size).setBackgroundColor(MainActivity.getBackgroundColor(getContext()));
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        setTitle(R.string.image_font_size);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        sampleView = findViewById(R.id.tv_dts_Sample);
        sampleView.setText(MainActivity.appName);

        // Seek bar progress 0..88 maps to text size 8..96
        sizeBar = findViewById(R.id.sb_dts_Size);
        sizeBar.setMax(88);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skipping calls made by the code keeps the exact, possibly fractional, size that
                // was set directly.
                if (fromUser) {
                    // Progress 0 gives size 8, and the maximum of 88 gives 96.
                    textSize = progress + 8;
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
        // For example, 24.5 gives progress 16 after truncating 16.5. SeekBar clamps values outside
        // 0..88, but textSize keeps the value passed in.
        sizeBar.setProgress((int) (textSize - 8));
        updatePreview();

        Button button = findViewById(R.id.btn_dts_Select);
        button.setOnClickListener(view -> onSelectClicked(view));

        button = findViewById(R.id.btn_dts_Default);
        button.setOnClickListener(view -> onDefaultClicked(view));
        button.setVisibility((showDefault? View.VISIBLE: View.GONE));

        button = findViewById(R.id.btn_dts_Close);
        button.setOnClickListener(view -> onCloseClicked(view));

        // Posting defers the database read until onCreate has returned.
        new Handler(Looper.getMainLooper()).post(() -> loadSampleText());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }

    public interface OnSizeSelectedListener {
        void onSizeSelected(float size);
    }
}
