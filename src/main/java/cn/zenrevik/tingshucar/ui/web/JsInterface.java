/*
 * JavaScript bridge whose single method is callable from any page this object is registered with.
 */
package cn.zenrevik.tingshucar.ui.web;

import android.webkit.JavascriptInterface;

import com.zenrevik.tskit.open.bean.UserInfo;

public class JsInterface {
    @JavascriptInterface
    public void jsCallNative(String jsonStr){
        UserInfo userInfo = new UserInfo();
    }
}
