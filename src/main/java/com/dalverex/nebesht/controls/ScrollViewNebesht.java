/*
 * A ScrollView subclass whose three constructors pass straight to ScrollView, so it can be named
 * in layouts while adding no behaviour of its own.
 */
package com.dalverex.nebesht.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll container of the poem text.
 */
public class ScrollViewNebesht extends ScrollView {

    public ScrollViewNebesht(Context context) {
        super(context);
    }

    public ScrollViewNebesht(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewNebesht(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
