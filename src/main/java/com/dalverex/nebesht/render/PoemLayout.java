/*
 * Renders lines of verse into an ARGB bitmap with an optional caption above, optional dividers, a
 * footer made of the app icon and a link string, and an optional rounded frame. setProperties must
 * run first: it stores every style value in fields and calls initPaint, which builds the shared
 * textPaint and canvas. createBitmap rebuilds the paint and then picks a renderer. If the align
 * values run 0,1,0,1… from the first line, renderGridBitmap places each line word by word,
 * stretched to the widest line. Otherwise renderFlowBitmap wraps each line with StaticLayout
 * inside a column measured from the first 60 characters. Both renderers overwrite maxLineWidth and
 * draw through the same canvas and textPaint fields.
 */
package com.dalverex.nebesht.render;

import androidx.core.graphics.ColorUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dalverex.nebesht.ferdosi.R;

import java.util.ArrayList;

/**
 * رندر مصرع و بیت به بیت‌مپ
 */
public class PoemLayout {
    private Typeface typeface;
    private float textSize;
    private boolean bold;
    private int textColor;
    private int backgroundColor;
    private Paint textPaint;
    private Canvas canvas;
    private int paddingTop;
    private int paddingBottom;
    private int paddingLeft;
    private int paddingRight;
    /**
     * Grid placement mode. In the grid renderer 2 gives a 1.6× width with two staggered columns,
     * and 3 gives a 2.2× width with the same layout. 4 uses the 2.2× width too but puts each
     * align-0/align-1 pair on one row. Any other value gives a single centered column 1.1× wide.
     */
    private int alignmentMode;
    /**
     * 2 draws glyph outlines only. 3 sets FILL with round stroke joins and caps when hasStroke is
     * on. Every other value uses FILL.
     */
    private int styleMode;
    /**
     * Number of spaces in the spacer. The spacer is appended to every word when measuring, and its
     * width is added after every drawn word in the grid renderer.
     */
    private int wordSpaceCount;
    private float lineSpacing;
    private float itemSpacing;
    /**
     * Not set by setProperties. Each render recomputes it: the widest measured line in the grid
     * renderer, or the width of a text sample in the flow renderer.
     */
    private float maxLineWidth;
    private boolean hasStroke;
    private int strokeColor;
    private float strokeWidth;
    private boolean hasShadow;
    private int shadowColor;
    private float shadowDx;
    private float shadowDy;
    private float shadowRadius;
    private boolean hasSecondary;
    private int secondaryColor;
    private float secondarySize;
    private boolean hasFrame;
    private float frameInset;
    private float frameRadius;
    private int frameColor;
    private float frameWidth;
    private boolean hasDivider;
    private int dividerColor;
    private float dividerWidth;

    /**
     * The context is used to load fonts, decode the footer icon and read the footer string. The
     * style fields hold Java defaults until setProperties assigns them.
     */
    public PoemLayout(Context context) {
        this.context = context;
    }

    private final Context context;

    /**
     * True only when each entry's align equals its index parity: 0 at even positions and 1 at odd
     * ones. [0,1,0,1] passes. [0,1,1] fails at index 2, and [0,2] fails because 2 > 1. A negative
     * align fails too, because Java's % keeps the sign, so -1 % 2 is -1. An empty list returns
     * true, but createBitmap rejects empty input before calling this.
     */
    public static boolean isAlternating(ArrayList<LineInfo> lines) {
        for (int index = 0; index < lines.size(); index++) {
            int align = lines.get(index).getAlign();
            if (align > 1 || align % 2 != index % 2) return false;
        }
        return true;
    }

    /**
     * Lays the text out centered at the given width, with lineSpacing as the line-height
     * multiplier and no extra font padding. It returns the height rounded up, so a line that wraps
     * to two rows reports about twice the height of one row. The flow renderer uses this to
     * advance between lines.
     */
    private float measureTextHeight(String text, float width) {
        TextPaint paint = new TextPaint(textPaint);
        paint.setTextSize(textSize);

        StaticLayout layout = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                StaticLayout.Builder.obtain(text, 0, text.length(), paint, (int) width)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setLineSpacing(0.f, lineSpacing)
                        .setIncludePad(false)
                        .build() :
                new StaticLayout(text, paint, (int) (maxLineWidth - 1f), Layout.Alignment.ALIGN_CENTER, lineSpacing, 0f, false);

        return (int) Math.ceil(layout.getHeight());
    }

