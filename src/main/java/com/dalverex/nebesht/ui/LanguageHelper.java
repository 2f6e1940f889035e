package com.dalverex.nebesht.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the language stored in the preference "appLang" ("fa" or "en").
 */
public class LanguageHelper {

    /**
     * A missing key counts as "fa". The locale is set on the given context's resources and on
     * the application's, so views inflated after this call use the stored language.
     */
    @SuppressWarnings("deprecation")
    public static void applyLocale(Context context) {
        String lang = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("appLang", "fa");
        // A blank or null stored value also falls back to fa.
        if (lang == null || lang.trim().isEmpty())
            lang = "fa";
        Locale locale = new Locale(lang.trim());
        // Also changes the JVM default locale, so later formatting done without an explicit locale
        // follows the app language.
        Locale.setDefault(locale);
        // The activity's and the application's Resources may be separate objects. Updating only
        // one would leave the other in the old language.
        for (Resources res : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            // Sets right-to-left layout for fa and left-to-right for en.
            config.setLayoutDirection(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
