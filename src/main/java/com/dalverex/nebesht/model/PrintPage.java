package com.dalverex.nebesht.model;

import android.view.View;

/**
 * One page of the guided tour: the view it points at, its title and its text.
 */
public class PrintPage {
    /**
     * Keeps a reference to the view itself, which stays reachable for as long as this page does.
     */
    private final View target;
    private final String title;
    private final String text;

    public PrintPage(View target, String title, String text) {
        this.target = target;
        this.title = title;
        this.text = text;
    }

    public View getTarget() { return target; }

    public String getTitle() { return title; }

    public String getText() { return text; }
}
