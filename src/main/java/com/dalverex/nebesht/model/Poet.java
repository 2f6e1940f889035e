package com.dalverex.nebesht.model;

import java.util.Objects;

/**
 * A poet of the poets list: its root title id, poet id, name, the names of its books and the
 * counts of its bookmarks, stars and notes.
 */
public class Poet {
    /**
     * titleId serves as both the id and the sort key. poetId is kept apart from it.
     */
    private final long titleId, poetId;
    private final String name, titles;
    private final int bookmarkCount, starCount, noteCount;

    /**
     * The last three parameters are counts, in this order: bookmarks, stars, notes.
     */
    public Poet(long titleId, long poetId, String name, String titles, int bookmarks, int stars, int notes) {
        this.titleId = titleId;
        this.poetId = poetId;
        this.name = name;
        this.titles = titles;
        this.bookmarkCount = bookmarks;
        this.starCount = stars;
        this.noteCount = notes;
    }

    /** The root title id. */
    public long getId() { return titleId; }

    /** The root title id, by which the list is ordered. */
    public long getSortKey() { return titleId; }

    public long getPoetId() { return poetId; }

    public String getName() { return name; }

    public String getTitles() { return titles; }

    public int getBookmarkCount() { return bookmarkCount; }

    public int getStarCount() { return starCount; }

    public int getNoteCount() { return noteCount; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Poet)) return false;
        Poet p = (Poet) o;
        return titleId == p.titleId && poetId == p.poetId && bookmarkCount == p.bookmarkCount
                && starCount == p.starCount && noteCount == p.noteCount
                && Objects.equals(name, p.name) && Objects.equals(titles, p.titles);
    }

    @Override
    public int hashCode() {
        // Hashes only titleId and poetId. Both are compared by equals, so the hash agrees with it,
        // and changes to the name, titles or counts leave the hash unchanged.
        return Objects.hash(titleId, poetId);
    }
}
