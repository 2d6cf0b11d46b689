/*
 * Bridges JavaScript in a web page to native app features: the page calls jsCallNative with a JSON
 * string whose "action" picks a handler and whose "callback" names the JS function that gets the
 * answer through callJavascript. Handlers drive the host window's title, buttons and navigation,
 * report user, device and current-chapter data, control playback, store and read key-value
 * preferences, and relay payment results. Both constructors register observers for web JS callback
 * messages and network-state changes, and reset removes them. notifyLoginResult is called from
 * outside to push a login outcome to whichever callback names are set.
 */
package cn.zenrevik.tingshucar.ui.web;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.zenrevik.base.App;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;

import com.zenrevik.tskit.config.basic.PrefsUtils;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IWebJSCallBackObserver;
import com.zenrevik.tskit.core.observers.IWebPAyObserver;
import com.zenrevik.tskit.core.observers.ext.AppObserver;
import com.zenrevik.tskit.global.DeviceInfo;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.ChapterListInfo;
import com.zenrevik.tskit.open.bean.UserInfo;
import com.zenrevik.tskit.utils.DataParser;
import com.zenrevik.tskit.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KwJavaScriptInterfaceEx extends KwJavaScriptInterface {
    private static final String TAG = "KwJavaScriptInterfaceEx";


    private long pendingId = -1;


    /**
     * Starts as "loginsuccess" and is replaced by the callback of a control_login action;
     * notifyLoginResult calls it when non-empty.
     */
    private String loginCallback = "loginsuccess";
    private String pendingCallback;
    /**
     * May be null, so every use checks it first; set through setLoadObserver.
     */
    private ShowLoadObserver loadObserver;

    /**
     * Neither this nor resultCallback is assigned in this class; notifyLoginResult skips each one
     * while it is null or empty.
     */
    private String userInfoCallback;
    private String resultCallback;

    /**
     * Forwards each OBSERVER_WEB_JS_CALLBACK message directly to the page as a JS call of the
     * given type with the given parameter.
     */
    private IWebJSCallBackObserver jsCallBackObserver = new IWebJSCallBackObserver() {
        @Override
        public void onJSCallBack(String type, String param) {
            callJavascript(type, param);
        }
    };

    /**
     * Taken from the notify_play_state flag of control_get_deviceinfo; optBoolean yields false
     * when the flag is missing.
     */
    private boolean notifyPlayState = false;

    public KwJavaScriptInterfaceEx() {
        super();

        // These registrations stay in place until reset removes them.
        MessageManager.getInstance().addObserver(MessageID.OBSERVER_WEB_JS_CALLBACK, jsCallBackObserver);
        MessageManager.getInstance().addObserver(MessageID.OBSERVER_APP, appObserver);
    }

    public KwJavaScriptInterfaceEx(KwWebWindowInterface webWindow) {
        super(webWindow);

        MessageManager.getInstance().addObserver(MessageID.OBSERVER_WEB_JS_CALLBACK, jsCallBackObserver);
        MessageManager.getInstance().addObserver(MessageID.OBSERVER_APP, appObserver);
    }

    /**
     * Field initializers run before the constructor body, so this observer already exists when the
     * constructors register it even though it is declared below them.
     */
    private AppObserver appObserver = new AppObserver() {
        @Override
        public final void onAppStateChanged(final boolean connected, final boolean wifiConnected) {
            final String json = buildNetworkState(connected, wifiConnected);
            callJavascript("netWorkStateChange", json);
        }
    };

    /**
     * For connected over mobile data this yields {"state":true,"isWifi":false}.
     */
    private String buildNetworkState(final boolean state, final boolean isWifi) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("state", state);
            jsonObj.put("isWifi", isWifi);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    private void handleAction(final JSONObject json) {
        // The dispatch is posted through MessageManager rather than run inline on the bridge
        // thread that invoked jsCallNative.
        MessageManager.getInstance().post(new MessageManager.Runner() {
            @Override
            public void call() {
                // optString returns "" for a missing key, so a message without "action" matches no
                // case and, since "" ends with neither suffix in default, is only logged as
                // unimplemented.
                String action = json.optString("action");
                String callback = json.optString("callback");
                switch (action) {
                    case "pay_getuserinfo":
                        try {
                            // buildUserInfo returns "" when no user is logged in, so the page then
                            // receives an empty string.
                            callJavascript(callback, buildUserInfo());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "set_title":
                        String name = json.optString("name");
                        getWebWindow().setTitle(name);
                        break;
                    case "set_right_button":
                        String title = json.optString("title");
                        // An empty title neither changes the button nor answers the callback.
                        if (!TextUtils.isEmpty(title)) {
                            getWebWindow().setRightButton(title);
                            callJavascript(callback, null);
                        }
                        break;
                    case "is_compatible_client_pay":
                        try {
                            callJavascript(callback, "1");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "control_get_deviceinfo":
                        String res = get_dev_info();
                        try {
                            // The flag is updated before the callback, which receives device info
                            // computed before the try.
                            notifyPlayState = json.optBoolean("notify_play_state");
                            callJavascript(callback, res);
                        } catch (Exception e) {
                            LogMgr.logException(e);
                        }
                        break;
                    case "control_toast":
                        String msg = json.optString("msg");
                        if (!StringUtil.isEmpty(msg)) {
                            ToastUtils.showToast(msg);
                            callJavascript(callback, "1");
                        }
                        break;
                    case "control_login":
                        // The login dialog appears only when a MainActivity instance exists, but
                        // the callback is remembered either way.
                        if (MainActivity.getInstance() != null) {
                            DialogUtils.showLoginDialog(MainActivity.getInstance());
                        }
                        if (!StringUtil.isEmpty(callback)) {
                            loginCallback = json.optString("callback");
                        }
                        break;
                    case "control_loadnewpage":
                        String url = json.optString("url");
                        if (!TextUtils.isEmpty(url)) {
                            getWebWindow().loadUrl(url);
                        }
                        break;
                    case "start_load_dialog":
                        if (loadObserver != null) {
                            loadObserver.onStartLoad();
                        }
                        break;
                    case "cancel_load_dialog":
                        break;
                    case "control_getmediainfo":
                        JSONObject jsonobj = new JSONObject();
                        try {

                            // A null or empty chapter list sends "{}"; an index out of range makes
                            // get throw before any put, so "{}" is sent as well, while a failure
                            // partway through the puts sends only the fields put so far.
                            int chapter = KwTsApi.getPlayHelper().getCurrentIndex();
                            List<ChapterBean> chapterList = KwTsApi.getPlayHelper().getChapterList();

                            if (chapterList != null && chapterList.size() > 0) {
                                ChapterBean cb = chapterList.get(chapter);
                                jsonobj.put("albumid", cb.mBookId);
                                jsonobj.put("name", cb.mName);
                                jsonobj.put("artist", cb.mArtist);
                                jsonobj.put("rid", cb.mRid);
                                jsonobj.put("album", cb.mBookName);
                                jsonobj.put("track", cb.mIndex);
                                jsonobj.put("duration", cb.mDuration);
                                jsonobj.put("pay_flag", cb.mPayFlag);
                                jsonobj.put("sourceInfo", cb.sourceInfo);
                                jsonobj.put("releaseData", cb.releaseData);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        callJavascript(callback, jsonobj.toString());
                        break;
                    case "pay_success":
                        // Payment observers get onSuccess twice, first with this message's action
                        // value, "pay_success", then with bookid, which is "" if missing.
                        String bookid = json.optString("bookid");
                        String action2 = json.optString("action");
                        if (action2 != null) {
                            MessageManager.getInstance().notifyObservers(MessageID.OBSERVER_PAYSUCCESS, new MessageManager.Caller<IWebPAyObserver>() {
                                @Override
                                public void call() {
                                    ob.onSuccess(action2);
                                }
                            });
                        }

                        ToastUtils.showToast("支付成功");
                        // the purchase changes the user's VIP rights
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().requestVipInfo();
                        }
                        MessageManager.getInstance().notifyObservers(MessageID.OBSERVER_PAYSUCCESS, new MessageManager.Caller<IWebPAyObserver>() {
                            @Override
                            public void call() {
                                ob.onSuccess(bookid);

                            }
                        });
                    // pay_success also reaches these cases because it has no break, so a completed
                    // payment closes the window too.
                    case "closercmwindow":
                    case "close_cur_webfragment":
                    case "close":
                        getWebWindow().close();
                        break;
                    case "control_stop_song_status":
                        KwTsApi.getPlayHelper().stop();
                        break;
                    case "control_pause_song_status":
                        KwTsApi.getPlayHelper().pause();
                        break;
                    case "control_continue_song_status":
                        KwTsApi.getPlayHelper().resume();
                        break;
                    case "control_all_play_song_index":
                    case "control_play_song_status":
                        // The whole message is parsed as the chapter list and its "book" field as
                        // the book detail; a missing "book" gives "" and so empty bytes.
                        ResultInfo ri = new ResultInfo();
                        String bookdetail = json.toString();
                        String bookinfos = json.optString("book");
                        int index = json.optInt("index");
                        boolean isPlayAll = json.optBoolean("isplayall");
                        byte[] bd = null;
                        byte[] bi = null;
                        try {
                            // Every Java platform must support UTF-8, so in practice bd is
                            // non-null and playback proceeds.
                            bd = bookdetail.getBytes("UTF-8");
                            bi = bookinfos.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if (bd != null) {
                            ChapterListInfo chapterlist = DataParser.parseChapterList(bd, ri);
                            BookBean book = DataParser.parseBookDetail(bi, ri);
                            KwTsApi.getPlayHelper().play(book, chapterlist.getChapterBeans(), index,0);
                        }
                        break;
                    default:
                        // Matching is by suffix, so any action ending in data_keyvalue stores a
                        // value; an action ending in data_getkeyvalue does not end in
                        // data_keyvalue, so the two branches never overlap.
                        if (action.endsWith("data_keyvalue")) {
                            String key = json.optString("key");
                            String value = json.optString("value");
                            PrefsUtils.putString(App.getInstance().getApplicationContext(), key, value);
                            try {
                                JSONObject jsonObject = new JSONObject();
                                // Success answers code 0 with the key echoed; if building or
                                // sending that reply throws, a second reply with code 1 is
                                // attempted.
                                jsonObject.put("code", 0);
                                jsonObject.put("key", key);
                                callJavascript(callback, jsonObject.toString());
                            } catch (Exception e) {
                                LogMgr.logException(e);
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("code", 1);
                                    callJavascript(callback, jsonObject.toString());
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        } else if (action.endsWith("data_getkeyvalue")) {
                            String key2 = json.optString("key");
                            // A key never stored reads back as "", which is still reported with
                            // code 0.
                            String value2 = PrefsUtils.getString(App.getInstance().getApplicationContext(), key2, "");
                            try {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("code", 0);
                                // Only reads end the loading indicator that start_load_dialog
                                // began; writes leave it showing.
                                if (loadObserver != null) {
                                    loadObserver.onFinishLoad();
                                }
                                jsonObject.put("key", key2);
                                jsonObject.put("value", value2);
                                callJavascript(callback, jsonObject.toString());
                            } catch (Exception e) {
                                LogMgr.logException(e);
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("code", 1);
                                    callJavascript(callback, jsonObject.toString());
                                } catch (JSONException e2) {
                                    e2.printStackTrace();
                                }
                            }
                        } else {
                            LogMgr.log(TAG, String.format("call: %s is unimplemented", action));
                        }
                        break;
                }
            }
        });
    }

    /**
     * Returns "" when no user is logged in or when building the object throws, otherwise a JSON
     * object of the user's name, nickname, avatar, id and session id.
     */
    private String buildUserInfo() {
        UserInfo info = KwTsApi.getTsUserInfo();
        if (info == null)
            return "";

        JSONObject obj = new JSONObject();
        try {
            obj.put("username", info.getUserName());
            String nickname = info.getNickName();
            if (nickname != null) {
                nickname = nickname.replace("\"", "\\\"");
            }
            obj.put("nickname", nickname);
            obj.put("pic", info.getAvatar());
            obj.put("uid", info.getUserId());
            obj.put("sid", info.getSessionId());
            obj.put("platform", "ar");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return obj.toString();
    }

    public void setLoadObserver(ShowLoadObserver observer) {
        this.loadObserver = observer;
    }


    public void setPendingCallback(String callback) {
        pendingCallback = callback;
    }


    /**
     * Removes both observers the constructors added before the superclass resets; without this
     * they stay registered with MessageManager.
     */
    @Override
    public void reset() {
        MessageManager.getInstance().removeObserver(MessageID.OBSERVER_APP, appObserver);
        MessageManager.getInstance().removeObserver(MessageID.OBSERVER_WEB_JS_CALLBACK, jsCallBackObserver);
        super.reset();
    }

    /**
     * Each of the three callbacks is tried independently, and any exception inside one is
     * swallowed so the others still run.
     */
    public void notifyLoginResult(String result) {
        if (!TextUtils.isEmpty(loginCallback)) {
            try {
                callJavascript(loginCallback, result);
            } catch (Exception e) {
            }
        }

        if (!TextUtils.isEmpty(resultCallback)) {
            try {
                final JSONObject json = new JSONObject();
                json.put("result", result);
                // uid and uname are added only when result is "1"; otherwise the page gets just
                // the result.
                if ("1".equals(result)) {
                    UserInfo info = KwTsApi.getTsUserInfo();
                    json.put("uid", String.valueOf(info.getUserId()));
                    json.put("uname", info.getUserName());
                }
                // This reply is delayed through postDelayed with 1000 and reads resultCallback
                // when it runs, so a change to the field before then redirects it.
                MessageManager.getInstance().postDelayed(1000, new MessageManager.Runner() {
                    @Override
                    public void call() {
                        callJavascript(resultCallback, json.toString());
                    }
                });
            } catch (Exception e) {
            }
        }

        // Sends full user and device info with result "success" whatever result was passed in.
        if (!TextUtils.isEmpty(userInfoCallback)) {
            try {
                JSONObject json = new JSONObject();
                UserInfo info = KwTsApi.getTsUserInfo();
                json.put("result", "success");
                json.put("uid", String.valueOf(info.getUserId()));
                json.put("uname", info.getUserName());
                json.put("pic", info.getAvatar());
                json.put("devid", DeviceInfo.getDeviceId());
                json.put("sid", info.getSessionId());
                callJavascript(userInfoCallback, json.toString());
            } catch (Exception e) {
            }
        }

    }

    @Override
    @JavascriptInterface
    public void jsCallNative(final String param) {
        Log.d(TAG, "jsCallNative: " + param);
        JSONObject json = null;
        try {
            // Malformed JSON is logged and dropped; any other exception is swallowed too, leaving
            // json null so no action runs.
            json = new JSONObject(param);
        } catch (JSONException e) {
            LogMgr.log(TAG, "jsCallNative Json格式错误 : " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
        }
        if (json != null) {
            handleAction(json);
        }
    }
}
