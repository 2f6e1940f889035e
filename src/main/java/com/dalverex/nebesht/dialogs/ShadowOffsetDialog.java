/*
 * Lets the user set a text shadow offset with two seek bars, previews it live on a sample line and
 * reports the pair through ShadowOffsetListener only on Select. offsetX and offsetY are the
 * working values. The bars store them shifted by 20, so the range -20 to 20 fits a progress of 0
 * to 40, and updatePreview pushes the values to the sample's shadow and to both labels. The sample
 * first shows the app name and is replaced with the database sample text once a posted task runs
 * after onCreate.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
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
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.ui.AppUtils;

// ============================================================
// Shadow offset dialog.
// Two SeekBars move the text shadow horizontally and vertically,
// each from -20 to 20, previewed on the sample verse.
// ============================================================
public class ShadowOffsetDialog extends Dialog {

    private float offsetX, offsetY;
    private final boolean defaultEnabled;
    private final float defaultX, defaultY;
    private final ShadowOffsetListener listener;
    private TextView sampleView, xText, yText;
    private AppCompatSeekBar xBar, yBar;

    // ── Interface ─────────────────────────────────────────────
    /** Called when the user presses "Select". */
    public interface ShadowOffsetListener {
        void onOffsetChanged(float dx, float dy);
    }

    // ── Constructor ───────────────────────────────────────────
    public ShadowOffsetDialog(Context context, float offsetX, float offsetY,
                              boolean defaultEnabled, float defaultX, float defaultY,
                              ShadowOffsetListener listener) {
        super(context);
        this.offsetX        = offsetX;
        this.offsetY        = offsetY;
        this.defaultEnabled = defaultEnabled;
        this.defaultX       = defaultX;
        this.defaultY       = defaultY;
        this.listener       = listener;
    }

    // ── Button handlers ───────────────────────────────────────
    private void onSelectClicked(View v) {
        if (listener != null) listener.onOffsetChanged(offsetX, offsetY);
        dismiss();
    }

    private void onDefaultClicked(View v) {
        if (defaultEnabled) {
            // Bar progress is the offset plus 20.
            xBar.setProgress((int) defaultX + 20);
            yBar.setProgress((int) defaultY + 20);
            // The offsets are set here by hand because setProgress from code reaches the listeners
            // with fromUser false, which leaves them unchanged.
            offsetX = defaultX;
            offsetY = defaultY;
            updatePreview();
        }
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    // ── Preview ───────────────────────────────────────────────
    private void loadSampleText() {
        // A helper is opened just for this one read and is closed in finally, even when the read
        // throws.
        DBMain helper = new DBMain(getContext());
        try {
            sampleView.setText(helper.getImageVerseSample());
        } finally {
            helper.close();
        }
    }

    private void updatePreview() {
        // The blur radius stays 5 and the colour gray, and only the offset changes; the shadow
        // takes the float offsets as they are.
        sampleView.setShadowLayer(5f, offsetX, offsetY, Color.GRAY);
        // The cast truncates toward zero, so an offset of 3.7 shows as 3 and -2.5 shows as -2.
        xText.setText(AppUtils.toLocalDigits((int) offsetX));
        yText.setText(AppUtils.toLocalDigits((int) offsetY));
    }

    // ── Lifecycle ─────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_shadow_offset);

        findViewById(R.id.dialog_shadow_offset)
                .setBackgroundColor(MainActivity.getBackgroundColor(getContext()));

        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setTitle(R.string.scr_shadow_offset);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        sampleView = findViewById(R.id.tv_dso_Sample);
        sampleView.setText(MainActivity.appName);
        xText = findViewById(R.id.tv_dso_X);
        yText = findViewById(R.id.tv_dso_Y);

        // Horizontal offset bar (-20–20).
        xBar = findViewById(R.id.sb_dso_X);
        // With the shift of 20, a progress of 0 maps to -20, 20 maps to 0 and 40 maps to 20.
        xBar.setMax(40);
        xBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, a drag to progress 32 gives offsetX 12; changes made by code are
                // ignored here.
                if (fromUser) { offsetX = progress - 20; updatePreview(); }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar)  {}
        });

        // Vertical offset bar (-20–20).
        yBar = findViewById(R.id.sb_dso_Y);
        yBar.setMax(40);
        yBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) { offsetY = progress - 20; updatePreview(); }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar)  {}
        });

        // A starting offset of -5 puts the bar at 15. The cast drops any fraction, so 2.6 starts
        // the bar at 22, while offsetX keeps 2.6 until the bar is dragged.
        xBar.setProgress((int) offsetX + 20);
        yBar.setProgress((int) offsetY + 20);
        // This call is needed because the setProgress calls above arrive with fromUser false and
        // so do not refresh the preview.
        updatePreview();

        Button btnSelect = findViewById(R.id.btn_dso_Select);
        btnSelect.setOnClickListener(v -> onSelectClicked(v));

        Button btnDefault = findViewById(R.id.btn_dso_Default);
        btnDefault.setOnClickListener(v -> onDefaultClicked(v));
        btnDefault.setVisibility(defaultEnabled ? View.VISIBLE : View.GONE);

        Button btnClose = findViewById(R.id.btn_dso_Close);
        btnClose.setOnClickListener(v -> onCloseClicked(v));

        // The read is posted to the main looper, so it runs on the same thread but only after
        // onCreate returns; until then the sample shows the app name set earlier.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .post(() -> loadSampleText());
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
