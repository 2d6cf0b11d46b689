/*
 * Runs one permission query for the chapters or book in a TsChargeData and reports to a listener.
 * run signals onMusicChargeStart through MessageManager.syncRun, POSTs a body from
 * buildRequestBody up to three times until one succeeds, and passes the reply to parseResponse,
 * which writes permission flags onto the charge bean's chapter objects in place. The listener then
 * gets onMusicChargeSuccess or onMusicChargeFail through syncRun, each rechecking isCancelled.
 */
package com.zenrevik.tskit.verify;

import android.text.TextUtils;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.global.DeviceInfo;
import com.zenrevik.tskit.http.HttpResult;
import com.zenrevik.tskit.http.HttpSession;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.constants.Constants;
import com.zenrevik.tskit.utils.ChargeUtil;
import com.zenrevik.tskit.utils.UrlManagerUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class TsChargeTask implements Runnable {

    /**
     * Query endpoint; run appends a clienttimestamp parameter with the current milliseconds on
     * every attempt.
     */
    public static final String url = UrlManagerUtils.CHARGE_QUERY_URL;

    private String uid;
    private String loginSid;
    private TsChargeData data;
    private TsChargeTaskListener listener;
    /**
     * Holds true while the task is live: isCancelled returns its negation, and the constructor
     * sets it to true, so a new task is not cancelled.
     */
    private final AtomicBoolean cancelled;

    public TsChargeTask(String uid, String loginSid, TsChargeData data, TsChargeTaskListener listener) {
        this.uid = uid;
        this.loginSid = loginSid;
        this.data = data;
        this.listener = listener;
        cancelled = new AtomicBoolean();
        cancelled.set(true);
    }

    @Override
    public void run() {
        if (isCancelled()) {
            return;
        }
        MessageManager.getInstance().syncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                listener.onMusicChargeStart(data, TsChargeTask.this);
            }
        });
        String responseText = null;
        // The loop stops early on the first successful result, an empty body or cancellation, so
        // responseText stays null if all attempts fail.
        for (int i = 0; i < 3; i++) {
            // The body is null only when data or its charge bean is null, which skips the network
            // entirely and leads to onMusicChargeFail.
            String requestBody = buildRequestBody(uid, loginSid, data);
            if (TextUtils.isEmpty(requestBody)) {
                break;
            }
            HttpResult result = new HttpSession()
                    .post(url + "?clienttimestamp=" + System.currentTimeMillis(), requestBody.getBytes());
            if (result != null && result.isSuccess()) {
                responseText = result.getBodyText();
                break;
            }
            if (isCancelled()) {
                break;
            }
        }
        isCancelled();
        // No body at all, including an empty successful reply, is reported as a failure without
        // parsing.
        if (TextUtils.isEmpty(responseText)) {
            MessageManager.getInstance().syncRun(new MessageManager.Runner() {
                @Override
                public void call() {
                    if (!isCancelled()) {
                        TsChargeTask.this.listener.onMusicChargeFail(data);
                    }
                }
            });
        } else {
            // A reply that fails parsing is reported as a failure, though chapters handled before
            // an exception keep their new flags.
            if (parseResponse(responseText, data)) {
                //成功
                MessageManager.getInstance().syncRun(new MessageManager.Runner() {
                    @Override
                    public void call() {
                        if (!isCancelled()) {
                            TsChargeTask.this.listener.onMusicChargeSuccess(data);
                        }
                    }
                });
            } else {
                //失败
                MessageManager.getInstance().syncRun(new MessageManager.Runner() {
                    @Override
                    public void call() {
                        if (!isCancelled()) {
                            TsChargeTask.this.listener.onMusicChargeFail(data);
                        }
                    }
                });
            }
        }
    }

    public final boolean isCancelled() {
        return !cancelled.get();
    }

    /**
     * 从服务器返回的json中，解析结果
     */
    private boolean parseResponse(String json, TsChargeData data) {
        try {
            JSONObject j = new JSONObject(json);
            // The server timestamp is in seconds and stored in milliseconds, so 5 becomes 5000;
            // zero or a missing key leaves Constants.VIP_TIMESTAMP unchanged.
            long stamp = j.optLong("timestamp");
            if (stamp > 0) {
                Constants.VIP_TIMESTAMP = stamp * 1000L;
            }
            String ret = j.optString("result");
            // Only a result of ok, in any letter case, is processed; anything else, a missing
            // songs object or an empty chapter list returns false.
            if ("ok".equalsIgnoreCase(ret)) {
                JSONObject songs = j.optJSONObject("songs");
                if (songs == null) {
                    return false;
                }
                List<ChapterBean> list = data.charge.chapters;
                if (list == null || list.size() == 0) {
                    return false;
                }
                JSONObject ss;
                JSONObject info;
                // Chapters with no positive rid, or without a matching entry or info object, are
                // skipped, and the method still returns true if none matched.
                for (ChapterBean MusicInfo : list) {
                    long rid = MusicInfo.mRid;
                    if (rid <= 0) {
                        continue;
                    }
                    ss = songs.optJSONObject(String.valueOf(rid));
                    if (ss == null) {
                        continue;
                    }
                    info = ss.optJSONObject("info");
                    if (info == null) {
                        continue;
                    }
                    applyChapterInfo(MusicInfo, info);
                }
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private void applyChapterInfo(ChapterBean MusicInfo, JSONObject info) {
        // A missing limitfree reads as an empty string and so counts as limited free, while the
        // other flags need exactly 1; a missing policytype gives 0.
        MusicInfo.isLimitFree = !"0".equals(info.optString("limitfree"));
        MusicInfo.playable = "1".equals(info.optString("playable"));
        MusicInfo.downloadable = "1".equals(info.optString("downable"));
        MusicInfo.canplay = "1".equals(info.optString("playright"));
        MusicInfo.candownload = "1".equals(info.optString("downright"));
        MusicInfo.mPayType = info.optInt("policytype");
    }

    /**
     * 构造权限查询的请求参数
     */
    private String buildRequestBody(String uid, String loginSid, TsChargeData data) {
        // Example: uid 12, empty loginSid and chapters with rids 5 and 7 give
        // uid=12&loginSid=&ver=...&op=query&action=...&ids=5,7.
        if (data == null || data.charge == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        if (!TextUtils.isEmpty(uid)) {
            result.append("uid=").append(uid);
        } else {
            result.append("uid=");
        }
        if (!TextUtils.isEmpty(loginSid)) {
            result.append("&loginSid=").append(loginSid);
        } else {
            result.append("&loginSid=");
        }
        result.append("&ver=").append(DeviceInfo.version);
        result.append("&source=").append(DeviceInfo.testTag);
        result.append("&user=").append(DeviceInfo.deviceId);
        result.append("&android_id=").append(DeviceInfo.getAndroidId());
        result.append("&op=query&action=").append(data.getAction());
        // The book-id entrance sends the book's mBookId as albumids, left empty when the book is
        // null, instead of chapter ids.
        if (data.charge.getEntrance() == ChargeUtil.TsChargeEntrance.QUERY_DOWNLOAD_BY_BOOKID) {
            // 根据专辑ID查询，此处使用的参数名与其他情况不同
            result.append("&albumids=");
            BookBean album = this.data.charge.book;
            if (album != null) {
                result.append(album.mBookId);
            }
        } else {
            // 根据单曲Id查询
            List<ChapterBean> list = this.data.charge.chapters;
            // With no chapters the ids parameter is omitted; otherwise rids are joined by commas
            // with none after the last.
            if (list != null && list.size() > 0) {
                result.append("&ids=");
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    ChapterBean MusicInfo = list.get(i);
                    result.append(MusicInfo.mRid);
                    if (i != size - 1) {
                        result.append(",");
                    }
                }
            }
        }
        return result.toString();
    }
}
