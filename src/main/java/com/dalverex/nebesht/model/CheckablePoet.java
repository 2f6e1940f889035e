package com.dalverex.nebesht.model;

/**
 * A poet (root title) with one check flag, read as checked or as selected by the poet lists.
 */
public class CheckablePoet {
    private final long id;
    private final String name;
    private boolean checked;

    public CheckablePoet(long id, String name, boolean checked) {
        this.id = id;
        this.name = name;
        this.checked = checked;
    }

    public long getId() { return id; }

    public String getName() { return name; }

    /**
     * The same as getName.
     */
    public String getText() { return name; }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean checked) { this.checked = checked; }

    /**
     * isChecked and isSelected read one flag, so setting either one changes both.
     */
    public boolean isSelected() { return checked; }

    public void setSelected(boolean selected) { this.checked = selected; }
}
