/*
 * Reads and writes strings in one private SharedPreferences file named "bz_config".
 */
package com.renterix.bz.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取，所有数据保存在同一个文件中
 */
public class PrefUtils {

    private static final String PREF_NAME = "bz_config";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk asynchronously; a getString right afterwards already sees the new
        // value in memory, though the file may not be written yet.
        getPrefs(context).edit().putString(key, value).apply();
    }
}
