/*
 * Requests a uid over HTTP and keeps it in a static field and in ConfMgr. A non-empty tag other
 * than "0" is limited to one request per day, using the stored last-fetch time. An empty or "0"
 * tag always sends a request.
 */
package com.zenrevik.tskit.utils;

import android.text.TextUtils;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.http.HttpResult;
import com.zenrevik.tskit.http.HttpSession;
import com.zenrevik.tskit.http.IHttpNotify;
import com.zenrevik.tskit.log.LogMgr;

public class UidFetcher {

    private static String uid = "";
    public UidFetcher() {
    }

    public static void fetchUid(String tag) {
        if (!TextUtils.isEmpty(tag) && !tag.equals("0")) {
            long time = System.currentTimeMillis() - ConfMgr.getLong("appconfig", "appuid_lastget", 0L);
            final long one_day_time = 86400000;
            // Example: a fetch three hours ago gives 10,800,000 ms, which is below 86,400,000, so
            // the call returns without a request.
            if (time < one_day_time) {
                LogMgr.logDebug("UidFetcher", "appUid last fetch less a day");
                return;
            }
        }
        // Cleared before the request; it stays null unless onSuccess runs with a successful
        // result.
        uid = null;
        String url = UrlManagerUtils.buildUrl(tag);
        HttpSession httpSession = new HttpSession();
        httpSession.setTimeout(10000);
        httpSession.request(url, new IHttpNotify() {
            @Override
            public void onProgress(HttpSession httpSession, int i, int i2, byte[] bytes, int i3) {

            }

            @Override
            public void onResponse(HttpSession httpSession, int i, HttpResult httpResult) {

            }

            @Override
            public void onSuccess(HttpSession httpSession, HttpResult httpResult) {
                if (httpResult.isSuccess()) {
                    // The timestamp is stored for any successful result before the body is
                    // checked, so a body without the prefix still counts toward the daily limit.
                    ConfMgr.putLong("appconfig", "appuid_lastget", System.currentTimeMillis(),false);
                    String result = httpResult.getBodyText();
                    // The prefix test ignores case, but the substring keeps the body's own case,
                    // so "id=Ab3" stores "Ab3".
                    if(result.toUpperCase().indexOf("ID=") == 0) {
                        uid = result.substring("ID=".length());
                        LogMgr.logDebug("UidFetcher", "mUid=" + uid);
                        ConfMgr.putString("appconfig", "appuid", uid, false);
                    } else {
                        uid = "";
                        LogMgr.logDebug("UidFetcher", "result=" + result);
                    }
                }
            }

            @Override
            public void onFailure(HttpSession httpSession, HttpResult httpResult) {

            }
        });
    }
}
