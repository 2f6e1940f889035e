package com.dalverex.nebesht.model;

/**
 * An entry of a title's children: a sub-title (with sub-titles of its own, or with poems only)
 * or a poem, with its item count text.
 */
public class TitleItem {
    private final long id;
    private final String title;
    private final boolean hasTitles;
    private final String count;
    private final boolean poem;

    /**
     * Both flags are stored as given; nothing here stops a poem from also claiming sub-titles.
     */
    public TitleItem(long id, String title, boolean hasTitles, String count, boolean isPoem) {
        this.id = id;
        this.title = title;
        this.hasTitles = hasTitles;
        this.count = count;
        this.poem = isPoem;
    }

    public long getId() { return id; }

    public String getTitle() { return title; }

    /** The count text, e.g. "(3 مورد)". */
    public String getCount() { return count; }

    public boolean isPoem() { return poem; }

    /** True for a title that holds sub-titles. */
    public boolean hasTitles() { return hasTitles; }
}
