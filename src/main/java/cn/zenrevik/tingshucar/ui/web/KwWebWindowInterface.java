/*
 * Operations a web page host offers the JS bridge: closing, navigation, title and button text, its
 * WebView, and an error hook.
 */
package cn.zenrevik.tingshucar.ui.web;

import android.webkit.WebView;

public interface KwWebWindowInterface {

    void close();

    void setTitleBarVisible(boolean isVisible);

    void loadUrl(String url);

    void setTitle(String title);

    void setRightButton(String title);

    void setLeftButton(String title);

    WebView getWebView();

    void onWebError_WebWindow();
}
