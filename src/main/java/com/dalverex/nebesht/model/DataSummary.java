package com.dalverex.nebesht.model;

/**
 * Expected record counts of a data set, in the order of its resource array:
 * lines, names, poets, titles.
 */
public class DataSummary {
    private final int lineCount, nameCount, poetCount, titleCount;

    /**
     * The parameters follow the resource array order: lines, names, poets, then titles. Swapping
     * two of them misassigns the counts.
     */
    public DataSummary(int lineCount, int nameCount, int poetCount, int titleCount) {
        this.lineCount = lineCount;
        this.nameCount = nameCount;
        this.poetCount = poetCount;
        this.titleCount = titleCount;
    }

    public int getLineCount() { return lineCount; }

    public int getNameCount() { return nameCount; }

    public int getPoetCount() { return poetCount; }

    public int getTitleCount() { return titleCount; }
}
