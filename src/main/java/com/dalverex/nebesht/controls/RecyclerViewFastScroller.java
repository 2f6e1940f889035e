/*
 * Draws and drives a fast-scroll thumb laid over a RecyclerView. setRecyclerView binds the list
 * and redraws on each of its scrolls. onDraw places the thumb from the list's scroll offset, or
 * from the drag fraction while dragging, and then draws a bubble with the adapter's section text.
 * onTouchEvent starts a drag only on a down touch inside the end-edge strip. scrollToY then turns
 * each touch y into a fraction and a row, scrolls the list there and redraws. The dragging,
 * dragFraction and dragPosition fields are shared by touch handling and drawing.
 */
package com.dalverex.nebesht.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A fast-scroll thumb for a RecyclerView. It is laid over the list (same size, placed after it)
 * and draws its thumb on the list's end edge; only touches on that edge are taken, all others
 * reach the list. While the thumb is dragged, a bubble shows the text the adapter gives for the
 * row at the thumb, when the adapter is a {@link SectionTextProvider}.
 */
public class RecyclerViewFastScroller extends View {

    public interface SectionTextProvider {
        /**
         * @param position a row, 0..getItemCount()-1
         */
        CharSequence getSectionText(int position);
    }

    private RecyclerView recyclerView;
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Pixel sizes converted once from dp in the constructor: a 6 by 48 dp thumb, a 32 dp touch
     * strip, and an 8 dp margin used for bubble padding, corner radius and spacing.
     */
    private final float thumbWidth, thumbHeight, touchWidth, margin;
    /**
     * Set from an accepted down touch until the matching up or cancel; while set, onDraw uses
     * dragFraction instead of the list offset and may show the bubble.
     */
    private boolean dragging;
    private float dragFraction;
    /**
     * The row chosen by the last scrollToY, in 0..count-1, and also the row whose section text the
     * bubble shows.
     */
    private int dragPosition;

    public RecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = dp(6);
        thumbHeight = dp(48);
        touchWidth = dp(32);
        margin = dp(8);
        thumbPaint.setColor(Color.parseColor("#99000000"));
        bubblePaint.setColor(Color.parseColor("#CC000000"));
        textPaint.setColor(Color.WHITE);
        // The text size is in sp, so it follows the user's font scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Bound after the list has its adapter and layout manager.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Each scroll of the list, by finger or by scrollToY, redraws the thumb at its new place.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                invalidate();
            }
        });
        invalidate();
    }

    private boolean isScrollable() {
        // Needs a bound list, an adapter with at least two rows, and content taller than the
        // visible part. This keeps the range above zero in onDraw and count-1 above zero in
        // scrollToY.
        return recyclerView != null && recyclerView.getAdapter() != null
                && recyclerView.getAdapter().getItemCount() > 1
                && recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent();
    }

    private boolean isRtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isScrollable())
            return;
        float fraction = dragFraction;
        if (!dragging) {
            int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
            // Offset over range gives 0 at the top and 1 at the bottom, capped at 1; an offset of
            // 500 in a range of 2000 gives 0.25.
            fraction = Math.min(1f, recyclerView.computeVerticalScrollOffset() / (float) range);
        }
        // The thumb's top travels over the height minus the thumb, so at 1 its bottom meets the
        // view's bottom; a height of 1000 px with a 144 px thumb at 0.25 gives a top of 214.
        float top = fraction * (getHeight() - thumbHeight);
        // The thumb sits on the right edge, or on the left in a right-to-left layout.
        float left = isRtl() ? 0 : getWidth() - thumbWidth;
        rect.set(left, top, left + thumbWidth, top + thumbHeight);
        canvas.drawRoundRect(rect, thumbWidth / 2, thumbWidth / 2, thumbPaint);

        if (!dragging || !(recyclerView.getAdapter() instanceof SectionTextProvider))
            return;
        CharSequence text = ((SectionTextProvider) recyclerView.getAdapter()).getSectionText(dragPosition);
        if (text == null || text.length() == 0)
            return;
        // Room left for the text once the thumb and four margins are taken: two for the bubble's
        // padding, one as a gap beside the thumb, and one left free at the far side.
        float maxWidth = getWidth() - thumbWidth - 4 * margin;
        if (maxWidth <= 0)
            return;
        // Longer text is cut with an ellipsis at its end so it fits.
        String shown = TextUtils.ellipsize(text, textPaint, maxWidth, TextUtils.TruncateAt.END).toString();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float width = textPaint.measureText(shown) + 2 * margin;
        float height = fm.descent - fm.ascent + 2 * margin;
        // Centres the bubble on the thumb's middle, then clamps it inside the view; a 60 px bubble
        // with the thumb's middle at 20 px would start at -10 and is moved to 0.
        float bubbleTop = Math.max(0, Math.min(top + thumbHeight / 2 - height / 2, getHeight() - height));
        float bubbleLeft = isRtl() ? thumbWidth + margin : getWidth() - thumbWidth - margin - width;
        rect.set(bubbleLeft, bubbleTop, bubbleLeft + width, bubbleTop + height);
        canvas.drawRoundRect(rect, margin, margin, bubblePaint);
        // The baseline is the top padding minus the negative ascent, so the tops of the glyphs
        // start at bubbleTop + margin.
        canvas.drawText(shown, bubbleLeft + margin, bubbleTop + margin - fm.ascent, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // In left-to-right the strip is the last touchWidth pixels of the width; in
                // right-to-left it is the first.
                boolean onEdge = isRtl() ? event.getX() <= touchWidth : event.getX() >= getWidth() - touchWidth;
                // Returning false on the down leaves this gesture, and every later event of it, to
                // the list below.
                if (!onEdge || !isScrollable())
                    return false;
                dragging = true;
                // Keeps a parent from taking over the rest of the gesture while the thumb is
                // dragged.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                scrollToY(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging)
                    return false;
                scrollToY(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging)
                    return false;
                dragging = false;
                invalidate();
                return true;
        }
        // Other actions, such as a second finger, are consumed only during a drag.
        return dragging;
    }

    private void scrollToY(float y) {
        int count = recyclerView.getAdapter().getItemCount();
        // Subtracting half the thumb puts the thumb's centre under the finger; with a height of
        // 1000, a 144 px thumb and y 500, the fraction is (500-72)/856 = 0.5.
        dragFraction = Math.max(0f, Math.min(1f, (y - thumbHeight / 2) / (getHeight() - thumbHeight)));
        // Rounded onto 0..count-1, so 0.5 of 101 rows is row 50.
        dragPosition = Math.round(dragFraction * (count - 1));
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // An offset of 0 puts that row at the top of the list; other layout managers only bring it
        // into view.
        if (layoutManager instanceof LinearLayoutManager)
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(dragPosition, 0);
        else
            recyclerView.scrollToPosition(dragPosition);
        invalidate();
    }
}
