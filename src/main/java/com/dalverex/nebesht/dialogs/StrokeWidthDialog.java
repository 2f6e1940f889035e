package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
import com.dalverex.nebesht.ui.AppUtils;

/**
 * Chooses the width of the line drawn between the verses in the image, from 0 to 10, and
 * previews it as a line of that height.
 */
public class StrokeWidthDialog extends Dialog {
    private final OnWidthSelectedListener listener;
    private final boolean showDefault;
    private final float initialWidth;
    private AppCompatSeekBar widthBar;
    private float strokeWidth;
    private View lineView;
    private TextView valueView;

    public StrokeWidthDialog(@NonNull Context context, float width, boolean showDefault,
                              float initialWidth, OnWidthSelectedListener listener) {
        super(context);
        this.strokeWidth = width;
        this.showDefault = showDefault;
        this.initialWidth = initialWidth;
        this.listener = listener;
    }

    private void onSelectClicked(View view) {
        if (this.listener != null)
            this.listener.onWidthSelected(this.strokeWidth);
        dismiss();
    }

    private void onDefaultClicked(View view) {
        if (showDefault) {
            widthBar.setProgress((int) this.initialWidth);
            this.strokeWidth = this.initialWidth;
            updatePreview();
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void updatePreview() {
        // The line is as many pixels high as the width; 0 hides it.
        ViewGroup.LayoutParams params = this.lineView.getLayoutParams();
        params.height = (int) this.strokeWidth;
        this.lineView.setLayoutParams(params);
        this.valueView.setText(AppUtils.toLocalDigits((int) this.strokeWidth));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_stroke_width);
        findViewById(R.id.dialog_stroke_width).setBackgroundColor(MainActivity.getBackgroundColor(getContext()));
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setTitle(R.string.scr_verse_line_width);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        lineView = findViewById(R.id.v_dsw_Line);
        valueView = findViewById(R.id.tv_dsw_Value);

        widthBar = findViewById(R.id.sb_dsw_Width);
        widthBar.setMax(10);
        widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    strokeWidth = progress;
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
        widthBar.setProgress((int) strokeWidth);
        updatePreview();

        Button button = findViewById(R.id.btn_dsw_Select);
        button.setOnClickListener(view -> onSelectClicked(view));

        button = findViewById(R.id.btn_dsw_Default);
        button.setOnClickListener(view -> onDefaultClicked(view));
        button.setVisibility((showDefault? View.VISIBLE: View.GONE));

        button = findViewById(R.id.btn_dsw_Close);
        button.setOnClickListener(view -> onCloseClicked(view));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }

    /**
     * Receives the line width in pixels.
     */
    public interface OnWidthSelectedListener {
        void onWidthSelected(float width);
    }
}
