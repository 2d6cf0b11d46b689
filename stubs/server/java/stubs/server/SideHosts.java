package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Part of the content server stand-in: the hosts around the content. The ad server (ad-server
 * host: POST Request=&lt;json&gt; to /access, the ads of the catalogue with their audio, images and
 * landing pages, and the tracking events of the ad hosts), the service-log host (log host: the
 * Base64 log text is decoded and kept), the crash-log upload (/uparcrash.lct, kept, answered "ok")
 * and the web pages of the h5app host (plain HTML; billing is not rebuilt, so a pay page never
 * pays). What arrived is kept for the tests to read.
 */
public final class SideHosts {
    private final JsonArray ads;
    private volatile long onlyAd = -1;
    private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> crashes = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> adEvents = Collections.synchronizedList(new ArrayList<String>());

    SideHosts(JsonArray ads) {
        this.ads = ads == null ? new JsonArray() : ads;
    }

    /** Test hook: from now on only this ad of the catalogue is running (-1: all of them). */
    public void onlyAd(long id) {
        onlyAd = id;
    }

    /** The service-log records received, decoded. */
    public List<String> logs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    /** The crash-log files uploaded. */
    public List<String> crashes() {
        synchronized (crashes) {
            return new ArrayList<>(crashes);
        }
    }

    /** The ad tracking requests received, as "path?query". */
    public List<String> adEvents() {
        synchronized (adEvents) {
            return new ArrayList<>(adEvents);
        }
    }

    static boolean serves(String host, String path) {
        if (host == null) {
            return false;
        }
        if (path.endsWith(".png") || path.endsWith(".jpg")) {
            return false;
        }
        return host.startsWith("ad-server.") || host.startsWith("ad.") || host.startsWith("log.")
                || host.startsWith("h5app.") || path.endsWith("/uparcrash.lct");
    }

