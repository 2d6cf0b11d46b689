/*
 * Holds one global mutable flag, enabled, which starts false until code sets it.
 */
package cn.zenrevik.tingshucar.constants;

public final class Constants {
    public static boolean enabled;
}
