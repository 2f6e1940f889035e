/*
 * Lets the user build a color with red, green, blue and, optionally, alpha seek bars, showing a
 * live preview and a hex label. The four channel fields hold the current color: onProgressChanged
 * updates them from the bar that moved and refreshes the preview and label, while setColor sets
 * them all and moves the bars, which then fire that same callback. Select passes the combined
 * color to the listener and closes; Default reloads the given default color.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

/**
 * The dialog itself is the listener for all four seek bars, and it tells them apart by view ID.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
    public interface ColorPickListener {
        void onColorPicked(int color);
    }

    /**
     * Shown in the "current" swatch and never changed, so the user can compare it with the new
     * color in the preview.
     */
    private final int initialColor;
    private final int defaultColor;
    private final boolean showDefaultButton;
    private final boolean showAlpha;
    private final ColorPickListener pickListener;

    private View colorPreview;
    private AppCompatSeekBar redSeekBar, greenSeekBar, blueSeekBar, alphaSeekBar;
    private TextView hexLabel;
    /**
     * Each channel runs from 0 to 255 and follows the progress of its seek bar.
     */
    private int red, green, blue, alpha;

    public ColorPickerDialog(Context context, int initialColor, boolean showDefaultButton, int defaultColor, boolean showAlpha, ColorPickListener pickListener) {
        super(context);
        this.initialColor = initialColor;
        this.showDefaultButton = showDefaultButton;
        this.defaultColor = defaultColor;
        this.showAlpha = showAlpha;
        this.pickListener = pickListener;
    }

    /**
     * Any value outside 0 to 255 becomes 0, so each channel always formats to exactly two hex
     * digits.
     */
    private static int clampChannel(int value) {
        if (value < 0 || value > 255) return 0;
        return value;
    }

    /**
     * Gives eight digits, alpha first: a=255, r=51, g=102, b=153 gives "FF336699".
     */
    private static String toHexArgb(int a, int r, int g, int b) {
        return String.format("%02X%02X%02X%02X",
                clampChannel(a),
                clampChannel(r),
                clampChannel(g),
                clampChannel(b));
    }

    private static String toHexRgb(int r, int g, int b) {
        return String.format("%02X%02X%02X",
                clampChannel(r),
                clampChannel(g),
                clampChannel(b));
    }

    private int currentColor() {
        // Alpha is included even when its bar is hidden, so the alpha of the initial or default
        // color is kept.
        return Color.argb(alpha, red, green, blue);
    }

    private void onSelectClicked(View v) {
        if (pickListener != null)
            pickListener.onColorPicked(currentColor());
        dismiss();
    }

    private void onDefaultClicked(View v) {
        if (showDefaultButton)
            setColor(defaultColor);
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // Only the channel whose bar moved is updated; the preview and label are then rebuilt from
        // all four fields.
        if (seekBar.getId() == R.id.sb_dcp_Red)
            red = value;
        else if (seekBar.getId() == R.id.sb_dcp_Green)
            green = value;
        else if (seekBar.getId() == R.id.sb_dcp_Blue)
            blue = value;
        else if (seekBar.getId() == R.id.sb_dcp_Alpha)
            alpha = value;

        colorPreview.setBackgroundColor(currentColor());
        hexLabel.setText(showAlpha ? "#".concat(toHexArgb(alpha, red, green, blue)) : "#".concat(toHexRgb(red, green, blue)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * All four fields are set before any bar moves, so each onProgressChanged call it triggers
     * sees the complete color. Each bar that changes value refreshes the label; if no bar changes,
     * the label already matches the color.
     */
    private void setColor(int color) {
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
        alpha = Color.alpha(color);

        colorPreview.setBackgroundColor(currentColor());
        redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);
        alphaSeekBar.setProgress(alpha);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_color_picker);

        findViewById(R.id.dialog_color_picker).setBackgroundColor(MainActivity.getBackgroundColor(getContext()));

        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        setTitle(R.string.msg_select_color);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        colorPreview = findViewById(R.id.v_dcp_ColorNew);
        redSeekBar = findViewById(R.id.sb_dcp_Red);
        greenSeekBar = findViewById(R.id.sb_dcp_Green);
        blueSeekBar = findViewById(R.id.sb_dcp_Blue);
        alphaSeekBar = findViewById(R.id.sb_dcp_Alpha);
        hexLabel = findViewById(R.id.tv_dcp_Color);
        // A hidden alpha bar still holds the alpha value, which currentColor keeps using.
        alphaSeekBar.setVisibility(showAlpha ? View.VISIBLE : View.GONE);
        // The fields are still zero at this point, so the label starts at all zeros until setColor
        // below moves the bars.
        hexLabel.setText(showAlpha ? "#".concat(toHexArgb(alpha, red, green, blue)) : "#".concat(toHexRgb(red, green, blue)));
        // The listeners must be registered before setColor runs, or the label would not follow the
        // initial color.
        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);
        alphaSeekBar.setOnSeekBarChangeListener(this);

        ((Button) findViewById(R.id.btn_dcp_Select)).setOnClickListener(this::onSelectClicked);
        Button buttonDefault = findViewById(R.id.btn_dcp_Default);
        buttonDefault.setOnClickListener(this::onDefaultClicked);
        buttonDefault.setVisibility(showDefaultButton ? View.VISIBLE : View.GONE);
        ((Button) findViewById(R.id.btn_dcp_Close)).setOnClickListener(this::onCloseClicked);

        findViewById(R.id.v_dcp_ColorCurrent).setBackgroundColor(initialColor);
        // With initialColor 0xFF336699, the bars move to 51, 102, 153 and 255, and the label
        // becomes "#FF336699", or "#336699" without alpha.
        setColor(initialColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }
}