    /**
     * Splits on single spaces and sums the width of each trimmed word followed by the spacer, so
     * the spacer stands in for the original spaces. With two spaces as spacer, "a b" measures as
     * width("a  ") + width("b  "). Doubled spaces yield empty words that still add one spacer
     * width. Null or empty text gives 0.
     */
    private float measureWordsWidth(String text, String spacer) {
        float totalWidth = 0;

        if (text != null && !text.isEmpty()) {
            String[] words = text.split(" ");

            for (String word : words) {
                String trimmed = word.trim();
                totalWidth += textPaint.measureText(trimmed.concat(spacer));
            }
        }

        return totalWidth;
    }

    /**
     * FontMetrics.top is negative, so bottom − top is the full font height, and leading is added
     * on top of it. The result is independent of the actual text and serves as the row height.
     */
    private float getLineHeight() {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        return metrics.bottom - metrics.top + metrics.leading;
    }

    /**
     * Vertical advance after a grid line is drawn. With height 40, lineSpacing 1.5 and itemSpacing
     * 20 in mode 3, an align-0 line advances 60 and an align-1 line advances 80, so each couplet
     * gets its extra gap. In mode 4 an align-0 line advances 0, so the next line shares its
     * baseline.
     */
    private float getLineOffset(int align, float height) {
        if (alignmentMode == 4) {
            return align == 0 ?
                    0.f :
                    height * lineSpacing + itemSpacing;
        }

        switch (align) {
            case 0:
                return height * lineSpacing;
            case 1:
                return height * lineSpacing + itemSpacing;
            default:
                return height * lineSpacing;
        }
    }

    /**
     * With maxLineWidth 300, mode 2 gives ceil(480), modes 3 and 4 give ceil(660), and any other
     * mode gives ceil(330). Left and right padding are then added to that value.
     */
    private int getBitmapWidth() {
        int width;
        switch (alignmentMode) {
            case 2:
                width = (int) Math.ceil(1.6 * maxLineWidth);
                break;
            case 3:
            case 4:
                width = (int) Math.ceil(2.2 * maxLineWidth);
                break;
            default:
                width = (int) Math.ceil(1.1 * maxLineWidth);
                break;
        }

        return width + paddingLeft + paddingRight;
    }

    /**
     * Uses the tight ink bounds of this exact string, not the font metrics, so the result depends
     * on the glyphs, for example whether ascenders are present. Null or empty text returns 0.
     */
    private float getTextHeight(String text) {
        if (text == null || text.isEmpty()) {
            return 0.f;
        }

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        return bounds.height();
    }

    /**
     * Start x of a grid line's first drawn word. With maxLineWidth 300 in modes 3 and 4, align 0
     * starts at 345 and ends at 645 inside a 660 width, while align 1 starts at 15. In mode 2,
     * align 0 starts at 165 inside 480. paddingLeft is added in every branch, but the default
     * branch subtracts it first, so that branch stays exactly centered.
     */
    private float getLineX(int align, int width) {
        float leftOffset;

        switch (alignmentMode) {
            case 2 -> {
                switch (align) {
                    case 0 -> leftOffset = 1.55f * maxLineWidth - maxLineWidth;
                    case 1 -> leftOffset = 1.05f * maxLineWidth - maxLineWidth;
                    default -> leftOffset = (width - maxLineWidth) / 2.f;
                }
            }

            case 3, 4 -> {
                switch (align) {
                    case 0 -> leftOffset = 2.15f * maxLineWidth - maxLineWidth;
                    case 1 -> leftOffset = 1.05f * maxLineWidth - maxLineWidth;
                    default -> leftOffset = (width - maxLineWidth) / 2.f;
                }
            }

            default -> leftOffset = (width - maxLineWidth) / 2.f - paddingLeft;
        }

        return leftOffset + paddingLeft;
    }

