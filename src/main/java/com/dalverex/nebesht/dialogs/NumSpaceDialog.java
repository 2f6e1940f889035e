/*
 * Shows a dialog for choosing how many spaces (0 to 4) go between words in a sample verse,
 * previewing the choice live. The seek bar, the optional default button and the database-loaded
 * sample all change the shared spaceCount field, and each change ends in updateSample, which
 * redraws the preview. Only the select button reports spaceCount to the callback; closing,
 * cancelling or touching outside dismisses without reporting. The sample verse is read from the
 * database in a task posted to the main looper, so it runs after onCreate has finished building
 * the views.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.db.DBMain;

public class NumSpaceDialog extends Dialog {
    private TextView spaceSample;
    private AppCompatSeekBar seekBar;
    private final Callback callback;
    private final boolean showDefault;
    private final int defaultSpaces;
    /**
     * Current choice, kept within the seek bar's 0..4 range by the seek bar and the default value.
     */
    private int spaceCount;
    /**
     * Stays empty until loadSampleText runs, so any earlier preview shows empty text.
     */
    private String sampleText = "";

    public NumSpaceDialog(Context context, int spaceCount, boolean showDefaultButton, int defaultSpaceCount, Callback cb) {
        super(context);
        this.spaceCount = spaceCount;
        showDefault = showDefaultButton;
        defaultSpaces = defaultSpaceCount;
        callback = cb;
    }

    private void onSelectClicked(View view) {
        if (callback != null) {
            callback.onSelected(spaceCount);
        }
        dismiss();
    }

    /**
     * The seek bar listener ignores programmatic changes (fromUser is false), so spaceCount and
     * the preview must be updated here as well as the bar.
     */
    private void onDefaultClicked(View view) {
        if (showDefault) {
            seekBar.setProgress(defaultSpaces);
            spaceCount = defaultSpaces;
            updateSample();
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * The database helper is closed in finally, even if reading the sample throws, and the preview
     * is redrawn only after the text is in place.
     */
    private void loadSampleText() {
        DBMain dbm = new DBMain(getContext());
        try {
            sampleText = dbm.getImageVerseSample();
        } finally {
            dbm.close();
        }
        updateSample();
    }

    /**
     * Widens each single space in the sample to spaceCount spaces; for example, "a b" with
     * spaceCount 3 becomes "a   b". A count of 0 uses a zero-width non-joiner instead of deleting
     * the space, so words stay separate without a visible gap.
     */
    private void updateSample() {
        String newText = sampleText;
        if (spaceCount == 0) {
            newText = newText.replace(" ", "\u200c");
        } else {
            String spaces = "";
            for (int i=0; i<spaceCount; i++) {
                spaces += " ";
            }
            newText = newText.replace(" ", spaces);
        }
        spaceSample.setText(newText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_num_space);

        this.findViewById(R.id.dialog_num_space).setBackgroundColor(MainActivity.getBackgroundColor(this.getContext()));
        if (this.getWindow() != null) {
            this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        this.setTitle(R.string.image_num_space);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);

        spaceSample = this.findViewById(R.id.tv_dns_Sample);
        spaceSample.setText(MainActivity.appName);
        seekBar = this.findViewById(R.id.sb_dns_NumSpace);
        // Caps the choice at 4; progress runs 0..4 and is used directly as the space count.
        seekBar.setMax(4);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    spaceCount = progress;
                    updateSample();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Sets the starting position, then draws the preview with whatever sampleText holds now;
        // the real verse replaces it once loadSampleText runs.
        seekBar.setProgress(spaceCount);
        updateSample();

        Button btnSelect = this.findViewById(R.id.btn_dns_Select);
        btnSelect.setOnClickListener(this::onSelectClicked);

        Button btnDefault = this.findViewById(R.id.btn_dns_Default);
        btnDefault.setOnClickListener(this::onDefaultClicked);
        // Without a default the button is removed from layout, and onDefaultClicked also checks
        // showDefault.
        btnDefault.setVisibility(showDefault ? View.VISIBLE : View.GONE);

        Button btnClose = this.findViewById(R.id.btn_dns_Close);
        btnClose.setOnClickListener(this::onCloseClicked);

        // Posting defers the database read until after onCreate returns, so the dialog's views
        // exist when the sample arrives.
        new Handler(Looper.getMainLooper()).post(this::loadSampleText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window background is set here on each start, after onCreate has laid out the
        // content.
        if (this.getWindow() != null) {
            this.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this.getContext(), R.color.windowBackground)));
        }
    }

    public interface Callback {
        void onSelected(int newSpaceCount);
    }
}
