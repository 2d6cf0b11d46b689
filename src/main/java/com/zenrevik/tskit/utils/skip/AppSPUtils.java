/*
 * Reads and writes int and long values in Android SharedPreferences through App.getApplication().
 * Int values use the default preferences file, with that file and a single editor cached in static
 * fields on first use. Long values use a file named in each call, which is opened afresh every
 * time.
 */
package com.zenrevik.tskit.utils.skip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenrevik.tskit.App;

public class AppSPUtils {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    private static Context context = App.getApplication();

    public static int getDefaultInt(String name, int defaultValue) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs.getInt(name, defaultValue);
    }

    public static long getLong(String preference, String name, long defaultValue) {
        return context.getSharedPreferences(preference, Context.MODE_PRIVATE).getLong(name, defaultValue);
    }

    /**
     * Removes every key in the named preferences file.
     */
    public static void clearPreferences(String str) {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences(str, Context.MODE_PRIVATE).edit();
        prefEditor.clear();
        prefEditor.commit();
    }

    public static void putInt(String name, int value) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        if (editor == null) {
            editor = prefs.edit();
        }
        editor.putInt(name, value);
        // commit writes synchronously, so the value is stored before the method returns.
        editor.commit();
    }

    public static void putLong(String preference, String name, long value) {
        SharedPreferences.Editor prefEditor = context.getSharedPreferences(preference, Context.MODE_PRIVATE).edit();
        prefEditor.putLong(name, value);
        prefEditor.commit();
    }
}
