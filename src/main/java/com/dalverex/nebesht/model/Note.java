/*
 * Immutable value object whose fields are all set once in the constructor. getLinkId and getNameId
 * return the same poem id. equals compares every field, but hashCode uses only the id, so equal
 * notes always share a hash.
 */
package com.dalverex.nebesht.model;

import java.util.Objects;

/**
 * A note: title, text and the poem it is linked to (0 for none) with its poet id (nameOrder)
 * and the TOrder to reopen (topOrder).
 */
public class Note {
    private final long id;
    private final String title, text;
    private final long nameId, nameOrder;
    private final int topOrder;

    public Note(long id, String title, String text, long nameId, long nameOrder, int topOrder) {
        this.id = id;
        this.title = title;
        // A null text is stored as an empty string, so getText does not return null; the title is
        // kept as given.
        this.text = text == null ? "" : text;
        this.nameId = nameId;
        this.nameOrder = nameOrder;
        this.topOrder = topOrder;
    }

    public long getId() { return id; }

    public String getTitle() { return title; }

    public String getText() { return text; }

    public long getNameId() { return nameId; }

    public long getLinkId() { return nameId; }

    public long getNameOrder() { return nameOrder; }

    public int getTopOrder() { return topOrder; }

    /**
     * Two notes with the same id but different text count as different here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Note)) return false;
        Note n = (Note) o;
        return id == n.id && nameId == n.nameId && nameOrder == n.nameOrder && topOrder == n.topOrder
                && Objects.equals(title, n.title) && Objects.equals(text, n.text);
    }

    /**
     * Hashing on the id alone stays consistent with equals, because notes that are equal also have
     * equal ids.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
