/*
 * Answers come from the catalogue and from maps held only in this process: likes, cloud play
 * records, hobby choices, VIP ends, QR polls and purchases start empty with each server and are
 * lost when it stops, whereas the real hosts keep them for their users between runs.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the content, account, pay and log hosts that the app calls (they cannot be reached
 * here). One JDK HTTP server answers them all; the app reaches it as its HTTP proxy
 * (-Dhttp.proxyHost/-Dhttp.proxyPort), so the request line carries the host and the path. Every
 * answer is computed from the request and from stubs/server/catalogue.json, in the shapes the
 * app's parsers read. Sign-in accepts what it is given; billing answers unpaid (no purchase, not
 * VIP) unless a test calls {@link #grantVip}; audio is WAV silence of a chapter's length.
 */
public class ContentServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final JsonObject catalogue;
    private final Map<Long, JsonObject> books = new LinkedHashMap<>();
    private final Map<Long, String> artists = new LinkedHashMap<>();
    private final Map<String, Set<Long>> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, Map<Long, JsonObject>> recents = new ConcurrentHashMap<>();
    private final Map<String, String> hobbyChoices = new ConcurrentHashMap<>();
    private final Map<String, Long> vipEnds = new ConcurrentHashMap<>();
    private final Map<String, Integer> qrPolls = new ConcurrentHashMap<>();
    private final Purchases purchases = new Purchases();
    private volatile JsonObject release;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private volatile int audioBytesPerSecond;
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** The ad, log, crash-upload and web-page hosts, and what reached them. */
    public final SideHosts side;

    public ContentServer(File catalogueFile) throws IOException {
        catalogue = new JsonParser().parse(new String(Files.readAllBytes(catalogueFile.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : catalogue.getAsJsonArray("artists")) {
            artists.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject().get("name").getAsString());
        }
        for (JsonElement e : catalogue.getAsJsonArray("books")) {
            books.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        }
        release = catalogue.getAsJsonObject("release");
        side = new SideHosts(catalogue.getAsJsonArray("ads"));
    }

    /** Starts on the given port (0: a free one) of the loopback address and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The requests served so far, as "host/path?query". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Test hook: the user bought the book (pay type 1 money, 2 coins) at createDate ("yyyy-MM-dd HH:mm:ss"). */
    public void recordPurchase(String uid, long bookId, int payType, String createDate) {
        purchases.record(uid, books.get(bookId), payType, createDate);
    }

    /** Test hook: the paths that end in one of these get the server's error reply (none: all answer again). */
    public void failPaths(String... pathEnds) {
        failing.clear();
        failing.addAll(java.util.Arrays.asList(pathEnds));
    }

    /** Test hook: publishes a release of the app, which the version check then offers if newer. */
    public void publishRelease(String version, String tips) {
        JsonObject r = new JsonObject();
        r.addProperty("version", version);
        r.addProperty("downUrl", "http://tingshu.audioapp.example/download/tingshucar_" + version + ".apk");
        r.addProperty("tips", tips);
        release = r;
    }

    /** The album ids of a user's cloud play records (what the cloud query holds for the user). */
    public Set<Long> cloudRecents(String uid) {
        return new LinkedHashSet<>(recents.getOrDefault(uid, Collections.<Long, JsonObject>emptyMap()).keySet());
    }

    /** Test hook: audio goes out at most this fast (bytes a second; 0, the default: at once). */
    public void slowAudio(int bytesPerSecond) {
        audioBytesPerSecond = bytesPerSecond;
    }

    /** Test hook: makes a user VIP until the given time (seconds). Nothing else sets a paid state. */
    public void grantVip(String uid, long endSeconds) {
        vipEnds.put(uid, endSeconds);
    }

    public static void main(String[] args) throws Exception {
        ContentServer s = new ContentServer(new File(args.length > 1 ? args[1] : "stubs/server/catalogue.json"));
        System.out.println("content server on port " + s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            if (host != null && host.contains(":")) {
                host = host.substring(0, host.indexOf(':'));
            }
            String path = uri.getRawPath();
            String rawQuery = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> q = parseQuery(rawQuery);
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            }
            requests.add(host + path + (rawQuery.isEmpty() ? "" : "?" + rawQuery));
            Reply r = SideHosts.serves(host, path) ? side.reply(host, path, rawQuery, q, body) : route(host == null ? "" : host, path, rawQuery, q,
                    ex.getRemoteAddress().getAddress().getHostAddress());
            if (r == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                if (r.type.startsWith("audio/")) {
                    AudioTransfer.send(ex, r, audioBytesPerSecond);
                } else {
                    send(ex, 200, r.type, r.body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Reply route(String host, String path, String rawQuery, Map<String, String> q, String client) throws Exception {
        if (failing.stream().anyMatch(path::endsWith)) {
            return json(failure());
        }
        if (host.startsWith("nmobi.") || host.startsWith("cxcnd.")) {
            return AudioHost.route(host, path, q, books);
        }
        if (host.startsWith("tingshu.")) {
            return tingshu(path, q);
        }
        if (host.startsWith("audiobooks.")) {
            if (path.endsWith("/orderCenter/orderList")) {
                return json(ok(obj("list", purchases.orders(q.getOrDefault("loginUid", ""), q.get("orderType"),
                        (int) parseLong(q.get("pn")), (int) parseLong(q.get("rn"))))));
            }
            if (path.endsWith("/protocol/memberCenter")) {
                return json(ok(text("会员中心说明：开通会员后可畅听会员专享内容。")));
            }
        }
        if (host.startsWith("audiobookpay.")) {
            return pay(q);
        }
        if (host.startsWith("musicpay.")) {
            if ("bought_audiobook".equals(q.get("op"))) {
                List<JsonObject> mine = purchases.books(q.getOrDefault("uid", ""));
                JsonObject o = new JsonObject();
                o.addProperty("total", mine.size());
                o.add("buyData", bookBeans(mine));
                return json(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("result", "ok");
            o.add("songs", new JsonArray());
            return json(o);
        }
        if (host.startsWith("mobilebasedata.")) {
            return json(bookInfo(book(q.get("id"))));
        }
        if (host.startsWith("mobi.") && path.endsWith("/mobiweb.s")) {
            return json(chapterList(q));
        }
        if (host.startsWith("search.")) {
            return "rid2abs".equals(q.get("stype")) ? json(chaptersByIds(q)) : json(artistAlbums(q));
        }
        if (host.startsWith("wapi.")) {
            return wapi(path, q);
        }
        if (host.startsWith("artistfeeds.")) {
            return likes(q);
        }
        if (host.startsWith("ar.")) {
            return plain(AccountHost.reply(this, path, q.getOrDefault("q", "")));
        }
        if (host.startsWith("i.") && path.startsWith("/qrlogin/")) {
            return qrLogin(path);
        }
        if (host.startsWith("mreg.")) {
            return plain("ID=" + (100000 + Math.abs(rawQuery.hashCode() % 900000)));
        }
        if (host.startsWith("mobi.")) {
            // mobi.s queries are enciphered by the key tool (see AudioHost): the copyright/ip lookup
            // answers the asking address with the catalogue's area for it; the log posts get a 2xx.
            if (!"ipdomain".equals(parseQuery(AudioHost.decipher(q.getOrDefault("q", ""))).get("type"))) {
                return plain("ok");
            }
            for (JsonElement e : catalogue.getAsJsonArray("ipAreas")) {
                JsonObject area = e.getAsJsonObject();
                if (client.startsWith(area.get("prefix").getAsString())) {
                    // The area comes from matching the asking address by string prefix against the
                    // catalogue's ipAreas, not from looking up where the address is. An address
                    // that matches no prefix gets no reply here, which handle turns into a 404.
                    return new Reply("text/plain", ("RESULT=" + (area.get("copyright").getAsBoolean() ? 1 : 0)
                            + "\r\nIP=" + client + "\r\nDOMAIN=" + area.get("domain").getAsString() + "\r\n").getBytes("GBK"));
                }
            }
            return null;
        }
        if (path.endsWith(".png") || path.endsWith(".jpg") || path.contains("/img/")) {
            return image(path);
        }
        return null;
    }

    // --- tingshu host ----------------------------------------------------------------------------

    private Reply tingshu(String path, Map<String, String> q) throws Exception {
        if (path.endsWith("/car/recommend")) {
            String chosen = chosenTags(q);
            List<JsonObject> recommended = new ArrayList<>();
            for (JsonElement id : catalogue.getAsJsonArray("recommend")) {
                recommended.add(books.get(id.getAsLong()));
            }
            // books of the tags chosen for this device first, the rest after, each in catalogue order
            recommended.sort(Comparator.comparing(b -> !ofTags(b, chosen)));
            JsonArray list = new JsonArray();
            int sort = 0;
            for (JsonObject b : recommended) {
                JsonObject r = new JsonObject();
                r.addProperty("id", b.get("id").getAsLong());
                r.addProperty("name", b.get("name").getAsString());
                r.addProperty("title", b.get("desc").getAsString());
                r.addProperty("type", 2);
                // type 2 opens a book: url carries its id
                r.addProperty("url", String.valueOf(b.get("id").getAsLong()));
                r.addProperty("pay", b.get("policy").getAsInt() == 0 ? 0 : 1);
                r.addProperty("status", 1);
                r.addProperty("img", cover(b));
                r.addProperty("sort", ++sort);
                list.add(r);
            }
            return json(ok(obj("data", page(list, q, 1))));
        }
        if (path.endsWith("/rank/tabList")) {
            JsonArray tabs = new JsonArray();
            for (JsonElement e : catalogue.getAsJsonArray("rankings")) {
                JsonObject t = new JsonObject();
                t.addProperty("id", e.getAsJsonObject().get("id").getAsInt());
                t.addProperty("name", e.getAsJsonObject().get("name").getAsString());
                t.addProperty("remark", "");
                t.add("tags", new JsonArray());
                tabs.add(t);
            }
            return json(obj("data", tabs));
        }
        if (path.endsWith("/rank/dataList")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : catalogue.getAsJsonArray("rankings")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(q.get("tabId"))) {
                    for (JsonElement id : e.getAsJsonObject().getAsJsonArray("books")) {
                        JsonObject b = books.get(id.getAsLong());
                        JsonObject r = new JsonObject();
                        r.addProperty("albumId", b.get("id").getAsLong());
                        r.addProperty("albumName", b.get("name").getAsString());
                        r.addProperty("albumTitle", b.get("desc").getAsString());
                        r.addProperty("albumImg", cover(b));
                        r.addProperty("playCnt", b.get("playCnt").getAsLong());
                        r.addProperty("songNum", b.get("chapters").getAsInt());
                        list.add(r);
                    }
                }
            }
            JsonObject o = ok(obj("rankDataList", page(list, q, 1)));
            o.addProperty("total", list.size());
            return json(o);
        }
        if (path.endsWith("/classify/getClassify")) {
            JsonArray datas = new JsonArray();
            for (JsonElement e : catalogue.getAsJsonArray("categories")) {
                JsonObject c = e.getAsJsonObject();
                JsonObject d = new JsonObject();
                d.addProperty("id", c.get("id").getAsInt());
                d.addProperty("name", c.get("name").getAsString());
                d.addProperty("status", 1);
                JsonArray subs = new JsonArray();
                for (JsonElement s : c.getAsJsonArray("classifies")) {
                    JsonObject sub = new JsonObject();
                    sub.addProperty("id", s.getAsJsonObject().get("id").getAsInt());
                    sub.addProperty("className", s.getAsJsonObject().get("name").getAsString());
                    sub.addProperty("categoryId", c.get("id").getAsInt());
                    sub.addProperty("classStatus", 1);
                    sub.addProperty("classImg", "http://img.audioapp.example/img/classify_" + sub.get("id").getAsInt() + ".png");
                    subs.add(sub);
                }
                d.add("classifyList", subs);
                datas.add(d);
            }
            return json(ok(obj("datas", datas)));
        }
        if (path.endsWith("/search/filter/list")) {
            JsonObject d = new JsonObject();
            d.add("filters", catalogue.getAsJsonArray("filters"));
            d.add("sortFilter", catalogue.getAsJsonArray("sorts"));
            return json(ok(d));
        }
        if (path.endsWith("/search/filter/albums")) {
            List<JsonObject> found = new ArrayList<>();
            Set<String> wanted = new LinkedHashSet<>();
            for (String v : q.getOrDefault("filterType", "").split("-")) {
                if (!v.isEmpty()) {
                    wanted.add(v);
                }
            }
            for (JsonObject b : books.values()) {
                if (q.getOrDefault("classifyId", "").equals(b.get("classifyId").getAsString())
                        && attributes(b).containsAll(wanted)) {
                    found.add(b);
                }
            }
            sort(found, q.get("sortType"));
            return json(ok(obj("data", page(bookBeans(found), q, 1))));
        }
        if (path.endsWith("/search/hotWord")) {
            JsonArray words = new JsonArray();
            int i = 0;
            for (JsonElement w : catalogue.getAsJsonArray("hotWords")) {
                JsonObject h = new JsonObject();
                h.addProperty("id", ++i);
                h.addProperty("word", w.getAsString());
                h.addProperty("tagId", q.get("tagId"));
                h.addProperty("index", i);
                words.add(h);
            }
            JsonObject d = new JsonObject();
            d.add("searchData", words);
            d.addProperty("updateTime", "2026-12-01");
            return json(ok(d));
        }
        if (path.endsWith("/search/tips")) {
            JsonArray tips = new JsonArray();
            String kw = q.getOrDefault("keyWord", "");
            for (JsonObject b : books.values()) {
                if (!kw.isEmpty() && b.get("name").getAsString().contains(kw)) {
                    JsonObject t = new JsonObject();
                    t.addProperty("id", b.get("id").getAsLong());
                    t.addProperty("word", b.get("name").getAsString());
                    t.addProperty("resultNum", 1);
                    tips.add(t);
                }
            }
            return json(ok(tips));
        }
        if (path.endsWith("/search/Search")) {
            return json(search(q));
        }
        if (path.endsWith("/preference/list")) {
            String chosen = chosenTags(q);
            JsonArray list = new JsonArray();
            for (JsonElement e : catalogue.getAsJsonArray("hobbies")) {
                JsonObject h = e.getAsJsonObject().deepCopy();
                h.addProperty("check", chosen.contains("," + h.get("id").getAsInt() + ",") ? 1 : 0);
                list.add(h);
            }
            return json(ok(list));
        }
        if (path.endsWith("/preference/isCheck")) {
            return json(ok(obj("checkTags", text(hobbyChoices.containsKey(q.getOrDefault("appuid", "")) ? "1" : "0"))));
        }
        if (path.endsWith("/preference/setup")) {
            hobbyChoices.put(q.getOrDefault("appuid", ""), q.getOrDefault("tagsIdList", ""));
            JsonObject o = new JsonObject();
            o.addProperty("code", 200);
            return json(o);
        }
        if (path.endsWith("/product/version")) {
            JsonObject d = new JsonObject();
            if ("tcar".equals(q.get("channel"))) {
                d.addProperty("downUrl", catalogue.getAsJsonObject("phoneApp").get("downUrl").getAsString());
            } else if (newer(release.get("version").getAsString(), q.getOrDefault("version", ""))) {
                // The latest release (catalogue "release", or one a test published) is newer.
                d.addProperty("upgrade", true);
                d.addProperty("force", false);
                d.addProperty("newVersion", release.get("version").getAsString());
                d.addProperty("downUrl", release.get("downUrl").getAsString());
                d.addProperty("tips", release.get("tips").getAsString());
            } else {
                // The installed version is the newest one: no upgrade.
                d.addProperty("upgrade", false);
                d.addProperty("force", false);
                d.addProperty("newVersion", q.getOrDefault("version", ""));
                d.addProperty("downUrl", "");
                d.addProperty("tips", "");
            }
            return json(ok(d));
        }
        if (path.endsWith("/protocol/use")) {
            return json(ok(text("用户服务协议\n使用本应用即表示同意本协议。")));
        }
        if (path.endsWith("/protocol/disclaimer")) {
            return json(ok(text("隐私政策\n我们只收集提供服务所需的信息。")));
        }
        if (path.endsWith("/protocol/power")) {
            return json(ok(text("版权声明\n本应用内容的版权归各权利人所有。")));
        }
        if (path.endsWith("/gift")) {
            return json(ok(text("{\"url\":\"http://h5app.audioapp.example/gift.html\"}")));
        }
        if (path.contains("/cloud/play/")) {
            return cloud(path, q);
        }
        return null;
    }

    private JsonObject search(Map<String, String> q) {
        String wd = q.getOrDefault("wd", "");
        JsonArray data;
        if ("artist".equals(q.get("type"))) {
            data = new JsonArray();
            for (Map.Entry<Long, String> a : artists.entrySet()) {
                if (!wd.isEmpty() && a.getValue().contains(wd)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", a.getKey());
                    o.addProperty("name", a.getValue());
                    o.addProperty("coverImg", "http://img.audioapp.example/img/artist_" + a.getKey() + ".png");
                    o.addProperty("albumCnt", booksOf(a.getKey()).size());
                    data.add(o);
                }
            }
        } else {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject b : books.values()) {
                String artist = artists.get(b.get("artistId").getAsLong());
                if (!wd.isEmpty() && (b.get("name").getAsString().contains(wd) || artist.contains(wd)
                        || classifyName(b).contains(wd))) {
                    found.add(b);
                }
            }
            data = bookBeans(found);
        }
        JsonObject d = new JsonObject();
        d.addProperty("total", data.size());
        d.add("data", page(data, q, 1));
        return ok(d);
    }

    private Reply cloud(String path, Map<String, String> q) {
        JsonObject p = new JsonParser().parse(new String(java.util.Base64.getDecoder().decode(
                q.getOrDefault("params", "")), StandardCharsets.UTF_8)).getAsJsonObject();
        String user = p.has("userId") ? p.get("userId").getAsString() : "";
        Map<Long, JsonObject> mine = recents.computeIfAbsent(user, k -> new ConcurrentHashMap<>());
        if (path.endsWith("/append") || path.endsWith("/delete")) {
            for (JsonElement e : p.getAsJsonArray("plays")) {
                long albumId = e.getAsJsonObject().get("albumId").getAsLong();
                if (path.endsWith("/append")) {
                    mine.put(albumId, e.getAsJsonObject());
                } else {
                    mine.remove(albumId);
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("code", 200);
            return json(o);
        }
        List<JsonObject> list = new ArrayList<>(mine.values());
        list.sort(Comparator.comparingLong((JsonObject o) -> o.has("lastAccessTime")
                ? o.get("lastAccessTime").getAsLong() : 0).reversed());
        JsonArray data = new JsonArray();
        list.forEach(data::add);
        return json(ok(obj("data", data)));
    }

    // --- books and chapters ----------------------------------------------------------------------

    private JsonObject bookInfo(JsonObject b) {
        JsonObject o = new JsonObject();
        if (b == null) {
            return o;
        }
        o.addProperty("albumid", b.get("id").getAsLong());
        o.addProperty("name", b.get("name").getAsString());
        o.addProperty("artist", artists.get(b.get("artistId").getAsLong()));
        o.addProperty("pic", cover(b));
        o.addProperty("big_pic", cover(b));
        o.addProperty("artpic", "http://img.audioapp.example/img/artist_" + b.get("artistId").getAsLong() + ".png");
        o.addProperty("pnum", b.get("playCnt").getAsLong());
        o.addProperty("mcnum", b.get("chapters").getAsInt());
        o.addProperty("desc", b.get("desc").getAsString());
        o.addProperty("richtext", b.get("desc").getAsString());
        return o;
    }

    private JsonObject chapterList(Map<String, String> q) {
        JsonObject b = book(q.get("albumid"));
        JsonArray all = new JsonArray();
        if (b != null) {
            int n = b.get("chapters").getAsInt();
            // sortby 1 lists the newest chapter first; the other values list in reading order
            boolean newestFirst = "1".equals(q.get("sortby"));
            for (int i = 1; i <= n; i++) {
                all.add(chapter(b, newestFirst ? n - i + 1 : i));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", all.size());
        o.add("child", page(all, q, 0));
        return o;
    }

    private JsonObject chapter(JsonObject b, int index) {
        long bookId = b.get("id").getAsLong();
        JsonObject c = new JsonObject();
        c.addProperty("rid", bookId * 1000 + index);
        c.addProperty("albumid", bookId);
        c.addProperty("album", b.get("name").getAsString());
        c.addProperty("name", b.get("name").getAsString() + " 第" + index + "集");
        c.addProperty("artist", artists.get(b.get("artistId").getAsLong()));
        c.addProperty("duration", b.get("seconds").getAsInt());
        c.addProperty("track", index);
        c.addProperty("pay_flag", index <= b.get("free").getAsInt() ? 0 : 1);
        c.addProperty("releasedate", String.valueOf(b.get("updated").getAsInt()));
        return c;
    }

    private JsonObject chaptersByIds(Map<String, String> q) {
        JsonArray list = new JsonArray();
        for (String rid : q.getOrDefault("RID", "").split(",")) {
            long id = rid.startsWith("MUSIC_") ? Long.parseLong(rid.substring(6)) : -1;
            JsonObject b = books.get(id / 1000);
            if (b == null || id % 1000 < 1 || id % 1000 > b.get("chapters").getAsInt()) {
                continue;
            }
            JsonObject c = chapter(b, (int) (id % 1000));
            JsonObject o = new JsonObject();
            o.addProperty("MUSICRID", "MUSIC_" + id);
            o.addProperty("SONGNAME", c.get("name").getAsString());
            o.addProperty("ALBUMID", String.valueOf(b.get("id").getAsLong()));
            o.addProperty("ARTIST", c.get("artist").getAsString());
            o.addProperty("ALBUM", b.get("name").getAsString());
            o.addProperty("DURATION", String.valueOf(c.get("duration").getAsInt()));
            o.addProperty("track", String.valueOf(id % 1000));
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", list.size());
        o.add("abslist", list);
        return o;
    }

    private JsonObject artistAlbums(Map<String, String> q) {
        JsonArray list = new JsonArray();
        long artistId = parseLong(q.get("artistid"));
        for (JsonObject b : booksOf(artistId)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", b.get("id").getAsLong());
            o.addProperty("name", b.get("name").getAsString());
            o.addProperty("artistid", artistId);
            o.addProperty("artist", artists.get(artistId));
            o.addProperty("img", cover(b));
            o.addProperty("info", b.get("desc").getAsString());
            o.addProperty("musiccnt", b.get("chapters").getAsInt());
            o.addProperty("listencnt", b.get("playCnt").getAsLong());
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", list.size());
        o.add("albumlist", page(list, q, 0));
        return o;
    }

    // --- wapi host: subscribe state, nearby chapters, news ---------------------------------------

    private Reply wapi(String path, Map<String, String> q) throws Exception {
        if (path.endsWith("/collect/status")) {
            boolean in = subscriptions.getOrDefault(q.getOrDefault("uid", ""), Collections.<Long>emptySet())
                    .contains(parseLong(q.get("sourceId")));
            JsonObject o = new JsonObject();
            o.addProperty("code", in ? 200 : -2);
            return json(o);
        }
        if (path.endsWith("/getFmAlbumNearMusic")) {
            long rid = parseLong(q.get("mid"));
            JsonObject b = books.get(rid / 1000);
            JsonArray list = new JsonArray();
            if (b != null) {
                int rn = (int) Math.max(1, parseLong(q.getOrDefault("rn", "20")));
                int mid = (int) (rid % 1000);
                // isContinue 1: the chapters after mid in the list's order, 2: those before it,
                // other values: the chapters around mid; sort 1 is a newest-first list
                boolean newestFirst = "1".equals(q.get("sort"));
                String go = q.getOrDefault("isContinue", "");
                int from = Math.max(1, mid - rn / 2);
                int to = from + rn - 1;
                if ("1".equals(go) != newestFirst && ("1".equals(go) || "2".equals(go))) {
                    from = mid + 1;
                    to = mid + rn;
                } else if ("1".equals(go) || "2".equals(go)) {
                    from = Math.max(1, mid - rn);
                    to = mid - 1;
                }
                to = Math.min(to, b.get("chapters").getAsInt());
                for (int i = from; i <= to; i++) {
                    list.add(chapter(b, newestFirst ? to - (i - from) : i));
                }
            }
            return json(ok(obj("list", list)));
        }
        if (path.endsWith("/news/list")) {
            JsonArray news = new JsonArray();
            for (JsonElement e : catalogue.getAsJsonArray("news")) {
                JsonObject n = new JsonObject();
                n.addProperty("newsId", e.getAsJsonObject().get("id").getAsInt());
                n.addProperty("newsName", e.getAsJsonObject().get("name").getAsString());
                JsonArray list = new JsonArray();
                for (JsonElement id : e.getAsJsonObject().getAsJsonArray("books")) {
                    JsonObject b = books.get(id.getAsLong());
                    JsonObject o = new JsonObject();
                    o.addProperty("id", b.get("id").getAsLong());
                    o.addProperty("name", b.get("name").getAsString());
                    o.addProperty("title", b.get("desc").getAsString());
                    o.addProperty("artist", artists.get(b.get("artistId").getAsLong()));
                    o.addProperty("artistId", b.get("artistId").getAsLong());
                    o.addProperty("pic", cover(b));
                    o.addProperty("playCnt", b.get("playCnt").getAsLong());
                    o.addProperty("songNum", b.get("chapters").getAsInt());
                    o.addProperty("finished", b.get("finished").getAsBoolean() ? 1 : 0);
                    list.add(o);
                }
                n.add("list", list);
                news.add(n);
            }
            JsonObject o = obj("data", obj("list", news));
            return plain(Encodings.newsReply(GSON.toJson(o)));
        }
        return null;
    }

    private Reply likes(Map<String, String> q) {
        String uid = q.getOrDefault("uid", "");
        Set<Long> mine = subscriptions.computeIfAbsent(uid, k -> Collections.synchronizedSet(new LinkedHashSet<Long>()));
        JsonObject o = new JsonObject();
        o.addProperty("result", "ok");
        String type = q.getOrDefault("type", "");
        if ("get_like_list".equals(type)) {
            List<JsonObject> list = new ArrayList<>();
            synchronized (mine) {
                for (Long id : mine) {
                    if (books.containsKey(id)) {
                        list.add(books.get(id));
                    }
                }
            }
            Collections.reverse(list);
            o.addProperty("total", list.size());
            o.add("data", bookBeans(list));
        } else {
            long id = parseLong(q.get("sid"));
            if ("click_like".equals(type)) {
                mine.add(id);
            } else {
                mine.remove(id);
            }
            int n = 0;
            for (Set<Long> s : subscriptions.values()) {
                n += s.contains(id) ? 1 : 0;
            }
            o.addProperty("like_num", n);
        }
        return json(o);
    }

    // --- sign-in ---------------------------------------------------------------------------------

    private Reply qrLogin(String path) throws Exception {
        if (path.equals("/qrlogin/token")) {
            JsonObject o = new JsonObject();
            o.addProperty("ret", 0);
            // The token is the current nanoTime in hex and is not stored. Any token that is polled
            // gets the same five-poll sequence, whether or not this server handed it out, which a
            // real sign-in host would not allow.
            o.addProperty("token", Long.toHexString(System.nanoTime()));
            return json(o);
        }
        String token = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/qrlogin/qrcode/")) {
            return image("qr_" + token);
        }
        // A QR code counts as scanned and confirmed on the phone from the fifth poll on.
        int polls = qrPolls.merge(token, 1, Integer::sum);
        JsonObject o = new JsonObject();
        if (polls < 5) {
            o.addProperty("ret", 1001);
        } else {
            o = user("qr" + token, "扫码用户");
            o.addProperty("ret", 0);
        }
        return plain("callback&&cb(" + GSON.toJson(o) + ");");
    }

    /** The account hosts' replies, for a decoded query (see Encodings). */
    JsonObject account(String path, Map<String, String> p) {
        JsonObject o;
        if (path.endsWith("/send_sms")) {
            o = new JsonObject();
            o.addProperty("tm", p.getOrDefault("tm", ""));
            // No message is sent. The status is 200 whenever the mobile value is a 1 followed by
            // ten digits and 400 otherwise, so no code exists to be checked later.
            boolean phone = p.getOrDefault("mobile", "").matches("1\\d{10}");
            o.addProperty("status", phone ? 200 : 400);
            o.addProperty("msg", phone ? "验证码已发送" : "手机号不正确");
        } else if (path.endsWith("/login_sms")) {
            // Any non-empty code signs the number in, because the code is compared with nothing
            // sent. An empty code gives the fail reply.
            o = p.getOrDefault("code", "").isEmpty() ? fail("验证码错误") : user(p.get("mobile"), p.get("mobile"));
        } else if (path.endsWith("/login_kw")) {
            // Any non-empty user name and password sign in, since the password is checked against
            // no stored account. If either is empty, the reply is the fail reply.
            o = p.getOrDefault("username", "").isEmpty() || p.getOrDefault("password", "").isEmpty()
                    ? fail("账号或密码错误") : user(p.get("username"), p.get("username"));
            if (o.has("uid")) {
                JsonObject info = new JsonObject();
                info.addProperty("name", p.get("username"));
                info.addProperty("password", p.get("password"));
                o.add("userInfo", info);
            }
        } else if (path.endsWith("/auto_login")) {
            // Any non-empty uid is taken as a live session. On both branches the reply's uid is
            // then overwritten with the uid asked for, replacing the one user() derived from the
            // name.
            o = p.getOrDefault("uid", "").isEmpty() ? fail("登录已失效")
                    : user(p.getOrDefault("username", p.get("uid")), p.getOrDefault("username", p.get("uid")));
            o.addProperty("uid", p.get("uid"));
        } else {
            o = new JsonObject();
            o.addProperty("result", "succ");
        }
        return o;
    }

    private JsonObject user(String name, String nick) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "succ");
        // No account is stored. The uid is 10000 plus the absolute remainder of the name's hash by
        // 90000, so it lies in 10000..99999 and the same name always gets the same uid. Two names
        // whose remainders agree share a uid.
        o.addProperty("uid", String.valueOf(10000 + Math.abs(name.hashCode() % 90000)));
        o.addProperty("sid", Long.toHexString(name.hashCode() * 31L + 7));
        o.addProperty("name", name);
        o.addProperty("nickName", nick);
        o.addProperty("avatar", "http://img.audioapp.example/img/avatar.png");
        o.addProperty("isNewUser", false);
        return o;
    }

    /** The reply of a server that failed inside: a status code other than 200. */
    private static JsonObject failure() {
        JsonObject o = new JsonObject();
        o.addProperty("code", 500);
        o.addProperty("msg", "服务器内部错误");
        return o;
    }

    private static JsonObject fail(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "fail");
        o.addProperty("msg", msg);
        return o;
    }

    // --- billing: unpaid unless a test granted VIP -----------------------------------------------

    private Reply pay(Map<String, String> q) {
        String op = q.getOrDefault("op", "");
        JsonObject o = new JsonObject();
        o.addProperty("result", "ok");
        o.addProperty("timestamp", System.currentTimeMillis() / 1000);
        if ("policy".equals(op)) {
            JsonArray albums = new JsonArray();
            for (String id : q.getOrDefault("albumids", "").split(",")) {
                JsonObject b = book(id);
                if (b == null) {
                    continue;
                }
                JsonObject a = new JsonObject();
                a.addProperty("albumid", b.get("id").getAsLong());
                a.addProperty("name", b.get("name").getAsString());
                a.add("songList", new JsonArray());
                JsonArray rules = new JsonArray();
                JsonObject rule = new JsonObject();
                rule.addProperty("pid", b.get("id").getAsLong());
                rule.addProperty("policy", b.get("policy").getAsInt());
                rule.addProperty("price", b.get("price").getAsInt());
                rules.add(rule);
                a.add("albumPayRules", rules);
                albums.add(a);
            }
            o.add("albums", albums);
        } else if ("getvip".equals(op)) {
            JsonObject packs = new JsonObject();
            Long end = vipEnds.get(q.getOrDefault("uid", ""));
            packs.addProperty("end", end == null ? 0 : end);
            packs.addProperty("type", end == null ? 0 : 1);
            o.add("packs", packs);
        } else if ("getids".equals(op)) {
            JsonArray albums = new JsonArray();
            JsonObject b = book(q.get("albumids"));
            if (b != null) {
                JsonObject a = new JsonObject();
                a.addProperty("id", b.get("id").getAsLong());
                JsonArray songs = new JsonArray();
                for (int i = 1; i <= b.get("chapters").getAsInt(); i++) {
                    songs.add(b.get("id").getAsLong() * 1000 + i);
                }
                a.add("songs", songs);
                albums.add(a);
            }
            o.add("albums", albums);
        } else {
            // op=query: per-chapter rights, by chapter ids or by a whole book
            String uid = q.getOrDefault("uid", "");
            boolean vip = vipEnds.getOrDefault(uid, 0L) > System.currentTimeMillis() / 1000;
            List<Long> rids = new ArrayList<>();
            for (String id : q.getOrDefault("ids", "").split(",")) {
                if (!id.isEmpty()) {
                    rids.add(parseLong(id));
                }
            }
            for (String id : q.getOrDefault("albumids", "").split(",")) {
                JsonObject b = book(id);
                for (int i = 1; b != null && i <= b.get("chapters").getAsInt(); i++) {
                    rids.add(b.get("id").getAsLong() * 1000 + i);
                }
            }
            JsonObject songs = new JsonObject();
            for (long rid : rids) {
                JsonObject b = books.get(rid / 1000);
                if (b == null) {
                    continue;
                }
                boolean free = rid % 1000 <= b.get("free").getAsInt();
                // Rights come only from the book's free count and from an unexpired VIP end on a
                // policy-4 book. A purchase stored by recordPurchase shows up in the order list
                // and the bought query, but it does not set playright or downright here.
                boolean allowed = free || (vip && b.get("policy").getAsInt() == 4);
                JsonObject info = new JsonObject();
                info.addProperty("limitfree", 0);
                // playable/downable: the chapter may be had at all (no copyright block);
                // playright/downright: this user may have it now
                info.addProperty("playable", 1);
                info.addProperty("downable", 1);
                info.addProperty("playright", allowed ? 1 : 0);
                info.addProperty("downright", allowed ? 1 : 0);
                // -1 marks a free chapter, which the app then plays from its download unchecked
                info.addProperty("policytype", free ? -1 : b.get("policy").getAsInt());
                JsonObject s = new JsonObject();
                s.addProperty("id", rid);
                s.add("info", info);
                songs.add(String.valueOf(rid), s);
            }
            o.add("songs", songs);
        }
        return json(o);
    }

    // --- helpers ---------------------------------------------------------------------------------

    private JsonObject book(String id) {
        return books.get(parseLong(id));
    }

    private List<JsonObject> booksOf(long artistId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : books.values()) {
            if (b.get("artistId").getAsLong() == artistId) {
                list.add(b);
            }
        }
        return list;
    }

    private String classifyName(JsonObject b) {
        for (JsonElement c : catalogue.getAsJsonArray("categories")) {
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("classifies")) {
                if (s.getAsJsonObject().get("id").getAsInt() == b.get("classifyId").getAsInt()) {
                    return s.getAsJsonObject().get("name").getAsString();
                }
            }
        }
        return "";
    }

    /** The filter value ids a book has: its state (101 serial, 102 finished) and fee (201, 202). */
    private static Set<String> attributes(JsonObject b) {
        Set<String> s = new LinkedHashSet<>();
        s.add(b.get("finished").getAsBoolean() ? "102" : "101");
        s.add(b.get("policy").getAsInt() == 0 ? "201" : "202");
        return s;
    }

    /** Sort tag 2 = most played, 3 = newest; other tags keep the catalogue's order. */
    private static void sort(List<JsonObject> list, String tag) {
        if ("2".equals(tag)) {
            list.sort(Comparator.comparingLong((JsonObject b) -> b.get("playCnt").getAsLong()).reversed());
        } else if ("3".equals(tag)) {
            list.sort(Comparator.comparingInt((JsonObject b) -> b.get("updated").getAsInt()).reversed());
        }
    }

    private JsonArray bookBeans(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject b : list) {
            JsonObject o = new JsonObject();
            o.addProperty("albumId", b.get("id").getAsLong());
            o.addProperty("albumName", b.get("name").getAsString());
            o.addProperty("title", b.get("desc").getAsString());
            o.addProperty("artistName", artists.get(b.get("artistId").getAsLong()));
            o.addProperty("artistid", b.get("artistId").getAsLong());
            o.addProperty("songNum", b.get("chapters").getAsInt());
            o.addProperty("playCnt", b.get("playCnt").getAsLong());
            o.addProperty("coverImg", cover(b));
            o.addProperty("img", cover(b));
            o.addProperty("upstatus", b.get("finished").getAsBoolean() ? 1 : 0);
            o.addProperty("desc", b.get("desc").getAsString());
            a.add(o);
        }
        return a;
    }

    private static String cover(JsonObject b) {
        return "http://img.audioapp.example/img/cover_" + b.get("id").getAsLong() + ".png";
    }

    /** One page of a list: pn counts from firstPage, rn is the page size. */
    private static JsonArray page(JsonArray all, Map<String, String> q, int firstPage) {
        int rn = (int) parseLong(q.getOrDefault("rn", String.valueOf(all.size())));
        int pn = (int) parseLong(q.getOrDefault("pn", String.valueOf(firstPage))) - firstPage;
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, pn * rn); i < all.size() && i < (pn + 1) * rn; i++) {
            out.add(all.get(i));
        }
        return out;
    }

    /** A small solid image whose colour follows its name, so that covers tell apart. */
    private static Reply image(String name) throws IOException {
        // Covers, avatars, classify icons and QR codes are all this 120 by 120 square of one
        // colour. Its hue is the low eight bits of the name's hash divided by 255, so no picture
        // and no scannable code is drawn.
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        g.fillRect(0, 0, 120, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply("image/png", out.toByteArray());
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.add("data", data);
        return o;
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonElement text(String s) {
        return new com.google.gson.JsonPrimitive(s);
    }

    /** The tags stored for the asking appuid, as ",1,4," (",," when none). */
    private String chosenTags(Map<String, String> q) {
        return "," + hobbyChoices.getOrDefault(q.getOrDefault("appuid", ""), "") + ",";
    }

    /** Whether the book carries one of the tags in chosen (",1,4," style). */
    private static boolean ofTags(JsonObject book, String chosen) {
        for (JsonElement tag : book.getAsJsonArray("hobbies")) {
            if (chosen.contains("," + tag.getAsInt() + ",")) {
                return true;
            }
        }
        return false;
    }

    /** Whether dotted version a is newer than b ("1.10" is newer than "1.9"). */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long d = (i < x.length ? parseLong(x[i]) : 0) - (i < y.length ? parseLong(y[i]) : 0);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String v = part.substring(eq + 1);
            try {
                // Base64 values travel unencoded, so a raw '+' stays a '+'
                v = URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
            } catch (Exception e) {
                // keep the raw value
            }
            m.put(part.substring(0, eq), v);
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Reply json(JsonObject o) {
        return new Reply("application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply plain(String s) {
        return new Reply("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    static final class Reply {
        final String type;
        final byte[] body;

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }
}
