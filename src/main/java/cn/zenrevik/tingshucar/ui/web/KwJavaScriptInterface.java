/*
 * Two-way bridge between a web page and native code: pages call the annotated methods, and
 * callJavascript runs page functions through the WebView of the attached KwWebWindowInterface.
 * bindToPage exposes the bridge as KuwoInterface only to pages on a trusted host. Page calls
 * return JSON of app, device, user and network state, log what they receive, or make the window
 * show its title bar, set its left button or report an error page. reset restores part of the
 * public per-page state.
 */
package cn.zenrevik.tingshucar.ui.web;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.MainActivity;

import com.zenrevik.tskit.global.DeviceInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.UserInfo;
import com.zenrevik.tskit.utils.NetworkStateUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class KwJavaScriptInterface {

    static String pendingScript = "";

    public static boolean loggingEnabled = true;


    /**
     * Null until supplied; every method that calls into it checks first, so calls made without a
     * window are dropped silently.
     */
    private KwWebWindowInterface webWindow = null;

    public KwJavaScriptInterface() {
    }

    public KwJavaScriptInterface(KwWebWindowInterface webWindow) {
        this.webWindow = webWindow;
    }

    public KwWebWindowInterface getWebWindow() {
        return webWindow;
    }
    public void setWebWindow(KwWebWindowInterface webWindow) {
        this.webWindow = webWindow;
    }
    // 最后访问的URL
    public String currentUrl = "";
    // 是否需要在下次显示时自动重现加裁
    public boolean reloadOnResume = true;
    // 错误码
    public int errorCode = 0;
    // 是否正在加载数据
    public boolean loading = false;
    // 是否正在显示
    public boolean visible = true;
    public String pageTitle = "";
    // 源码
    public String lastSource = "";

    public void callJavascript(String funcName, String params) {

        // A null or empty function name loads nothing.
        if (TextUtils.isEmpty(funcName)) {
            return;
        }

        try {

            // Builds the call as a javascript: URL: null params give f(), an empty string gives
            // f(''), and any other text is wrapped as one quoted argument.
            StringBuilder cmd = new StringBuilder("javascript:");
            cmd.append(funcName);
            if (params == null) {
                cmd.append("()");
            } else if ("".equals(params)) {
                cmd.append("('')");
            } else {
                // Single quotes become the entity &#39; so they cannot end the literal; for params
                // it's the call is f('it&#39;s'), and the page receives the entity text, not an
                // apostrophe.
                String t = params.replaceAll("'", "&#39;");
                cmd.append("('");
                cmd.append(t);
                cmd.append("')");
            }

            // Without a window or WebView the command is discarded; any exception is printed
            // rather than thrown.
            if(webWindow != null && webWindow.getWebView() != null){
                webWindow.getWebView().loadUrl(cmd.toString());
            }


        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores only reloadOnResume and visible; URL, error, loading, title and source fields keep
     * their values.
     */
    public void reset() {
        reloadOnResume = true;
        visible = true;
    }

    /**
     * Gives this bridge to a page on the host of trustedUrl and takes it from a page of any other
     * host.
     */
    public void bindToPage(WebView view, String trustedUrl, String pageUrl) {
        // Only hosts are compared, ignoring letter case; a null trusted URL, a missing host on
        // either side or a mismatch all remove the interface.
        String trustedHost = trustedUrl == null ? null : Uri.parse(trustedUrl).getHost();
        String pageHost = pageUrl == null ? null : Uri.parse(pageUrl).getHost();
        if (trustedHost != null && trustedHost.equalsIgnoreCase(pageHost)) {
            view.addJavascriptInterface(this, "KuwoInterface");
        } else {
            view.removeJavascriptInterface("KuwoInterface");
        }
    }

    /**创造移动终端环境字符串*/
    @JavascriptInterface
    public String get_dev_info() {
        HashMap<String, Object> dev_info = new HashMap<>();

        // 版本
        dev_info.put("version", DeviceUtils.VERSION_CODE);
        dev_info.put("version_name", DeviceUtils.VERSION_NAME);
        dev_info.put("packageName", DeviceUtils.PACKAGE_NAME);

        // 机器名
        dev_info.put("dev_name", Build.MODEL);

        // 设备号
        dev_info.put("dev_id", DeviceInfo.getDeviceId());

        // 系统版本
        dev_info.put("sys_version", String.valueOf(Build.VERSION.SDK_INT));

        // uid
        dev_info.put("appuid", DeviceInfo.getAppUid());
        dev_info.put("cache_enabled", String.valueOf(false));
        // uname
        UserInfo pu = KwTsApi.getTsUserInfo();
        String uname = pu.getNickName();
        // A logged-out user (status 0) gets an empty name even when a nickname is stored.
        if (TextUtils.isEmpty(uname) || pu.getLoginStatus() == 0) {// 未登录
            uname = "";
        }
        uname = uname.replace("\"", "\\\"");
        dev_info.put("uname", uname);
        // uid
        String uid = pu.getUserId() + "";
        dev_info.put("uid", uid);

        String allowcontacts = "0";
        // isAllowContacts is "1" only while a MainActivity instance exists and READ_CONTACTS is
        // granted.
        if (null != MainActivity.getInstance() &&
                ContextCompat.checkSelfPermission(MainActivity.getInstance(), Manifest.permission.READ_CONTACTS) ==
                        PackageManager.PERMISSION_GRANTED) {
            allowcontacts = "1";
        }
        dev_info.put("isAllowContacts", allowcontacts);

        String sid = pu.getSessionId();
        dev_info.put("sid", sid);
        dev_info.put("logintype", String.valueOf(pu.getLoginType()));
        dev_info.put("logintype_show", "");
        // Encodes connectivity as "0" offline, "1" connected but not on Wi-Fi, "2" on Wi-Fi.
        String netStatus = "0";
        if(NetworkStateUtil.isConnected()){
            if(NetworkStateUtil.isWifi()){
                netStatus = "2";
            }else {
                netStatus = "1";
            }
        }
        dev_info.put("netstatus", netStatus);
        dev_info.put("isnewuser", "1");
        dev_info.put("hasclosebutton", "1");
        dev_info.put("jumpSetAualityView", "1");

        // Falls back to "{}" if serialisation throws, so the page always gets a JSON object
        // string.
        String dev_info_str = "{}";
        try {
            dev_info_str = new JSONObject(dev_info).toString();
        }
        catch (Exception e) {
            dev_info_str = "{}";
        }

        return dev_info_str;
    }

    @JavascriptInterface
    public void jsCallNative(String jsonStr) {
        Log.d("KwJavaScriptInterface", "jsCallNative: "+jsonStr);
    }

    /**
     * Leaves reloadOnResume untouched; beyond logging, its only effect is showing the window's
     * title bar.
     */
    @JavascriptInterface
    public void set_resume_reload() {
        Log.d("KwJavaScriptInterface", "set_resume_reload: ");
        if(webWindow != null){
            webWindow.setTitleBarVisible(true);
        }
    }
    /**
     * Only logs; pageTitle is not updated.
     */
    @JavascriptInterface
    public void set_title(String value) {
        Log.d("KwJavaScriptInterface", "set_title: "+value);
    }

    @JavascriptInterface
    public void webSource(String source) {
        Log.d("KwJavaScriptInterface", "webSource: "+source);
        if (TextUtils.isEmpty(source)) {
            return;
        }

        try {
            // matches must cover the whole string, so the status text has to start the source,
            // while [\s\S]* lets the rest span line breaks; "HTTP Status 404 - Not Found" counts
            // as an error.
            if (source.matches("HTTP Status \\d+ -[\\s\\S]*")) {
                if (null == webWindow) {
                    return;
                }
                webWindow.onWebError_WebWindow();
            } else if (source.contains("Service Temporarily Unavailable")) {
                if (null == webWindow) {
                    return;
                }
                webWindow.onWebError_WebWindow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean backPressed = false;
    /**
     * Hands the raw value to setLeftButton without reading it here.
     */
    @JavascriptInterface
    public void web_command(String value) {
        Log.d("KwJavaScriptInterface", "web_command:"+value);
        if(webWindow != null){
            webWindow.setLeftButton(value);
        }
    }
}
