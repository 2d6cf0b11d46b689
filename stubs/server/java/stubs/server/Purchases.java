package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the content server stand-in: the purchases and orders of each user, for the bought list
 * (musicpay op=bought_audiobook) and the order centre (audiobooks .../orderCenter/orderList).
 * Billing makes no purchase itself: only a test's own call (ContentServer.recordPurchase) adds one.
 */
final class Purchases {
    private final Map<String, List<JsonObject>> bought = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> orders = new ConcurrentHashMap<>();

    /** A book bought with the given pay type (1 money, 2 coins) at the given time. */
    synchronized void record(String uid, JsonObject book, int payType, String createDate) {
        bought.computeIfAbsent(uid, k -> new ArrayList<>()).add(book);
        JsonObject item = new JsonObject();
        item.addProperty("productName", book.get("name").getAsString());
        item.addProperty("productId", String.valueOf(book.get("id").getAsLong()));
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject order = new JsonObject();
        order.add("orderItems", items);
        order.addProperty("orderType", payType);
        order.addProperty("createDate", createDate);
        order.addProperty("img", "http://img.audioapp.example/img/cover_" + book.get("id").getAsLong() + ".png");
        order.addProperty("orderPrice", book.get("price").getAsLong());
        order.addProperty("itemNum", 1);
        orders.computeIfAbsent(uid + "/" + payType, k -> new ArrayList<>()).add(order);
    }

    /** The books the user bought, in the order bought. */
    synchronized List<JsonObject> books(String uid) {
        return new ArrayList<>(bought.getOrDefault(uid, new ArrayList<JsonObject>()));
    }

    /** The user's orders of one type, from start (pn) for count (rn) entries, in the order made. */
    synchronized JsonArray orders(String uid, String type, int start, int count) {
        List<JsonObject> mine = orders.getOrDefault(uid + "/" + type, new ArrayList<JsonObject>());
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, start); i < mine.size() && i < start + count; i++) {
            out.add(mine.get(i));
        }
        return out;
    }
}
