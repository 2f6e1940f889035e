package com.dalverex.nebesht.model;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

/**
 * One page of a poem as DBMain.getPoemPage builds it: the styled text, the line offsets and
 * TOrders, and the navigation data. DBMain sets each value under its own name; the reader takes
 * it under the reader's name (setTitleId / getPageId, setPoetId / getLinkId, ...).
 */
public class LinesSpannableBuilder {
    private Spannable text = new SpannableStringBuilder();
    private long pageId = -1, linkId = -1, nextId = -1, prevId = -1;
    private String title = "", bookTitle = "";
    private int pageIndex, pageCount;
    private boolean hasNextPage;
    private int[] lineEnds = new int[0], lineIds = new int[0];

    public void setText(SpannableStringBuilder text) { this.text = text; }

    public Spannable getText() { return text; }

    /** The poem's title id. */
    public void setTitleId(long titleId) { this.pageId = titleId; }

    public long getPageId() { return pageId; }

    /** The poem's poet id. */
    public void setPoetId(long poetId) { this.linkId = poetId; }

    public long getLinkId() { return linkId; }

    /** "Title > ... > Name". */
    public void setBreadcrumb(String breadcrumb) { this.title = breadcrumb; }

    public String getTitle() { return title; }

    /** The poem's name. */
    public void setNameDesc(String nameDesc) { this.bookTitle = nameDesc; }

    public String getBookTitle() { return bookTitle; }

    public void setNextNameId(long nextNameId) { this.nextId = nextNameId; }

    public long getNextId() { return nextId; }

    public void setPrevNameId(long prevNameId) { this.prevId = prevNameId; }

    public long getPrevId() { return prevId; }

    public void setPageIndex(int pageIndex) { this.pageIndex = pageIndex; }

    public int getPageIndex() { return pageIndex; }

    public void setPageCount(int pageCount) { this.pageCount = pageCount; }

    public int getPageCount() { return pageCount; }

    public void setHasMore(boolean hasMore) { this.hasNextPage = hasMore; }

    public boolean hasNextPage() { return hasNextPage; }

    /** End offset of each line in the text. */
    public void setOffsets(int[] offsets) { this.lineEnds = offsets; }

    public int[] getLineEnds() { return lineEnds; }

    /** TOrder of each line, parallel to the offsets. */
    public void setTOrders(int[] tOrders) { this.lineIds = tOrders; }

    public int[] getLineIds() { return lineIds; }
}
