package com.dalverex.nebesht.model;

/**
 * A poet (root title): id and name.
 */
public class PoetItem {
    private final long id;
    private final String name;

    /**
     * Both values are stored as given; nothing here checks the id or the name.
     */
    public PoetItem(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() { return id; }

    public String getName() { return name; }
}
