package com.dalverex.nebesht.ui;

import android.view.View;

/**
 * Item click of the main and theme popup menus: the clicked view and its id, or null and -1 when
 * the popup is dismissed.
 */
public interface ThemeMenuClickListener {
    /**
     * Check view for null before using it, since a dismissed popup passes null and -1.
     */
    void onThemeMenuSelected(View view, int id);
}
