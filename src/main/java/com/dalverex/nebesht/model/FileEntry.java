/*
 * Holds one picker entry's name, folder flag and size, all set once in the constructor;
 * FileEntryComparator orders entries by their names.
 */
package com.dalverex.nebesht.model;

/**
 * A file or folder shown by the path picker.
 */
public class FileEntry {
    private final boolean directory;
    private final String name;
    private final long size;

    public FileEntry(boolean isDirectory, String name, long size) {
        this.directory = isDirectory;
        this.name = name;
        this.size = size;
    }

    public String getName() { return name; }

    public boolean isDirectory() { return directory; }

    public long getSize() { return size; }
}
