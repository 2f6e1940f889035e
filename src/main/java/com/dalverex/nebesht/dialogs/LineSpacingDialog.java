package com.dalverex.nebesht.dialogs;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.ui.AppUtils;

import java.util.Locale;

/**
 * Chooses the line spacing multiplier of the image text, from 0.5 to 3 in steps of 0.05, and
 * previews it on the sample verse.
 */
public class LineSpacingDialog extends SliderDialog {
    private final OnSpacingSelectedListener listener;

    public LineSpacingDialog(@NonNull Context context, float spacing, boolean showDefault,
                             float initialSpacing, OnSpacingSelectedListener listener) {
        super(context, spacing, showDefault, initialSpacing, R.string.scr_line_spacing, 50);
        this.listener = listener;
    }

    @Override
    protected int toProgress(float spacing) {
        return Math.round((spacing - 0.5f) / 0.05f);
    }

    @Override
    protected float fromProgress(int progress) {
        return 0.5f + progress * 0.05f;
    }

    @Override
    protected String valueText() {
        return AppUtils.toLocalDigits(String.format(Locale.ENGLISH, "%.2f", value));
    }

    @Override
    protected void preview() {
        // The multiplier scales each line's height, as the image renderer does.
        sampleView.setLineSpacing(0, value);
    }

    @Override
    protected void select() {
        if (listener != null)
            listener.onSpacingSelected(value);
    }

    /**
     * Receives the line spacing multiplier.
     */
    public interface OnSpacingSelectedListener {
        void onSpacingSelected(float spacing);
    }
}
