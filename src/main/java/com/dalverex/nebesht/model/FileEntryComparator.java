package com.dalverex.nebesht.model;

import java.util.Comparator;

/**
 * Orders path picker entries by name, ignoring case.
 */
public class FileEntryComparator implements Comparator<FileEntry> {
    @Override
    public int compare(FileEntry a, FileEntry b) {
        // Files and folders are mixed and ordered by name alone. A null name throws.
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
