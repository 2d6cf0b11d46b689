/*
 * Builds the ad server's access URL by appending "access" to a fixed base URL.
 */
package cn.zenrevik.tingshucar.ad;

public class AdUrlUtils {
    private static String baseUrl = "http://ad-server.example";

    public static String buildAccessUrl() {
        StringBuilder builder = new StringBuilder(baseUrl);
        // Adds a separator slash only when the base lacks one, so none is doubled.
        if (baseUrl != null && !baseUrl.endsWith("/")) {
            builder.append("/");
        }
        builder.append("access");
        return builder.toString();
    }

}
