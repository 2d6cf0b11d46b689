/*
 * Converts raw HTTP response bytes into the app's beans, text values and bitmaps. Most parsers
 * share one path: decodeString turns the bytes into a UTF-8 string, org.json checks a status field
 * (code 200, result ok or succ, or ret 0), and fields are then copied by hand or handed to Gson.
 * Failures are reported through the caller's ResultInfo, mostly as 1004 with a server message or
 * the raw body, or as 1003 when parsing throws, and the method then returns null. Some replies are
 * first hex- or Base64-decoded and DES-decrypted, and createGson supplies a Gson that reads empty
 * or "null" numeric strings as zero.
 */
package com.zenrevik.tskit.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.bean.ArtistBean;
import com.zenrevik.tskit.open.bean.ArtistBookInfo;
import com.zenrevik.tskit.open.bean.BillboardBean;
import com.zenrevik.tskit.open.bean.BillboardInfo;
import com.zenrevik.tskit.open.bean.BillboardListInfo;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.BookIdsInfo;
import com.zenrevik.tskit.open.bean.BookPayBean;
import com.zenrevik.tskit.open.bean.BookPayInfo;
import com.zenrevik.tskit.open.bean.BoughtBookInfo;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.ChapterListInfo;
import com.zenrevik.tskit.open.bean.ChargeInfo;
import com.zenrevik.tskit.open.bean.ClassifyInfo;
import com.zenrevik.tskit.open.bean.FilterBean;
import com.zenrevik.tskit.open.bean.HobbyInfo;
import com.zenrevik.tskit.open.bean.NewsClassifyBean;
import com.zenrevik.tskit.open.bean.NewsClassifyListInfo;
import com.zenrevik.tskit.open.bean.OrderBean;
import com.zenrevik.tskit.open.bean.OrderInfo;
import com.zenrevik.tskit.open.bean.PolicyInfo;
import com.zenrevik.tskit.open.bean.QrCodeResultInfo;
import com.zenrevik.tskit.open.bean.RankInfo;
import com.zenrevik.tskit.open.bean.RecentBean;
import com.zenrevik.tskit.open.bean.RecommendInfo;
import com.zenrevik.tskit.open.bean.SearchArtistInfo;
import com.zenrevik.tskit.open.bean.SearchBookInfo;
import com.zenrevik.tskit.open.bean.SearchTipBean;
import com.zenrevik.tskit.open.bean.SearchWordsInfo;
import com.zenrevik.tskit.open.bean.SubscribeListInfo;
import com.zenrevik.tskit.open.bean.UpdateInfo;
import com.zenrevik.tskit.open.bean.UserInfo;
import com.zenrevik.tskit.open.bean.VipInfo;
import com.zenrevik.tskit.open.param.ChapterListByIdsParam;
import com.zenrevik.tskit.open.param.VipInfoParam;
import com.zenrevik.tskit.utils.crypt.Base64Coder;
import com.zenrevik.tskit.utils.crypt.DES;
import com.zenrevik.tskit.utils.crypt.KuwoDES;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields and only static methods, so each call depends only on its arguments. The one
 * thing shared with the caller is the ResultInfo, whose code and message are overwritten on
 * failure and left alone on success.
 */
public class DataParser {

