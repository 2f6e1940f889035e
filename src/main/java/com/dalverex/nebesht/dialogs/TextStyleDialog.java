/*
 * Lets the user pick how image text is painted: as fill (1), stroke (2) or fill and stroke (3).
 * The choice is previewed by drawing the sample verse into a bitmap the size of the ImageView.
 * Checking a radio button updates styleType and schedules a redraw after
 * MainActivity.shortAnimTime milliseconds, so the view's width and height are read when the draw
 * runs, not when the event fires. Select reads the checked id again and passes the code to the
 * listener, and Default restores initialStyle. The sample verse is read from DBMain in a message
 * posted from onCreate.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.render.FontLoader;

public class TextStyleDialog extends Dialog {
    private final OnStyleSelectedListener listener;
    private final boolean showDefault;
    private final int initialStyle;
    private RadioGroup styleGroup;
    private ImageView sampleView;
    private String sampleText;
    private int styleType;

    public TextStyleDialog(@NonNull Context context, int styleType, boolean showDefault,
                    int initialStyle, OnStyleSelectedListener listener) {
        super(context);
        this.styleType = styleType;
        this.showDefault = showDefault;
        this.initialStyle = initialStyle;
        this.listener = listener;
    }

    // Grows the text size until the text reaches the given width
    static float fitTextSize(Paint paint, float maxWidth, String text) {
        // Steps up by 1 from size 1 and returns the first whole size whose measured width meets or
        // exceeds maxWidth, so the text can end up slightly wider. For example, widths of 297 at
        // size 30 and 307 at size 31 with maxWidth 300 return 31. Null or empty text returns 1.
        // The paint is left set to the size that was returned.
        if (text != null && !text.isEmpty()) {
            float size = 1.0f;
            paint.setTextSize(size);
            while (paint.measureText(text) < maxWidth) {
                size++;
                paint.setTextSize(size);
            }
            return size;
        }
        return 1.0f;
    }

    private void onStyleChecked(RadioGroup group, int checkedId) {
        // An unlisted id leaves styleType unchanged, but a redraw is still scheduled.
        if (checkedId == R.id.rb_dts_Fill)
            styleType = 1;
        else if (checkedId == R.id.rb_dts_Stroke)
            styleType = 2;
        else if (checkedId == R.id.rb_dts_FillStroke)
            styleType = 3;
        scheduleDraw();
    }

    private void onSelectClicked(View view) {
        if (this.listener != null) {
            // With no button checked (-1), the style falls back to 1, which is fill.
            int checkedId = styleGroup.getCheckedRadioButtonId();
            int style = 1;
            if (checkedId == R.id.rb_dts_Fill)
                style = 1;
            else if (checkedId == R.id.rb_dts_Stroke)
                style = 2;
            else if (checkedId == R.id.rb_dts_FillStroke)
                style = 3;
            listener.onStyleSelected(style);
        }
        dismiss();
    }

    private void onDefaultClicked(View view) {
        if (showDefault) {
            int styleId = R.id.rb_dct_ColType1;
            switch (this.initialStyle) {
                case 1: styleId = R.id.rb_dts_Fill; break;
                case 2: styleId = R.id.rb_dts_Stroke; break;
                case 3: styleId = R.id.rb_dts_FillStroke; break;
            }
            // check fires onStyleChecked when the id changes, and that schedules the redraw.
            // styleType is also set directly, so it holds even when the id was already checked.
            styleGroup.check(styleId);
            this.styleType = this.initialStyle;
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void loadSampleText() {
        DBMain helper = new DBMain(getContext());
        try {
            // The helper is closed in finally even if the query throws; a draw is scheduled only
            // after a successful read.
            this.sampleText = helper.getImageVerseSample();
        } finally {
            helper.close();
        }
        scheduleDraw();
    }

    private void drawSample() {
        // Paint
        Canvas canvas = new Canvas();
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        // The size is fitted to the view's current width so the verse spans the preview.
        paint.setTextSize(fitTextSize(paint, sampleView.getWidth(), sampleText));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeMiter(14.0f);
        // The stroke width affects only the STROKE and FILL_AND_STROKE styles.
        paint.setStrokeWidth(1.5f);
        Typeface tf = FontLoader.loadFromResource(getContext(), R.font.vazir);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        // Any other code leaves the Paint's default style, which is FILL.
        switch (this.styleType) {
            case 1: paint.setStyle(Paint.Style.FILL);break;
            case 2: paint.setStyle(Paint.Style.STROKE);break;
            case 3: paint.setStyle(Paint.Style.FILL_AND_STROKE);break;
        }

        int width = sampleView.getWidth();
        int height = sampleView.getHeight();
        // Bitmap.createBitmap rejects zero dimensions, so nothing is drawn before the view has a
        // size, and the previous image stays.
        if (width >= 1 && height >= 1) {
            // Bitmap
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
            // With CENTER alignment x is the horizontal midpoint. y is the baseline, so the glyphs
            // sit mostly above the vertical middle.
            canvas.drawText(sampleText, sampleView.getWidth() / 2f
                    , sampleView.getHeight() / 2f
                    , paint);
            sampleView.setImageBitmap(bitmap);
        }
    }

    private void scheduleDraw() {
        // Each call posts its own message, so several quick changes each cause a separate draw.
        new Handler(Looper.getMainLooper()).postDelayed(() -> drawSample(), MainActivity.shortAnimTime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_text_style);
        findViewById(R.id.dialog_text_style).setBackgroundColor(MainActivity.getBackgroundColor(getContext()));
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        setTitle(R.string.image_style);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        sampleView = findViewById(R.id.iv_dts_Sample);
        styleGroup = findViewById(R.id.rg_dts_Style);
        // The listener is registered before the initial check, so that check already schedules the
        // first draw.
        styleGroup.setOnCheckedChangeListener((group, checkedId) -> onStyleChecked(group, checkedId));

        int styleId = R.id.rb_dts_Fill;
        switch (this.styleType) {
            case 1: styleId = R.id.rb_dts_Fill; break;
            case 2: styleId = R.id.rb_dts_Stroke; break;
            case 3: styleId = R.id.rb_dts_FillStroke; break;
        }
        styleGroup.check(styleId);

        Button button = findViewById(R.id.btn_dts_Select);
        button.setOnClickListener(view -> onSelectClicked(view));

        button = findViewById(R.id.btn_dts_Default);
        button.setOnClickListener(view -> onDefaultClicked(view));
        button.setVisibility((showDefault? View.VISIBLE: View.GONE));

        button = findViewById(R.id.btn_dts_Close);
        button.setOnClickListener(view -> onCloseClicked(view));

        // Posting defers the database read until onCreate has returned.
        new Handler(Looper.getMainLooper()).post(() -> loadSampleText());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }

    /**
     * Receives the style code: 1 fill, 2 stroke, 3 fill and stroke.
     */
    public interface OnStyleSelectedListener {
        void onStyleSelected(int style);
    }
}
