/*
 * Builds the request URLs the audiobook client sends to its backend services, covering the
 * catalogue, search, charts, chapters, purchases, VIP status, favorites, account login, QR-code
 * login, logging and update checks. Most builders start from one of the static host fields and
 * append a shared parameter block: baseParams (device and product fields, partly cached),
 * commonQueryParams (device, package and signature fields ending in '&') or userParams (cached uid
 * and version). They then add endpoint fields read from a param object, from KwTsApi's current
 * user or from ConfMgr. Several endpoints send their query encoded: keyed Base64, a native cipher
 * followed by Base64, DES through encryptParams, or DES to hex with an MD5 signature. The only
 * state shared across calls is the cached parameter strings and the public host fields.
 */
package com.zenrevik.tskit.utils;

import android.os.Build;
import android.text.TextUtils;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.global.DeviceInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.UserInfo;
import com.zenrevik.tskit.open.param.ArtistBookParam;
import com.zenrevik.tskit.open.param.BillboardParam;
import com.zenrevik.tskit.open.param.BookInfoParam;
import com.zenrevik.tskit.open.param.BooksByFilterParam;
import com.zenrevik.tskit.open.param.BoughtChapterIdParam;
import com.zenrevik.tskit.open.param.BoughtListParam;
import com.zenrevik.tskit.open.param.CarRecommendParam;
import com.zenrevik.tskit.open.param.ChapterListByIdsParam;
import com.zenrevik.tskit.open.param.ChapterListParam;
import com.zenrevik.tskit.open.param.ChargeInfoParam;
import com.zenrevik.tskit.open.param.CheckQrCodeLoginParam;
import com.zenrevik.tskit.open.param.FilterParam;
import com.zenrevik.tskit.open.param.GetQRImgParam;
import com.zenrevik.tskit.open.param.IsSubscribeParam;
import com.zenrevik.tskit.open.param.LoginByPassWordParam;
import com.zenrevik.tskit.open.param.LoginByVerifyCodeParam;
import com.zenrevik.tskit.open.param.NearOfTheChapterParam;
import com.zenrevik.tskit.open.param.OrderInfoParam;
import com.zenrevik.tskit.open.param.RankParam;
import com.zenrevik.tskit.open.param.SearchHotWordParam;
import com.zenrevik.tskit.open.param.SearchTipParam;
import com.zenrevik.tskit.open.param.SearchedWordParam;
import com.zenrevik.tskit.open.param.SubscribeListParam;
import com.zenrevik.tskit.open.param.SubscribeParam;
import com.zenrevik.tskit.open.param.VerifyCodeParam;
import com.zenrevik.tskit.open.param.VipInfoParam;
import com.zenrevik.tskit.utils.crypt.Base64Coder;
import com.zenrevik.tskit.utils.crypt.DES;
import com.zenrevik.tskit.utils.crypt.KeyToolJNI;
import com.zenrevik.tskit.utils.crypt.KuwoDES;
import com.zenrevik.tskit.utils.crypt.MD5;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Stateless apart from its static fields, so every method can be called from anywhere without an
 * instance; the public host fields are mutable, and reassigning one changes every URL built
 * afterwards that reads it.
 */
public class UrlManagerUtils {

    public static String iServerUrl = "http://i.audioapp.example";
    public static String arServerUrl = "http://ar.i.audioapp.example";

    /**
     * Evaluated once during class initialization. At that point useHttps has not yet been assigned
     * and still holds its default false, so the scheme is fixed as plain http for the life of the
     * class regardless of later flag values.
     */
    public static String tingshuUrl = "http" + getHttpsSuffix() + "://tingshu.audioapp.example";

    public static String testBabyUrl = "http://test.baby.audioapp.example";

    /**
     * 基础数据的域名
     */
    public static String mobileBaseDataUrl = "http://mobilebasedata.audioapp.example";
    public static String mobiUrl = "http://mobi.audioapp.example";
    public static String wapiUrl = "http://wapi.audioapp.example";
    public static String mockUrl = "http://api-doc.devdocs.example/mock/82/v2";

    public static String artistFeedsUrl = "http://artistfeeds.audioapp.example";

    public static String CHARGE_QUERY_URL = "http://audiobookpay.audioapp.example/a.p";
    public static String musicPayUrl = "http://musicpay.audioapp.example";
    /**
     * Ends with "q=" so buildEncryptedUrl can append the encoded query directly; like tingshuUrl,
     * its scheme is fixed when the class is initialized.
     */
    public static String mobiSUrl = "http" + getHttpsSuffix() + "://mobi.audioapp.example/mobi.s?f=audioapp&q=";
    /**
     * Ends with "?" because buildUrl(String) appends a byte count and the encoded parameters
     * straight after it.
     */
    private static String regUrl = "http" + getHttpsSuffix() + "://mreg.audioapp.example/regsvr.auth?";
    private static String logUrl = "http" + getHttpsSuffix() + "://log.audioapp.example/music.yl";
    /**
     * Cache for the device-level part of baseParams; null means "not built yet", so setting it
     * back to null forces the next baseParams call to re-read DeviceInfo.
     */
    public static String carParams = null;

    /**
     * Read by getHttpsSuffix; only the host strings built after a change would see a new value,
     * since the static URL fields above are already built.
     */
    private static boolean useHttps = false;

    /**
     * 测试/正式接口域名，由 KwTsApi.setTestHost 设置
     */
    public static String host;

    /**
     * 基础参数
     */
    private static String baseParams() {

        // The fixed device fields are read only on the first call and reused afterwards, so later
        // changes to DeviceInfo.source, devType, devName, prod or version are not reflected until
        // carParams is reset.
        if (carParams == null) {
            StringBuilder paramsBuilder = new StringBuilder();
            // The result starts with "from=" and has no leading '&'. Callers either place it right
            // after a '?' or prefix it with '&' themselves.
            paramsBuilder.append("from=").append("carct")
                    .append("&src=").append(DeviceInfo.source)
                    .append("&sx=").append("12345678")
                    .append("&devType=").append(DeviceInfo.devType)
                    .append("&dev_name=").append(DeviceInfo.devName)
                    .append("&prod=").append(DeviceInfo.prod)
                    .append("&source=").append(DeviceInfo.source)
                    .append("&version=").append(DeviceInfo.version);
            carParams = paramsBuilder.toString();
        }
        // Resolution and dev_id are appended fresh on every call, outside the cache. For example,
        // a 1920 by 720 screen and app uid 42 give "&devResolution=1920*720&dev_id=42_tscar".
        return carParams + "&devResolution=" + DeviceInfo.screenWidth + "*" + DeviceInfo.screenHeight
                + "&dev_id=" + DeviceInfo.getAppUid() + "_tscar";
    }

