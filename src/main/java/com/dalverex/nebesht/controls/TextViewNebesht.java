/*
 * A text view made selectable in its constructor that turns raw selection changes into two events.
 * onSelectionChanged keeps the selected flag for the last reported state and calls the listener
 * only when that state flips. getSelectedText reads the current range on demand.
 */
package com.dalverex.nebesht.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The selectable poem text. Tells its listener when a selection appears and when it is gone.
 */
public class TextViewNebesht extends AppCompatTextView {

    public interface SelectionChangeListener {
        void onSelectionCleared();

        void onTextSelected();
    }

    private SelectionChangeListener selectionChangeListener;
    /**
     * The last state seen starts false, so a first empty selection sends nothing.
     */
    private boolean selected;

    public TextViewNebesht(Context context) {
        this(context, null);
    }

    public TextViewNebesht(Context context, AttributeSet attrs) {
        // Passing textViewStyle keeps the theme's default text view style when the view is
        // inflated from a layout.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextViewNebesht(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextIsSelectable(true);
    }

    public void setSelectionChangeListener(SelectionChangeListener listener) {
        this.selectionChangeListener = listener;
    }

    /**
     * The selected text, or "" when nothing is selected.
     */
    public String getSelectedText() {
        // Start and end are sorted because a selection dragged backwards has its end before its
        // start; a selection of 12..5 is read as 5..12.
        int start = Math.min(getSelectionStart(), getSelectionEnd());
        int end = Math.max(getSelectionStart(), getSelectionEnd());
        // A negative start means there is no selection, and the length check covers a range left
        // over from longer text.
        if (start < 0 || start == end || getText() == null || end > getText().length())
            return "";
        return getText().subSequence(start, end).toString();
    }

    /**
     * The listener hears only the changes between "something selected" and "nothing selected".
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        boolean hasSelection = selStart >= 0 && selStart != selEnd;
        if (hasSelection == selected)
            return;
        selected = hasSelection;
        // The flag is updated even with no listener, so a listener set later hears only later
        // flips.
        if (selectionChangeListener == null)
            return;
        if (hasSelection)
            selectionChangeListener.onTextSelected();
        else
            selectionChangeListener.onSelectionCleared();
    }
}
