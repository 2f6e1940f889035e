package com.dalverex.nebesht.model;

import java.util.Objects;

/**
 * A coloured word bookmark: the poem, the line (TOrder), the offsets of the word inside that
 * line, the marker colour, and the trail, poem name and snippet shown in the list.
 */
public class Bookmark {
    /**
     * id is the bookmark's own id. nameId is the poem it belongs to.
     */
    private final long id, nameId;
    private final int tOrder, start, end;
    /**
     * The only mutable field, changed through setColor.
     */
    private int color;
    private final String path, title, line;

    public Bookmark(long id, long nameId, int tOrder, int start, int end, int color, String path, String title, String line) {
        this.id = id;
        this.nameId = nameId;
        this.tOrder = tOrder;
        this.start = start;
        this.end = end;
        this.color = color;
        this.path = path;
        this.title = title;
        this.line = line;
    }

    public long getId() { return id; }

    /** The poem id. */
    public long getNameId() { return nameId; }

    /** TOrder of the marked line. */
    public int getTOrder() { return tOrder; }

    /** Start offset of the word inside its line. */
    public int getStart() { return start; }

    /** End offset of the word inside its line. */
    public int getEnd() { return end; }

    public int getColor() { return color; }

    /** Sets the marker colour, the value BookmarkDatabase.updateBookmarkColor stores. */
    public void setColor(int color) { this.color = color; }

    public String getPath() { return path; }

    public String getTitle() { return title; }

    public String getLine() { return line; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Bookmark)) return false;
        Bookmark b = (Bookmark) o;
        // Compares every field, including the colour, so a recoloured bookmark is no longer equal
        // to a copy made before the change.
        return id == b.id && nameId == b.nameId && tOrder == b.tOrder && start == b.start && end == b.end
                && color == b.color && Objects.equals(path, b.path) && Objects.equals(title, b.title)
                && Objects.equals(line, b.line);
    }

    @Override
    public int hashCode() {
        // Hashing by id alone agrees with equals, since equal bookmarks share an id. A colour
        // change does not move the bookmark in a hash set.
        return Objects.hash(id);
    }
}
