/*
 * Static entry point to one shared ConfMgrImpl. Every getter and putter reaches it through
 * getImpl, which calls resetConfigs once, on first use, under the class lock. Getters return the
 * caller's default when neither the server config nor the preferences hold the key. Putters pass
 * their notify flag on as the impl's async flag, which decides whether configuration observers are
 * told about the change. The alias methods near the end only forward to the main getters and
 * putters, so behaviour lives in one place.
 */
package com.zenrevik.tskit.config;

/**
 * 配置文件管理入口
 **/
public final class ConfMgr {
    /**
     * The lookup order (server-loaded config first, then preferences) is decided in ConfMgrImpl,
     * not here.
     */
    public static float getFloat(String section, String name, float def) {
        return getImpl().getFloat(section, name, def);
    }

    public static int getInt(String section, String name, int def) {
        return getImpl().getInt(section, name, def);
    }

    public static long getLong(String section, String name, long def) {

        return getImpl().getLong(section, name, def);
    }

    public static String getString(String section, String name, String def) {
        return getImpl().getString(section, name, def);
    }

    /**
     * Returns whatever the impl returns. In ConfMgrImpl that is always true, so the result cannot
     * signal a failed write.
     */
    public static boolean putFloat(String section, String name, float value, boolean notify) {
        return getImpl().putFloat(section, name, value, notify);
    }

    public static boolean putInt(String section, String name, int value, boolean notify) {
        return getImpl().putInt(section, name, value, notify);
    }

    public static boolean putLong(String section, String name, long value, boolean notify) {

        return getImpl().putLong(section, name, value, notify);
    }

    public static boolean putString(String section, String name, String value, boolean notify) {
        return getImpl().putString(section, name, value, notify);
    }

    /**
     * Created when the class loads, but its FileConfig fields stay null until getImpl runs
     * resetConfigs. It must never be used directly from this field.
     */
    private static ConfMgrImpl impl = new ConfMgrImpl();

    /**
     * Read and written only inside the synchronized getImpl, so the reset happens exactly once.
     */
    private static boolean initialized = false;

    /**
     * The lock makes two first callers unable to both reset, which would replace any config
     * already loaded. It covers only this lookup; calls made on the returned impl are not
     * serialized.
     */
    private static synchronized ConfMgrImpl getImpl() {
        if (!initialized) {
            impl.resetConfigs();
            initialized = true;
        }
        return impl;
    }

    public static boolean getBoolean(String section, String name, boolean def) {

        return getImpl().getBoolean(section, name, def);
    }

    public static boolean putBoolean(String section, String name, boolean value, boolean notify) {
        return getImpl().putBoolean(section, name, value, notify);
    }

    // Other names callers use for the getters and putters above.
    public static String getStringValue(String section, String name, String def) {
        return getString(section, name, def);
    }

    public static long getLongValue(String section, String name, long def) {
        return getLong(section, name, def);
    }

    public static float getFloatValue(String section, String name, float def) {
        return getFloat(section, name, def);
    }

    public static boolean getBooleanValue(String section, String name, boolean def) {
        return getBoolean(section, name, def);
    }

    /**
     * Same result as getBooleanValue and getBoolean; the aliases differ only in name.
     */
    public static boolean getBoolValue(String section, String name, boolean def) {
        return getBoolean(section, name, def);
    }

    public static boolean setString(String section, String name, String value, boolean notify) {
        return putString(section, name, value, notify);
    }

    public static boolean setStringValue(String section, String name, String value, boolean notify) {
        return putString(section, name, value, notify);
    }

    public static boolean setIntValue(String section, String name, int value, boolean notify) {
        return putInt(section, name, value, notify);
    }

    public static boolean setLongValue(String section, String name, long value, boolean notify) {
        return putLong(section, name, value, notify);
    }

    public static boolean setFloatValue(String section, String name, float value, boolean notify) {
        return putFloat(section, name, value, notify);
    }

    public static boolean setBoolean(String section, String name, boolean value, boolean notify) {
        return putBoolean(section, name, value, notify);
    }

    public static boolean setBooleanValue(String section, String name, boolean value, boolean notify) {
        return putBoolean(section, name, value, notify);
    }

    public static boolean setBoolValue(String section, String name, boolean value, boolean notify) {
        return putBoolean(section, name, value, notify);
    }
}
