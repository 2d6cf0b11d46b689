package stubs.server;

import com.google.gson.Gson;
import com.zenrevik.tskit.utils.crypt.Base64Coder;
import com.zenrevik.tskit.utils.crypt.KuwoDES;

import java.nio.charset.StandardCharsets;

/**
 * Part of the content server stand-in: the account host (ar.i..., /US_NEW/audioapp/...). Its
 * query comes as f=ar&q=Base64(KuwoDES(params, KuwoDES.KEY)) and its answer goes back as
 * Base64(KuwoDES(json)) under the reply key name the app's parsers use (placeholders, not real
 * keys). ContentServer.account computes the answer from the decoded params.
 */
final class AccountHost {
    private AccountHost() {
    }

    static String reply(ContentServer server, String path, String q) throws Exception {
        String params = new String(KuwoDES.decrypt(Base64Coder.decode(q), KuwoDES.KEY), StandardCharsets.UTF_8);
        String json = new Gson().toJson(server.account(path, ContentServer.parseQuery(params)));
        byte[] reply = KuwoDES.encrypt(json.getBytes(StandardCharsets.UTF_8), "USER_DES_KEY_PLACEHOLDER".getBytes());
        return Base64Coder.encode(reply);
    }
}
