/*
 * Builds the JSON body of an ad request and turns the server's JSON ad list into AdEntity objects.
 * buildRequest puts together a random request id, the site block (the caller's AdSiteEntity or a
 * default position), and app, device, user and version blocks. parseAds walks the response array,
 * and its private helpers fill in media, companion images and lyric for each ad. Errors in the
 * response go to one static callback, errorCallback, which parseAds or setErrorCallback set and
 * every helper reads through notifyError. Because that callback is shared static state, parses
 * running at the same time report to whichever callback was set last.
 */
package cn.zenrevik.tingshucar.ad;

import android.os.Build;
import android.text.TextUtils;

import cn.zenrevik.base.util.CopyrightInfo;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.KwLocationClient;
import cn.zenrevik.tingshucar.ad.entity.AdEntity;
import cn.zenrevik.tingshucar.ad.entity.AdImgEntity;
import cn.zenrevik.tingshucar.ad.entity.AdLyricEntity;
import cn.zenrevik.tingshucar.ad.entity.AdSiteEntity;
import cn.zenrevik.tingshucar.ad.entity.MediaFilesEntity;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.UserInfo;
import com.zenrevik.tskit.utils.NetworkStateUtil;
import com.zenrevik.tskit.utils.crypt.MD5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdJsonParse {

    /**
     * Shared by every parse helper through notifyError; when it is null, parse problems are
     * dropped silently.
     */
    private static TencentAdController.IAdCallbackError errorCallback;

    /**
     * Shortcut for a request with the default site block (default position id, one ad).
     */
    public static String buildRequest() {
        return buildRequest(null);
    }

    /**
     * Builds the full request JSON as a string. A JSONException is only printed, so the caller
     * still gets the fields that were added before the failure.
     */
    public static String buildRequest(AdSiteEntity siteEntity) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", generateRandomId());
            if (siteEntity == null) {
                obj.put("site", buildDefaultSiteJson());
            } else {
                obj.put("site", buildSiteJson(siteEntity));
            }
            obj.put("app", buildAppJson());
            obj.put("device", buildDeviceJson());
            obj.put("user", buildUserJson());
            obj.put("version", "1.1.0.0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Stores cb as the shared error callback first, so that each helper called below reports
     * through it. It returns one AdEntity for each array element that has an "InLine" object, in
     * array order. Elements without one are skipped and reported, so the list can be shorter than
     * the array or empty. A non-object element makes getJSONObject throw.
     */
    public static List<AdEntity> parseAds(JSONArray jsonArray, TencentAdController.IAdCallbackError cb) throws JSONException {

        errorCallback = cb;

        List<AdEntity> retList = new ArrayList<AdEntity>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject ads = jsonArray.getJSONObject(i);
            JSONObject inLine = ads.optJSONObject("InLine");
            if (inLine == null) {
                notifyError();
                continue;
            }
            // optInt gives 0 when "Id" is missing, so such ads get adId "0" and adKey 0.
            int id = ads.optInt("Id");
            int campaignId = ads.optInt("CampaignId");

            AdEntity entity = new AdEntity();
            entity.adId = String.valueOf(id);
            entity.adKey = id;
            entity.campaignId = campaignId;
            entity.adName = inLine.optString("AdTitle");
            entity.advertiser = inLine.optString("Advertiser");
            entity.description = inLine.optString("Description");
            // The server sends seconds and the entity stores milliseconds, so an Effective value
            // of 60 becomes 60000.
            entity.startTime = inLine.optLong("Effective") * 1000;
            entity.endTime = inLine.optLong("Expires") * 1000;
            entity.error = inLine.optString("Error");
            // 音频
            entity.mediaFiles = parseMediaFiles(ads);
            // 图片
            Map<String, AdImgEntity> companionAds = parseCompanionAds(ads);
            // The companion map is keyed by each companion's AdSlotID; only the "splash" and
            // "songcover" slots are used, and each is null if absent.
            entity.clickImg = companionAds.get("splash");
            entity.songCover = companionAds.get("songcover");
            entity.lyric = parseLyric(ads);

            retList.add(entity);
        }
        return retList;
    }

    /**
     * Returns an empty map when "CompanionAds" or its "Companion" array is missing or empty, so
     * callers never get null. If two companions share an AdSlotID, the later one replaces the
     * earlier.
     */
    private static Map<String, AdImgEntity> parseCompanionAds(JSONObject ads) {
        HashMap<String, AdImgEntity> retMap = new HashMap<>();

        JSONObject obj = ads.optJSONObject("CompanionAds");
        if (obj == null) {
            return retMap;
        }
        // The parent's "Required" value is copied into every companion entity.
        String required = obj.optString("Required");
        JSONArray array = obj.optJSONArray("Companion");
        if (array == null || array.length() == 0) {
            return retMap;
        }
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject optObj = array.optJSONObject(i);
            String adSlotID = optObj.optString("AdSlotID");
            AdImgEntity entity = new AdImgEntity();
            entity.required = required;
            fillImgEntity(entity, optObj);
            retMap.put(adSlotID, entity);
        }
        return retMap;
    }

    public static void setErrorCallback(TencentAdController.IAdCallbackError cb) {
        errorCallback = cb;
    }

    /**
     * Copies the image, tracking and skip fields from one companion or icon object into entity.
     * Only the click fields depend on "Clicks". When it is missing, the error is reported and
     * those fields keep their defaults, while everything set above stays filled.
     */
    private static void fillImgEntity(AdImgEntity entity, JSONObject optObj) {
        entity.adSlotId = optObj.optString("AdSlotID");
        entity.width = optObj.optInt("Width");
        entity.height = optObj.optInt("Height");
        entity.imageUrl = optObj.optString("StaticResource");
        entity.text = optObj.optString("AltText");
        entity.trackUrl = optObj.optString("TrackingEvents");
        entity.impressUrl = optObj.optString("ThirdPartyTracking");
        entity.delaySec = optObj.optInt("Duration");
        entity.skipStartSec = optObj.optInt("Skipoffset");
        entity.skipText = optObj.optString("SkipText");
        // The server gives seconds and the entity stores milliseconds: with no "HeapStayPeriod"
        // the default is 300 s, stored as 300000 ms.
        entity.showDuration = optObj.optInt("HeapStayPeriod", 300) * 1000;//默认300秒=5min
        JSONObject clicks = optObj.optJSONObject("Clicks");
        if (clicks == null) {
            //不应该不存在
            notifyError();
            return;
        }
        entity.clickUrl = clicks.optString("ClickThrough");
        entity.clickPicUrl = clicks.optString("ClickPicUrl");
        entity.clickLogUrl = clicks.optString("ClickTracking");
        entity.clickThirdUrl = clicks.optString("ThirdPartyTracking");
    }

    /**
     * Assumes ads has an "InLine" object, which parseAds checks before calling. Only the first
     * creative and its first media file are read. Any missing level is reported and gives null, so
     * AdEntity.mediaFiles can be null.
     */
    private static MediaFilesEntity parseMediaFiles(JSONObject ads) throws JSONException {
        JSONObject inLine = ads.optJSONObject("InLine");
        JSONArray creatives = inLine.optJSONArray("Creatives");
        if (creatives == null || creatives.length() == 0) {
            notifyError();
            return null;
        }
        JSONObject obj = creatives.optJSONObject(0);
        if (obj == null) {
            notifyError();
            return null;
        }
        JSONArray mediaFiles = obj.optJSONArray("MediaFiles");
        if (mediaFiles == null || mediaFiles.length() == 0) {
            notifyError();
            return null;
        }
        JSONObject mediaFileObj = mediaFiles.optJSONObject(0);
        if (mediaFileObj == null) {
            notifyError();
            return null;
        }
        MediaFilesEntity entity = new MediaFilesEntity();
        entity.id = mediaFileObj.optInt("Id");
        entity.bitrate = mediaFileObj.optInt("Bitrate");
        entity.url = mediaFileObj.optString("StaticResource");
        // creative
        entity.duration = obj.optInt("Duration");
        entity.skipOffset = obj.optInt("Skipoffset", 5);
        entity.trackingEvents = obj.optString("TrackingEvents");
        entity.thirdPartyTracking = obj.optString("ThirdPartyTracking");
        // Icon
        JSONArray iconArray = obj.optJSONArray("Icons");
        if (iconArray == null || iconArray.length() == 0) {
            entity.icon = null;
        } else {
            // getJSONObject throws if the first icon is not an object, and the JSONException goes
            // up through parseAds.
            JSONObject iconObj = iconArray.getJSONObject(0);//Icon内容简单 统一用AdImgEntity解析
            fillImgEntity(entity.icon, iconObj);
        }
        // A missing "Clicks" is reported, but the entity is still returned with its media and
        // creative fields set.
        JSONObject clicks = obj.optJSONObject("Clicks");
        if (clicks == null) {
            notifyError();
            return entity;
        }
        //非VideoClicks
        entity.clickThrough = clicks.optString("ClickThrough");
        entity.clickTracking = clicks.optString("ClickTracking");
        return entity;
    }

    /**
     * Leaves out tab and subtab when they are empty. posid and adcnt are always sent, and content
     * and playList only when present.
     */
    private static JSONObject buildSiteJson(AdSiteEntity site) throws JSONException {
        JSONObject obj = new JSONObject();
        if (!TextUtils.isEmpty(site.tab)) {
            obj.putOpt("tab", site.tab);
        }
        if (!TextUtils.isEmpty(site.subTab)) {
            obj.putOpt("subtab", site.subTab);
        }
        obj.putOpt("posid", site.posId);
        obj.putOpt("adcnt", site.adCount);
        if (site.books != null && site.books.size() > 0) {
            JSONArray arr = new JSONArray();
            // sequence is the index in site.books, so null books are skipped and leave gaps: with
            // [a, null, b], b is sent with sequence 2.
            for (int i = 0; i < site.books.size(); i++) {
                BookBean content = site.books.get(i);
                if (content != null) {
                    JSONObject tmp = new JSONObject();
                    tmp.putOpt("id", content.mBookId);
                    tmp.putOpt("sequence", i);
                    tmp.putOpt("title", content.mTitle);
                    tmp.putOpt("artist", content.mArtist);
                    tmp.putOpt("album", content.mName);
                    tmp.putOpt("livestream", 0);//默认0
                    arr.put(tmp);
                }
            }
            obj.putOpt("content", arr);
        }
        if (site.playList != null) {
            JSONObject playList = new JSONObject();
            JSONObject page = new JSONObject();
            playList.putOpt("id", site.playList.id);
            playList.putOpt("name", site.playList.name);
            page.putOpt("sequence", site.playList.sequence);
            page.putOpt("begin", site.playList.begin);
            page.putOpt("end", site.playList.end);
            playList.putOpt("page", page);
            obj.putOpt("playList", playList);
        }
        return obj;
    }

    /**
     * Called once for each problem found, so one bad response can fire the callback several times.
     */
    private static void notifyError() {
        if (errorCallback != null) {
            errorCallback.onError();
        }
    }

    /**
     * The fallback of null makes a missing "Lyric" key give null instead of an empty string. Any
     * URL ending in "lrc" is typed LRC, and all others TXT.
     */
    private static AdLyricEntity parseLyric(JSONObject ads) {
        String lyric = ads.optJSONObject("InLine").optString("Lyric", null);
        if (lyric == null) {
            return null;
        }
        AdLyricEntity entity = new AdLyricEntity();
        entity.url = lyric;
        entity.type = lyric.endsWith("lrc") ? AdLyricEntity.LyricsType.LRC : AdLyricEntity.LyricsType.TXT;
        return entity;
    }

    /**
     * A UUID string with its dashes removed has 32 hex characters, so this returns its first 16.
     */
    private static String generateRandomId() {
        String uuidStr = UUID.randomUUID().toString();
        StringBuilder sb = new StringBuilder(uuidStr.replace("-", ""));
        int delta = sb.length() - 16;
        if (delta > 0) {
            return sb.substring(0, 16);
        }
        for (int i = 0; i < -delta; i++) {
            sb.append((char) (Math.random() * 26 + 'a'));
        }
        return sb.toString();
    }

    /**
     * Logged-out users are sent with the device id, login=false and memberLevel 0. Logged-in users
     * get their user id, login=true, an idType mapped from the login type, and memberLevel 2 for
     * VIP or 1 otherwise.
     */
    private static JSONObject buildUserJson() throws JSONException {
        int memberLevel;
        JSONObject obj = new JSONObject();
        UserInfo info = KwTsApi.getTsUserInfo();
        if (info.getLoginStatus() == 0) {
            obj.putOpt("id", DeviceUtils.getDeviceId());
            obj.putOpt("login", false);
            memberLevel = 0;
        } else {
            obj.putOpt("id", String.valueOf(info.getUserId()));
            obj.putOpt("login", true);
            int loginType = info.getLoginType();
            // Mapping: LOGIN_TYPE_LOGIN_3RD_QQ→1, LOGIN_TYPE_LOGIN_MOBILE→6,
            // LOGIN_TYPE_LOGIN_3RD_WX→2, any other login type→3.
            obj.putOpt("idType", UserInfo.LOGIN_TYPE_LOGIN_3RD_QQ == loginType ? 1 : UserInfo.LOGIN_TYPE_LOGIN_MOBILE == loginType ? 6 : UserInfo.LOGIN_TYPE_LOGIN_3RD_WX == loginType ? 2 : 3);
            memberLevel = KwTsApi.getTsVipInfo().isVip() ? 2 : 1;
        }
        obj.putOpt("memberLevel", memberLevel);
        return obj;
    }

    private static JSONObject buildDeviceJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.putOpt("geo", buildGeoJson());
        String clientIp;
        if (CopyrightInfo.CLIENT_IP != null && CopyrightInfo.CLIENT_IP.length() > 0) {
            clientIp = CopyrightInfo.CLIENT_IP;
        } else {
            clientIp = ConfMgr.getString("appconfig", "ipdomian_client_ip", "");
        }
        obj.putOpt("ip", clientIp);
        obj.putOpt("devicetype", 1);
        obj.putOpt("make", Build.BRAND);
        obj.putOpt("model", "car");
        obj.putOpt("os", "android");
        obj.putOpt("osv", Build.VERSION.RELEASE);
        obj.putOpt("hwv", Build.HARDWARE);
        int width;
        // In the vertical branch, h takes DeviceUtils.WIDTH and w takes DeviceUtils.HEIGHT. In the
        // other branch the two are sent as named.
        if (DeviceUtils.isVertical()) {
            obj.putOpt("h", DeviceUtils.WIDTH);
            width = DeviceUtils.HEIGHT;
        } else {
            obj.putOpt("h", DeviceUtils.HEIGHT);
            width = DeviceUtils.WIDTH;
        }
        obj.putOpt("w", width);
        obj.putOpt("ppi", DeviceUtils.DENSITY_DPI);
        obj.putOpt("carrier", NetworkStateUtil.getSpeedLevel());
        String netWorkType = NetworkStateUtil.getNetworkTypeName();
        int conType;
        // Maps the network name to a code: WIFI→2, 2G→4, 3G→5, 4G→6, anything else (including
        // unknown) →0. The code is sent as a string.
        if ("WIFI".equals(netWorkType)) {
            conType = 2;
        } else {
            if ("2G".equals(netWorkType)) {
                conType = 4;
            } else if ("3G".equals(netWorkType)) {
                conType = 5;
            } else if ("4G".equals(netWorkType)) {
                conType = 6;
            } else {
                conType = 0;
            }
        }
        obj.putOpt("connectiontype", String.valueOf(conType));
        // putOpt skips null values, so with no device id the "imei" key is left out instead of
        // being sent as null.
        obj.putOpt("imei", DeviceUtils.DEVICE_ID == null ? null : MD5.md5Hex(DeviceUtils.DEVICE_ID));
        obj.putOpt("mac", MD5.md5Hex(NetworkStateUtil.getMacAddress()));

        return obj;
    }

    /**
     * Returns an empty object when there is no location client, no recorded location, or a
     * location within 1e-6 degrees of 0 in both latitude and longitude. A point is skipped only
     * when both are near zero.
     */
    private static JSONObject buildGeoJson() throws JSONException {
        JSONObject obj = new JSONObject();
        KwLocationClient client = KwLocationClient.getInstance();
        if (client != null) {
            KwLocationClient.KwLocation loc = client.getLocation4Record();
            if (loc != null) {
                double lat = loc.getLatitude();
                double lng = loc.getLongitude();
                // skip a location that is still at 0/0
                if (Math.abs(lat) >= 1E-6 || Math.abs(lng) >= 1E-6) {
                    obj.putOpt("lat", lat);
                    obj.putOpt("lon", lng);
                    obj.putOpt("type", 1);
                    obj.putOpt("accuracy", 1000);
                    obj.putOpt("lastfix", loc.getRecordTime());
                    obj.putOpt("country", loc.getCountry());
                    obj.putOpt("city", loc.getAreaCityCode());
                }
            }
        }
        return obj;
    }

    private static JSONObject buildAppJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.putOpt("name", "sampleapp");
        obj.putOpt("ver", "1.1.0.0");
        obj.putOpt("channel", "B_partner_vh");
        obj.putOpt("installType", 2);
        return obj;
    }

    /**
     * Used when buildRequest gets no site: a fixed position id and a count of one ad.
     */
    private static JSONObject buildDefaultSiteJson() throws JSONException {
        JSONObject obj = new JSONObject();
        // default ad position id
        obj.putOpt("posid", 8228370096438724391L);
        obj.putOpt("adcnt", 1);
        return obj;
    }
}