    /**
     * Creates a new Paint rather than modifying the old one, which discards anything an earlier
     * render changed. strokeColor is not applied here; the grid renderer switches color per draw.
     */
    private void initPaint() {
        this.textPaint = new Paint();
        this.textPaint.setLinearText(true);
        this.textPaint.setSubpixelText(true);
        this.textPaint.setAntiAlias(true);

        this.textPaint.setTypeface(typeface);
        this.textPaint.setTextSize(textSize);
        this.textPaint.setFakeBoldText(bold);
        this.textPaint.setColor(textColor);

        // Arrow cases never fall through, so putting default in the middle does not change which
        // branch runs. When mode 3 has no stroke, the new Paint keeps its default FILL style.
        switch (styleMode) {
            case 2 -> this.textPaint.setStyle(Paint.Style.STROKE);
            default -> this.textPaint.setStyle(Paint.Style.FILL);
            case 3 -> {
                if (hasStroke) {
                    this.textPaint.setStyle(Paint.Style.FILL);
                    this.textPaint.setStrokeWidth(strokeWidth);
                    this.textPaint.setStrokeJoin(Paint.Join.ROUND);
                    this.textPaint.setStrokeCap(Paint.Cap.ROUND);
                }
            }
        }

        // Applies in every style mode: the stroke width and round join are set whenever hasStroke
        // is on.
        if (hasStroke) {
            this.textPaint.setStrokeWidth(this.strokeWidth);
            this.textPaint.setStrokeJoin(Paint.Join.ROUND);
        }

        if (hasShadow) {
            this.textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }

        // The canvas starts with no bitmap; each render attaches a new one with setBitmap.
        this.canvas = new Canvas();
    }

    /**
     * Takes padding in the order top, left, bottom, right, and shadow values in the order radius,
     * dx, dy. Both orders differ from the field order, so check them at call sites. Returns
     * "SET_PROP_OK" on success, or the exception's message on failure; that message can be null.
     */
    public String setProperties(String fontStr, float textSize, boolean bold, int textColor, int backgroundColor,
                                int paddingTop, int paddingLeft, int paddingBottom, int paddingRight, int alignmentMode, int styleMode,
                                int wordSpaceCount, float lineSpacing, float itemSpacing, boolean hasStroke, int strokeColor, float strokeWidth,
                                boolean hasShadow, int shadowColor, float shadowRadius, float shadowDx, float shadowDy,
                                boolean hasSecondary, int secondaryColor, float secondarySize, boolean hasFrame, int frameColor, float frameWidth, float frameInset,
                                float frameRadius, boolean hasDivider, int dividerColor, float dividerWidth) {
        try {

            // "vazir" in any case loads the bundled font and "DEFAULT" in any case uses the system
            // default. Any other string is passed to FontLoader.loadFromFile. A null fontStr
            // throws here. If loading throws, nothing below runs, so every field and the old paint
            // stay as they were.
            if (fontStr.equalsIgnoreCase("vazir")) {
                this.typeface = FontLoader.loadFromResource(context, R.font.vazir);
            } else if (fontStr.equalsIgnoreCase("DEFAULT")) {
                this.typeface = Typeface.DEFAULT;
            } else {
                this.typeface = FontLoader.loadFromFile(context, fontStr);
            }

            this.textSize = textSize;
            this.bold = bold;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
            this.paddingTop = paddingTop;
            this.paddingLeft = paddingLeft;
            this.paddingBottom = paddingBottom;
            this.paddingRight = paddingRight;
            this.alignmentMode = alignmentMode;
            this.styleMode = styleMode;
            this.wordSpaceCount = wordSpaceCount;
            this.lineSpacing = lineSpacing;
            this.itemSpacing = itemSpacing;
            this.hasStroke = hasStroke;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
            this.hasShadow = hasShadow;
            this.shadowColor = shadowColor;
            this.shadowRadius = shadowRadius;
            this.shadowDx = shadowDx;
            this.shadowDy = shadowDy;
            this.hasSecondary = hasSecondary;
            this.secondaryColor = secondaryColor;
            this.secondarySize = secondarySize;
            this.hasFrame = hasFrame;
            this.frameColor = frameColor;
            this.frameWidth = frameWidth;
            this.frameInset = frameInset;
            this.frameRadius = frameRadius;
            this.hasDivider = hasDivider;
            this.dividerColor = dividerColor;
            this.dividerWidth = dividerWidth;
            // Must run after all the assignments above, because it reads them to build the paint.
            initPaint();

        } catch (Exception e) {
            return e.getMessage();
        }
        return "SET_PROP_OK";
    }

    /**
     * One line's text and placement. align 0 and 1 mark the two halves of a couplet, and other
     * values are centered. Callers usually pass only text and align. The renderers build their own
     * copies that fill in width (grid) or height (flow) and set the unused value to -1. There are
     * no setters.
     */
    public static class LineInfo {
        private String text;
        private float width;
        private float height;
        private int align;

