package com.dalverex.nebesht;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the activity that hosts the fragments. Fragments ask it to move to another
 * screen by an action name such as "AP_GOTO_LINES".
 */
public interface FragmentHost {

    /**
     * @param action          the AP_GOTO_* action
     * @param currentFragment the calling fragment, or null
     * @param args            the arguments of the next fragment, or null
     */
    void navigate(String action, Fragment currentFragment, Bundle args);
}
