/*
 * Reads and writes single typed values in the context's default SharedPreferences, one getter and
 * one setter per type. Each getter returns def when the key is absent; each setter opens a fresh
 * editor, stores one key and commits it.
 */
package com.zenrevik.tskit.config.basic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 配置项在SharedPreferences中的读写。所有键都存放在应用的默认SharedPreferences中，写入在调用返回前完成
 */
public final class PrefsUtils {

    /**
     * Only static helpers; instances are never needed.
     */
    private PrefsUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        // Looked up on every call, so any Context of the app reaches the same preferences.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes to storage on the calling thread before it returns, so these setters block
        // it for the write.
        prefs(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int def) {
        // A key stored under a different type makes the typed getter throw ClassCastException
        // instead of returning def.
        return prefs(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static float getFloat(Context context, String key, float def) {
        return prefs(context).getFloat(key, def);
    }

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
