package com.dalverex.nebesht.model;

/**
 * Position of one line inside the joined text of a poem: [start, end). Only the bounds are kept.
 */
public class LineSegment {
    private final int start, end;

    /**
     * Only start and end are stored. end is exclusive, so end - start is the line's length.
     */
    public LineSegment(String text, int align, int index, int start, int length, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() { return start; }

    public int getEnd() { return end; }
}
