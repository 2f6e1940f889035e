package com.dalverex.nebesht.ui;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Counts the app's launches. Each process counts once, when its first activity is created, and
 * the total is kept in the preference "sessionCount".
 */
public class SessionCounter {

    private static int count = 0;

    /**
     * Called by BaseActivity.onCreate; only the first call of a process increments.
     */
    public static synchronized void startSession(Context context) {
        // A nonzero count means this process has already counted, so recreated activities do not
        // add launches.
        if (count > 0) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // For example, a stored 4 makes this launch 5. apply writes the new total in the
        // background.
        count = prefs.getInt("sessionCount", 0) + 1;
        prefs.edit().putInt("sessionCount", count).apply();
    }

    /**
     * The number of the current launch, 1 for the first one; 0 before any activity was created.
     */
    public static synchronized int getCount() {
        return count;
    }
}
