/*
 * Lets the user adjust border width, spacing and radius with three seek bars, shows a preview
 * bitmap, and reports the three values on Select. Values start from the constructor arguments and
 * are truncated to ints when placed on the bars. The fields change only through user drags or the
 * Default button. Each change calls schedulePreview, which posts drawPreview to the main looper
 * with a delay of MainActivity.shortAnimTime. drawPreview builds a fresh bitmap the size of the
 * ImageView. Close dismisses without calling the listener.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.ferdosi.R;

// ============================================================
// Border settings dialog.
// Shows a live preview image and three SeekBars for border width,
// spacing and radius. The preview is redrawn after a short delay
// whenever the user moves a bar.
// Usage:
//   ImageBorderDialog dlg = new ImageBorderDialog(this, bw, bs, br,
//           true, defBw, defBs, defBr, (w, s, r) -> { ... });
//   dlg.show();
// ============================================================
public class ImageBorderDialog extends Dialog {

    /**
     * A user drag stores a whole number here, since SeekBar progress is an int. An untouched
     * starting value such as 2.7 keeps its fraction while the bar shows 2, and it is reported as
     * 2.7.
     */
    private float borderWidth;
    private float spacing;
    private float radius;
    private final boolean defaultEnabled;
    /**
     * Used only when defaultEnabled; copied into the fields unchanged, while the bars show them
     * truncated.
     */
    private final float defaultWidth, defaultSpacing, defaultRadius;
    private ImageView         previewImage;
    private AppCompatSeekBar  widthBar, spaceBar, radiusBar;
    private final BorderChangeListener listener;

    // ── Interface ─────────────────────────────────────────────
    /** Called when the user presses "Select". */
    public interface BorderChangeListener {
        void onBorderChanged(float width, float spacing, float radius);
    }

    // ── Constructor ───────────────────────────────────────────
    public ImageBorderDialog(Context context,
                             float  borderWidth,  float  spacing,  float  radius,
                             boolean defaultEnabled,
                             float  defaultWidth, float  defaultSpacing, float  defaultRadius,
                             BorderChangeListener listener) {
        super(context);
        this.borderWidth    = borderWidth;
        this.spacing        = spacing;
        this.radius         = radius;
        this.defaultEnabled = defaultEnabled;
        this.defaultWidth   = defaultWidth;
        this.defaultSpacing = defaultSpacing;
        this.defaultRadius  = defaultRadius;
        this.listener       = listener;
    }

    // ── Button handlers ───────────────────────────────────────
    private void onSelectClicked(View v) {
        if (listener != null) {
            // Reports the current field values even if a scheduled preview has not been drawn yet.
            listener.onBorderChanged(borderWidth, spacing, radius);
        }
        dismiss();
    }

    private void onDefaultClicked(View v) {
        if (defaultEnabled) {
            // setProgress fires onProgressChanged with fromUser false, so the listeners ignore it
            // and the fields are set explicitly below. SeekBar clamps to its max, so a default
            // width of 30 shows the bar at 20 while the field holds 30.
            widthBar.setProgress((int) defaultWidth);
            spaceBar.setProgress((int) defaultSpacing);
            radiusBar.setProgress((int) defaultRadius);
            borderWidth = defaultWidth;
            spacing     = defaultSpacing;
            radius      = defaultRadius;
            schedulePreview();
        }
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    // ── Preview rendering ─────────────────────────────────────
    private void drawPreview() {
        Canvas canvas = new Canvas();
        Paint paint   = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        int width  = previewImage.getWidth();
        int height = previewImage.getHeight();
        // Without a laid-out size there is nothing to draw; a later scheduled call draws once the
        // view has dimensions.
        if (width < 1 || height < 1) return; // View not yet laid out.

        // A new bitmap is made on every redraw and replaces the previous one in the ImageView.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        // Outer square, centred horizontally and as tall as the view.
        RectF outer = new RectF(
                previewImage.getWidth() / 2f - previewImage.getHeight() / 2f, 0,
                previewImage.getWidth() / 2f + previewImage.getHeight() / 2f,
                previewImage.getHeight());
        // Each side is inset by (spacing + borderWidth) / 1.5. With spacing 15 and width 6 that is
        // 10 + 4 = 14, so a 300 px tall view gives a 300×300 outer square and a 272×272 inner
        // rectangle.
        RectF inner = new RectF(outer);
        inner.top    += spacing / 1.5f + borderWidth / 1.5f;
        inner.left   += spacing / 1.5f + borderWidth / 1.5f;
        inner.bottom -= spacing / 1.5f + borderWidth / 1.5f;
        inner.right  -= spacing / 1.5f + borderWidth / 1.5f;

        // Draw outer reference rectangle.
        paint.setColor(ContextCompat.getColor(getContext(), R.color.textSecondary));
        paint.setStrokeWidth(1);
        canvas.drawRect(outer, paint);

        // Draw the actual border rounded rectangle.
        paint.setColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
        // The stroke uses the same 1.5 divisor, so width 6 draws a 4 px stroke centred on the
        // inner rectangle's edge; the radius is used unscaled for both corner axes.
        paint.setStrokeWidth(borderWidth / 1.5f);
        canvas.drawRoundRect(inner, radius, radius, paint);

        previewImage.setImageBitmap(bitmap);
    }

    /** Redraws the preview after a short delay. */
    private void schedulePreview() {
        // Each call makes its own Handler. Quick successive moves queue several redraws, and each
        // draws the field values current when it runs.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(() -> drawPreview(), MainActivity.shortAnimTime);
    }

    // ── Lifecycle ─────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_image_border);

        findViewById(R.id.dialog_image_border)
                .setBackgroundColor(MainActivity.getBackgroundColor(getContext()));

        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // The title joins two string resources with a literal character and a space between them.
        setTitle(getContext().getString(R.string.image_border_settings)
                .concat("ی").concat(" ")
                .concat(getContext().getString(R.string.image_border)));
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        previewImage = findViewById(R.id.iv_dib_Sample);

        // Border width bar (0–20).
        widthBar = findViewById(R.id.sb_dib_Width);
        // Width progress runs from 0 to 20; spacing and radius below run from 0 to 50.
        widthBar.setMax(20);
        widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the field; programmatic setProgress calls arrive with fromUser
                // false.
                if (fromUser) { borderWidth = progress; schedulePreview(); }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar)  {}
        });

        // Spacing bar (0–50).
        spaceBar = findViewById(R.id.sb_dib_Space);
        spaceBar.setMax(50);
        spaceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) { spacing = progress; schedulePreview(); }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar)  {}
        });

        // Radius bar (0–50).
        radiusBar = findViewById(R.id.sb_dib_Radius);
        radiusBar.setMax(50);
        radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) { radius = progress; schedulePreview(); }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar)  {}
        });

        // Apply initial values and draw the preview.
        widthBar.setProgress((int) borderWidth);
        spaceBar.setProgress((int) spacing);
        radiusBar.setProgress((int) radius);
        // This usually runs before layout, so drawPreview may return early. The extra post at the
        // end of onCreate queues another delayed redraw behind the current main-looper work.
        schedulePreview();

        // Wire buttons.
        Button btnSelect = findViewById(R.id.btn_dib_Select);
        btnSelect.setOnClickListener(v -> onSelectClicked(v));

        Button btnDefault = findViewById(R.id.btn_dib_Default);
        btnDefault.setOnClickListener(v -> onDefaultClicked(v));
        // When hidden, the Default values are never applied.
        btnDefault.setVisibility(defaultEnabled ? View.VISIBLE : View.GONE);

        Button btnClose = findViewById(R.id.btn_dib_Close);
        btnClose.setOnClickListener(v -> onCloseClicked(v));

        // Delay first preview to allow the ImageView to be laid out.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .post(() -> schedulePreview());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            // The window background is replaced each time the dialog starts.
            getWindow().setBackgroundDrawable(
                    new ColorDrawable(
                            ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }
}
