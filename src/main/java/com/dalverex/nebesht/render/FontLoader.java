package com.dalverex.nebesht.render;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import java.util.HashMap;

/**
 * Loads typefaces once and keeps them, since the poem renderer asks for the same font per line.
 * Font files named by the image maker ship in assets/fonts/.
 */
public class FontLoader {

    /**
     * Shared by both loaders. The "res:" and "file:" key prefixes keep a resource id apart from a
     * file name of the same text, e.g. "res:5" and "file:5".
     */
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    /**
     * A font resource such as R.font.vazir. A missing resource throws NotFoundException.
     */
    public static synchronized Typeface loadFromResource(Context context, int resId) {
        String key = "res:" + resId;
        Typeface typeface = cache.get(key);
        // In both loaders a failed load throws before put, so nothing is cached and the next call
        // tries again.
        if (typeface == null) {
            typeface = ResourcesCompat.getFont(context, resId);
            cache.put(key, typeface);
        }
        return typeface;
    }

    /**
     * A font file by name, e.g. "google.ttf", read from assets/fonts/. A missing file throws a
     * RuntimeException.
     */
    public static synchronized Typeface loadFromFile(Context context, String fileName) {
        String key = "file:" + fileName;
        Typeface typeface = cache.get(key);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
            cache.put(key, typeface);
        }
        return typeface;
    }
}
