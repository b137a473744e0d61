package com.yb.loc.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide flags in SharedPreferences "yb_prefs". A missing key reads as false.
 */
public class PrefsUtil {
    private static final String NAME = "yb_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Stores true under key, so getBoolean finds it set.
     */
    public static void saveFlag(Context context, String key) {
        putBoolean(context, key, true);
    }
}
