package com.dalverex.nebesht.model;

/**
 * One poem line with its alignment (0 first half, 1 second half, other centred) and measured width.
 */
public class AlignedLine {
    private String text;
    /**
     * Fixed at construction. Only the text and the width can change.
     */
    private final int align;
    private float width;

    /**
     * setText does not remeasure, so the width has to be updated separately with setWidth.
     */
    public AlignedLine(String text, int align, float width) {
        this.text = text;
        this.align = align;
        this.width = width;
    }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public int getAlign() { return align; }

    public void setWidth(float width) { this.width = width; }
}
