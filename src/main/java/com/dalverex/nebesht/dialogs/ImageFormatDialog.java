/*
 * Lets the user pick an image file format and a JPEG quality, and reports the pair through
 * FormatListener only when Select is pressed; Close, back and outside taps dismiss without
 * reporting. The fields format and quality hold the working choice: radio taps and quality-bar
 * drags write into them, showValues pushes them back into the views, and Default overwrites them
 * with the default pair before calling showValues. Any format other than 1 is stored as 0.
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.ui.AppUtils;

// ============================================================
// Image file format dialog.
// Format 1 is PNG, any other value JPEG (saved as 0). The quality
// bar (0–100) only applies to JPEG and is disabled for PNG.
// ============================================================
public class ImageFormatDialog extends Dialog {

    private int format;
    private int quality;
    private final boolean defaultEnabled;
    private final int defaultFormat, defaultQuality;
    private final FormatListener listener;
    private RadioGroup formatGroup;
    private AppCompatSeekBar qualityBar;
    private TextView qualityText;

    // ── Interface ─────────────────────────────────────────────
    /** Called when the user presses "Select". */
    public interface FormatListener {
        void onFormatSelected(int format, int quality);
    }

    // ── Constructor ───────────────────────────────────────────
    public ImageFormatDialog(Context context, int format, int quality,
                             boolean defaultEnabled, int defaultFormat, int defaultQuality,
                             FormatListener listener) {
        super(context);
        // Because the format is normalised here, later checks only need to compare with 1; for
        // example, a format of 2 or -1 is stored as 0 and shown as JPEG.
        this.format         = format == 1 ? 1 : 0;
        this.quality        = quality;
        this.defaultEnabled = defaultEnabled;
        this.defaultFormat  = defaultFormat == 1 ? 1 : 0;
        this.defaultQuality = defaultQuality;
        this.listener       = listener;
    }

    // ── Button handlers ───────────────────────────────────────
    private void onSelectClicked(View v) {
        if (listener != null) listener.onFormatSelected(format, quality);
        dismiss();
    }

    private void onDefaultClicked(View v) {
        // This only resets the working values; nothing is reported until Select is pressed.
        if (defaultEnabled) {
            format  = defaultFormat;
            quality = defaultQuality;
            showValues();
        }
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onFormatChanged(int checkedId) {
        // This runs both for user taps and for check calls from showValues, so format and the
        // bar's enabled state follow the checked button.
        format = checkedId == R.id.rb_dif_Png ? 1 : 0;
        qualityBar.setEnabled(format != 1);
    }

    private void showValues() {
        // When the selection changes, check fires onFormatChanged, which touches qualityBar, so
        // showValues must only run after qualityBar is assigned.
        formatGroup.check(format == 1 ? R.id.rb_dif_Png : R.id.rb_dif_Jpeg);
        // A setProgress call from code reaches onProgressChanged with fromUser false, so quality
        // is not rewritten. The label is also set directly below, for the case where the progress
        // did not change and no callback fires.
        qualityBar.setProgress(quality);
        qualityBar.setEnabled(format != 1);
        qualityText.setText(AppUtils.toLocalDigits(quality));
    }

    // ── Lifecycle ─────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_format);

        findViewById(R.id.dialog_image_format)
                .setBackgroundColor(MainActivity.getBackgroundColor(getContext()));

        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setTitle(R.string.scr_image_format);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        formatGroup = findViewById(R.id.rg_dif_Format);
        formatGroup.setOnCheckedChangeListener((group, checkedId) -> onFormatChanged(checkedId));

        qualityText = findViewById(R.id.tv_dif_Quality);
        qualityBar = findViewById(R.id.sb_dif_Quality);
        qualityBar.setMax(100);
        qualityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags change quality; setProgress calls from code just refresh the label.
                if (fromUser) quality = progress;
                qualityText.setText(AppUtils.toLocalDigits(progress));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar)  {}
        });
        // This runs after every view and listener is in place, so the first check and setProgress
        // calls find qualityBar and qualityText assigned.
        showValues();

        Button btnSelect = findViewById(R.id.btn_dif_Select);
        btnSelect.setOnClickListener(v -> onSelectClicked(v));

        Button btnDefault = findViewById(R.id.btn_dif_Default);
        btnDefault.setOnClickListener(v -> onDefaultClicked(v));
        btnDefault.setVisibility(defaultEnabled ? View.VISIBLE : View.GONE);

        Button btnClose = findViewById(R.id.btn_dif_Close);
        btnClose.setOnClickListener(v -> onCloseClicked(v));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            // The window background is replaced with the app colour on each start.
            getWindow().setBackgroundDrawable(
                    new ColorDrawable(
                            ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }
}
