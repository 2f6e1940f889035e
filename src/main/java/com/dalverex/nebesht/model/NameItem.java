package com.dalverex.nebesht.model;

/**
 * A poem of a title: id, name, a preview of its first line and its line count.
 */
public class NameItem {
    private final long id;
    private final String name, start;
    private final int count;

    public NameItem(long id, String name, String start, int count) {
        this.id = id;
        this.name = name;
        this.start = start;
        this.count = count;
    }

    public long getId() { return id; }

    /**
     * getId and getNameId return the same id.
     */
    public long getNameId() { return id; }

    public String getName() { return name; }

    public String getStart() { return start; }

    /**
     * The number of lines in the poem.
     */
    public int getCount() { return count; }
}
