package com.dalverex.nebesht;

/**
 * Flavour switches of this build: the default multi-poet build, with omen and poesy.
 */
public class Nebesht {

    /**
     * The default flavour holds every poet and uses its fixed data id.
     */
    public static boolean isNonDefaultFlavor() {
        return false;
    }

    /**
     * Every switch returns a constant, so any branch on it is fixed for this build.
     */
    public static boolean isSinglePoet() {
        return false;
    }

    public static boolean hasOmen() {
        return true;
    }

    public static boolean hasPoesy() {
        return true;
    }

    public static boolean isSearchHidden() {
        return false;
    }

    /**
     * Put in front of the names of the files the app exports, e.g. "Nebesht_user.db".
     */
    public static String getExportFilePrefix() {
        // Always the same prefix for every exported file name.
        return "Nebesht_";
    }
}