    ContentServer.Reply reply(String host, String path, String rawQuery, Map<String, String> q, byte[] body) {
        if (path.endsWith("/uparcrash.lct")) {
            crashes.add(new String(body, StandardCharsets.UTF_8));
            return text("text/plain", "ok");
        }
        if (host.startsWith("log.")) {
            String text = new String(body, StandardCharsets.US_ASCII).trim();
            try {
                logs.add(new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                return null;
            }
            return text("text/plain", "ok");
        }
        if (host.startsWith("h5app.")) {
            String title = path.contains("vip") ? "会员中心" : path.contains("gift") ? "活动中心" : "购买";
            return text("text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>"
                    + title + "</h1><p>" + rawQuery.replace("<", "&lt;") + "</p></body></html>");
        }
        if (path.equals("/access")) {
            return text("application/json; charset=utf-8", access(q.get("Request")).toString());
        }
        if (path.startsWith("/res/") && path.endsWith(".wav")) {
            JsonObject ad = ad(path.substring(5, path.length() - 4));
            return ad == null ? null : new ContentServer.Reply("audio/wav", AudioHost.wav(ad.get("seconds").getAsInt()));
        }
        if (path.startsWith("/landing/")) {
            JsonObject ad = ad(path.substring(9).replace(".html", ""));
            return ad == null ? null : text("text/html; charset=utf-8", "<html><body><h1>"
                    + ad.get("title").getAsString() + "</h1></body></html>");
        }
        if (path.contains("/track")) {
            adEvents.add(path + (rawQuery.isEmpty() ? "" : "?" + rawQuery));
            return text("text/plain", "ok");
        }
        return null;
    }

    /** The answer to an ad request: the running ads of the catalogue, as many as the site asks for. */
    private JsonObject access(String request) {
        JsonObject o = new JsonObject();
        long now = System.currentTimeMillis() / 1000;
        int count = 1;
        if (request != null) {
            JsonObject req = new JsonParser().parse(request).getAsJsonObject();
            JsonObject site = req.getAsJsonObject("site");
            if (site != null && site.has("adcnt")) {
                count = site.get("adcnt").getAsInt();
            }
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : ads) {
            JsonObject ad = e.getAsJsonObject();
            if (list.size() < count && (onlyAd < 0 || onlyAd == ad.get("id").getAsLong())) {
                list.add(inLineAd(ad, now));
            }
        }
        o.addProperty("RetCode", 0);
        o.addProperty("CurrentTime", now);
        o.addProperty("FrequencyControlPeriod", 0);
        if (list.size() == 0) {
            o.addProperty("Error", "no ad");
        }
        o.add("Ad", list);
        return o;
    }

    /**
     * One ad in the reply's shape, running since an hour ago for thirty days: its audio (seconds
     * long) with an icon for the time after the splash, and its splash image (showSeconds long).
     */
    private static JsonObject inLineAd(JsonObject ad, long now) {
        String id = ad.get("id").getAsString();
        String base = "http://ad-server.example";
        String track = base + "/track?ad=" + id;
        JsonObject clicks = new JsonObject();
        clicks.addProperty("ClickThrough", ad.get("landing").getAsString());
        clicks.addProperty("ClickPicUrl", ad.get("picture").getAsString());
        clicks.addProperty("ClickTracking", track + "&event=click");
        clicks.addProperty("ThirdPartyTracking", "");

        JsonObject media = new JsonObject();
        media.addProperty("Id", ad.get("id").getAsInt());
        media.addProperty("Bitrate", 8);
        media.addProperty("StaticResource", base + "/res/" + id + ".wav");
        JsonObject icon = new JsonObject();
        icon.addProperty("AdSlotID", "icon");
        icon.addProperty("StaticResource", base + "/res/" + id + "_icon.png");
        icon.addProperty("AltText", ad.get("title").getAsString());
        icon.addProperty("TrackingEvents", track + "&slot=icon");
        icon.addProperty("HeapStayPeriod", 300);
        icon.add("Clicks", clicks);
        JsonObject creative = new JsonObject();
        creative.add("MediaFiles", array(media));
        creative.addProperty("Duration", ad.get("seconds").getAsInt());
        creative.addProperty("Skipoffset", ad.get("skipAfter").getAsInt());
        creative.addProperty("TrackingEvents", track + "&slot=audio");
        creative.addProperty("ThirdPartyTracking", "");
        creative.add("Icons", array(icon));
        creative.add("Clicks", clicks);

        JsonObject inLine = new JsonObject();
        inLine.addProperty("AdTitle", ad.get("title").getAsString());
        inLine.addProperty("Advertiser", ad.get("advertiser").getAsString());
        inLine.addProperty("Description", ad.get("title").getAsString());
        inLine.addProperty("Effective", now - 3600);
        inLine.addProperty("Expires", now + 30 * 86400);
        inLine.add("Creatives", array(creative));

        JsonObject splash = new JsonObject();
        splash.addProperty("AdSlotID", "splash");
        splash.addProperty("Width", 720);
        splash.addProperty("Height", 720);
        splash.addProperty("StaticResource", base + "/res/" + id + ".png");
        splash.addProperty("AltText", ad.get("title").getAsString());
        splash.addProperty("TrackingEvents", track + "&slot=splash");
        splash.addProperty("ThirdPartyTracking", "");
        splash.addProperty("Duration", ad.get("showSeconds").getAsInt());
        splash.addProperty("Skipoffset", ad.get("skipAfter").getAsInt());
        splash.addProperty("SkipText", "跳过");
        splash.add("Clicks", clicks);
        JsonObject companions = new JsonObject();
        companions.addProperty("Required", "all");
        companions.add("Companion", array(splash));

        JsonObject o = new JsonObject();
        o.addProperty("Id", ad.get("id").getAsInt());
        o.addProperty("CampaignId", ad.get("id").getAsInt() / 10);
        o.add("InLine", inLine);
        o.add("CompanionAds", companions);
        return o;
    }

    private JsonObject ad(String id) {
        for (JsonElement e : ads) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray array(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static ContentServer.Reply text(String type, String s) {
        return new ContentServer.Reply(type, s.getBytes(StandardCharsets.UTF_8));
    }
}
