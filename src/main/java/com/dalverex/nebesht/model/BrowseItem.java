package com.dalverex.nebesht.model;

/**
 * A row of DBMain.getChildren: a child title or a poem of a title, shown as a {@link TitleItem}.
 */
public class BrowseItem extends TitleItem {
    /**
     * Adds nothing to TitleItem. The arguments pass through unchanged, in the same order.
     */
    public BrowseItem(long id, String desc, boolean hasChildren, String info, boolean isName) {
        super(id, desc, hasChildren, info, isName);
    }
}
