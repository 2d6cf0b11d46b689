package stubs.server;

import com.zenrevik.tskit.utils.crypt.DES;

import java.nio.charset.StandardCharsets;

/**
 * Part of the content server stand-in: the reply encodings that the app's protocol needs, done
 * with the app's own cipher classes and the key names the tree gives (placeholders, not real keys).
 */
final class Encodings {
    private Encodings() {
    }

    /** The news list travels as hex of JCE DES, as DataParser.parseNewsClassifyList reads it. */
    static String newsReply(String json) throws Exception {
        return DES.toHex(DES.encrypt(json.getBytes(StandardCharsets.UTF_8),
                "NEWS_DES_KEY_PLACEHOLDER".getBytes()));
    }
}
