package com.dalverex.nebesht.dialogs;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.dalverex.nebesht.ferdosi.R;

/**
 * Chooses the blur radius of the text shadow in the image, from 0 to 25, and previews it on the
 * sample verse. A radius of 0 draws no shadow.
 */
public class ShadowRadiusDialog extends SliderDialog {
    /**
     * May be null; select() then hands nothing over.
     */
    private final OnRadiusSelectedListener listener;

    public ShadowRadiusDialog(@NonNull Context context, float radius, boolean showDefault,
                              float initialRadius, OnRadiusSelectedListener listener) {
        // 25 is the slider maximum, so the radius moves in whole pixels from 0 to 25.
        super(context, radius, showDefault, initialRadius, R.string.scr_shadow_radius, 25);
        this.listener = listener;
    }

    @Override
    protected void preview() {
        // The offset of 5 by 5 and the grey colour stay fixed; only the blur radius follows the
        // slider.
        sampleView.setShadowLayer(value, 5f, 5f, Color.GRAY);
    }

    @Override
    protected void select() {
        if (listener != null)
            listener.onRadiusSelected(value);
    }

    /**
     * Receives the shadow radius in pixels.
     */
    public interface OnRadiusSelectedListener {
        void onRadiusSelected(float radius);
    }
}
