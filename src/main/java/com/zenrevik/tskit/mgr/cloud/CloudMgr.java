/*
 * Keeps the user's recently played records in step with a cloud service and with the local
 * database. Update and delete calls post Base64-encoded JSON on the thread pool, and failed ones
 * are queued in updateList or deleteList and mirrored as database rows, so the queues survive
 * restarts. syncRecents fetches the cloud list, resends the queues, merges queued updates with the
 * cloud records newest-first, drops queued deletes, and hands the result to RecentMgr, which
 * replaces the local list. start() reloads the stored queues and hooks login, network and timer
 * events that trigger syncs and resends.
 */
package com.zenrevik.tskit.mgr.cloud;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.zenrevik.tskit.concurrent.KwThreadPool;
import com.zenrevik.tskit.core.messagemgr.IObserverBase;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IUserInfoMgrObserver;
import com.zenrevik.tskit.core.observers.ext.AppObserver;
import com.zenrevik.tskit.db.DbManager;
import com.zenrevik.tskit.global.DeviceInfo;
import com.zenrevik.tskit.http.HttpResult;
import com.zenrevik.tskit.http.HttpSession;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.RecentBean;
import com.zenrevik.tskit.utils.DataParser;
import com.zenrevik.tskit.utils.KwTimer;
import com.zenrevik.tskit.utils.NetworkStateUtil;
import com.zenrevik.tskit.utils.UrlManagerUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudMgr implements ICloudMgr {
    private static final String TAG = "CloudMgr";

    /**
     * Holder class: the instance is created on the first getInstance() call, and class
     * initialization makes that happen once even with concurrent callers.
     */
    private static class Inner {
        private static CloudMgr instance = new CloudMgr();
    }

    public static CloudMgr getInstance() {
        return Inner.instance;
    }


    /**
     * Updates that failed to reach the cloud, kept newest-first by mLastAccessTime and mirrored as
     * type 3 database rows; start() reloads it from those rows.
     */
    private List<RecentBean> updateList = new ArrayList<>();
    /**
     * Deletes that failed to reach the cloud, mirrored as type 2 database rows and reloaded by
     * start().
     */
    private List<RecentBean> deleteList = new ArrayList<>();

    /**
     * Guards both pending lists in saveUpdates, saveDeletes, retryPending and the merge in
     * syncRecents, whose list changes run on pool threads.
     */
    private Object lock = new Object();

    /**
     * Login observer; the null check in start() attaches it only once.
     */
    IObserverBase userInfoObserver;


    /**
     * 拉取云端最近播放记录
     */
    public void fetchRecents(OnCloudCallback callback) {
        // Status 1 counts as logged in; any other value fails with 502 without a request. Unlike
        // updates and deletes, there is no network check here and failures are not queued.
        if (KwTsApi.getTsUserInfo().getLoginStatus() == 1) {
            try {
                // Type 1 builds a fetch request with no plays array, so no bean list is needed.
                String data = buildParams(null, 1);
                postRequest(UrlManagerUtils.getRecentListUrl(), data, callback);
            } catch (Exception e) {
                if (null != callback) {
                    callback.onFail(505, "excption: " + e.getMessage());
                }
            }
        } else {
            if (null != callback) {
                callback.onFail(502, "用户未登录");
            }
        }
    }

    /**
     * 更新阅读记录，失败时记入待同步列表
     */
    public void updateRecents(List<RecentBean> bookList, OnCloudCallback callback) {
        // commit true means a failed update is queued for later resending.
        updateRecentToCloud(bookList, callback, true);
    }



    /**
     * retryPending passes commit false, so a failed resend leaves the entries queued as they were
     * instead of queuing them again, while a success removes them from updateList and the
     * database. The wrapped callback reports the beans that were sent, not the parsed response.
     */
    public void updateRecentToCloud(List<RecentBean> recentBeans, OnCloudCallback callback, boolean commit) {
        LogMgr.logInfo(TAG, "updateRecent2Cloud "+commit);
        // Every outcome, including the checks below, goes through cb so that queuing and the
        // caller's callback stay consistent.
        OnCloudCallback cb = new OnCloudCallback() {
            @Override
            public void onFail(int code, String msg) {
                LogMgr.logInfo(TAG, "updateRecent2Cloud "+commit+" onFail: "+code + " message: "+msg);
                // Any failure code, including 502 not logged in, is queued here, unlike deletes.
                if (commit) {
                    saveUpdates(recentBeans, false);
                }
                if (null != callback) {
                    callback.onFail(code, msg);
                }
            }

            @Override
            public void onSuccess(List<RecentBean> datas) {
                LogMgr.logInfo(TAG, "updateRecent2Cloud "+commit+" onSuccess");
                // Success also clears a matching pending delete and its type 2 row, through
                // saveUpdates.
                saveUpdates(recentBeans, true);
                if (null != callback) {
                    callback.onSuccess(recentBeans);
                }
            }
        };

        // These checks call cb synchronously on the caller's thread, whereas request results
        // arrive on a pool thread from postRequest.
        if(!NetworkStateUtil.isConnected()){
            cb.onFail(501, "无网络连接");
        }else {
            if (KwTsApi.getTsUserInfo().getLoginStatus() == 1) {
                if (null == recentBeans || 0 == recentBeans.size()) {
                    cb.onFail(505, "recentBeans is empty");
                } else {
                    try {
                        String data = buildParams(recentBeans, 0);
                        postRequest(UrlManagerUtils.getUpdateRecentUrl(), data, cb);
                    } catch (Exception e) {
                        cb.onFail(505, "exception:" + e.getMessage());
                    }
                }
            } else {
                cb.onFail(502, "用户未登录");
            }
        }

    }


    /**
     * 拉取云端记录，先重新提交未同步的数据，再与本地合并写入数据库
     */
   public void syncRecents(){
       // Not logged in: fetchRecents would only report 502 to a callback that ignores it.
       if (KwTsApi.getTsUserInfo().getLoginStatus() != 1) {
           return;
       }
       // Failures are ignored and the local list is left untouched.
       fetchRecents(new OnCloudCallback() {
           @Override
           public void onFail(int i, String s) {

           }
           @Override
           public void onSuccess(List<RecentBean> recentBeans) {
               if (null != recentBeans){
                   Log.e("RecentSync", "recentBeans: "+recentBeans.size() );
               }
               // retryPending only schedules requests, so the merge below sees the pending lists
               // as they are now; entries leave them only when their resends succeed.
               retryPending();
               LinkedHashMap<Long, RecentBean> map;
               // The lock keeps saveUpdates and saveDeletes tasks from changing the lists while
               // they are read.
               synchronized (lock) {
                   map = mergeRecents(updateList, deleteList, recentBeans);
               }
               // Replaces the whole local list with the merge result, on the pool thread that
               // delivered the response.
               RecentMgr.getInstance().saveRecentMap(map);
           }
       } );
    }

    /**
     * 从云端删除记录，失败时记入待同步列表
     */
    public void deleteRecents(List<RecentBean> recentBeans, OnCloudCallback callback) {
        // commit true queues failed deletes, except failures with code 502.
        deleteRecentFromCloud(recentBeans, callback, true);
    }


    /**
     * Same flow as updateRecentToCloud with request type 2; the difference is in onFail, where a
     * not-logged-in failure is not queued.
     */
    public void deleteRecentFromCloud(List<RecentBean> recentBeans, OnCloudCallback callback, boolean commit) {
        LogMgr.logInfo(TAG, "deleteRecentFromCloud "+commit);
        OnCloudCallback cb = new OnCloudCallback() {
            @Override
            public void onFail(int code, String msg) {
                LogMgr.logInfo(TAG, "deleteRecentFromCloud "+commit + "onFail:"+code+" message: "+msg);
                if(commit){
                    // reliable is code != 502, so a 502 failure is logged and dropped instead of
                    // queued.
                    saveDeletes(recentBeans, false, code != 502);
                }
                if (null != callback) {
                    callback.onFail(code, msg);
                }
            }

            @Override
            public void onSuccess(List<RecentBean> datas) {
                LogMgr.logInfo(TAG, "deleteRecentFromCloud "+commit + "onSuccess");
                // Success removes the entries from both lists and their type 2 rows; a matching
                // queued update is also dropped with its type 3 row.
                saveDeletes(recentBeans, true, true);
                if (null != callback) {
                    callback.onSuccess(recentBeans);
                }
            }
        };

        if(!NetworkStateUtil.isConnected()){
            cb.onFail(501, "无网络连接");
        }else {
            if (KwTsApi.getTsUserInfo().getLoginStatus() == 1) {
                if (null == recentBeans || 0 == recentBeans.size()) {
                    cb.onFail(505, "recentBeans is empty");
                } else {
                    try {
                        String data = buildParams(recentBeans, 2);
                        postRequest(UrlManagerUtils.getDeleteRecentUrl(), data, cb);
                    } catch (Exception e) {
                        cb.onFail(505, "excption:" + e.getMessage());
                    }
                }
            } else {
                cb.onFail(502, "用户未登录");
            }
        }

    }

    /**
     * type: 0 更新，1 拉取，2 删除
     */
    private String buildParams(List<RecentBean> recentBeans, int type) throws JSONException {
        // Serializes session and device fields plus either paging fields (fetch) or a plays array
        // (update and delete) to JSON, Base64-encodes it without line breaks, and returns a form
        // body of the shape params=value. Only update and delete URL-encode the Base64 text; the
        // fetch body carries it unchanged.
        String params;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userId", KwTsApi.getTsUserInfo().getUserId());
        jsonObject.put("sessionId", KwTsApi.getTsUserInfo().getSessionId());
        jsonObject.put("appuid", DeviceInfo.getAppUid());
        jsonObject.put("version", "1.1.0.0");
        jsonObject.put("deviceId", DeviceInfo.deviceId);
        // Current wall-clock time in milliseconds is sent with each request.
        jsonObject.put("time", System.currentTimeMillis());
        if (type == 1) {
            jsonObject.put("ext_old", 1);
            jsonObject.put("rn", 50);
        } else {
            JSONArray jsonArray = buildPlaysArray(recentBeans, type);
            jsonObject.put("plays", jsonArray);
        }
        // getBytes() uses the platform default charset for the JSON text.
        String result = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);
        if (type != 1) {
            result = URLEncoder.encode(result);
        }
        params = "params=" + result;
        return params;
    }

    /**
     * 按最近访问时间合并本地待更新记录与云端记录，最多 50 条，再去掉本地待删除的记录
     */
    private LinkedHashMap<Long, RecentBean> mergeRecents(List<RecentBean> updateRecentBeans,
                                                         List<RecentBean> deleteRecentBeans,
                                                         List<RecentBean> mNetRecentBeans) {
        // Two-cursor merge: each step compares the heads of the local and cloud lists and takes
        // the later one, so the result is newest-first when both inputs are, which saveUpdates
        // keeps true for updateList. Example with local times [90,40] and cloud [80,40]: local 90,
        // cloud 80, cloud 40 on the tie, then local 40.
        LinkedHashMap<Long, RecentBean> map = new LinkedHashMap<>();
        int netCursor = 0;
        int lastCursor = 0;
        // At most 50 records are taken; putLatest collapses repeated bookIds and deletes are
        // removed afterward, so the map can end up with fewer than 50.
        for (int i = 0; i < 50; i++) {
            RecentBean lastBook = null;
            RecentBean netBook = null;

            if (null != updateRecentBeans && updateRecentBeans.size() > lastCursor) {
                lastBook = updateRecentBeans.get(lastCursor);
            }
            if (null != mNetRecentBeans && mNetRecentBeans.size() > netCursor) {
                netBook = mNetRecentBeans.get(netCursor);
            }
            if (null == lastBook && null == netBook) {
                break;
            }
            //时间相同时优先取云端记录
            long lastTime = null == lastBook ? Integer.MIN_VALUE : lastBook.mLastAccessTime;
            // An exhausted side counts as Integer.MIN_VALUE so the other side is taken; both empty
            // already broke out above.
            long netTime = null == netBook ? Integer.MIN_VALUE : netBook.mLastAccessTime;
            if (lastTime > netTime) {
                putLatest(map, lastBook);
                lastCursor++;
            } else {
                putLatest(map, netBook);
                netCursor++;
            }
        }
        //去掉本地待删除的记录
        if (null != deleteRecentBeans && deleteRecentBeans.size() > 0) {
            for (int i = 0; i < deleteRecentBeans.size(); i++) {
                // Removal is by mBookId, so a queued delete hides a record whatever its access
                // time.
                map.remove(deleteRecentBeans.get(i).mBookId);
            }
        }
        return map;
    }


    /**
     * Runs on KwThreadPool with a 3000 ms timeout, so the callback fires on a pool thread. Errors:
     * 501 HTTP failure, 504 body code other than 200, 503 unparsable body or parser exception.
     * Every successful response is parsed as a recent list, though only fetch callers use it.
     */
    private void postRequest(String url, String content, final OnCloudCallback callback) {
        KwThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                HttpSession session = new HttpSession();
                session.setTimeout(3000L);
                HttpResult result = session.post(url, content.getBytes());
                if (result.isSuccess()) {
                    String json = result.getBodyText();
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        LogMgr.logDebug("cloud", result.getBodyText());
                        int code = jsonObject.optInt("code");
                        if (code == 200) {
                            List<RecentBean> recentBeans = DataParser.parseRecentList(jsonObject);
                            if(callback != null ){
                                callback.onSuccess(recentBeans);
                            }
                        } else {
                            if(callback != null ){
                                callback.onFail(504, "code:" + code);
                            }
                        }
                    } catch (Exception e) {
                        if(callback != null ){
                            callback.onFail(503, "excption: " + e.getMessage());
                        }
                    }
                } else if(callback != null ){
                    // On HTTP failure the message carries the result code and the request URL.
                    callback.onFail(501, "http:" + result.resultCode + " reason: " + result.url);
                }
            }
        });
    }

    /**
     * 同一 bookId 只保留访问时间最新的记录
     */
    private void putLatest(LinkedHashMap<Long, RecentBean> recentMap, RecentBean recentBean) {
        // Null is ignored, as for a side the merge has run out of.
        if (null == recentBean) {
            return;
        }
        RecentBean book = recentMap.get(recentBean.mBookId);
        // Strict < keeps the stored record on equal times, so in the merge the first record taken
        // wins a tie.
        if (null == book || book.mLastAccessTime < recentBean.mLastAccessTime) {
            recentMap.put(recentBean.mBookId, recentBean);
        }
    }

    /**
     * 未提交时记入待更新列表和数据库，提交成功后从数据库移除
     */
    private void saveUpdates(final List<RecentBean> recentBeans, final boolean commit) {
        // commit false queues each bean as a pending update; commit true marks it sent and deletes
        // its type 3 row. A bean already pending as an update or delete is first removed from that
        // list, matched by RecentBean equality, so it is never queued twice and a newer update
        // cancels a pending delete. The work runs on the pool, so the lists change after the call
        // returns.
        if (null != recentBeans && recentBeans.size() > 0) {
            KwThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        List<RecentBean> saveList = new ArrayList<>();
                        for (RecentBean recentBean : recentBeans) {
                            if (updateList.contains(recentBean)) {
                                updateList.remove(recentBean);
                                LogMgr.logDebug(TAG, "update recentBean： " + recentBean.mBookId+" in updateList，removed");
                            }
                            if (deleteList.contains(recentBean)) {
                                deleteList.remove(recentBean);
                                DbManager.getInstance().deleteRecentList(Collections.singletonList(recentBean), 2);
                                LogMgr.logDebug(TAG, "update recentBean： " + recentBean.mBookId+" in deleteList，removed");
                            }

                            if (!commit) {
                                int pos = 0;
                                // Insert after every entry at least as new, keeping the list
                                // newest-first; times [90,50,30] with a new 50 give pos 2 and
                                // [90,50,50,30].
                                while (pos < updateList.size() && updateList.get(pos).mLastAccessTime >= recentBean.mLastAccessTime) {
                                    pos++;
                                }
                                updateList.add(pos, recentBean);
                                // Persisted so start() can reload the queue after a restart.
                                DbManager.getInstance().saveRecent(recentBean, 3);
                                LogMgr.logDebug(TAG, "update recentBean： " + recentBean.mBookId+" added");
                            } else {
                                saveList.add(recentBean);
                                LogMgr.logDebug(TAG, "update recentBean： " + recentBean.mBookId+" commited");
                            }
                        }
                        if (saveList.size() > 0) {
                            DbManager.getInstance().deleteRecentList(saveList, 3);
                        }
                    }
                }
            });
        } else {
            LogMgr.logDebug(TAG, "update recentBeans is empty");
        }
    }


    /**
     * 未提交时记入待删除列表和数据库，提交成功后从数据库移除
     */
    private void saveDeletes(final List<RecentBean> recentBeans, final boolean commit, final boolean reliable) {
        // Same shape as saveUpdates for deletes: a pending update for the bean is dropped along
        // with its type 3 row, and an older pending delete is replaced. With reliable false the
        // bean is only removed from both lists and is not queued, so that delete is never resent.
        if (null != recentBeans && recentBeans.size() > 0) {
            KwThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        List<RecentBean> saveList = new ArrayList<>();
                        for (RecentBean recentBean : recentBeans) {
                            if (updateList.contains(recentBean)) {
                                updateList.remove(recentBean);
                                DbManager.getInstance().deleteRecentList(Collections.singletonList(recentBean), 3);
                                LogMgr.logDebug(TAG, "delete recentBean： " + recentBean.mBookId+" in updateList，removed");
                            }
                            if (deleteList.contains(recentBean)) {
                                deleteList.remove(recentBean);
                                LogMgr.logDebug(TAG, "delete recentBean： " + recentBean.mBookId+" in deleteList，removed");
                            }
                            if (!commit) {
                                if (reliable) {
                                    deleteList.add(recentBean);
                                    DbManager.getInstance().saveRecent(recentBean, 2);
                                    LogMgr.logDebug(TAG, "delete recentBean： " + recentBean.mBookId+" added");
                                } else {
                                    LogMgr.logDebug(TAG, "user not login,delete abort");
                                }
                            } else {
                                saveList.add(recentBean);
                                LogMgr.logDebug(TAG, "delete recentBean： " + recentBean.mBookId+" commited");
                            }

                        }
                        // Deletes the type 2 rows of committed beans; saveList is empty when
                        // commit is false.
                        DbManager.getInstance().deleteRecentList(saveList, 2);
                    }
                }
            });
        } else {
            LogMgr.logDebug(TAG, "recentBeans is empty");
        }
    }

    private JSONArray buildPlaysArray(List<RecentBean> recentBeans, int type) throws JSONException {
        // One JSON object per list entry; a null bean yields an empty object, so the array length
        // matches the list. Deletes send only albumId, while updates also send the playback
        // fields.
        JSONArray jsonArray = new JSONArray();
        for (RecentBean recentBean : recentBeans) {
            JSONObject plays = new JSONObject();
            if (null != recentBean) {
                plays.put("albumId", recentBean.mBookId);
                Log.i("RecentSync", "name: "+recentBean.mName + " action: "+type);
                if (type == 0) {
                    plays.put("artistName", recentBean.mArtist);
                    plays.put("name", recentBean.mName);
                    plays.put("songId", recentBean.mRid);
                    plays.put("songName", recentBean.mChapterTitle);
                    plays.put("coverImg", recentBean.mImgUrl);
                    plays.put("duration", recentBean.mDuration);
                    plays.put("currentTime", recentBean.mProgress);
                    plays.put("lastAccessTime", recentBean.mLastAccessTime);
                    plays.put("isNew", recentBean.dataType);
                }
            }
            jsonArray.put(plays);
        }
        return jsonArray;
    }

    private void retryPending() {
        List<RecentBean> delete;
        List<RecentBean> update;
        // Copies under the lock so the sends below, and the saveUpdates and saveDeletes tasks they
        // trigger, work on snapshots rather than the live lists.
        synchronized (lock) {
            delete = new ArrayList<>(deleteList);
            update = new ArrayList<>(updateList);
        }
        if (!delete.isEmpty()) {
            LogMgr.logInfo(TAG, "提交未删除成功的" + delete.size() +"条数据");
            // commit false: a failed resend leaves entries queued unchanged, and a success clears
            // them.
            deleteRecentFromCloud(delete, null, false);
        }
        if (!update.isEmpty()) {
            LogMgr.logInfo(TAG, "提交未更新成功的" + update.size() +"条数据");
            updateRecentToCloud(update,null, false);
        }
    }




    public void start() {
        // Reloads queued deletes (type 2 rows) and updates (type 3 rows) from the database; a null
        // result becomes an empty list.
        deleteList = DbManager.getInstance().getRecentList(2);
        if(deleteList == null){
            deleteList = new ArrayList<>();
        }

        updateList = DbManager.getInstance().getRecentList(3);
        if(updateList == null){
            updateList = new ArrayList<>();
        }

        // Each login status change triggers a full syncRecents.
        if (null == userInfoObserver) {
            userInfoObserver = new IUserInfoMgrObserver() {

                @Override
                public void onUserChanged(int i) {

                }

                @Override
                public void onUserStatusChanged(int i, boolean isAutoLogin) {
                    Log.i("RecentSync", "IUserInfoMgrObserver_OnLogin"+i+" isAutoLogin "+isAutoLogin);
                    syncRecents();
                }
            };
            MessageManager.getInstance().attachMessage(MessageID.OBSERVER_USERINFO, userInfoObserver);
        }
        // Unlike the login observer, this observer and the timer below are created on every call;
        // RecentMgr.start() makes that call only once.
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_APP, new AppObserver() {

            @Override
            public void onAppStateChanged(boolean connected, boolean wifiConnected) {
                super.onAppStateChanged(connected, wifiConnected);
                // Pending items are resent on each network change that leaves the app connected.
                if (connected) {
                    retryPending();
                }
            }
        });

        // Whenever it fires, the timer resends pending items if connected and stores
        // SystemClock.elapsedRealtime() through KwTsApi.
        new KwTimer(new KwTimer.Listener() {
            @Override
            public void onTimer(KwTimer kwTimer) {
                if (NetworkStateUtil.isConnected()) {
                    retryPending();
                }
                KwTsApi.setKuwoRunningTime(SystemClock.elapsedRealtime());
            }
        }).start(5000);
    }

    /**
     * Failure codes used here: 501 no network or HTTP failure, 502 not logged in, 503 unparsable
     * response, 504 non-200 response code, 505 empty input or request-building error. Request
     * results arrive on a pool thread; early failures on the caller's thread.
     */
    public interface OnCloudCallback {
        void onFail(int i, String s);

        void onSuccess(List<RecentBean> recentBeans);
    }
}
