/*
 * Stand-in for cn.zenrevik.p2p.JNIP2P, the Java side of the native P2P cache library ("p2p") that
 * no package registry serves. The app only calls it after System.loadLibrary("p2p") succeeded,
 * which it does not on a desktop JVM, so this stand-in is only needed to build. It keeps the
 * settings it is given.
 */
package cn.zenrevik.p2p;

public class JNIP2P {

    private static boolean initialized;
    private static boolean networkEnabled;
    private static String cachePath;
    private static long uid;
    private static String installSource;
    private static String version;

    public JNIP2P() {
    }

    public static void init() {
        initialized = true;
    }

    public static void enableNetwork(boolean enable) {
        networkEnabled = enable;
    }

    public static void SetCachePath(String path) {
        cachePath = path;
    }

    public static void SetUID(long id) {
        uid = id;
    }

    public static void SetInstallSource(String source) {
        installSource = source;
    }

    public static void SetVersion(String ver) {
        version = ver;
    }
}
