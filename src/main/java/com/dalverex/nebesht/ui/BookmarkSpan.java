package com.dalverex.nebesht.ui;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * The coloured marker drawn behind a bookmarked range. It is deliberately not a
 * BackgroundColorSpan: the search highlight removes all of those and must leave bookmarks alone.
 */
public class BookmarkSpan extends CharacterStyle implements UpdateAppearance {

    private final int color;

    public BookmarkSpan(int color) {
        this.color = color;
    }

    /**
     * Only the background colour is set; text colour and size stay as other spans leave them.
     */
    @Override
    public void updateDrawState(TextPaint tp) {
        tp.bgColor = color;
    }
}
