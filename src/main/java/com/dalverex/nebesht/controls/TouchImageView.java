package com.dalverex.nebesht.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its image, zooms by pinch, double tap or setZoom between 1 (fit) and
 * the maximum zoom, and pans a zoomed image by dragging.
 */
public class TouchImageView extends AppCompatImageView {

    public interface ScaleChangedListener {
        /**
         * @param scale the new zoom, 1 = fit
         * @param source what changed it: "pinch", "doubleTap", "zoom" or "reset"
         */
        void onScaleChanged(float scale, String source);
    }

    public interface DrawFailedListener {
        void onDrawFailed(Exception e);
    }

    /**
     * baseMatrix fits and may turn the image. userMatrix holds the zoom and pan on top of it.
     * drawMatrix is base followed by user.
     */
    private Matrix baseMatrix;
    private Matrix userMatrix;
    private final Matrix drawMatrix = new Matrix();
    /**
     * Zoom relative to the fitted image, kept between 1 and maxZoom by applyZoom.
     */
    private float currentZoom = 1f;
    private float maxZoom = 3f;
    private float doubleTapScale = 2f;
    private boolean rotateImageToFitScreen;
    private ScaleChangedListener scaleChangedListener;
    private DrawFailedListener drawFailedListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        baseMatrix = new Matrix();
        userMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is relative to its previous event, hence the
                // multiplication by the current zoom.
                applyZoom(currentZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), "pinch");
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A zoomed image goes back to fit, a fitted one zooms in around the tap.
                if (currentZoom > 1f)
                    applyZoom(1f, getWidth() / 2f, getHeight() / 2f, "doubleTap");
                else
                    applyZoom(doubleTapScale, e.getX(), e.getY(), "doubleTap");
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the previous point minus the current one, hence the
                // negation. At zoom 1 the pan is undone by the centring in updateMatrix.
                userMatrix.postTranslate(-distanceX, -distanceY);
                updateMatrix();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        // A lower maximum takes effect at the next zoom; the current zoom is not changed.
        this.maxZoom = maxZoom;
    }

    public void setDoubleTapScale(float doubleTapScale) {
        this.doubleTapScale = doubleTapScale;
    }

    /**
     * When true, an image whose orientation differs from the view's is turned by 90 degrees.
     */
    public void setRotateImageToFitScreen(boolean rotate) {
        this.rotateImageToFitScreen = rotate;
        updateMatrix();
    }

    public void setScaleChangedListener(ScaleChangedListener listener) {
        this.scaleChangedListener = listener;
    }

    public void setDrawFailedListener(DrawFailedListener listener) {
        this.drawFailedListener = listener;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    /**
     * Zooms around the view's centre; the value is kept between 1 and the maximum zoom.
     */
    public void setZoom(float zoom) {
        applyZoom(zoom, getWidth() / 2f, getHeight() / 2f, "zoom");
    }

    /**
     * Back to the fitted image.
     */
    public void resetZoom() {
        userMatrix.reset();
        currentZoom = 1f;
        updateMatrix();
        if (scaleChangedListener != null)
            scaleChangedListener.onScaleChanged(currentZoom, "reset");
    }

    private void applyZoom(float zoom, float focusX, float focusY, String source) {
        // E.g. zoom 2 with a pinch factor of 2 asks for 4, which is clamped to 3, so the scale
        // factor applied is 1.5.
        zoom = Math.max(1f, Math.min(zoom, maxZoom));
        // userMatrix already holds currentZoom, so only the ratio is applied.
        float factor = zoom / currentZoom;
        userMatrix.postScale(factor, factor, focusX, focusY);
        currentZoom = zoom;
        updateMatrix();
        if (scaleChangedListener != null)
            scaleChangedListener.onScaleChanged(currentZoom, source);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called by the super constructor, before the matrices exist.
        if (userMatrix != null)
            updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits on every size change, including the first layout.
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; returning true keeps the rest of the gesture coming
        // here.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, a drag pans the image instead of scrolling a parent.
        if (currentZoom > 1f && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {
            // Without a listener the exception goes on as if it were not caught.
            if (drawFailedListener == null)
                throw e;
            drawFailedListener.onDrawFailed(e);
        }
    }

    /**
     * Fits the image into the view, applies the user's zoom and pan, then keeps the image
     * centred where it is smaller than the view and edge to edge where it is larger.
     */
    private void updateMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        // Waits for a laid-out view and a drawable with a real size; some drawables report -1.
        if (d == null || vw < 1 || vh < 1 || d.getIntrinsicWidth() < 1 || d.getIntrinsicHeight() < 1)
            return;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        baseMatrix.reset();
        // Rotating 90 degrees maps (x, y) to (-y, x). Shifting by dh brings it back, e.g. a
        // 200x100 image then spans x 0..100 and y 0..200. The sizes are then swapped.
        if (rotateImageToFitScreen && (dw > dh) != (vw > vh)) {
            baseMatrix.postRotate(90);
            baseMatrix.postTranslate(dh, 0);
            float t = dw;
            dw = dh;
            dh = t;
        }
        // E.g. a 1000x500 view and a 2000x2000 image: scale 0.25, 500x500, shifted 250 in x.
        float scale = Math.min(vw / dw, vh / dh);
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);

        // The unturned size, because drawMatrix already holds the rotation.
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        drawMatrix.mapRect(rect);
        // Smaller than the view: centre it. Larger: close any gap at an edge.
        float dx = rect.width() <= vw ? (vw - rect.width()) / 2f - rect.left
                : rect.left > 0 ? -rect.left : rect.right < vw ? vw - rect.right : 0;
        float dy = rect.height() <= vh ? (vh - rect.height()) / 2f - rect.top
                : rect.top > 0 ? -rect.top : rect.bottom < vh ? vh - rect.bottom : 0;
        // Written into userMatrix, so later pans start from the corrected place and cannot drift.
        userMatrix.postTranslate(dx, dy);
        // Applied to drawMatrix as well, so it need not be rebuilt.
        drawMatrix.postTranslate(dx, dy);
        setImageMatrix(drawMatrix);
    }
}
