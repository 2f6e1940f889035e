package com.dalverex.nebesht.model;

import java.util.Objects;

/**
 * A starred poem: the poem, the TOrder of the first line on the page it was starred from, and
 * the trail and poem name shown in the list.
 */
public class Star {
    private final long id, poemId;
    private final int tOrder;
    private final String path, title;

    public Star(long id, long poemId, int tOrder, String path, String title) {
        this.id = id;
        this.poemId = poemId;
        this.tOrder = tOrder;
        this.path = path;
        this.title = title;
    }

    public long getId() { return id; }

    public long getPoemId() { return poemId; }

    public int getTOrder() { return tOrder; }

    public String getPath() { return path; }

    public String getTitle() { return title; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Star)) return false;
        Star s = (Star) o;
        return id == s.id && poemId == s.poemId && tOrder == s.tOrder
                && Objects.equals(path, s.path) && Objects.equals(title, s.title);
    }

    @Override
    public int hashCode() {
        // Hashes id alone. equals also compares id, so equal stars always hash alike, and stars
        // that differ only in path or title share a bucket.
        return Objects.hash(id);
    }
}