    public static String getHttpsSuffix() {
        // Returns "s" when useHttps is set and an empty string otherwise, so "http" + suffix
        // yields either "https" or "http".
        String https = "";
        if (useHttps) {
            https = "s";
        }
        return https;
    }

    /**
     * 生成随机字符串
     *
     * @param length 长度
     */
    public static String randomString(int length) {
        // The pool holds 62 letters and digits, each drawn with equal probability by nextInt. A
        // length of zero or less skips the loop and returns an empty string.
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * 拼接有声书H5页面地址
     */
    public static String getAlbumPayUrl(long album_id, long song_id, boolean vipStatus, String source) {
        // Builds the H5 purchase page address from the current user, device and album/song ids. It
        // assumes KwTsApi.getTsUserInfo() returns a non-null user.
        StringBuilder urlBuilder = new StringBuilder();
        String userName = "";
        urlBuilder.append("https://h5app.audioapp.example/m/audiobooksh5/index.html?");
        urlBuilder.append("user_id=");
        urlBuilder.append(KwTsApi.getTsUserInfo().getUserId());
        urlBuilder.append("&device_id=");
        urlBuilder.append(DeviceInfo.deviceId);
        urlBuilder.append("&session_id=");
        urlBuilder.append(KwTsApi.getTsUserInfo().getSessionId());
        urlBuilder.append("&album_id=");
        urlBuilder.append(album_id);
        urlBuilder.append("&song_id=");
        urlBuilder.append(song_id);
        urlBuilder.append("&server_env=prod");
        urlBuilder.append("&source=");
        urlBuilder.append(source);
        urlBuilder.append("&channel_id=");
        urlBuilder.append("carct");
        urlBuilder.append("&version_id=");
        urlBuilder.append(DeviceInfo.prod);
        // user_name and nick_name are added only when non-empty and are URL-encoded as UTF-8, so
        // names with spaces or non-ASCII characters stay inside their query value.
        if (KwTsApi.getTsUserInfo().getUserName() != null
                && !TextUtils.isEmpty(KwTsApi.getTsUserInfo().getUserName())) {
            try {
                userName = URLEncoder.encode(KwTsApi.getTsUserInfo().getUserName(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            urlBuilder.append("&user_name=");
            urlBuilder.append(userName);
        }
        if (KwTsApi.getTsUserInfo().getNickName() != null
                && !TextUtils.isEmpty(KwTsApi.getTsUserInfo().getNickName())) {
            try {
                // The same local is reused for the nickname, so the user_name value appended
                // earlier is unaffected.
                userName = URLEncoder.encode(KwTsApi.getTsUserInfo().getNickName(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            urlBuilder.append("&nick_name=");
            urlBuilder.append(userName);
        }
        urlBuilder.append("&vipenter=");
        // The boolean is appended as the text "true" or "false".
        urlBuilder.append(vipStatus);
        return urlBuilder.toString();
    }

    public static String buildResUrl(long id, String quality) {
        // The resource path segment is the album or chapter id, not sent in clear text but encoded
        // with a keyed Base64 variant.
        StringBuilder url = new StringBuilder("http://cxcnd.audioapp.example/tingshu/res/");

        String idStr = String.valueOf(id);
        // The id is encoded in its decimal form. For example, id 123 becomes the three bytes of
        // "123", and those bytes are what the keyed encoder transforms.
        byte[] baseb = idStr.getBytes();
        if (baseb == null) {
            return null;
        }
        char[] out = Base64Coder.encodeWithKey(baseb, baseb.length, "RES_KEY_PLACEHOLDER");
        String idString = new String(out);
        // The quality string is appended unchanged as the last path segment, giving
        // ".../res/<encoded id>/<quality>".
        url.append(idString).append("/").append(quality);
        return url.toString();
    }

    /**
     * type=convert_url2_check
     *
     * @param rid    歌曲id
     * @param format 音频格式
     * @param br     音频码率
     */
    public static String buildAntiStealUrl(long rid, String format, String br) {
        String urlPrefix = "http://nmobi.audioapp.example/mobi.s?f=audioapp&q=";
        StringBuilder content = new StringBuilder();
        // userParams begins with '&', so the plain-text content starts with "&uid=...&v=..."
        // before the type, bitrate, format and rid fields.
        content.append(userParams());
        content.append("&type=").append("convert_url2_check");
        content.append("&br=").append(br);
        content.append("&format=").append(format);
        content.append("&rid=").append(rid);

        // The whole parameter string is ciphered by the native library and Base64-encoded, so the
        // server sees only the q value and none of these fields in clear.
        String r = cipherString(content.toString());
        StringBuilder url = new StringBuilder();
        url.append(urlPrefix).append(r);
        return url.toString();
    }

    public static String buildUrl(long rid, String format, String br) {
        // Overload kept as a short alias; it produces exactly the anti-steal URL for the given
        // rid, format and bitrate.
        return buildAntiStealUrl(rid, format, br);
    }


    /**
     * 歌手专辑列表
     */
    public static String getArtistBookUrl(ArtistBookParam albumlist) {
        // Queries the search host for an artist's albums. The page number is passed through
        // unchanged, unlike the tingshu endpoints that add one.
        StringBuffer stringBuffer = new StringBuffer("http://search.audioapp.example/r.s?");
        stringBuffer.append("stype=albumlist");
        stringBuffer.append("&mobi=").append(1);
        stringBuffer.append("&pcmp4=").append(1);
        stringBuffer.append("&artistid=").append(albumlist.getArtistId());
        stringBuffer.append("&pn=").append(albumlist.getPn());
        stringBuffer.append("&rn=").append(albumlist.getRn());
        stringBuffer.append("&vipver=").append(DeviceInfo.version);
        return stringBuffer.toString();
    }


    /**
     * 拉取榜单接口
     */
    public static String getBillboardUrl(BillboardParam getBillboard) {
        StringBuffer stringBuffer = new StringBuffer(tingshuUrl);
        stringBuffer.append("/v2/api/product/rank/dataList?");
        // commonQueryParams already ends with '&', which is why the next field is appended without
        // a leading ampersand.
        stringBuffer.append(commonQueryParams());
        // Callers count pages from zero while this endpoint counts from one. A param page of 0 is
        // sent as pn=1.
        stringBuffer.append("pn=").append(getBillboard.getPn() + 1);
        stringBuffer.append("&rn=").append(getBillboard.getRn());
        stringBuffer.append("&tabId=").append(getBillboard.getTabId());
        // A negative id leaves the id field out entirely, so callers can use -1 to request the
        // tab's default list.
        if (getBillboard.getId() >= 0) {
            stringBuffer.append("&id=").append(getBillboard.getId());
        }
        return stringBuffer.toString();
    }


    /**
     * 获取专辑信息
     */
    public static String getBookInfoUrl(BookInfoParam bookInfoParam) {
        // Returns null for a null param, so callers must handle a null URL. The uid comes from the
        // current KwTsApi user, which must be non-null.
        if (bookInfoParam == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mobileBaseDataUrl);
        stringBuilder.append("/basedata.s?");
        stringBuilder.append(baseParams());
        stringBuilder.append("&type=").append("get_album_info");
        stringBuilder.append("&szb=").append(1);
        stringBuilder.append("&uid=").append(KwTsApi.getTsUserInfo().getUserId());
        stringBuilder.append("&id=").append(bookInfoParam.getId());
        return stringBuilder.toString();
    }

    /**
     * 通过分类筛选列表查询专辑列表
     */
    public static String getBooksByFilterUrl(BooksByFilterParam booksByFilterParam) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl);
        stringBuilder.append("/v2/api/search/filter/albums?");
        stringBuilder.append(baseParams());
        stringBuilder.append("&categoryId=").append(booksByFilterParam.getCategoryId());
        stringBuilder.append("&classifyId=").append(booksByFilterParam.getClassifyId());
        stringBuilder.append("&filterType=").append(booksByFilterParam.getFilterType());
        stringBuilder.append("&sortType=").append(booksByFilterParam.getSortType());
        // Zero-based page from the param is shifted to the one-based pn the server expects. For
        // example, page 2 is sent as pn=3.
        stringBuilder.append("&pn=").append(booksByFilterParam.getPn() + 1);
        stringBuilder.append("&rn=").append(booksByFilterParam.getRn());

        return stringBuilder.toString();
    }

    /**
     * 获取我已购买的章节id
     */
    public static String getBoughtChapterIdUrl(BoughtChapterIdParam boughtChapterIdParam) {
        StringBuilder stringBuilder = new StringBuilder();
        // Returns null when the param is null. Otherwise it asks the pay service for every
        // purchased chapter (ptype=all) of the given album for the current user.
        if (boughtChapterIdParam != null) {
            String bookId = boughtChapterIdParam.getBookId();
            String userId = KwTsApi.getTsUserInfo().getUserId();
            stringBuilder.append(musicPayUrl);
            stringBuilder.append("/music.pay?");
            stringBuilder.append(baseParams());
            stringBuilder.append("&op=").append("get");
            stringBuilder.append("&ptype=").append("all");
            stringBuilder.append("&uid=").append(userId);
            stringBuilder.append("&albumids=").append(bookId);
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * 获取我已购买的有声书列表
     */
    public static String getBoughtListUrl(BoughtListParam boughtListParam) {
        if (boughtListParam == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(musicPayUrl);
        stringBuilder.append("/music.pay?");
        stringBuilder.append(baseParams());
        stringBuilder.append("&op=").append("bought_audiobook");
        // filtertype is fixed at 2. start and count come straight from the param as an offset and
        // page size.
        stringBuilder.append("&filtertype=").append(2);
        stringBuilder.append("&uid=").append(KwTsApi.getTsUserInfo().getUserId());
        stringBuilder.append("&start=").append(boughtListParam.getStart());
        stringBuilder.append("&count=").append(boughtListParam.getCount());
        return stringBuilder.toString();
    }

    /**
     * 车载端首页推荐列表
     */
    public static String getCarRecommendUrl(CarRecommendParam carRecommendParam) {
        if (carRecommendParam == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl);
        stringBuilder.append("/v2/api/product/car/recommend?");
        // version is placed first, right after '?', so baseParams must be joined with an explicit
        // '&'.
        stringBuilder.append("version=").append(DeviceInfo.version);
        stringBuilder.append("&").append(baseParams());
        stringBuilder.append("&uid=").append(KwTsApi.getTsUserInfo().getUserId());
        stringBuilder.append("&appuid=").append(DeviceInfo.getAppUid());
        stringBuilder.append("&notrace=").append(carRecommendParam.getNotrace());
        stringBuilder.append("&vip=").append(carRecommendParam.getVip());
        // pn is shifted from the caller's zero-based page to one-based. For example, a page of 0
        // is sent as pn=1.
        stringBuilder.append("&pn=").append(carRecommendParam.getPn() + 1);
        stringBuilder.append("&rn=").append(carRecommendParam.getRn());
        return stringBuilder.toString();
    }

    /**
     * 推荐列表的地址，也是其缓存的key
     */
    public static String buildUrl(CarRecommendParam carRecommendParam) {
        // Delegates entirely to getCarRecommendUrl, so the string used as the cache key always
        // matches the URL actually requested.
        return getCarRecommendUrl(carRecommendParam);
    }

    /**
     * 通过章节id列表获取章节信息
     * RID=(音乐id列表，半角逗号分隔)
     */
    public static String getChaptersByIdsUrl(ChapterListByIdsParam chapterListByIdsParam) {
        // A null param, a null id list or an empty list yields null, so the RID list built below
        // always has at least one element.
        if (chapterListByIdsParam == null || chapterListByIdsParam.getIds() == null
                || chapterListByIdsParam.getIds().size() <= 0) {
            return null;
        }
        StringBuffer stringBuffer = new StringBuffer("http://search.audioapp.example/r.s?");
        stringBuffer.append(commonQueryParams());
        stringBuffer.append("stype=").append("rid2abs");
        stringBuffer.append("&rformat=").append("json");
        stringBuffer.append("&mobi=").append(1);
        stringBuffer.append("&encoding=").append("utf8");
        stringBuffer.append("&mobi=").append(1);
        // The first id is written without a separator and the loop adds ",MUSIC_<id>" for each
        // further one. For example, ids 11 and 22 give RID=MUSIC_11,MUSIC_22.
        stringBuffer.append("&RID=").append("MUSIC_").append(chapterListByIdsParam.getIds().get(0).getChapterId());

        for (int i = 1; i < chapterListByIdsParam.getIds().size(); i++) {
            stringBuffer.append(",").append("MUSIC_").append(chapterListByIdsParam.getIds().get(i).getChapterId());
        }
        return stringBuffer.toString();
    }

    /**
     * 专辑章节列表
     */
    public static String getChapterListUrl(ChapterListParam chapterListParam) {
        if (chapterListParam == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(mobiUrl);
        stringBuilder.append("/mobiweb.s?");
        stringBuilder.append(baseParams());
        // Unlike the tingshu endpoints, pn is passed through unchanged here, so this endpoint
        // receives the caller's own page numbering.
        stringBuilder.append("&pn=").append(chapterListParam.getPn());
        stringBuilder.append("&rn=").append(chapterListParam.getRn());
        stringBuilder.append("&f=").append("web");
        stringBuilder.append("&type=").append("get_musiclist_by_albumid");
        stringBuilder.append("&albumid=").append(chapterListParam.getAlbumid());
        stringBuilder.append("&sortby=").append(chapterListParam.getSortby());
        // Offline requests add show_digitalmusic_off=1; online requests omit the field rather than
        // sending 0.
        if (chapterListParam.isOffline()) {
            stringBuilder.append("&show_digitalmusic_off=").append(1);
        }
        return stringBuilder.toString();
    }

    /**
     * 获取专辑收费信息
     */
    public static String getChargeInfoUrl(ChargeInfoParam chargeInfoParam) {
        if (chargeInfoParam == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("http://audiobookpay.audioapp.example/a.p?");
        stringBuilder.append(baseParams());
        // Asks the pay host for the charge policy of a single album, given by the param id in
        // albumids.
        stringBuilder.append("&op=").append("policy");
        stringBuilder.append("&audiobook=").append(1);
        stringBuilder.append("&albumids=").append(chargeInfoParam.getId());
        return stringBuilder.toString();
    }


    /**
     * 检测登录结果
     */
    public static String getCheckQrCodeLoginUrl(CheckQrCodeLoginParam checkQrCodeLoginParam) {
        // The token is placed in the path, not the query. The callback query field asks for a
        // response wrapped in a function named callback.
        if (checkQrCodeLoginParam != null) {
            String token = checkQrCodeLoginParam.getToken();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(iServerUrl);
            stringBuilder.append("/qrlogin/check/");
            stringBuilder.append(token);
            stringBuilder.append("?callback=callback");
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * 获取车载端所有分类
     */
    public static String getFilterUrl(FilterParam filterParam) {
        if (filterParam == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl);
        stringBuilder.append("/v2/api/search/filter/list?");
        // Returns null for a null param. Otherwise it lists the filters for one category and
        // classify pair on top of the base device fields.
        stringBuilder.append(baseParams());
        stringBuilder.append("&categoryId=").append(filterParam.getCategoryId());
        stringBuilder.append("&classifyId=").append(filterParam.getClassifyId());
        return stringBuilder.toString();
    }

    /**
     * 返回二维码图片
     */
    public static String getQRImgUrl(GetQRImgParam getQRImgParam) {
        // Returns null for a null param. The QR image is addressed purely by the token in the
        // path, with no device fields.
        if (getQRImgParam != null) {
            String token = getQRImgParam.getToken();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(iServerUrl);
            stringBuilder.append("/qrlogin/qrcode/");
            stringBuilder.append(token);
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * 查询是否收藏接口
     */
    public static String getIsSubscribeUrl(IsSubscribeParam isSubscribeParam) {
        // Sends only source, uid and sourceId, without the shared device block. uid comes from the
        // current KwTsApi user.
        if (isSubscribeParam != null) {
            String uid = KwTsApi.getTsUserInfo().getUserId();
            String source = isSubscribeParam.getSource();
            String sourceId = isSubscribeParam.getSourceId();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(wapiUrl);
            stringBuilder.append("/api/collect/status?");
            stringBuilder.append("source=").append(source);
            stringBuilder.append("&uid=").append(uid);
            stringBuilder.append("&sourceId=").append(sourceId);
            return stringBuilder.toString();
        }

        return null;
    }

    /**
     * 账号密码登录
     */
    public static String getLoginByPassWordUrl(LoginByPassWordParam loginByPassword) {
        StringBuilder stringBuilder = new StringBuilder();
        if (loginByPassword != null) {
            String account = loginByPassword.getAccount();
            String password = loginByPassword.getPassword();
            try {
                // Both calls use the single-argument URLEncoder, which encodes with the platform
                // default charset. The password is Base64-encoded before URL encoding.
                account = URLEncoder.encode(account);
                password = URLEncoder.encode(Base64Coder.encodeString(password));
            } catch (Exception e) {
                LogMgr.e("TsRequset", "参数编码异常：" + e);
            }
            String params = baseParams();
            stringBuilder.append(arServerUrl);
            stringBuilder.append("/US_NEW/audioapp/login_kw?");
            stringBuilder.append("f=").append("ar");
            // Credentials and device fields are joined into one plain query and DES-encrypted
            // through encryptParams. If encryption fails, q is sent empty because encryptParams
            // returns an empty string.
            stringBuilder.append("&q=").append(encryptParams(params + "&username=" + account + "&password=" + password));

            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * 手机号验证码登录
     */
    public static String getLoginByVerifyCodeUrl(LoginByVerifyCodeParam loginByVerifyCode) {
        StringBuilder stringBuilder = new StringBuilder();
        if (loginByVerifyCode != null) {
            String mobile = loginByVerifyCode.getMobile();
            String code = loginByVerifyCode.getCode();
            String tm = loginByVerifyCode.getTm();
            String params = baseParams();
            stringBuilder.append(arServerUrl);
            stringBuilder.append("/US_NEW/audioapp/login_sms?");
            stringBuilder.append("f=").append("ar");
            // tm is taken from the param as given, and the mobile number and code are not
            // URL-encoded before the whole string is encrypted into q.
            stringBuilder.append("&q=").append(encryptParams(params + "&tm=" + tm + "&mobile=" + mobile + "&code=" + code));
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * 小fm附近章节
     */
    public static String getNearOfTheChapterUrl(NearOfTheChapterParam nearOfTheChapterParam) {
        if (nearOfTheChapterParam == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(wapiUrl);
        stringBuilder.append("/api/album/data/getFmAlbumNearMusic?");
        stringBuilder.append(baseParams());
        // Fetches chapters around a given music id; isContinue, sort and rn come straight from the
        // param.
        stringBuilder.append("&mid=").append(nearOfTheChapterParam.getMid());
        stringBuilder.append("&isContinue=").append(nearOfTheChapterParam.getIsContinue());
        stringBuilder.append("&sort=").append(nearOfTheChapterParam.getSort());
        stringBuilder.append("&rn=").append(nearOfTheChapterParam.getRn());
        return stringBuilder.toString();
    }

    /**
     * 获取订单列表
     */
    public static String getOrderListUrl(OrderInfoParam orderInfoParam) {
        if (orderInfoParam == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Uses loginUid from the param but the session id of the current KwTsApi user, so the two
        // can differ if the caller passes another uid.
        stringBuilder.append("http://audiobooks.audioapp.example/v2/api/pay/orderCenter/orderList?");
        stringBuilder.append("loginUid=").append(orderInfoParam.getUid());
        stringBuilder.append("&sid=").append(KwTsApi.getTsUserInfo().getSessionId());
        stringBuilder.append("&orderType=").append(orderInfoParam.getOrderType());
        // pn and rn here are an offset and a count taken directly from startPos and count, with no
        // shift.
        stringBuilder.append("&pn=").append(orderInfoParam.getStartPos());
        stringBuilder.append("&rn=").append(orderInfoParam.getCount());
        return stringBuilder.toString();
    }

    /**
     * 获取榜单/精选推荐数据
     */
    public static String getRankUrl(RankParam rankParam) {
        if (rankParam == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        String uid = KwTsApi.getTsUserInfo().getUserId();
        stringBuilder.append(tingshuUrl);
        stringBuilder.append("/tingshu/api/page/boutique/getBoutiqueData?");
        // As in getCarRecommendUrl, version comes first after '?', so baseParams needs its own '&'
        // prefix.
        stringBuilder.append("version=").append(DeviceInfo.version);
        stringBuilder.append("&").append(baseParams());
        stringBuilder.append("&userId=").append(uid);
        // Zero-based page in, one-based pn out. For example, 1 becomes pn=2.
        stringBuilder.append("&pn=").append(rankParam.getPn() + 1);
        stringBuilder.append("&rn=").append(rankParam.getRn());
        stringBuilder.append("&pt=").append(rankParam.getType());
        return stringBuilder.toString();
    }

    /**
     * 获取热词
     */
    public static String getSearchHotWordUrl(SearchHotWordParam searchHotWord) {
        if (searchHotWord == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl);
        stringBuilder.append("/v2/api/search/hotWord?");
        stringBuilder.append(baseParams());
        // Fetches hot search words for one tag on top of the base device fields; a null param
        // returns null.
        stringBuilder.append("&tagId=").append(searchHotWord.getTagId());

        return stringBuilder.toString();
    }

    /**
     * 联想词提示
     */
    public static String getSearchTipUrl(SearchTipParam searchTipParam) {
        if (searchTipParam == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl);
        stringBuilder.append("/tingshu/api/search/tips?");
        stringBuilder.append(baseParams());
        String keyWord = searchTipParam.getKeyWord();
        try {
            // The keyword is URL-encoded as UTF-8 so spaces and non-ASCII text survive the query.
            // On any exception the unencoded keyword is appended instead.
            keyWord = URLEncoder.encode(keyWord, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        stringBuilder.append("&keyWord=").append(keyWord);

        return stringBuilder.toString();
    }

    /**
     * 专辑/专栏搜索
     */
    public static String getSearchedWordUrl(SearchedWordParam searchedWordParam) {
        if (searchedWordParam == null) {
            return null;
        }
        String wd = searchedWordParam.getWd();
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Encoding happens before the URL is assembled, and an encoding exception leaves wd in
            // its raw form.
            wd = URLEncoder.encode(wd, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        stringBuilder.append(tingshuUrl);
        stringBuilder.append("/v2/api/search/Search?");
        stringBuilder.append(baseParams());
        stringBuilder.append("&type=").append(searchedWordParam.getType());
        stringBuilder.append("&wd=").append(wd);
        // Zero-based page shifted to one-based pn. A page of 0 is sent as pn=1.
        stringBuilder.append("&pn=").append(searchedWordParam.getPn() + 1);
        stringBuilder.append("&rn=").append(searchedWordParam.getRn());
        return stringBuilder.toString();
    }

    /**
     * 收藏列表接口
     */
    public static String getSubscribeListUrl(SubscribeListParam subscribeListParam) {
        if (subscribeListParam == null) {
            return null;
        }
        String uid = KwTsApi.getTsUserInfo().getUserId();
        String digest = subscribeListParam.getDigest();
        int start = subscribeListParam.getStart();
        int count = subscribeListParam.getCount();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(artistFeedsUrl);
        // The path already carries "f=web&", so baseParams, which has no leading '&', continues
        // the query directly.
        stringBuilder.append("/qz.s?f=web&");
        stringBuilder.append(baseParams());
        stringBuilder.append("&type=").append("get_like_list");
        stringBuilder.append("&uid=").append(uid);
        stringBuilder.append("&start=").append(start);
        stringBuilder.append("&count=").append(count);
        // digest, start and count are passed through from the param unchanged, and uid comes from
        // the current user.
        stringBuilder.append("&digest=").append(digest);
        return stringBuilder.toString();
    }

    /***
     * 收藏/取消收藏接口
     */
    public static String getSubscribeUrl(SubscribeParam subscribeParam) {
        if (subscribeParam == null) {
            return null;
        }
        String uid = KwTsApi.getTsUserInfo().getUserId();
        String digest = subscribeParam.getDigest();
        String sourceId = subscribeParam.getSourceId();
        String type = subscribeParam.getType();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(artistFeedsUrl);
        stringBuilder.append("/qz.s?f=web&");
        stringBuilder.append(baseParams());
        // The param's type selects the server operation, so the same URL shape serves both adding
        // and removing a favorite.
        stringBuilder.append("&type=").append(type);
        stringBuilder.append("&uid=").append(uid);
        stringBuilder.append("&digest=").append(digest);
        stringBuilder.append("&sid=").append(sourceId);
        return stringBuilder.toString();
    }


    /**
     * 请求验证码
     */
    public static String getVerifyCodeUrl(VerifyCodeParam verifyCodeParam) {
        if (verifyCodeParam != null) {
            String mobile = verifyCodeParam.getMobile();
            String type = verifyCodeParam.getType();
            // The current time is read once and used both inside the signature and as the tm
            // field, so the server can recompute the same secret.
            long tm = System.currentTimeMillis();

            final String secretKey = "SMS_SECRET_PLACEHOLDER";
            String secret = "";
            try {
                // secret is the upper-case MD5 hex of the upper-case MD5 of a fixed secret string
                // concatenated with the upper-case MD5 of mobile + type + tm. If hashing throws,
                // secret stays empty and the request is still built.
                secret = MD5.md5Hex(
                        MD5.md5Hex(secretKey).toUpperCase()
                                + MD5.md5Hex(mobile + type + tm).toUpperCase()).toUpperCase();
            } catch (Exception e) {
                LogMgr.e("TsRequset", "参数编码异常：" + e);
            }

            String params = baseParams();

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(arServerUrl);
            stringBuilder.append("/US_NEW/audioapp/send_sms?");
            stringBuilder.append("f=").append("ar");
            // All fields, including the signature, are DES-encrypted into q. An encryption failure
            // leaves q empty.
            stringBuilder.append("&q=").append(encryptParams(params + "&tm=" + tm + "&mobile=" + mobile + "&type=" + type + "&secret=" + secret));

            return stringBuilder.toString();
        }
        return null;
    }

    /***
     * 获取VIP基本信息
     */
    public static String getVipInfoUrl(VipInfoParam vipInfoParam) {
        if (vipInfoParam == null) {
            return null;
        }
        String uid = vipInfoParam.getUid();
        // Taken from the param as an int and sent unchanged.
        int kwapp = vipInfoParam.getKwapp();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("http://audiobookpay.audioapp.example/a.p?");
        stringBuilder.append("uid=").append(uid);
        stringBuilder.append("&op=").append("getvip");
        stringBuilder.append("&ptype=").append("vip");
        stringBuilder.append("&kwapp=").append(kwapp);
        // ver carries DeviceInfo.prod and src carries the package name here, unlike baseParams,
        // which uses source for src.
        stringBuilder.append("&ver=").append(DeviceInfo.prod);
        stringBuilder.append("&src=").append(DeviceInfo.getPackageName());
        return stringBuilder.toString();
    }

    public static String buildUrl(String uid) {
        // When the cached deviceId is empty, DeviceInfo.getDeviceId() is called before the field
        // is read. The same value is then sent as mac and hd.
        if (TextUtils.isEmpty(DeviceInfo.deviceId)) {
            DeviceInfo.getDeviceId();
        }
        String udid = DeviceInfo.deviceId;

        StringBuffer params = new StringBuffer();
        // The uid field is left out for an empty uid or the string "0", so anonymous devices
        // register without one.
        if (!TextUtils.isEmpty(uid) && !uid.equals("0")) {
            params.append("&uid=").append(uid);
        }
        params.append("&mac=").append(udid)
                .append("&hd=").append(udid)
                .append("&android_id=").append(DeviceInfo.getAndroidId())
                .append("&vmac=").append("")
                .append("&ver=").append(DeviceInfo.prod)
                .append("&src=").append(DeviceInfo.source)
                .append("&dev=").append(Build.MANUFACTURER).append(" ")
                .append(Build.MODEL).append(" ").append(Build.DEVICE);

        LogMgr.d("UrlManagerUtils", "url params: " + params.toString());
        // Bytes come from the platform default charset, and their count, not the character count,
        // is what goes into the URL.
        byte[] result = params.toString().getBytes();
        char[] encodeDatas = Base64Coder.encodeWithKey(result, result.length, "REG_KEY_PLACEHOLDER");

        StringBuilder serverUrl = new StringBuilder();
        // The URL is the registration base followed by the byte length, '&', and the encoded text.
        // For example, a 120-byte parameter string gives "...regsvr.auth?120&<encoded>".
        serverUrl.append(regUrl).append(result.length).append("&").append(new String(encodeDatas));
        LogMgr.d("UrlManagerUtils", "url: " + serverUrl.toString());
        return serverUrl.toString();
    }

    public static String getCarSwitchUrl(boolean All) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://mobilead.audioapp.example/EcomResourceServer/getCarSwitch.do?");
        // With All set, the full device, login and common fields are included. Otherwise only cid,
        // isCar and apiversion follow the '?'.
        if (All) {
            sb.append("ver=").append(DeviceInfo.version);
            sb.append("&src=").append(DeviceInfo.source);
            sb.append("&appuid=").append(DeviceInfo.getAppUid());
            sb.append("&devicetype=").append(Build.DEVICE);
            sb.append("&clientip=").append(DeviceInfo.clientIp);
            // The login uid is read from ConfMgr under "login_uid", with "-1" when none is stored.
            String loginUid = ConfMgr.getString("", "login_uid", "-1");
            sb.append("&loginUid=").append(loginUid);
            sb.append("&").append(commonQueryParams());
        }
        sb.append("&cid=").append(DeviceInfo.getDeviceId());
        sb.append("&isCar=car");
        sb.append("&apiversion=18");

        LogMgr.i("UrlManagerUtils", "getShieldInfoUrl: " + sb.toString());
        // Spaces, for example in Build.DEVICE or in values from commonQueryParams, are stripped
        // from the whole URL before it is returned.
        return removeSpaces(sb.toString());
    }

    public static String getCopyrightUrl() {
        // Asks the mobi.s service for its ipdomain data through the common ciphered path in
        // buildEncryptedUrl.
        String params = "type=ipdomain";
        return buildEncryptedUrl(params);
    }

    public static String getBookPayInfoUrl(BookInfoParam bookInfoParam) {
        StringBuilder urlBuilder = new StringBuilder("http://audiobookpay.audioapp.example/a.p?");
        UserInfo userInfo = KwTsApi.getTsUserInfo();
        String loginUid = "";
        String session = "";
        // This is one of the few builders that tolerates a null user: uid and loginSid are then
        // sent empty.
        if (userInfo != null) {
            loginUid = userInfo.getUserId();
            session = userInfo.getSessionId();
        }

        // The device id is sent both as user and as android_id. bookInfoParam must be non-null
        // because its id is read without a check.
        urlBuilder.append("uid=").append(loginUid)
                .append("&loginSid=").append(session)
                .append("&user=").append(DeviceInfo.getDeviceId())
                .append("&android_id=").append(DeviceInfo.getDeviceId())
                .append("&").append(baseParams())
                .append("&op=query&action=play&albumids=")
                .append(bookInfoParam.getId());

        return urlBuilder.toString();
    }

    public static String getCarRecommendVipUrl(CarRecommendParam carRecommendParam) {
        if (carRecommendParam == null) {
            return null;
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            // Builds the same string as getCarRecommendUrl: version first, then base fields, uid,
            // appuid, notrace, vip, the one-based pn and rn.
            stringBuilder.append(tingshuUrl).append("/v2/api/product/car/recommend?").append("version=").append(DeviceInfo.version).append("&").append(baseParams()).append("&uid=").append(KwTsApi.getTsUserInfo().getUserId()).append("&appuid=").append(DeviceInfo.getAppUid()).append("&notrace=").append(carRecommendParam.getNotrace()).append("&vip=").append(carRecommendParam.getVip()).append("&pn=").append(carRecommendParam.getPn() + 1).append("&rn=").append(carRecommendParam.getRn());
            return stringBuilder.toString();
        }
    }

    public static String getVipUrl(String source) {
        // The VIP H5 page is always given server_env=prod and from=user_info, and user_name is
        // left open as the last field.
        StringBuilder headBuilder = new StringBuilder("https://h5app.audioapp.example/m/audiobooksh5/index_vip.html?");
        headBuilder.append("server_env=").append("prod");
        headBuilder.append("&user_id=").append(KwTsApi.getTsUserInfo().getUserId()).append("&session_id=").append(KwTsApi.getTsUserInfo().getSessionId()).append("&from=").append("user_info").append("&source=").append(source).append("&user_name=");

        String userName = "";
        try {
            // The user name wins over the nickname; if both are empty, user_name is sent with no
            // value. The chosen name is URL-encoded as UTF-8.
            if (!TextUtils.isEmpty(KwTsApi.getTsUserInfo().getUserName())) {
                userName = KwTsApi.getTsUserInfo().getUserName();
                userName = URLEncoder.encode(userName, "UTF-8");
            } else if (!TextUtils.isEmpty(KwTsApi.getTsUserInfo().getNickName())) {
                userName = KwTsApi.getTsUserInfo().getNickName();
                userName = URLEncoder.encode(userName, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        headBuilder.append(userName);
        return headBuilder.toString();
    }

    public static String getNewsClassifyUrl() {
        StringBuilder builder = new StringBuilder();
        try {
            // Six request fields are packed into a JSON object rather than sent as separate query
            // fields.
            Map<String, String> params = new HashMap<String, String>(8);
            params.put("loginUid", KwTsApi.getTsUserInfo().getUserId());
            params.put("loginSid", KwTsApi.getTsUserInfo().getSessionId());
            params.put("user", DeviceInfo.getDeviceId());
            params.put("prod", DeviceInfo.version);
            params.put("source", DeviceInfo.source);
            params.put("corp", "audioapp");
            JSONObject jsonObject = new JSONObject(params);
            String inData = jsonObject.toString();
            String encryptMethod = "DATA_KEY_PLACEHOLDER";
            // The JSON text is DES-encrypted with the bytes of a fixed key string and hex-encoded,
            // so data contains only hex digits and needs no URL encoding.
            byte[] encryptBytes = DES.encrypt(inData.getBytes(), encryptMethod.getBytes());
            String data = DES.toHex(encryptBytes);

            long time = System.currentTimeMillis();

            // 0x0A is ten, so the nonce is ten random letters or digits.
            String noneStr = randomString(0x0A);

            builder.append(wapiUrl);
            builder.append("/openapi/v1/car/book/news/list?");
            builder.append("time=").append(time);
            // sign is the MD5 hex of time, nonce and encrypted data concatenated in that order.
            // The server must rebuild the same string from the three fields sent alongside it.
            builder.append("&sign=").append(MD5.md5Hex(time + noneStr + data));
            builder.append("&noneStr=").append(noneStr);
            builder.append("&data=").append(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    public static String getBookIdsUrl(BookInfoParam param) {
        // Asks the pay host for the ids belonging to one album. param must be non-null because it
        // is read without a check.
        StringBuffer buffer = new StringBuffer("http://audiobookpay.audioapp.example/a.p?");
        buffer.append(baseParams());
        buffer.append("&op=getids");
        buffer.append("&albumids=").append(param.getId());
        return buffer.toString();
    }

    /**
     * 用本地库加密参数后再做 Base64 编码
     */
    public static String cipherString(String params) {
        // The native library ciphers the parameter text in the application's context, and the
        // resulting bytes are Base64-encoded so they can travel as a query value.
        byte[] bytes = KeyToolJNI.getCipher(App.getApplication(), params);
        return new String(Base64Coder.encode(bytes, bytes.length));
    }

    public static String getRealtimeLogUrl() {
        String params = "type=ilog";
        // Real-time log upload address, built by encrypting the common fields plus type=ilog.
        return buildEncryptedUrl(params);
    }

    public static String buildHobbyParams(String key) {
        // Builds a form body, not a URL: the given key is placed unencoded as the tagsIdList
        // value.
        return "tagsIdList=" + key;
    }

    public static String getSecondRealtimeLogUrl() {
        // Returns the plain log host, whose scheme was fixed when the class was initialized.
        return logUrl;
    }

    public static String removeSpaces(String input) {
        // Only the plain space character is removed. A null or empty input returns an empty string
        // rather than null.
        if (!TextUtils.isEmpty(input)) {
            return input.replace(" ", "");
        }

        return "";
    }

    public static String getClientLogUrl() {
        // Client log upload address; only the type value differs from the real-time log URL.
        String params = "type=clog";
        return buildEncryptedUrl(params);
    }

    /**
     * 通用参数加上给定参数，加密后拼到 mobi.s 地址上
     */
    private static String buildEncryptedUrl(String params) {
        StringBuilder stringBuilder = new StringBuilder();
        // commonQueryParams ends with '&', so prepending it to "type=..." yields one well-formed
        // query before encryption.
        params = commonQueryParams() + params;
        LogMgr.v("UrlManagerUtils", params);

        // Same cipher-then-Base64 steps as cipherString. The encoded text is appended after
        // mobiSUrl's trailing "q=".
        byte[] bytes = KeyToolJNI.getCipher(App.getApplication(), params);
        String param = new String(Base64Coder.encode(bytes, bytes.length));

        stringBuilder.append(mobiSUrl).append(param);
        LogMgr.v("UrlManagerUtils", stringBuilder.toString());
        return stringBuilder.toString();
    }

    public static String getClassifyUrl() {
        StringBuffer stringBuffer = new StringBuffer(tingshuUrl);
        stringBuffer.append("/v2/api/product/classify/getClassify?");
        // Requests the full classification tree with only the base device fields.
        stringBuffer.append(baseParams());
        return stringBuffer.toString();
    }

    /**
     * DES 加密参数后做 Base64 编码，失败时返回空串
     */
    private static String encryptParams(String params) {
        try {
            // The UTF-8 or default-charset bytes of the parameter string are DES-encrypted with
            // the class's fixed key and then Base64-encoded.
            byte[] responseContent = KuwoDES.encrypt(params.getBytes(), KuwoDES.KEY);
            return new String(Base64Coder.encode(responseContent, responseContent.length));
        } catch (Exception e) {
            LogMgr.e("TsRequset", "参数编码异常：" + e);
        }
        return "";
    }

    public static String getHobbyListUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl);
        stringBuilder.append("/v2/api/user/preference/list?");
        stringBuilder.append(baseParams());
        stringBuilder.append("&appuid=").append(DeviceInfo.getAppUid());
        // time holds the current milliseconds, so consecutive calls generally produce different
        // URLs.
        stringBuilder.append("&time=").append(System.currentTimeMillis());
        return stringBuilder.toString();
    }

    public static String getSetHobbyUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl);
        stringBuilder.append("/v2/api/user/preference/setup?");
        stringBuilder.append(baseParams());
        stringBuilder.append("&appuid=").append(DeviceInfo.getAppUid());
        // Same parameter layout as getHobbyListUrl; only the path differs, selecting the setup
        // operation.
        stringBuilder.append("&time=").append(System.currentTimeMillis());
        return stringBuilder.toString();
    }

    public static String getCheckHobbyUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl);
        stringBuilder.append("/v2/api/user/preference/isCheck?");
        stringBuilder.append(baseParams());
        stringBuilder.append("&appuid=").append(DeviceInfo.getAppUid());
        // Same layout again, with the isCheck path that asks whether preferences have been chosen.
        stringBuilder.append("&time=").append(System.currentTimeMillis());
        return stringBuilder.toString();
    }


    /**
     * 登出
     */
    public static String getLogoutUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        // Base fields, uid and session id are joined and DES-encrypted into q. The current user
        // must be non-null.
        String params = baseParams();
        stringBuilder.append(params);
        stringBuilder.append("&uid=").append(KwTsApi.getTsUserInfo().getUserId());
        stringBuilder.append("&sid=").append(KwTsApi.getTsUserInfo().getSessionId());
        return arServerUrl + "/US_NEW/audioapp/login/logout?f=ar&q=" + encryptParams(stringBuilder.toString());
    }


    /**
     * 获取二维码token
     */
    public static String getQRCodeTokenUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        // No user fields are sent: the token request carries only the base device parameters.
        String baseUrl = baseParams();
        stringBuilder.append(iServerUrl);
        stringBuilder.append("/qrlogin/token?");
        stringBuilder.append(baseUrl);
        return stringBuilder.toString();
    }



    /**
     * 自动登录
     */
    public static String getAutoLoginUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        // Stored credentials are read from ConfMgr, and each missing key falls back to an empty
        // string.
        String password = ConfMgr.getString("", "login_password", "");
        String loginSid = ConfMgr.getString("", "login_sid", "");
        String userName = ConfMgr.getString("", "login_username", "");
        String loginUid = ConfMgr.getString("", "login_uid", "");
        try {
            // Same password treatment as the password login: Base64, then URL encoding with the
            // platform default charset. On failure the stored value is used unencoded.
            password = URLEncoder.encode(Base64Coder.encodeString(password));
        } catch (Exception e) {
            LogMgr.e("TsRequset", "参数编码异常：" + e);
        }
        String params = baseParams();
        stringBuilder.append(arServerUrl);
        stringBuilder.append("/US_NEW/audioapp/login/auto_login?");
        stringBuilder.append("f=").append("ar");
        // The stored uid, session, password and user name go inside the encrypted q, so none of
        // them appear in clear in the URL.
        stringBuilder.append("&q=").append(encryptParams(params + "&uid=" + loginUid + "&sid=" + loginSid + "&password=" + password + "&username=" + userName));
        return stringBuilder.toString();
    }


    /**
     * 云播放追加云端播放内容
     */
    public static String getUpdateRecentUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl);
        // These cloud play URLs carry no query string, so any parameters must travel in the
        // request body or headers.
        stringBuilder.append("/v2/api/cloud/play/append");
        return stringBuilder.toString();
    }



    /**
     * 云播放删除云端播放内容
     */
    public static String getDeleteRecentUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl);
        stringBuilder.append("/v2/api/cloud/play/delete");
        return stringBuilder.toString();
    }


    /**
     * 云播放查询云端播放内容
     */
    public static String getRecentListUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl);
        stringBuilder.append("/v2/api/cloud/play/query");
        return stringBuilder.toString();
    }

    /**
     * 查询tcar是否有最新版本
     */
    public static String getTsDownloadUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl).append("/v2/api/product/version?version=1.0.0.0&channel=").append("tcar").append("&platform=android");

        return stringBuilder.toString();
    }


    /**
     * 查询carct是否有最新版本
     */
    public static String getCheckUpdateUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        // Reports the running DeviceInfo.version on the carct channel, so the server can compare
        // it with the latest build.
        stringBuilder.append(tingshuUrl).append("/v2/api/product/version?version=").append(DeviceInfo.version).append("&channel=").append("carct").append("&platform=android");

        return stringBuilder.toString();
    }


    /**
     * 首页礼品页面地址，返回的data中带有url
     */
    public static String getHomeGiftUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl).append("/v2/api/product/car/gift?");
        stringBuilder.append(baseParams());
        // Gift page data for the current user, whose uid is read from KwTsApi and must be
        // non-null.
        stringBuilder.append("&uid=").append(KwTsApi.getTsUserInfo().getUserId());

        return stringBuilder.toString();
    }


    /**
     * 协议&关于界面
     */
    public static String getUserServiceUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl).append("/v2/api/user/protocol/use?");
        stringBuilder.append(baseParams());

        return stringBuilder.toString();
    }


    /**
     * 协议&关于界面
     */
    public static String getProtocolUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl).append("/v2/api/user/protocol/disclaimer?");
        stringBuilder.append(baseParams());

        return stringBuilder.toString();
    }


    /**
     * 协议 power 接口
     */
    public static String getCopyrightStatementUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(tingshuUrl).append("/tingshu/api/data/protocol/power?");
        stringBuilder.append(baseParams());

        return stringBuilder.toString();
    }


    /**
     * 关于界面查询vip信息
     */
    public static String getVipHelpMsgUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        // Only the version is sent, with no device or user fields.
        stringBuilder.append("http://audiobooks.audioapp.example").append("/v2/api/user/protocol/memberCenter?version=").append(DeviceInfo.version);

        return stringBuilder.toString();
    }


    /**
     * 打点接口
     */
    public static String eventUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        // A fixed https address with no parameters; event data is expected outside the URL.
        stringBuilder.append("https://appi.audioapp.example").append("/api/automobile/tsm/v1/event/url");

        return stringBuilder.toString();
    }

    /**
     * 榜单tab列表
     */
    public static String getBillboardListUrl() {
        StringBuffer stringBuffer = new StringBuffer(tingshuUrl);
        stringBuffer.append("/v2/api/product/rank/tabList?");
        // Returns the tab list; unlike getBillboardUrl, nothing follows the common fields'
        // trailing '&'.
        stringBuffer.append(commonQueryParams());
        return stringBuffer.toString();
    }


    private static String commonQueryParams() {
        StringBuffer paramsBuilder = new StringBuffer();
        // Rebuilt on every call, so it always reflects the current DeviceInfo values. The trailing
        // '&' lets callers append the next field without a separator.
        paramsBuilder.append("user=").append(DeviceInfo.deviceId)
                .append("&prod=").append(DeviceInfo.prod)
                .append("&corp=").append("audioapp")
                .append("&vipver=").append(DeviceInfo.version)
                .append("&source=").append(DeviceInfo.source)
                .append("&packageName=").append(DeviceInfo.getPackageName())
                .append("&packageSign=").append(DeviceInfo.getSignature())
                .append("&");
        return paramsBuilder.toString();
    }


    /**
     * Cache for userParams. Treated as unset while empty according to StringUtil.isEmpty.
     */
    private static String commonParams;

    private static String userParams() {
        // Built once and reused. The uid field holds DeviceInfo.deviceId, and the string starts
        // with '&' so it can follow other text directly.
        if (StringUtil.isEmpty(commonParams)) {
            StringBuilder paramsBuilder = new StringBuilder();
            paramsBuilder.append("&uid=").append(DeviceInfo.deviceId)
                    .append("&v=").append(DeviceInfo.prod);
            commonParams = paramsBuilder.toString();
        }
        return commonParams;
    }
}
