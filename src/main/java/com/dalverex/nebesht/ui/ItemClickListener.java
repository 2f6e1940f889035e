package com.dalverex.nebesht.ui;

import android.view.View;

/**
 * Click on a list row or on one of its buttons; position is the adapter position.
 */
public interface ItemClickListener {
    /**
     * view tells a click on the row from a click on one of its buttons.
     */
    void onItemClick(View view, int position);
}
