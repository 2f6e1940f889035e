package com.dalverex.nebesht.dialogs;

import android.content.Context;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.dalverex.nebesht.ferdosi.R;

/**
 * Chooses the width of the text outline in the image, from 0 to 10, and previews it as an
 * outline on the sample verse.
 */
public class StrokeWidthDialog extends SliderDialog {
    private final OnWidthSelectedListener listener;

    public StrokeWidthDialog(@NonNull Context context, float width, boolean showDefault,
                             float initialWidth, OnWidthSelectedListener listener) {
        // The maximum of 10 gives widths of 0 to 10 pixels in whole steps.
        super(context, width, showDefault, initialWidth, R.string.scr_stroke_width, 10);
        this.listener = listener;
    }

    @Override
    protected void preview() {
        // Drawn as outline only, so the chosen width is what shows.
        sampleView.getPaint().setStyle(Paint.Style.STROKE);
        // Round joins keep thick outlines from spiking at the sharp corners of glyphs.
        sampleView.getPaint().setStrokeJoin(Paint.Join.ROUND);
        sampleView.getPaint().setStrokeWidth(value);
        // Changing the Paint does not redraw the view, so it is invalidated.
        sampleView.invalidate();
    }

    @Override
    protected void select() {
        // The listener may be null.
        if (listener != null)
            listener.onWidthSelected(value);
    }

    /**
     * Receives the outline width in pixels.
     */
    public interface OnWidthSelectedListener {
        void onWidthSelected(float width);
    }
}