        public LineInfo(String text, float width, float height, int align) {
            this.text = text;
            this.width = width;
            this.height = height;
            this.align = align;
        }

        public int getAlign() {
            return align;
        }

        public float getHeight() {
            return height;
        }

        public String getText() {
            return text;
        }

        public float getWidth() {
            return width;
        }
    }

    /**
     * Returns null for a null or empty list, and also when a renderer computes a bitmap size below
     * 1.
     */
    public Bitmap createBitmap(ArrayList<LineInfo> metaList, String caption, boolean debug) {
        if (metaList == null || metaList.size() < 1) return null;
        // The paint is rebuilt from the properties, dropping the footer settings of an earlier
        // render.
        initPaint();
        if (isAlternating(metaList)) {
            return renderGridBitmap(metaList, caption, debug);
        } else {
            return renderFlowBitmap(metaList, caption, debug);
        }
    }

    /**
     * Order of work: measure the words, size the bitmap, paint the background, then draw the
     * caption, the lines with dividers and the footer. The frame is drawn last so it sits on top.
     * caption must be non-null when hasSecondary is set, because its length is read.
     */
    public Bitmap renderGridBitmap(ArrayList<LineInfo> metaList, String caption, boolean debug) {
        Paint paint = null;
        if (debug) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.RED);
        }
        String spacer = "";

        // wordSpaceCount 3 produces three spaces. Zero or a negative count leaves the spacer
        // empty.
        for (int index = 0; index < this.wordSpaceCount; index++) {
            spacer = spacer.concat(" ");
        }
        ArrayList<PoemLayout.LineInfo> lineItems = new ArrayList<>();
        maxLineWidth = 0;

        // maxLineWidth was just reset to 0, so after this loop it holds the widest measured line.
        // Null text counts as an empty line of width 0.
        for (int index = 0; index < metaList.size(); index++) {
            String text = metaList.get(index).getText() == null ?
                    "" :
                    metaList.get(index).getText().trim();
            float width = measureWordsWidth(text, spacer);
            lineItems.add(new LineInfo(text, width, -1f, metaList.get(index).getAlign()));
            maxLineWidth = Math.max(width, maxLineWidth);
        }
        int lineCount = lineItems.size();
        int finalHeight = 0;
        // One font row height is used for every grid row, whatever the glyphs are.
        float textHeight = getLineHeight();

        StaticLayout secondLayout = null;
        int secondHeight = 0;
        if (hasSecondary) {
            TextPaint captionPaint = new TextPaint(textPaint);
            captionPaint.setTextSize(secondarySize);
            captionPaint.setColor(secondaryColor);
            // The caption wraps centered at almost the full line width, at the secondary size and
            // color. Other settings such as typeface and shadow are copied from textPaint.
            secondLayout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    StaticLayout.Builder.obtain(caption, 0, caption.length(), captionPaint, (int) (maxLineWidth - 1f))
                            .setAlignment(Layout.Alignment.ALIGN_CENTER)
                            .setLineSpacing(0f, 1.f)
                            .setIncludePad(false)
                            .build() :
                    new
                            StaticLayout(caption, captionPaint, (int) (maxLineWidth - 1f), Layout.Alignment.ALIGN_CENTER, 1.f, 0f, false);

            // Layout height scaled by lineSpacing and rounded up, plus a third of a text row as a
            // gap. Height 50, lineSpacing 1.2 and row 45 give 60 + 15 = 75.
            secondHeight = (int) ((int) Math.ceil(secondLayout.getHeight() * lineSpacing) + textHeight / 3.f);
        }
        finalHeight += paddingTop;
        finalHeight += secondHeight;
        // Mode 4 places two lines per row, so only half the rows are counted. With 4 lines, row 40
        // and lineSpacing 1.5, mode 3 adds 240 and mode 4 adds 120. Compound assignment narrows
        // each sum back to int.
        if (alignmentMode == 4) {
            finalHeight += Math.ceil((lineCount / 2f) * textHeight * lineSpacing);
        } else {
            finalHeight += Math.ceil(lineCount * textHeight * lineSpacing);
        }
        // One itemSpacing per couplet: 4 lines with itemSpacing 20 add 40.
        finalHeight += (lineCount / 2f) * itemSpacing;
        finalHeight += paddingBottom;
        int width = getBitmapWidth();
        // The footer icon is a square one tenth of the bitmap width, and iconSize + 20 is reserved
        // at the bottom for it. A width of 220 gives a 22 px icon and 42 px of extra height.
        float iconSize = width / 10f;
        float footerHeight = iconSize + 20f;
        finalHeight += footerHeight;

        // An all-empty poem with zero padding has width 0, so the method returns null instead of
        // creating a bitmap.
        if (width < 1 || finalHeight < 1) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, finalHeight, Bitmap.Config.ARGB_8888);
        // The shared canvas is pointed at the new bitmap, so the drawing below writes into it.
        canvas.setBitmap(bitmap);
        canvas.drawColor(backgroundColor);

        // Red guide lines mark each nonzero padding edge.
        if (debug) {
            canvas.save();
            if (paddingTop > 0) {
                canvas.drawLine(0, paddingTop, width, paddingTop, paint);
            }
            if (paddingLeft > 0) {
                canvas.drawLine(paddingLeft, 0, paddingLeft, finalHeight, paint);
            }
            if (paddingBottom > 0) {
                canvas.drawLine(0, finalHeight - paddingBottom, width, finalHeight - paddingBottom, paint);
            }
            if (paddingRight > 0) {
                canvas.drawLine(width - paddingRight, 0, width - paddingRight, finalHeight, paint);
            }
            canvas.restore();
        }


        if (hasSecondary && secondLayout != null) {
            canvas.save();
            // The caption is centered horizontally in a band maxLineWidth wide, starting at the
            // top padding.
            canvas.translate((width - maxLineWidth) / 2.f, paddingTop);
            secondLayout.draw(canvas);
            canvas.restore();

            if (debug) {
                canvas.save();
                RectF rect = new RectF((width - maxLineWidth) / 2.f, paddingTop, (width - maxLineWidth) / 2.f + maxLineWidth, paddingTop + secondLayout.getHeight());
                canvas.drawRect(rect, paint);
                canvas.restore();
            }
        }


        Paint dividerPaint = null;
        if (hasDivider) {
            dividerPaint = new Paint();
            dividerPaint.setAntiAlias(true);
            dividerPaint.setStyle(Paint.Style.STROKE);
            dividerPaint.setColor(dividerColor);
            dividerPaint.setStrokeWidth(dividerWidth);
            dividerPaint.setStrokeJoin(Paint.Join.ROUND);
            dividerPaint.setStrokeCap(Paint.Cap.ROUND);
        }

        // drawText places text on its baseline. Adding the first line's ink height keeps that
        // line's glyphs below the caption rather than above it.
        float topOffset = 0f;
        topOffset += paddingTop;
        topOffset += secondHeight;
        topOffset += getTextHeight(metaList.get(0).getText());
        for (int index = 0; index < lineCount; index++) {
            PoemLayout.LineInfo item = lineItems.get(index);
            int align = item.getAlign();
            float leftOffset = getLineX(align, width);

            if (debug) {
                canvas.save();
                canvas.drawLine(leftOffset, topOffset, leftOffset + maxLineWidth, topOffset + 2f, paint);
                canvas.restore();
            }

            // Spreads the spare width over the gaps between words so each line spans maxLineWidth.
            // A 240-wide line of 4 words in a 300 column gets 20 extra per gap. A one-word line
            // divides by zero in float, but that gap is added only after the last word, so no word
            // moves.
            String[] lineParts = item.getText().split(" ");
            float gap = (maxLineWidth - item.getWidth()) / (lineParts.length - 1);

            // Walks the words from last to first, moving rightward. The first word therefore ends
            // up rightmost, giving right-to-left order.
            for (int i = lineParts.length - 1; i >= 0; i--) {
                // The outline is drawn first in strokeColor and the fill is painted over it, so
                // the stroke shows only outside the glyphs. The loop leaves textPaint in the chosen
                // style (outline for mode 2, else FILL) with textColor.
                if (hasStroke) {
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setColor(strokeColor);
                    canvas.drawText(lineParts[i].trim(), leftOffset, topOffset, textPaint);
                }

                textPaint.setStyle(styleMode == 2 ? Paint.Style.STROKE : Paint.Style.FILL);
                textPaint.setColor(textColor);
                canvas.drawText(lineParts[i].trim(), leftOffset, topOffset, textPaint);
                // Moves past the word just drawn, adds its share of the spare width, then adds the
                // spacer width, mirroring how measureWordsWidth counted it.
                leftOffset += textPaint.measureText(lineParts[i].trim()) + gap;
                leftOffset += spacer.isEmpty() ? 0f : textPaint.measureText(spacer);
            }
            float previousOffset = topOffset;
            // previousOffset keeps the old baseline, so the divider can be placed relative to the
            // size of this advance.
            topOffset += getLineOffset(align, textHeight);
            //DIVIDER LINE
            if (hasDivider && dividerPaint != null) {
                // Drawn only after align-0 lines, and never for the last couplet. With 6 lines,
                // indexes 0 and 2 get a divider and index 4 does not.
                if (align == 0 && index < lineCount - 2) {
                    float topLineOffset = topOffset;
                    topLineOffset += dividerWidth;
                    // The divider sits dividerWidth plus half the advance below the new baseline.
                    // In mode 4 the advance is 0, and the two dividerWidth terms cancel, leaving
                    // half a full row-plus-gap below the shared baseline.
                    topLineOffset = topLineOffset + ((topOffset - previousOffset) / 2.f) + (alignmentMode == 4 ? (((textHeight * lineSpacing) + itemSpacing) / 2.f) - dividerWidth : 0f);
                    canvas.drawLine((width - maxLineWidth) / 2.f, topLineOffset, (width - maxLineWidth) / 2.f + maxLineWidth, topLineOffset, dividerPaint);
                }
            }
        }


        // The icon is decoded from resources on every render.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app_icon);

        // These footer settings stay on the shared textPaint until the next createBitmap or
        // setProperties runs initPaint and builds a new one.
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setUnderlineText(true);
        textPaint.setTextSize(textSize * 0.7f);
        textPaint.setShadowLayer(iconSize / 5f, 5f, 5f, ColorUtils.setAlphaComponent(Color.DKGRAY, 100));
        textPaint.setAlpha(200);
        textPaint.setTypeface(Typeface.DEFAULT);
        // The link text starts 10 px to the right of the icon's right edge. Its baseline sits
        // iconSize/5 above the icon's bottom, which is itself 10 px above the bottom padding.
        canvas.drawText(context.getString(R.string.short_url), paddingLeft + iconSize + 20f, finalHeight - paddingBottom - 10f - iconSize / 5f, textPaint);

        Rect from = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        // The whole icon is scaled into an iconSize square 10 px in from the left padding and 10
        // px above the bottom padding.
        RectF to = new RectF(paddingLeft + 10f, (float) finalHeight - paddingBottom - iconSize - 10f, paddingLeft + iconSize + 10f, (float) finalHeight - paddingBottom - 10f);
        // The same textPaint, now at alpha 250, is used to draw the icon.
        textPaint.setAlpha(250);
        canvas.drawBitmap(icon, from, to, textPaint);

        if (debug) {
            canvas.save();
            canvas.drawRect(paddingLeft + iconSize + 20f, finalHeight - paddingBottom - 10f - iconSize / 5f, paddingLeft + iconSize + 20f + textPaint.measureText(context.getString(R.string.short_url)), finalHeight - paddingBottom - 10f - iconSize / 5f, paint);
            canvas.drawRect(to, paint);
            canvas.restore();
        }


        // The stroke is centered on its path, so an inset of frameInset + frameWidth/2 puts its
        // outer edge exactly frameInset from the bitmap edge. Width 500, inset 10 and stroke 8
        // give a rect from 14 to 486 and ink from 10 to 490.
        if (hasFrame) {
            Paint framePaint = new Paint();
            framePaint.setAntiAlias(true);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setColor(frameColor);
            framePaint.setStrokeWidth(frameWidth);
            framePaint.setStrokeJoin(Paint.Join.BEVEL);
            framePaint.setStrokeCap(Paint.Cap.SQUARE);

            RectF frameRect = new RectF(frameInset + (frameWidth / 2), frameInset + (frameWidth / 2), canvas.getWidth() - (frameWidth / 2) - frameInset, canvas.getHeight() - (frameWidth / 2) - frameInset);
            canvas.drawRoundRect(frameRect, frameRadius, frameRadius, framePaint);
        }

        return bitmap;
    }

    /**
     * Used when the align values do not alternate. The column width comes from a text sample, and
     * each line is drawn as its own wrapped StaticLayout aligned by align. There is no
     * word-by-word placement and no divider, and stroke and shadow come from the copied paint in a
     * single draw.
     */
    public Bitmap renderFlowBitmap(ArrayList<LineInfo> metaList, String caption, boolean debug) {
        Paint paint = null;
        if (debug) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.RED);
        }

        String spacer = "";

        for (int index = 0; index < this.wordSpaceCount; index++) {
            spacer = spacer.concat(" ");
        }

        // Joins the texts, each with a leading space, until the sample reaches 65 characters. The
        // check runs before each append, so three 30-character lines give 31, 62 and then 93. Only
        // the first 60 characters are measured. A short poem therefore yields a narrower column.
        String sample = "";
        for (LineInfo info : metaList) {
            if (sample.length() >= 65) break;
            sample = sample.concat(" ").concat(info.getText() == null ? "" : info.getText());
        }

        maxLineWidth = measureWordsWidth(sample.substring(0, Math.min(60, sample.length())), spacer);
        ArrayList<LineInfo> lineItems = new ArrayList<>();
        // Sum of every line's measured height. Each height is already a whole number rounded up,
        // so storing the sum in an int loses nothing.
        int textHeight = 0;

        for (int index = 0; index < metaList.size(); index++) {
            String line = metaList.get(index).getText() == null ?
                    "" :
                    metaList.get(index).getText().trim();
            // Each line is measured at the shared column width, so a long line that wraps reports
            // the height of all its rows.
            float height = measureTextHeight(line, maxLineWidth);
            textHeight += height;
            lineItems.add(new LineInfo(line, -1f, height, metaList.get(index).getAlign()));
        }

        int lineCount = lineItems.size();
        int finalHeight = 0;
        float textHeightFill = getLineHeight();

        int secondHeight = 0;
        StaticLayout secondLayout = null;
        if (hasSecondary) {
            TextPaint captionPaint = new TextPaint(textPaint);
            captionPaint.setTextSize(secondarySize);
            captionPaint.setColor(secondaryColor);
            secondLayout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    StaticLayout.Builder.obtain(caption, 0, caption.length(), captionPaint, (int) (maxLineWidth - 1f))
                            .setAlignment(Layout.Alignment.ALIGN_CENTER)
                            .setLineSpacing(0f, 1.f)
                            .setIncludePad(false)
                            .build() :
                    new
                            StaticLayout(caption, captionPaint, (int) (maxLineWidth - 1f), Layout.Alignment.ALIGN_CENTER, 1.f, 0f, false);

            secondHeight = (int) ((int) Math.ceil(secondLayout.getHeight() * lineSpacing) + textHeightFill / 3.f);
        }

        finalHeight += paddingTop;
        finalHeight += secondHeight;
        // One extra font row is reserved because the first layout is drawn one row height below
        // the caption.
        finalHeight += (int) getLineHeight();
        finalHeight += (int) Math.ceil(textHeight);
        // Adds itemSpacing after every line, not once per couplet as in the grid renderer.
        finalHeight += lineCount * itemSpacing;
        finalHeight += paddingBottom;

        // The width is 1.1 times the column, with no padding term added.
        int width = (int) Math.ceil(1.1 * maxLineWidth);
        float iconSize = width / 10f;
        float footerHeight = iconSize + 20f;
        finalHeight += footerHeight;

        if (width < 1 || finalHeight < 1) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, finalHeight, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        canvas.drawColor(backgroundColor);

        if (debug) {
            canvas.save();
            if (paddingTop > 0) {
                canvas.drawLine(0, paddingTop, width, paddingTop, paint);
            }
            if (paddingLeft > 0) {
                canvas.drawLine(paddingLeft, 0, paddingLeft, finalHeight, paint);
            }
            if (paddingBottom > 0) {
                canvas.drawLine(0, finalHeight - paddingBottom, width, finalHeight - paddingBottom, paint);
            }
            if (paddingRight > 0) {
                canvas.drawLine(width - paddingRight, 0, width - paddingRight, finalHeight, paint);
            }
            canvas.restore();
        }

        if (hasSecondary && secondLayout != null) {
            canvas.save();
            canvas.translate((width - maxLineWidth) / 2.f, paddingTop);
            secondLayout.draw(canvas);
            canvas.restore();

            if (debug) {
                canvas.save();
                RectF rect = new RectF((width - maxLineWidth) / 2.f, paddingTop, (width - maxLineWidth) / 2.f + maxLineWidth, paddingTop + secondLayout.getHeight());
                canvas.drawRect(rect, paint);
                canvas.restore();
            }
        }

        // The first line's top starts one font row below the caption. StaticLayout draws from its
        // top edge, not from a baseline.
        float topOffset = 0f;
        topOffset += paddingTop;
        topOffset += secondHeight;
        topOffset += getLineHeight();

        for (int index = 0; index < lineCount; index++) {
            LineInfo item = lineItems.get(index);
            int align = item.getAlign();
            Layout.Alignment orientation;

            // ALIGN_NORMAL and ALIGN_OPPOSITE follow the paragraph direction StaticLayout detects,
            // so for right-to-left text align 0 sits on the right.
            switch (align) {
                case 0: {
                    orientation = Layout.Alignment.ALIGN_NORMAL;
                    break;
                }
                case 1: {
                    orientation = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
                }
                default: {
                    orientation = Layout.Alignment.ALIGN_CENTER;
                    break;
                }
            }

            String line = item.getText();
            // leftOffset only positions the debug guide. The layout is placed by the translate
            // below.
            float leftOffset = paddingLeft;

            if (debug) {
                canvas.save();
                canvas.drawLine(leftOffset, topOffset, leftOffset + maxLineWidth, topOffset + 2f, paint);
                canvas.restore();
            }

            // A copy of textPaint, so size and color can be reset for this line without touching
            // the shared paint.
            TextPaint linePaint = new TextPaint(textPaint);
            linePaint.setTextSize(textSize);
            linePaint.setColor(textColor);

            // Uses the same width and lineSpacing as measureTextHeight, so the height stored for
            // this line matches what is drawn here.
            StaticLayout lineLayout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    StaticLayout.Builder.obtain(line, 0, line.length(), linePaint, (int) (maxLineWidth - 1f))
                            .setAlignment(orientation)
                            .setLineSpacing(0f, lineSpacing)
                            .setIncludePad(false)
                            .build() :
                    new
                            StaticLayout(line, linePaint, (int) (maxLineWidth - 1f), orientation, lineSpacing, 0f, false);
            canvas.save();
            canvas.translate((width - maxLineWidth) / 2.f, topOffset);
            lineLayout.draw(canvas);
            canvas.restore();

            // Advances by this line's stored height, then by itemSpacing.
            topOffset += item.getHeight();
            topOffset += itemSpacing;
        }

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_app_icon);

        // Footer drawing matches the grid renderer: the link text and icon go above the bottom
        // padding, and the changes to textPaint stay until initPaint runs again.
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setUnderlineText(true);
        textPaint.setTextSize(textSize * 0.7f);
        textPaint.setShadowLayer(iconSize / 5f, 5f, 5f, ColorUtils.setAlphaComponent(Color.DKGRAY, 100));
        textPaint.setAlpha(200);
        textPaint.setTypeface(Typeface.DEFAULT);
        canvas.drawText(context.getString(R.string.short_url), paddingLeft + iconSize + 20f, finalHeight - paddingBottom - 10f - iconSize / 5f, textPaint);

        Rect from = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        RectF to = new RectF(paddingLeft + 10f, (float) finalHeight - paddingBottom - iconSize - 10f, paddingLeft + iconSize + 10f, (float) finalHeight - paddingBottom - 10f);
        textPaint.setAlpha(250);
        canvas.drawBitmap(icon, from, to, textPaint);

        if (debug) {
            canvas.save();
            canvas.drawRect(paddingLeft + iconSize + 20f, finalHeight - paddingBottom - 10f - iconSize / 5f, paddingLeft + iconSize + 20f + textPaint.measureText(context.getString(R.string.short_url)), finalHeight - paddingBottom - 10f - iconSize / 5f, paint);
            canvas.drawRect(to, paint);
            canvas.restore();
        }


        // Drawn last, so the frame covers anything beneath it within frameInset plus the stroke
        // width of the edges.
        if (hasFrame) {
            Paint framePaint = new Paint();
            framePaint.setAntiAlias(true);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setColor(frameColor);
            framePaint.setStrokeWidth(frameWidth);
            framePaint.setStrokeJoin(Paint.Join.BEVEL);
            framePaint.setStrokeCap(Paint.Cap.SQUARE);

            RectF frameRect = new RectF(frameInset + (frameWidth / 2), frameInset + (frameWidth / 2), canvas.getWidth() - (frameWidth / 2) - frameInset, canvas.getHeight() - (frameWidth / 2) - frameInset);
            canvas.drawRoundRect(frameRect, frameRadius, frameRadius, framePaint);
        }

        return bitmap;
    }
}
