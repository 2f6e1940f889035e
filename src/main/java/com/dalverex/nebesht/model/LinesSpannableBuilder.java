package com.dalverex.nebesht.model;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

/**
 * One page of a poem as DBMain.getPoemPage builds it: the styled text, the line offsets and
 * TOrders, and the navigation data.
 */
public class LinesSpannableBuilder {
    /**
     * Every field starts with a non-null default, so the getters never return null before the page
     * is built.
     */
    private Spannable text = new SpannableStringBuilder();
    /**
     * Ids stay -1 until set.
     */
    private long titleId = -1, poetId = -1, nextNameId = -1, prevNameId = -1;
    private String breadcrumb = "", nameDesc = "";
    /**
     * Both are 0 until set.
     */
    private int pageIndex, pageCount;
    private boolean hasNextPage;
    /**
     * Parallel arrays: entry i holds the end offset and the TOrder of line i. The setters keep the
     * arrays they are given, without copying them.
     */
    private int[] lineEnds = new int[0], tOrders = new int[0];

    /**
     * Takes a builder but is read back as a Spannable.
     */
    public void setText(SpannableStringBuilder text) { this.text = text; }

    public Spannable getText() { return text; }

    /** The poem's title id. */
    public void setTitleId(long titleId) { this.titleId = titleId; }

    public long getTitleId() { return titleId; }

    /** The poem's poet id. */
    public void setPoetId(long poetId) { this.poetId = poetId; }

    public long getPoetId() { return poetId; }

    /** "Title > ... > Name". */
    public void setBreadcrumb(String breadcrumb) { this.breadcrumb = breadcrumb; }

    public String getBreadcrumb() { return breadcrumb; }

    /** The poem's name. */
    public void setNameDesc(String nameDesc) { this.nameDesc = nameDesc; }

    public String getNameDesc() { return nameDesc; }

    public void setNextNameId(long nextNameId) { this.nextNameId = nextNameId; }

    public long getNextNameId() { return nextNameId; }

    public void setPrevNameId(long prevNameId) { this.prevNameId = prevNameId; }

    public long getPrevNameId() { return prevNameId; }

    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }

    public int getPageIndex() { return pageIndex; }

    public void setPageCount(int pageCount) { this.pageCount = pageCount; }

    public int getPageCount() { return pageCount; }

    public void setHasNextPage(boolean hasNextPage) { this.hasNextPage = hasNextPage; }

    public boolean hasNextPage() { return hasNextPage; }

    /** End offset of each line in the text. */
    public void setLineEnds(int[] lineEnds) { this.lineEnds = lineEnds; }

    public int[] getLineEnds() { return lineEnds; }

    /** TOrder of each line, parallel to the line ends. */
    public void setTOrders(int[] tOrders) { this.tOrders = tOrders; }

    public int[] getTOrders() { return tOrders; }
}
