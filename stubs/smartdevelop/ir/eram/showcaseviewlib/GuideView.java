// Stand-in for the ShowCaseView library's GuideView (not the real library), as
// ui/Analytics uses it.
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

/**
 * Dims the activity's window and shows a title and a text in a box next to the target view,
 * which is outlined. A tap closes it as the dismiss type says, and the listener is then called.
 */
public class GuideView extends FrameLayout {
    /**
     * Dims the activity window with a translucent layer, places a white box holding the title and
     * text below or above the target, outlines the target with a white rectangle, and closes on
     * the tap that the dismiss type picks; unlike the ShowCaseView library, which cuts the target
     * out of the dim layer, draws a pointer line to it and fades in, this stub draws only the
     * outline over the still-dimmed target, with no animation.
     */
    private final View target;
    private final DismissType dismissType;
    private final GuideListener listener;
    private final LinearLayout messageView;
    private final Rect targetRect = new Rect();
    private final Rect messageRect = new Rect();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean showing;

    private GuideView(Builder builder) {
        super(builder.context);
        target = builder.targetView;
        dismissType = builder.dismissType;
        listener = builder.guideListener;
        density = getResources().getDisplayMetrics().density;
        setBackgroundColor(0x99000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * density);

        int align = builder.gravity == Gravity.center ? android.view.Gravity.CENTER_HORIZONTAL
                : android.view.Gravity.START;
        int pad = (int) (12 * density);
        messageView = new LinearLayout(builder.context);
        messageView.setOrientation(LinearLayout.VERTICAL);
        messageView.setBackgroundColor(Color.WHITE);
        messageView.setPadding(pad, pad, pad, pad);
        messageView.addView(newText(builder.title, builder.titleTypeface, 18, align));
        messageView.addView(newText(builder.contentText, builder.contentTypeface, 14, align));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int margin = (int) (16 * density);
        params.setMargins(margin, margin, margin, margin);
        addView(messageView, params);
    }

    private TextView newText(String text, Typeface typeface, int sizeSp, int align) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTypeface(typeface);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.BLACK);
        view.setGravity(align);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /** Puts the message box below the target when the target is in the upper half, else above. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] self = new int[2];
        int[] loc = new int[2];
        getLocationInWindow(self);
        target.getLocationInWindow(loc);
        targetRect.set(loc[0] - self[0], loc[1] - self[1],
                loc[0] - self[0] + target.getWidth(), loc[1] - self[1] + target.getHeight());
        int margin = (int) (16 * density);
        int w = messageView.getMeasuredWidth();
        int h = messageView.getMeasuredHeight();
        int x = Math.max(margin, Math.min(targetRect.centerX() - w / 2, getWidth() - margin - w));
        int y = targetRect.centerY() < getHeight() / 2 ? targetRect.bottom + margin : targetRect.top - margin - h;
        y = Math.max(0, Math.min(y, getHeight() - h));
        messageRect.set(x, y, x + w, y + h);
        messageView.layout(x, y, x + w, y + h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.drawRect(targetRect, paint);
    }

    /** Every touch stays here, so the screen below is not used while the guide is open. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (dismissType) {
                case outside:
                    if (!messageRect.contains(x, y)) dismiss();
                    break;
                case anywhere:
                    dismiss();
                    break;
                case targetView:
                    if (targetRect.contains(x, y)) {
                        target.performClick();
                        dismiss();
                    }
                    break;
                case selfView:
                    if (messageRect.contains(x, y)) dismiss();
                    break;
            }
        }
        return true;
    }

    /** Adds the guide over the whole window of the activity it was built with. */
    public void show() {
        if (showing) return;
        ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showing = true;
    }

    /** Removes the guide and calls the listener; does nothing when it is not showing. */
    public void dismiss() {
        if (!showing) return;
        showing = false;
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onDismiss(target);
    }

    /** Places the message box again next to the target. */
    public void updateGuideViewLocation() {
        requestLayout();
    }

    /** Collects the settings; it can be reused, each build() making a new guide. */
    public static class Builder {
        private final Context context;
        private Gravity gravity = Gravity.auto;
        private DismissType dismissType = DismissType.targetView;
        private Typeface titleTypeface;
        private Typeface contentTypeface;
        private GuideListener guideListener;
        private String title;
        private String contentText;
        private View targetView;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setGravity(Gravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setTitleTypeFace(Typeface typeface) {
            this.titleTypeface = typeface;
            return this;
        }

        public Builder setContentTypeFace(Typeface typeface) {
            this.contentTypeface = typeface;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setGuideListener(GuideListener guideListener) {
            this.guideListener = guideListener;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setTargetView(View targetView) {
            this.targetView = targetView;
            return this;
        }

        public GuideView build() {
            return new GuideView(this);
        }
    }
}