    /**
     * Returns data.downUrl when the top-level code is 200. A 200 reply whose data lacks downUrl is
     * still a failure and gets 1003. Any other code gets 1004 with the server's msg.
     */
    public static String parseDownloadUrl(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") == 200) {
                // If data is absent, optJSONObject gives null and the has call below throws, which
                // the catch turns into 1003.
                object = object.optJSONObject("data");
                if (object.has("downUrl")) {
                    return object.optString("downUrl");
                } else {
                    resultInfo.code = 1003;
                    resultInfo.message = "数据异常: 服务端未返回下载地址";
                }
            } else {
                resultInfo.code = 1004;
                resultInfo.message = object.optString("msg");
            }
        } catch (Exception e) {
            // Malformed bodies end up here, as does a null string from decodeString, which makes
            // the JSONObject constructor fail.
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
        }
        return null;
    }

    /**
     * Reads the data array of a code-200 reply into SearchTipBean objects through the tolerant
     * Gson from createGson.
     */
    public static List<SearchTipBean> parseSearchTips(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") == 200) {
                // A missing data array leaves array null, so array.toString throws and the reply
                // is reported as 1003 rather than as an empty list.
                JSONArray array = object.optJSONArray("data");
                Gson gson = createGson();
                // The anonymous TypeToken subclass keeps the generic ArrayList<SearchTipBean> type
                // at runtime. Gson needs that type to build beans rather than plain maps.
                Type type = new TypeToken<ArrayList<SearchTipBean>>() {
                }.getType();
                return gson.fromJson(array.toString(), type);
            } else {
                resultInfo.code = 1004;
                resultInfo.message = object.optString("msg");
            }
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
        }
        return null;
    }

    /**
     * Reads total and the buyData array without any status check. A reply that is valid JSON but
     * lacks buyData fails only because array.toString throws on null, giving 1003.
     */
    public static BoughtBookInfo parseBoughtBooks(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            BoughtBookInfo boughtBookInfo = new BoughtBookInfo();
            boughtBookInfo.setTotal(object.optInt("total"));
            JSONArray array = object.optJSONArray("buyData");
            Gson gson = createGson();
            Type type = new TypeToken<ArrayList<BookBean>>() {
            }.getType();
            List<BookBean> bookBeans = gson.fromJson(array.toString(), type);
            boughtBookInfo.setBoughtBoooks(bookBeans);
            return boughtBookInfo;
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    /**
     * Delegates to parseTextData unchanged, as do the three methods below; the four differ only in
     * name.
     */
    public static String parseDescriptionText(byte[] data, ResultInfo resultInfo) {
        return parseTextData(data, resultInfo);
    }

    public static String parseIntroText(byte[] data, ResultInfo resultInfo) {
        return parseTextData(data, resultInfo);
    }

    public static String parseContentText(byte[] data, ResultInfo resultInfo) {
        return parseTextData(data, resultInfo);
    }

    public static String parseCommentText(byte[] data, ResultInfo resultInfo) {
        return parseTextData(data, resultInfo);
    }

    /**
     * Expects data to be a JSON object. parseTextData returns it as JSON text through optString,
     * and that text is parsed a second time here to pull out url.
     */
    public static String parseUrlField(byte[] data, ResultInfo resultInfo) {

        JSONObject object;
        String url = null;
        try {
            String dataJson = parseTextData(data, resultInfo);
            object = new JSONObject(dataJson);
            // getString throws when url is missing, unlike optString, so a reply without url goes
            // to the catch and the method returns null.
            url = object.getString("url");
        } catch (Exception e) {
            e.printStackTrace();
            // Only fills in 1003 while code still holds 9999. When parseTextData has already set
            // 1003 or 1004 and returned null, the parse of that null fails above, and the earlier
            // code and message are kept.
            if (resultInfo.code == 9999) {
                resultInfo.code = 1003;
                resultInfo.message = "解析异常";
            }
        }

        return url;
    }

    /**
     * Uses a different success marker from the code-200 parsers: result must be the string ok, and
     * songs is read as a list of strings.
     */
    public static List<String> parseSongList(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            // optString returns an empty string when result is missing, so the equals check needs
            // no null guard. A missing field counts as a failure with 1004.
            if ("ok".equals(object.optString("result"))) {
                JSONArray array = object.optJSONArray("songs");
                Gson gson = createGson();
                Type type = new TypeToken<ArrayList<String>>() {
                }.getType();
                List<String> ids = gson.fromJson(array.toString(), type);
                return ids;
            } else {
                resultInfo.code = 1004;
                resultInfo.message = object.optString("msg");
            }
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
        }
        return null;
    }

    /**
     * Copies each albumlist entry into a BookBean by hand. total is set even when the list is
     * empty or missing, and in that case the returned info has no book list set.
     */
    public static ArtistBookInfo parseArtistBooks(byte[] data, ResultInfo resultInfo) {
        try {
            ArtistBookInfo artistBookInfo = new ArtistBookInfo();
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            artistBookInfo.setTotal(object.optInt("total"));
            JSONArray array = object.optJSONArray("albumlist");
            if (array != null && array.length() > 0) {
                List<BookBean> books = new ArrayList<BookBean>();
                BookBean bookBean = null;
                JSONObject album;
                for (int i = 0; i < array.length(); i++) {
                    album = array.getJSONObject(i);
                    bookBean = new BookBean();
                    bookBean.mArtistId = album.optString("artistid");
                    bookBean.mArtist = album.optString("artist");
                    bookBean.mImgUrl = album.optString("img");
                    // info feeds two fields. desc keeps it as sent, while mDigest gets it with
                    // every <br> removed, so a value of a<br>b gives desc a<br>b and digest ab.
                    bookBean.desc = album.optString("info");
                    bookBean.mBookId = album.optLong("id");
                    bookBean.mCount = album.optInt("musiccnt");
                    bookBean.mPlayCount = album.optInt("listencnt");
                    String digest = album.optString("info");
                    if (digest != null) {
                        digest = digest.replace("<br>", "");
                    }
                    bookBean.mDigest = digest;
                    bookBean.mName = album.optString("name");
                    bookBean.mScore = album.optInt("score");
                    books.add(bookBean);
                }
                artistBookInfo.setBookBeans(books);
            }
            return artistBookInfo;
        } catch (Exception e) {
            // fillInStackTrace only records the current stack into the exception and prints
            // nothing, so the failure is visible only through resultInfo.
            e.fillInStackTrace();
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    /**
     * Never writes resultInfo. A non-200 code, a missing data object and an unparsable body all
     * come back as null, so callers can tell failure only by the null return.
     */
    public static UpdateInfo parseUpdateInfo(byte[] data, ResultInfo resultInfo) {
        UpdateInfo updateInfo = null;
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") != 200) {
                return updateInfo;
            }
            object = object.optJSONObject("data");
            if (object == null) {
                return updateInfo;
            }
            // From here a non-null UpdateInfo is returned even when upgrade is false; in that case
            // the download and version fields are not set.
            updateInfo = new UpdateInfo();
            // The inner catch keeps whatever setters ran before an exception, so a partly filled
            // UpdateInfo is returned rather than null.
            try {
                updateInfo.setUpdate(object.optBoolean("upgrade"));
                if (updateInfo.isUpdate()) {
                    updateInfo.setDownUrl(object.optString("downUrl"));
                    updateInfo.setForce(object.optBoolean("force"));
                    updateInfo.setNewVersion(object.optString("newVersion"));
                    updateInfo.setTips(object.optString("tips"));
                }
            } catch (Exception e1) {
            }
        } catch (Exception e) {
            return updateInfo;
        }
        return updateInfo;
    }

    /**
     * Builds a map from chapter id to play and download rights out of the songs object. Each entry
     * is read through its key, but the map key comes from the entry's own id field, not from that
     * key.
     */
    public static BookPayInfo parseBookPayInfo(byte[] data, ResultInfo resultInfo) {
        // Decoding happens outside the try. decodeString yields null for bad input instead of
        // throwing, and the JSON parse of that null then fails inside the try and is swallowed.
        String result = decodeString(data, "UTF-8");
        BookPayInfo bookPayInfo = null;
        try {
            JSONObject object = new JSONObject(result);
            JSONObject songs = object.optJSONObject("songs");
            // An empty or missing songs object leaves bookPayInfo null. Callers therefore get null
            // both when there are no songs and when the body is bad, and resultInfo is not written
            // in either case.
            if (songs != null && songs.length() > 0) {
                Iterator<String> keys = songs.keys();
                bookPayInfo = new BookPayInfo();
                Map<Long, BookPayBean> map = new HashMap<Long, BookPayBean>();
                JSONObject mcnt = null;
                JSONObject song = null;

                while (keys.hasNext()) {
                    mcnt = songs.optJSONObject(keys.next());
                    if (mcnt != null) {
                        song = mcnt.optJSONObject("info");
                        // Entries without an info object are skipped, not added with zero rights.
                        // A present info object that lacks some rights fields gets 0 for each of
                        // them from optInt.
                        if (song != null) {

                            long baseId = mcnt.optLong("id");
                            int playable = song.optInt("playable");
                            int downable = song.optInt("downable");
                            int playRight = song.optInt("playright");
                            int downRight = song.optInt("downright");
                            int price = song.optInt("policytype");

                            BookPayBean bookPayBean = new BookPayBean();
                            bookPayBean.setChapterId(baseId);
                            bookPayBean.setDownable(downable);
                            bookPayBean.setDownRight(downRight);
                            bookPayBean.setPlayable(playable);
                            bookPayBean.setPlayRight(playRight);
                            bookPayBean.setmPayType(price);

                            // Two entries with the same id share one key, and the later put
                            // replaces the earlier bean.
                            map.put(baseId, bookPayBean);
                        }
                    }

                }
                // An exception inside the loop skips this line. The swallowing catch then lets a
                // BookPayInfo with no map set be returned.
                bookPayInfo.setBookPayBeans(map);

            }
        } catch (Exception e) {

        }

        return bookPayInfo;
    }

    /**
     * Reads only the first entry of albums and returns its id together with the list of its song
     * ids; any further albums are ignored.
     */
    public static BookIdsInfo parseBookIds(byte[] data, ResultInfo resultInfo) {
        String result = decodeString(data, "UTF-8");
        BookIdsInfo bookIdsInfo = null;
        try {
            JSONObject object = new JSONObject(result);

            JSONArray array = object.optJSONArray("albums");
            // An empty or missing albums array returns null without setting an error. Only a parse
            // failure sets 1003.
            if (array != null && array.length() > 0) {
                JSONObject album = array.getJSONObject(0);
                long bookId = album.optLong("id");
                List<Long> ids = new ArrayList<Long>();
                JSONArray songs = album.optJSONArray("songs");
                if (songs != null && songs.length() > 0) {
                    for (int i = 0; i < songs.length(); i++) {
                        // getLong throws for an entry that is neither a number nor numeric text.
                        // That fails the whole call with 1003 instead of skipping the one id.
                        ids.add(songs.getLong(i));
                    }
                }
                bookIdsInfo = new BookIdsInfo();
                bookIdsInfo.setBookId(bookId);
                bookIdsInfo.setIds(ids);
            }
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }

        return bookIdsInfo;
    }

    /**
     * Returns null with no error when data is empty or missing, so only a thrown exception sets
     * 1003.
     */
    public static BillboardListInfo parseBillboardList(byte[] data, ResultInfo resultInfo) {
        try {
            BillboardListInfo billboardListInfo = null;
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            JSONArray array = object.optJSONArray("data");
            if (array != null && array.length() > 0) {
                billboardListInfo = new BillboardListInfo();
                List<BillboardBean> billboards = new ArrayList<BillboardBean>();
                BillboardBean billboard;
                JSONObject jsonObject;
                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject gives null for a non-object entry. The next reads then throw
                    // and fail the whole list.
                    jsonObject = array.optJSONObject(i);
                    billboard = new BillboardBean();
                    billboard.setId(jsonObject.optInt("id"));
                    billboard.setName(jsonObject.optString("name"));
                    billboard.setRemark(jsonObject.optString("remark"));
                    billboard.setShareTitle(jsonObject.optString("shareTitle"));
                    // tags is optional; for a board without tags, setTags is not called.
                    JSONArray tagsArray = jsonObject.optJSONArray("tags");
                    if (tagsArray != null && tagsArray.length() > 0) {
                        List<BillboardBean.Tag> tags = new ArrayList<BillboardBean.Tag>();
                        for (int j = 0; j < tagsArray.length(); j++) {
                            BillboardBean.Tag tag = new BillboardBean.Tag();
                            // Each tag element is fetched twice by index. A non-object element
                            // throws here and fails the whole call with 1003.
                            tag.id = tagsArray.optJSONObject(j).optInt("id");
                            tag.name = tagsArray.optJSONObject(j).optString("name");
                            tags.add(tag);
                        }
                        billboard.setTags(tags);
                    }
                    billboards.add(billboard);
                }
                billboardListInfo.setBillboardBeans(billboards);
            }
            return billboardListInfo;
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }


    /**
     * Rejects any code other than 200 with 1004 and the whole raw body as the message, not just
     * msg. Otherwise it maps the entries of data.rankDataList into BookBean objects.
     */
    @Nullable
    public static BillboardInfo parseBillboardInfo(byte[] data, ResultInfo info) {
        BillboardInfo billboardInfo = new BillboardInfo();
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") != 200) {
                info.code = 1004;
                info.message = result;
                return null;
            }
            JSONObject dataObject = object.optJSONObject("data");

            // total is read from the top-level object, while the list below comes from the data
            // object.
            billboardInfo.setTotal(object.optInt("total"));
            // A missing data object or rankDataList throws here and is reported as 1003.
            JSONArray jsonArray = dataObject.optJSONArray("rankDataList");
            List<BookBean> bookBeans = new ArrayList<BookBean>();
            BookBean bookBean;
            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.optJSONObject(i);
                bookBean = new BookBean();
                bookBean.mBookId = jsonObject.optLong("albumId");
                bookBean.mName = jsonObject.optString("albumName");
                bookBean.mTitle = jsonObject.optString("albumTitle");
                bookBean.mImgUrl = jsonObject.optString("albumImg");
                bookBean.mPlayCount = jsonObject.optInt("playCnt");
                bookBean.mCount = jsonObject.optInt("songNum");
                bookBean.superScriptImg = jsonObject.optString("superScriptImg");
                bookBeans.add(bookBean);
            }
            billboardInfo.setBookBeans(bookBeans);
            return billboardInfo;
        } catch (Exception e) {
            info.code = 1003;
            info.message = "解析异常";
            return null;
        }
    }

    /**
     * Returns null with no error when the decrypted list is empty or missing, and returns null
     * with 1003 when decryption or parsing fails.
     */
    public static NewsClassifyListInfo parseNewsClassifyList(byte[] data, ResultInfo resultInfo) {
        String result = decodeString(data, "UTF-8");
        NewsClassifyListInfo newsClassifyListInfo = null;
        String jsonData = null;
        try {
            // The body is hex text. DES.fromHex turns it into bytes, DES.decrypt decrypts them
            // with the fixed key, and the plaintext becomes a String in the platform default
            // charset.
            jsonData = new String(DES.decrypt(DES.fromHex(result), "NEWS_DES_KEY_PLACEHOLDER".getBytes()));
        } catch (Exception e) {
            // A failed decryption leaves jsonData null. The JSON parse below then fails, and the
            // call reports 1003 instead of throwing.
            jsonData = null;
            e.printStackTrace();
        }

        // Logs the full decrypted JSON text, or null when decryption failed.
        LogMgr.logInfo("parseJson", "jsonData: " + jsonData);
        try {
            JSONObject object = new JSONObject(jsonData);
            // data is read with optString and then parsed again. This works whether the server
            // sends data as an embedded JSON string or as an object, because optString turns an
            // object into its JSON text.
            String data2 = object.optString("data");
            JSONObject object2 = new JSONObject(data2);
            JSONArray array = object2.optJSONArray("list");
            if (array != null && array.length() > 0) {
                newsClassifyListInfo = new NewsClassifyListInfo();
                List<NewsClassifyBean> list = new ArrayList<NewsClassifyBean>();
                JSONObject jsonObject = null;
                for (int i = 0; i < array.length(); i++) {
                    jsonObject = array.optJSONObject(i);
                    NewsClassifyBean classifyBean = new NewsClassifyBean();
                    classifyBean.mClassifyId = jsonObject.optInt("newsId");
                    classifyBean.mName = jsonObject.optString("newsName");

                    JSONArray albumArray = jsonObject.optJSONArray("list");
                    if (albumArray != null && albumArray.length() > 0) {
                        List<BookBean> bookList = new ArrayList<BookBean>();
                        for (int j = 0; j < albumArray.length(); j++) {
                            BookBean bookBean = new BookBean();
                            bookBean.mArtist = albumArray.optJSONObject(j).optString("artist");
                            bookBean.mArtistId = albumArray.optJSONObject(j).optString("artistId");
                            bookBean.mStateType = albumArray.optJSONObject(j).optInt("finished");
                            bookBean.mBookId = albumArray.optJSONObject(j).optLong("id");
                            bookBean.mName = albumArray.optJSONObject(j).optString("name");
                            bookBean.mImgUrl = albumArray.optJSONObject(j).optString("pic");
                            bookBean.mPlayCount = albumArray.optJSONObject(j).optLong("playCnt");
                            bookBean.mCount = albumArray.optJSONObject(j).optInt("songNum");
                            bookBean.mTitle = albumArray.optJSONObject(j).optString("title");
                            bookList.add(bookBean);
                        }
                        classifyBean.setBookBeans(bookList);
                    }
                    list.add(classifyBean);
                }
                newsClassifyListInfo.setNewsClassifyBeans(list);
                // total is the number of classify entries parsed here, not a count sent by the
                // server; three entries in list give a total of 3.
                newsClassifyListInfo.setTotal(list.size());

            }
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }

        return newsClassifyListInfo;
    }

    /**
     * Shared by the text parsers. On code 200 it returns data as a string with each newline turned
     * into <br />, so a\nb becomes a<br />b. A missing data field yields an empty string, not
     * null.
     */
    private static String parseTextData(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") == 200) {
                return object.optString("data").replace("\n", "<br />");
            } else {
                resultInfo.code = 1004;
                resultInfo.message = object.optString("msg");
            }
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
        }
        return null;
    }

    // 空字符串和"null"按0解析
    private static Gson createGson() {
        // Deserializer for long and Long. A JSON value whose string form is empty or the word null
        // becomes 0; anything else goes through getAsLong.
        JsonDeserializer<Long> longDeserializer = new JsonDeserializer<Long>() {

            @Override
            public Long deserialize(JsonElement json, Type typeOfT,
                                    JsonDeserializationContext context) {
                try {
                    // getAsString throws for JSON objects and arrays. That exception is ignored
                    // here, so such values fall through to getAsLong and fail there instead.
                    if ("".equals(json.getAsString()) || "null".equals(json.getAsString())) {
                        return 0l;
                    }
                } catch (Exception ignore) {
                }
                // A non-numeric string such as abc makes getAsLong throw NumberFormatException,
                // which is rewrapped as JsonSyntaxException, the exception Gson callers expect for
                // bad input. The string 12 gives 12, and an empty string has already given 0
                // above.
                try {
                    return json.getAsLong();
                } catch (NumberFormatException e) {
                    throw new JsonSyntaxException(e);
                }
            }
        };
        // Same rules as the long deserializer, applied to int and Integer.
        JsonDeserializer<Integer> intergerDeserializer = new JsonDeserializer<Integer>() {

            @Override
            public Integer deserialize(JsonElement json, Type typeOfT,
                                       JsonDeserializationContext context) {
                try {
                    if ("".equals(json.getAsString()) || "null".equals(json.getAsString())) {
                        return 0;
                    }
                } catch (Exception ignore) {
                }
                try {
                    // A string such as 3.5 cannot be parsed as an int, so getAsInt throws
                    // NumberFormatException, which becomes a JsonSyntaxException.
                    return json.getAsInt();
                } catch (NumberFormatException e) {
                    throw new JsonSyntaxException(e);
                }
            }
        };


        // Both the primitive and the boxed class are registered because Gson looks adapters up by
        // exact type. An int field would not use an adapter registered only for Integer.
        return new GsonBuilder()
                .registerTypeAdapter(long.class, longDeserializer)
                .registerTypeAdapter(Long.class, longDeserializer)
                .registerTypeAdapter(int.class, intergerDeserializer)
                .registerTypeAdapter(Integer.class, intergerDeserializer)
                .create();
    }

    /**
     * Maps abslist entries into ChapterBean objects and skips any entry whose MUSICRID is empty.
     * Pay types are copied from param1 by position in abslist.
     */
    public static ChapterListInfo parseChapterListByIds(byte[] data, ResultInfo resultInfo, ChapterListByIdsParam param1) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            JSONArray array = object.optJSONArray("abslist");
            ChapterListInfo chapterListInfo = new ChapterListInfo();
            chapterListInfo.setTotal(object.optInt("total"));
            List<ChapterBean> bookBeans = new ArrayList<ChapterBean>();
            // The list is attached before it is filled. Later adds go into the same list object
            // the info already holds, so the returned info is complete.
            chapterListInfo.setChapterBeans(bookBeans);
            if (array != null && array.length() > 0) {
                JSONObject jsonObject;
                ChapterBean chapterBean;
                for (int i = 0; i < array.length(); i++) {
                    jsonObject = array.getJSONObject(i);
                    chapterBean = new ChapterBean();
                    String rid = jsonObject.optString("MUSICRID");
                    if (!TextUtils.isEmpty(rid)) {
                        // The id is the MUSICRID text with MUSIC_ removed, so MUSIC_123 gives 123.
                        // Any other non-numeric form throws and fails the whole call with 1003.
                        chapterBean.mRid = Long.parseLong(rid.replace("MUSIC_", ""));
                        chapterBean.mName = decodeHtmlSpace(jsonObject.optString("SONGNAME"));
                        chapterBean.mBookId = jsonObject.optLong("ALBUMID");
                        chapterBean.mArtist = jsonObject.optString("ARTIST");
                        // ALBUM is read with getString, so an entry without it fails the whole
                        // call, unlike the optional fields read around it.
                        chapterBean.mBookName = decodeHtmlSpace(jsonObject.getString("ALBUM"));
                        chapterBean.mDuration = jsonObject.optInt("DURATION");
                        // track must be numeric text. A missing track gives an empty string, so
                        // parseInt throws and the call fails with 1003.
                        chapterBean.mIndex = Integer.parseInt(jsonObject.optString("track"));

                        try {
                            // Index i counts every abslist entry, skipped ones included, so the
                            // chapter at abslist position 2 takes the pay type of param1's id at
                            // position 2. A shorter or missing id list only leaves mPayType as it
                            // was for that chapter.
                            chapterBean.mPayType = param1.getIds().get(i).getmPayType();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bookBeans.add(chapterBean);
                    }
                }
            }
            return chapterListInfo;

        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    /**
     * Reads only the first album and lets each pay rule adjust the result in list order, so later
     * rules overwrite an earlier payType and price.
     */
    public static ChargeInfo toChargeInfo(PolicyInfo info) {

        ChargeInfo chargeInfo = new ChargeInfo();
        // With a null info or an empty album list, the ChargeInfo is returned with the values it
        // was constructed with.
        if (info != null && info.getAlbums() != null && !info.getAlbums().isEmpty()) {
            chargeInfo.name = info.getAlbums().get(0).getName();
            chargeInfo.bookId = info.getAlbums().get(0).getAlbumid();
            List<PolicyInfo.AlbumsBean.AlbumPayRulesBean> albumPayRulesBeanList = info.getAlbums().get(0).getAlbumPayRules();
            if (albumPayRulesBeanList != null) {

                for (PolicyInfo.AlbumsBean.AlbumPayRulesBean payInfo : albumPayRulesBeanList) {
                    // Policy 1 gives payType 2 and policy 2 gives payType 1, both taking the
                    // rule's price. Policy 4 only sets isVIP, and policies 0 and 8 set payType 0
                    // without touching price; other policies are ignored. For example, rules
                    // [policy 2 at price 100, policy 4] end with payType 1, price 100 and isVIP
                    // true.
                    switch (payInfo.getPolicy()) {

                        case 1:
                            chargeInfo.payType = 2;
                            chargeInfo.price = payInfo.getPrice();
                            break;
                        case 2:
                            chargeInfo.payType = 1;
                            chargeInfo.price = payInfo.getPrice();
                            break;
                        case 4:
                            chargeInfo.isVIP = true;
                            break;
                        case 0:
                        case 8:
                            chargeInfo.payType = 0;
                            break;
                    }
                }
            }

        }
        return chargeInfo;
    }

    /**
     * Returns one OrderBean per entry of data.list, taking product name and id from the first
     * orderItems element. payType is not read from the reply; the argument is copied into every
     * order.
     */
    @Nullable
    public static OrderInfo parseOrderInfo(byte[] data, ResultInfo info, int payType) {
        OrderInfo orderInfo = new OrderInfo();

        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            List<OrderBean> orderBeans = new ArrayList<OrderBean>();
            if (object.optInt("code") == 200) {
                // A missing data object or list throws here and is reported as 1003. An empty
                // orderItems array gets the same result, because optJSONObject(0) gives null and
                // the next read throws.
                JSONArray dataArray = object.optJSONObject("data").optJSONArray("list");
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataObject = dataArray.optJSONObject(i);
                    OrderBean orderBean = new OrderBean();
                    JSONObject orderObject = dataObject.optJSONArray("orderItems").optJSONObject(0);
                    orderBean.setProductName(orderObject.optString("productName"));
                    orderBean.setProductId(orderObject.optString("productId"));
                    orderBean.setPayType(payType);
                    orderBean.setOrderType(dataObject.optInt("orderType"));
                    orderBean.setCreateDate(dataObject.optString("createDate"));
                    orderBean.setHeadImg(dataObject.optString("img"));
                    orderBean.setOrderPrice(dataObject.optLong("orderPrice"));
                    orderBean.setItemNum(dataObject.optInt("itemNum"));
                    orderBeans.add(orderBean);
                }
                orderInfo.setOrderBeans(orderBeans);
            } else {
                // This failure path uses the server's msg as the message, where parseBillboardInfo
                // uses the raw body.
                info.code = 1004;
                info.message = object.optString("msg");
                return null;
            }
            return orderInfo;
        } catch (Exception e) {
            e.printStackTrace();
            info.code = 1003;
            info.message = "解析异常";
            return null;
        }
    }

    /**
     * Fills the paging fields from data.pageInfo and appends one BookBean per topDatas entry to
     * rankInfo.rankBooks. A code other than 200 yields 1004 with the raw body as message.
     */
    @Nullable
    public static RankInfo parseRankInfo(byte[] data, ResultInfo info) {
        RankInfo rankInfo = new RankInfo();
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") != 200) {
                info.code = 1004;
                info.message = result;
                return null;
            }
            // A missing data or pageInfo object throws on the reads below and becomes 1003.
            object = object.optJSONObject("data");
            JSONObject jsonObject = null;
            jsonObject = object.optJSONObject("pageInfo");
            rankInfo.pageCount = jsonObject.optInt("pageCount");
            rankInfo.pageNum = jsonObject.optInt("pageNum");
            rankInfo.pageSize = jsonObject.optInt("pageSize");
            rankInfo.total = jsonObject.optInt("total");

            JSONArray jsonArray = object.optJSONArray("topDatas");
            JSONObject albumsObject = null;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.optJSONObject(i);
                albumsObject = jsonObject.optJSONObject("albums");
                BookBean bookBean = new BookBean();
                // albumId, playTotal and songTotal come from the entry itself, while name, title
                // and img come from its nested albums object. That nested object must be present,
                // or the call fails with 1003.
                bookBean.mBookId = jsonObject.optLong("albumId");
                bookBean.mName = albumsObject.optString("name");
                bookBean.mTitle = albumsObject.optString("title");
                bookBean.mImgUrl = albumsObject.optString("img");
                bookBean.mPlayCount = jsonObject.optInt("playTotal");
                bookBean.mCount = jsonObject.optInt("songTotal");
                rankInfo.rankBooks.add(bookBean);
            }

            return rankInfo;
        } catch (Exception e) {
            info.code = 1003;
            info.message = "解析异常";
            return null;
        }
    }

    /**
     * Requires result to be ok and reads the end and type fields of packs. The user id is not read
     * from the reply; it is taken from param.
     */
    @Nullable
    public static VipInfo parseVipInfo(byte[] data, ResultInfo info, VipInfoParam param) {
        VipInfo vipInfo = new VipInfo();
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            String result2 = object.optString("result");
            if (result2.equals("ok")) {
                object = object.optJSONObject("packs");
                vipInfo.setEndTime(object.optLong("end"));
                vipInfo.setType(object.optInt("type"));
                vipInfo.setUserId(param.getUid());
                // end is in seconds and is scaled to milliseconds before it is compared with the
                // clock, so an end of 10 means 10000 ms. The user counts as VIP up to and
                // including that instant.
                if (System.currentTimeMillis() <= vipInfo.getEndTime() * 1000L) {
                    vipInfo.setVip(true);
                } else {
                    vipInfo.setVip(false);
                }

            } else {
                info.code = 1004;
                // The failure message is the result text itself, which is an empty string when
                // result is missing.
                info.message = result2;
                return null;
            }

            return vipInfo;
        } catch (Exception e) {
            e.printStackTrace();
            info.code = 1003;
            info.message = "解析异常";
            return null;
        }
    }

    /**
     * Replaces each &nbsp; entity with a plain space and passes null through; other entities are
     * left as they are.
     */
    private static String decodeHtmlSpace(String string) {
        if (string != null) {
            return string.replace("&nbsp;", " ");
        }
        return null;
    }

    /**
     * Turns the bytes into a string with the given charset through StringCodec. Null data, or any
     * Throwable from decoding, returns null instead of throwing, so callers discover bad input
     * only when they parse that null.
     */
    public static String decodeString(byte[] data, String decode) {
        if (data != null) {
            StringCodec codec = new StringCodec();
            try {
                return codec.decode(data, decode);
            } catch (Throwable e) {
            }
        }
        return null;
    }

    /**
     * Works on an already parsed object and expects the records under data.data. It never returns
     * null and has no error channel, so a missing or different shape yields an empty list.
     */
    public static List<RecentBean> parseRecentList(JSONObject obj) {
        List<RecentBean> list = new ArrayList<RecentBean>();
        try {
            if (obj.has("data")) {
                obj = obj.optJSONObject("data");
                if (obj.has("data")) {
                    JSONArray array = obj.optJSONArray("data");
                    if (array == null) {
                        return list;
                    }
                    JSONObject json = null;
                    for (int i = 0; i < array.length(); i++) {
                        json = array.optJSONObject(i);
                        // Non-object entries are skipped and the loop goes on with the next one.
                        if (json == null) {
                            continue;
                        }
                        RecentBean bean = new RecentBean();
                        bean.mChapterTitle = json.optString("songName");
                        bean.mName = json.optString("name");
                        bean.mRid = json.optLong("songId");
                        bean.mBookId = json.optLong("albumId");
                        bean.mProgress = json.optInt("currentTime");
                        bean.mDuration = json.optInt("duration");
                        bean.mImgUrl = json.optString("coverImg");
                        bean.mLastAccessTime = json.optInt("lastAccessTime");
                        list.add(bean);
                    }
                }
            }
        } catch (Exception e) {
        }

        return list;
    }

    /**
     * Maps data.datas into ClassifyInfo objects with a plain Gson. Empty or "null" strings in
     * numeric fields therefore fail the whole call with 1003, rather than reading as 0 as they
     * would with createGson.
     */
    public static List<ClassifyInfo> parseClassifyList(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") != 200) {
                resultInfo.code = 1004;
                resultInfo.message = result;
                return null;
            }
            JSONObject object2 = object.optJSONObject("data");
            JSONArray array = object2.optJSONArray("datas");
            Type t = new TypeToken<ArrayList<ClassifyInfo>>() {
            }.getType();
            List<ClassifyInfo> infos = new Gson().fromJson(array.toString(), t);
            return infos;
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }


    /**
     * Logs the raw reply, then maps the data array into HobbyInfo objects with a plain Gson. A
     * missing array makes toString throw, which reports 1003.
     */
    public static List<HobbyInfo> parseHobbyList(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            LogMgr.logInfo("DataParser", "parseHobbyInfo: " + result);
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") != 200) {
                resultInfo.code = 1004;
                resultInfo.message = result;
                return null;
            }
            JSONArray array = object.optJSONArray("data");
            Type t = new TypeToken<ArrayList<HobbyInfo>>() {
            }.getType();
            List<HobbyInfo> infos = new Gson().fromJson(array.toString(), t);
            return infos;
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    /**
     * Returns the fixed string 1 as its success marker once code is 200; nothing else from the
     * body is used, and the body is only logged.
     */
    public static String parseSetHobbyResult(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            LogMgr.logInfo("DataParser", "parseSetHobbyInfo: " + result);
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") != 200) {
                resultInfo.code = 1004;
                resultInfo.message = result;
                return null;
            }
            return "1";
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    /**
     * Returns data.checkTags as a string. getString throws when the field is missing, so that case
     * reports 1003.
     */
    public static String parseCheckHobbyTags(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            LogMgr.logInfo("DataParser", "parseCheckHobbyInfo: " + result);
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") != 200) {
                resultInfo.code = 1004;
                resultInfo.message = result;
                return null;
            }
            JSONObject dataObject = object.optJSONObject("data");

            return dataObject.getString("checkTags");
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    /**
     * Maps the whole data object into a FilterBean with a plain Gson. A missing data object throws
     * at toString and reports 1003.
     */
    public static FilterBean parseFilter(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") != 200) {
                resultInfo.code = 1004;
                resultInfo.message = result;
                return null;
            }
            JSONObject dataObject = object.optJSONObject("data");
            return new Gson().fromJson(dataObject.toString(), FilterBean.class);

        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    /**
     * Maps data.data into BookBean objects with a plain Gson and logs the raw body when code is
     * not 200.
     */
    public static List<BookBean> parseBookList(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") != 200) {
                LogMgr.logError("TsRequset", "Parser failed  ->" + result);
                resultInfo.code = 1004;
                resultInfo.message = result;
                return null;
            }
            JSONArray array = object.optJSONObject("data").optJSONArray("data");
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<BookBean>>() {
            }.getType();
            return gson.fromJson(array.toString(), type);

        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    /**
     * Maps the data object directly onto SearchWordsInfo with a plain Gson; a missing data object
     * throws at toString and reports 1003.
     */
    public static SearchWordsInfo parseSearchWords(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") != 200) {
                LogMgr.logError("TsRequset", "Parser failed  ->" + result);
                resultInfo.code = 1004;
                resultInfo.message = result;
                return null;
            }
            JSONObject obj = object.optJSONObject("data");
            return new Gson().fromJson(obj.toString(), SearchWordsInfo.class);

        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    /**
     * Reads the book list from data.data and the count from data.total into one SearchBookInfo.
     */
    public static SearchBookInfo parseSearchBooks(byte[] data, ResultInfo resultInfo) {
        try {
            SearchBookInfo searchBookInfo = new SearchBookInfo();
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") != 200) {
                LogMgr.logError("TsRequset", "Parser failed  ->" + result);
                resultInfo.code = 1004;
                resultInfo.message = result;
                return null;
            }
            JSONObject obj = object.optJSONObject("data");
            JSONArray array = obj.optJSONArray("data");
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<BookBean>>() {
            }.getType();
            List<BookBean> books = (List<BookBean>) gson.fromJson(array.toString(), type);
            searchBookInfo.setBooks(books);
            searchBookInfo.setTotal(obj.optInt("total"));
            return searchBookInfo;

        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    /**
     * Follows the same shape as parseSearchBooks, but with ArtistBean entries.
     */
    public static SearchArtistInfo parseSearchArtists(byte[] data, ResultInfo resultInfo) {
        try {
            SearchArtistInfo searchArtistInfo = new SearchArtistInfo();
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") != 200) {
                LogMgr.logError("TsRequset", "Parser failed  ->" + result);
                resultInfo.code = 1004;
                resultInfo.message = result;
                return null;
            }
            JSONObject obj = object.optJSONObject("data");
            JSONArray array = obj.optJSONArray("data");
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<ArtistBean>>() {
            }.getType();
            List<ArtistBean> artistBeans = (List<ArtistBean>) gson.fromJson(array.toString(), type);

            searchArtistInfo.setTotal(obj.optInt("total"));
            searchArtistInfo.setArtists(artistBeans);
            return searchArtistInfo;

        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    /**
     * Maps data.data into RecommendInfo objects with a plain Gson, after the same code-200 check
     * and error logging as parseBookList.
     */
    public static List<RecommendInfo> parseRecommendList(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") != 200) {
                LogMgr.logError("TsRequset", "Parser failed  ->" + result);
                resultInfo.code = 1004;
                resultInfo.message = result;
                return null;
            }
            JSONArray array = object.optJSONObject("data").optJSONArray("data");
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<RecommendInfo>>() {
            }.getType();
            return gson.fromJson(array.toString(), type);

        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }


    /**
     * Reads a flat reply with no status check and copies top-level fields into one BookBean. Any
     * valid JSON object yields a bean, with optLong, optInt and optString defaults filling missing
     * fields, so only an unparsable body fails.
     */
    public static BookBean parseBookDetail(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            BookBean book = new BookBean();
            JSONObject object = new JSONObject(result);

            book.mBookId = object.optLong("albumid");
            book.mArtist = object.optString("artist");
            book.artistImg = object.optString("artpic");
            book.mBigImgUrl = object.optString("big_pic");
            book.mImgUrl = object.optString("pic");
            book.mName = object.optString("name");
            book.mPlayCount = object.optLong("pnum");
            book.mCount = object.optInt("mcnum");
            book.desc = object.optString("desc");
            // mDigest holds the richtext field unchanged; unlike parseArtistBooks, no <br> tags
            // are removed here.
            book.mDigest = object.optString("richtext");

            return book;
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }


    /**
     * Maps the child array with the tolerant Gson and takes total from the top level. There is no
     * status check, and a missing child array throws on toString and reports 1003.
     */
    public static ChapterListInfo parseChapterList(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            String name = object.optJSONArray("child").toString();

            Type type = new TypeToken<ArrayList<ChapterBean>>() {
            }.getType();
            List<ChapterBean> chapters = createGson().fromJson(name, type);

            ChapterListInfo chapterListInfo = new ChapterListInfo();
            chapterListInfo.setTotal(object.optInt("total"));
            chapterListInfo.setChapterBeans(chapters);

            return chapterListInfo;

        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    /**
     * Maps data.list with a plain Gson, so empty numeric strings fail here, whereas
     * parseChapterList reads them as 0.
     */
    public static List<ChapterBean> parseChapterItems(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            if (object.optInt("code") != 200) {
                LogMgr.logError("TsRequset", "Parser failed  ->" + result);
                resultInfo.code = 1004;
                resultInfo.message = result;
                return null;
            }
            JSONArray array = object.optJSONObject("data").optJSONArray("list");
            Type type = new TypeToken<ArrayList<ChapterBean>>() {
            }.getType();
            return new Gson().fromJson(array.toString(), type);

        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    /**
     * Parses the whole body straight into a PolicyInfo with Gson, accepts result ok in any letter
     * case, and converts it through toChargeInfo.
     */
    public static ChargeInfo parseCharge(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            // A null string from decodeString makes fromJson return null. getResult below then
            // throws, and the call reports 1003.
            PolicyInfo policyInfo = new Gson().fromJson(result, PolicyInfo.class);
            if ("ok".equalsIgnoreCase(policyInfo.getResult())) {
                return toChargeInfo(policyInfo);
            } else {
                LogMgr.logError("TsRequset", "Parser failed  ->" + result);
                resultInfo.code = 1004;
                resultInfo.message = result;
                return null;
            }
        } catch (Exception ignored) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    // 返回内容为Base64编码的KuwoDES密文
    public static String decryptText(byte[] data, ResultInfo resultInfo) {
        // The steps run in this order: bytes to text, Base64 to cipher bytes, DES decryption with
        // the fixed key, and then trim. trim drops characters up to U+0020 at both ends, which
        // includes any NUL or space bytes at the edges of the plaintext.
        try {
            byte[] encrypted = Base64Coder.decode(decodeString(data, "UTF-8"));
            // new String without a charset argument decodes the plaintext with the platform
            // default charset.
            return new String(KuwoDES.decrypt(encrypted, "USER_DES_KEY_PLACEHOLDER".getBytes())).trim();
        } catch (Exception ignored) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
    }

    /**
     * Decrypts the body the same way as decryptText and requires result to be succ. Gson then
     * fills UserInfo from the top-level object, and fields from the nested userInfo object are
     * applied on top.
     */
    public static UserInfo parseUserInfo(byte[] data, ResultInfo resultInfo) {
        try {
            UserInfo user = null;
            byte[] encrypted = Base64Coder.decode(decodeString(data, "UTF-8"));
            String result = new String(KuwoDES.decrypt(encrypted, "USER_DES_KEY_PLACEHOLDER".getBytes())).trim();
            JSONObject object = new JSONObject(result);
            String resultStatus = object.optString("result");
            if ("succ".equals(resultStatus)) {
                Gson gson = new Gson();
                // Gson maps whichever top-level fields match UserInfo; the setters below then
                // overwrite or fill in the rest.
                user = gson.fromJson(object.toString(), UserInfo.class);
                JSONObject userInfoObject = object.optJSONObject("userInfo");

                if (userInfoObject != null && user != null) {
                    // name and password from userInfo replace whatever Gson set; a missing one
                    // becomes an empty string through optString.
                    user.setUserName(userInfoObject.optString("name"));
                    user.setPassword(userInfoObject.optString("password"));
                    // nickName from userInfo is used only as a fallback when the top-level nick
                    // name is empty.
                    if (TextUtils.isEmpty(user.getNickName())) {
                        String nickName = userInfoObject.optString("nickName");
                        if (!TextUtils.isEmpty(nickName)) {
                            user.setNickName(nickName);
                        }
                    }
                    // The stored password is the Base64 encoding of the received one; an empty
                    // password is left empty.
                    if (!TextUtils.isEmpty(user.getPassword())) {
                        String password = Base64Coder.encode(user.getPassword());
                        user.setPassword(password);
                    }
                }
                return user;
            } else {
                resultInfo.code = 1004;
                resultInfo.message = object.optString("msg");
            }
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
        }
        return null;
    }

    /**
     * Runs the same decryption and field mapping as parseUserInfo, step for step.
     */
    public static UserInfo parseLoginUser(byte[] data, ResultInfo resultInfo) {
        try {
            UserInfo user = null;
            byte[] encrypted = Base64Coder.decode(decodeString(data, "UTF-8"));
            String result = new String(KuwoDES.decrypt(encrypted, "USER_DES_KEY_PLACEHOLDER".getBytes())).trim();
            JSONObject object = new JSONObject(result);
            String resultStatus = object.optString("result");
            if ("succ".equals(resultStatus)) {
                Gson gson = new Gson();
                user = gson.fromJson(object.toString(), UserInfo.class);
                JSONObject userInfoObject = object.optJSONObject("userInfo");

                if (userInfoObject != null && user != null) {
                    user.setUserName(userInfoObject.optString("name"));
                    user.setPassword(userInfoObject.optString("password"));
                    if (TextUtils.isEmpty(user.getNickName())) {
                        String nickName = userInfoObject.optString("nickName");
                        if (!TextUtils.isEmpty(nickName)) {
                            user.setNickName(nickName);
                        }
                    }
                    if (!TextUtils.isEmpty(user.getPassword())) {
                        String password = Base64Coder.encode(user.getPassword());
                        user.setPassword(password);
                    }
                }
                return user;
            } else {
                resultInfo.code = 1004;
                resultInfo.message = object.optString("msg");
            }
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
        }
        return null;
    }

    /**
     * Success is ret 0. optInt defaults a missing ret to -1, so a reply without ret counts as a
     * failure instead of matching 0.
     */
    public static String parseToken(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            int ret = object.optInt("ret", -1);
            if (ret == 0) {
                return object.optString("token");
            } else {
                resultInfo.code = 1004;
                resultInfo.message = object.optString("msg");
            }
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
        }
        return null;
    }

    /**
     * BitmapFactory returns null without throwing for bytes it cannot decode, so that case returns
     * null with resultInfo untouched. Only null data, through data.length, reaches the catch.
     */
    public static Bitmap parseBitmap(byte[] data, ResultInfo resultInfo) {
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "图片decode失败";
            return null;
        }
    }

    // 返回内容外层有包裹, 去掉前13个和后2个字符得到json
    public static QrCodeResultInfo parseQrCodeResult(byte[] data, ResultInfo resultInfo) {
        // Returns status 1 with the parsed user on ret 0 and status 2 on ret 1001. Any other ret,
        // or a parse failure, returns null with resultInfo set.
        QrCodeResultInfo qrCodeResultInfo = new QrCodeResultInfo();
        // 默认 status=4 未知错误
        qrCodeResultInfo.setStatus(4);
        qrCodeResultInfo.setMessage("未知错误");
        try {
            String result = decodeString(data, "UTF-8");
            UserInfo userInfo = null;

            // For a 20-character reply, substring keeps the characters at positions 13 to 17. A
            // reply shorter than 15 characters makes substring throw, which reports 1003.
            String json = result.substring(13, result.length() - 2);
            JSONObject object = new JSONObject(json);
            int ret = object.optInt("ret");
            switch (ret) {
                case 0:
                    // The whole unwrapped JSON, not a nested object, is mapped to UserInfo with
                    // the tolerant Gson.
                    userInfo = createGson().fromJson(json, UserInfo.class);
                    qrCodeResultInfo.setStatus(1);
                    qrCodeResultInfo.setMessage("登录成功");
                    qrCodeResultInfo.setUserInfo(userInfo);
                    break;
                case 1001:
                    qrCodeResultInfo.setStatus(2);
                    qrCodeResultInfo.setMessage("等待确认");
                    break;
                default:
                    // 其他 ret 为失败，不能当作请求成功
                    resultInfo.code = 1004;
                    resultInfo.message = object.optString("msg", "未知错误");
                    return null;
            }
        } catch (Exception e) {
            qrCodeResultInfo.setStatus(4);
            qrCodeResultInfo.setMessage("解析错误");
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
            return null;
        }
        return qrCodeResultInfo;
    }

    /**
     * On result ok it returns like_num as text when that field is present, otherwise the data
     * array's JSON text. A reply with neither throws on the null array and reports 1003.
     */
    public static String parseLikeNum(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            String resultStatus = object.optString("result");
            if ("ok".equals(resultStatus)) {
                if (object.has("like_num")) {
                    return object.optString("like_num");
                } else {
                    JSONArray array = object.optJSONArray("data");
                    return array.toString();
                }
            } else {
                resultInfo.code = 1004;
                resultInfo.message = object.optString("msg");
            }
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
        }
        return null;
    }

    /**
     * Maps code -2 to the string false and code 200 to the string true. Any other code, including
     * a missing one read as 0, reports 1004.
     */
    public static String parseCheckResult(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            JSONObject object = new JSONObject(result);
            int reselutCode = object.optInt("code");
            if (reselutCode == -2) {
                return "false";
            } else if (reselutCode == 200) {
                return "true";
            } else {
                resultInfo.code = 1004;
                resultInfo.message = object.optString("msg");
            }
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
        }
        return null;
    }

    /**
     * On result ok it returns total and the data array as books. On any other result it sets 1004
     * and returns the still-null info.
     */
    public static SubscribeListInfo parseSubscribeList(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            SubscribeListInfo subscribeListInfo = null;
            JSONObject object = new JSONObject(result);
            String resultStatus = object.optString("result");
            if ("ok".equals(resultStatus)) {
                subscribeListInfo = new SubscribeListInfo();
                subscribeListInfo.setTotal(object.optInt("total"));
                JSONArray array = object.optJSONArray("data");
                // 使用容错的Gson, 空字符串和"null"的数值字段按0解析
                List<BookBean> bookBeans = createGson().fromJson(array.toString(), new TypeToken<ArrayList<BookBean>>() {
                }.getType());
                subscribeListInfo.setBooks(bookBeans);
            } else {
                resultInfo.code = 1004;
                resultInfo.message = object.optString("msg");
            }
            return subscribeListInfo;
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
        }
        return null;
    }

    /**
     * Returns the decoded text as it is. resultInfo is not written, so null data or a decoding
     * failure shows up only as a null return.
     */
    public static String parseRawText(byte[] data, ResultInfo resultInfo) {
        try {
            String result = decodeString(data, "UTF-8");
            return result;
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
        }
        return null;
    }

    /**
     * Repeats the decryption and UserInfo mapping of parseUserInfo and parseLoginUser without
     * change.
     */
    public static UserInfo parseAccountInfo(byte[] data, ResultInfo resultInfo) {
        try {
            UserInfo user = null;
            byte[] encrypted = Base64Coder.decode(decodeString(data, "UTF-8"));
            String result = new String(KuwoDES.decrypt(encrypted, "USER_DES_KEY_PLACEHOLDER".getBytes())).trim();
            JSONObject object = new JSONObject(result);
            String resultStatus = object.optString("result");
            if ("succ".equals(resultStatus)) {
                Gson gson = new Gson();
                user = gson.fromJson(object.toString(), UserInfo.class);
                JSONObject userInfoObject = object.optJSONObject("userInfo");

                if (userInfoObject != null && user != null) {
                    user.setUserName(userInfoObject.optString("name"));
                    user.setPassword(userInfoObject.optString("password"));
                    if (TextUtils.isEmpty(user.getNickName())) {
                        String nickName = userInfoObject.optString("nickName");
                        if (!TextUtils.isEmpty(nickName)) {
                            user.setNickName(nickName);
                        }
                    }
                    if (!TextUtils.isEmpty(user.getPassword())) {
                        String password = Base64Coder.encode(user.getPassword());
                        user.setPassword(password);
                    }
                }
                return user;
            } else {
                resultInfo.code = 1004;
                resultInfo.message = object.optString("msg");
            }
        } catch (Exception e) {
            resultInfo.code = 1003;
            resultInfo.message = "解析异常";
        }
        return null;
    }
}
