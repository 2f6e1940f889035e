package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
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
 * Chooses the blur radius of the text shadow in the image, from 0 to 25, and previews it on the
 * sample verse. A radius of 0 draws no shadow.
 */
public class ShadowRadiusDialog extends Dialog {
    private final OnRadiusSelectedListener listener;
    private final boolean showDefault;
    private final float initialRadius;
    private AppCompatSeekBar radiusBar;
    private float shadowRadius;
    private TextView sampleView, valueView;
    private String sampleText = "";

    public ShadowRadiusDialog(@NonNull Context context, float radius, boolean showDefault,
                              float initialRadius, OnRadiusSelectedListener listener) {
        super(context);
        this.shadowRadius = radius;
        this.showDefault = showDefault;
        this.initialRadius = initialRadius;
        this.listener = listener;
    }

    private void onSelectClicked(View view) {
        if (this.listener != null)
            this.listener.onRadiusSelected(this.shadowRadius);
        dismiss();
    }

    private void onDefaultClicked(View view) {
        if (showDefault) {
            radiusBar.setProgress((int) this.initialRadius);
            this.shadowRadius = this.initialRadius;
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
        this.sampleView.setShadowLayer(this.shadowRadius, 5f, 5f, Color.GRAY);
        this.valueView.setText(AppUtils.toLocalDigits((int) this.shadowRadius));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_shadow_radius);
        findViewById(R.id.dialog_shadow_radius).setBackgroundColor(MainActivity.getBackgroundColor(getContext()));
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setTitle(R.string.scr_shadow_radius);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        sampleView = findViewById(R.id.tv_dsr_Sample);
        valueView = findViewById(R.id.tv_dsr_Value);

        radiusBar = findViewById(R.id.sb_dsr_Radius);
        radiusBar.setMax(25);
        radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    shadowRadius = progress;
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
        radiusBar.setProgress((int) shadowRadius);
        updatePreview();

        Button button = findViewById(R.id.btn_dsr_Select);
        button.setOnClickListener(view -> onSelectClicked(view));

        button = findViewById(R.id.btn_dsr_Default);
        button.setOnClickListener(view -> onDefaultClicked(view));
        button.setVisibility((showDefault? View.VISIBLE: View.GONE));

        button = findViewById(R.id.btn_dsr_Close);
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
     * Receives the shadow radius in pixels.
     */
    public interface OnRadiusSelectedListener {
        void onRadiusSelected(float radius);
    }
}
