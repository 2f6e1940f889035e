package com.dalverex.nebesht.model;

/**
 * A daily poem: the poem id, the date it was picked for, its trail and its first verse.
 */
public class DailyPoem {
    private final long nameId;
    /**
     * The date is kept as the string passed in. line1 and line2 are the two halves of the first
     * verse.
     */
    private final String date, title, line1, line2;

    public DailyPoem(long nameId, String date, String title, String line1, String line2) {
        this.nameId = nameId;
        this.date = date;
        this.title = title;
        this.line1 = line1;
        this.line2 = line2;
    }

    /**
     * getId and getNameId both return the poem id. No separate row id is kept.
     */
    public long getId() { return nameId; }

    public long getNameId() { return nameId; }

    public String getDate() { return date; }

    public String getTitle() { return title; }

    public String getLine1() { return line1; }

    public String getLine2() { return line2; }
}
