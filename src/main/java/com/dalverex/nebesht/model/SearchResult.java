package com.dalverex.nebesht.model;

import java.util.Objects;

/**
 * One search hit: a poem found by its lines (type 0) or by its name (type 1).
 */
public class SearchResult {
    private final int type;
    private final long entityId;
    private final String count;
    private final String text;
    private final String breadcrumb;
    private final int tOrder;

    /**
     * The nameId argument is stored as entityId. For both types it is the poem id.
     */
    public SearchResult(int type, long nameId, String count, String text, String breadcrumb, int tOrder) {
        this.type = type;
        this.entityId = nameId;
        this.count = count;
        this.text = text;
        this.breadcrumb = breadcrumb;
        this.tOrder = tOrder;
    }

    public int getType() { return type; }

    /** The poem id; also the list's stable id, one row per poem. */
    public long getEntityId() { return entityId; }

    /**
     * Returns the same value as getEntityId, so an adapter keyed on getId gets one row per poem.
     */
    public long getId() { return entityId; }

    /** TOrder of the matched line, -1 for a name. */
    public int getTOrder() { return tOrder; }

    /** The matched text (excerpt). */
    public String getTitle() { return text; }

    /** The match count text, "" for a single match. */
    public String getCount() { return count; }

    /** "Poet - Title - Name" or the poet's name. */
    public String getDescription() { return breadcrumb; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SearchResult)) return false;
        SearchResult r = (SearchResult) o;
        return type == r.type && entityId == r.entityId && tOrder == r.tOrder && Objects.equals(count, r.count)
                && Objects.equals(text, r.text) && Objects.equals(breadcrumb, r.breadcrumb);
    }

    @Override
    public int hashCode() {
        // Hashes only type, entityId and tOrder. equals compares these too, so equal results
        // always share a hash.
        return Objects.hash(type, entityId, tOrder);
    }
}
