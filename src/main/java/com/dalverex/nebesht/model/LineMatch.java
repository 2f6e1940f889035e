package com.dalverex.nebesht.model;

/**
 * A verse found by its first half: the two halves, the poem and the TOrder of the first half.
 */
public class LineMatch {
    /**
     * getId combines the poem and the line as nameId * 1000000 + tOrder, so poem 42 with TOrder 7
     * gives 42000007. The id stays distinct only while tOrder is between 0 and 999999.
     */
    private final long nameId;
    private final int tOrder;
    private final String line1, line2, description;

    public LineMatch(long nameId, int tOrder, String line1, String line2, String description) {
        this.nameId = nameId;
        this.tOrder = tOrder;
        this.line1 = line1;
        this.line2 = line2;
        this.description = description;
    }

    public String getLine1() { return line1; }

    public String getFirstLine() { return line1; }

    public String getLine2() { return line2; }

    public String getSecondLine() { return line2; }

    public String getDescription() { return description; }

    public long getPoemId() { return nameId; }

    public int getTOrder() { return tOrder; }

    /** Unique per verse: poem id and TOrder together. */
    public long getId() { return nameId * 1000000L + tOrder; }
}
