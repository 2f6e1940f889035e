package com.dalverex.nebesht.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.dalverex.nebesht.ferdosi.R;

/**
 * Chooses the width of the line drawn between the verses in the image, from 0 to 10, and
 * previews it as a line of that height.
 */
public class VerseLineWidthDialog extends SliderDialog {
    private final OnWidthSelectedListener listener;

    public VerseLineWidthDialog(@NonNull Context context, float width, boolean showDefault,
                                float initialWidth, OnWidthSelectedListener listener) {
        // The maximum of 10 gives widths of 0 to 10 pixels in whole steps.
        super(context, width, showDefault, initialWidth, R.string.scr_verse_line_width, 10);
        this.listener = listener;
    }

    @Override
    protected void preview() {
        // Only the line is previewed. The sample text is hidden again after each updatePreview
        // sets it.
        sampleView.setVisibility(View.GONE);
        // The line is as many pixels high as the width; 0 hides it.
        ViewGroup.LayoutParams params = lineView.getLayoutParams();
        params.height = (int) value;
        // The params must be set back so the new height triggers a layout.
        lineView.setLayoutParams(params);
        lineView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void select() {
        // The listener may be null.
        if (listener != null)
            listener.onWidthSelected(value);
    }

    /**
     * Receives the line width in pixels.
     */
    public interface OnWidthSelectedListener {
        void onWidthSelected(float width);
    }
}
