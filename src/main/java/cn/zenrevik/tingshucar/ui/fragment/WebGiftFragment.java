/*
 * Shows a web page inside a fragment with a title bar, back and optional refresh controls, and a
 * loading overlay. When the view is created, initViews releases any earlier WebView, wires the
 * title bar and configures the new WebView with a JavaScript bridge; loadContent then either hides
 * the page while offline or loads it. MyWebViewClient rebinds the bridge to every page that starts
 * or is navigated to, toggles the loading view, and after each page finishes sends the page's
 * first h1 text to the bridge. The bridge is built with this fragment as its web window, whose
 * methods change the title, right button, loading view and URL. Login status changes are forwarded
 * to the bridge between onCreate and onDestroy.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.web.KwJavaScriptInterfaceEx;
import cn.zenrevik.tingshucar.ui.web.KwWebWindowInterface;
import cn.zenrevik.tingshucar.ui.web.ShowLoadObserver;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IUserInfoMgrObserver;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.utils.NetworkStateUtil;

public class WebGiftFragment extends BaseKuwoFragment implements FullScreenFragmentInterface, KwWebWindowInterface, ShowLoadObserver {

    public static int giftTabIndex;

    private TextView backNameView;
    private TextView backView;
    private TextView titleView;
    private TextView questionButton;
    private TextView questionIcon;
    private String url = null;
    /**
     * Set once in onCreate from the key_url value and passed with every page URL to the bridge's
     * bindToPage; unlike url, later loadUrl calls never change it.
     */
    private String trustedUrl;
    private String title = "示例应用";
    /**
     * The right button reloads the page only while this still equals its initial label;
     * setRightButton replaces it with whatever text the page sends, and any other text turns that
     * reload off.
     */
    private String refreshText = "刷新";
    private String extraParam;
    /**
     * Read only in initViews, so it must be set in onCreate before the view exists; false leaves
     * the question controls hidden and without click handlers.
     */
    private boolean showQuestions = false;
    private WebView webView = null;
    private View loadingView = null;

    /**
     * Attached in onCreate and detached in onDestroy; on any status change it ignores type and
     * success and reports the current login state to the page as "1" when the status is 1, else
     * "0".
     */
    private IUserInfoMgrObserver userInfoObserver = new IUserInfoMgrObserver() {
        @Override
        public void onUserStatusChanged(int type, boolean success) {

            if (jsInterface != null) {
                jsInterface.notifyLoginResult(KwTsApi.getTsUserInfo().getLoginStatus() == 1 ? "1" : "0");
            }
        }

        @Override
        public void onUserChanged(int logoutOrLogin) {
        }
    };


    private KwJavaScriptInterfaceEx jsInterface;

    /**
     * Shared by the back and question controls; onNavClick tells them apart by view id.
     */
    private View.OnClickListener clickListener = view -> onNavClick(view);

    public WebGiftFragment() {
        setContentLayoutRes(R.layout.fragment_gift);
        setTopLayoutRes(R.layout.layout_base_title_top);
    }
    /**
     * onDestroyView keeps the webView field, so a WebView from an earlier view is released here
     * before the field is rebound to the one in the new layout. The setLayerType call is wrapped
     * so that a failure there cannot stop the teardown.
     */
    private void initViews(final View view) {
        if (webView != null) {
            try {
                webView.setLayerType(View.LAYER_TYPE_NONE, null);
            } catch (Throwable e) {
            }
            webView.removeAllViews();
            webView.destroy();
            webView.destroy();
            webView = null;
        }

        backNameView = (TextView) view.findViewById(R.id.tv_back_name);
        backNameView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
        backNameView.setOnClickListener(clickListener);

        backView = (TextView) view.findViewById(R.id.iv_back);
        backView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
        backView.setOnClickListener(clickListener);

        titleView = (TextView) view.findViewById(R.id.tv_title_name);
        titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));

        titleView.setText(title);

        if (showQuestions) {
            questionButton = (TextView) view.findViewById(R.id.btn_common_question);
            questionIcon = (TextView) view.findViewById(R.id.iv_common_questions);

            questionButton.setVisibility(View.VISIBLE);
            questionButton.setOnClickListener(clickListener);
            questionButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));

            questionIcon.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
            questionIcon.setVisibility(View.VISIBLE);
            questionIcon.setOnClickListener(clickListener);
        }

        webView = (WebView) view.findViewById(R.id.webView);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setOnLongClickListener(view1 -> onWebLongClick(view1));
        String userAgent = webView.getSettings().getUserAgentString();
        // Appends a fixed marker to the platform's default user agent rather than replacing it.
        webView.getSettings().setUserAgentString(userAgent + "/ kuwopage");
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setDownloadListener((url, userAgent1, contentDisposition, mimetype, contentLength) -> handleDownload(url, userAgent1, contentDisposition, mimetype, contentLength));

        // The bridge gets this fragment as both its web window and its load observer, and is
        // exposed to page scripts under the name that the finished-page script calls.
        jsInterface = new KwJavaScriptInterfaceEx(this);
        jsInterface.setPendingCallback(extraParam);
        jsInterface.setLoadObserver(this);
        webView.addJavascriptInterface(jsInterface, "KuwoInterface");


        // Until this is set, showLoading does nothing.
        loadingView = view.findViewById(R.id.web_loading);
    }

    /**
     * The download URL is handed to whichever activity handles ACTION_VIEW instead of being saved
     * in-app; a missing handler or any other failure is printed and ignored.
     */
    private void handleDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        LogMgr.logDebug("WebGiftFragment", "onDownloadStart:" + url);
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Back first walks the WebView's history and pops the fragment only when there is no earlier
     * page. For example, after following one link, the first press returns to the start page and
     * the second closes the fragment.
     */
    private void onNavClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
            case R.id.tv_back_name:
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                KwFragmentController.getInstance().popFragment();
                break;
            case R.id.iv_common_questions:
            case R.id.btn_common_question:
                if ("刷新".equals(refreshText)) {
                    webView.reload();
                }
                break;
        }
    }

    /**
     * loadingView is null both before initViews and after onDestroy, so late page callbacks are
     * ignored.
     */
    private void showLoading(boolean toShow) {
        if (loadingView == null) {
            return;
        }
        loadingView.setVisibility(toShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Returning true consumes the long press, so the WebView's own long-click handling does not
     * run.
     */
    private static boolean onWebLongClick(View view) {
        return true;
    }

    @Override
    public void setTitleBarVisible(boolean visibility) {
    }

    @Override
    public void close() {
        KwFragmentController.getInstance().popFragment();
    }

    /**
     * Runs synchronously, unlike setTitle, and is dropped when the fragment has no activity or is
     * detached. Storing url first lets onSaveInstanceState keep the last requested page, and the
     * bridge is rebound to that page before loading starts.
     */
    @Override
    public void loadUrl(String url) {
        if (getActivity() == null || isDetached()) {
            return;
        }

        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            this.url = url;
            updateBridgeForPage(webView, url);
            webView.loadUrl(url);
            webView.requestFocus();
        }
    }

    /**
     * Skips silently when the view or the bridge is gone, as after onDestroy; the bridge always
     * receives trustedUrl alongside the page URL.
     */
    private void updateBridgeForPage(WebView view, String pageUrl) {
        if (view != null && jsInterface != null) {
            jsInterface.bindToPage(view, trustedUrl, pageUrl);
        }
    }

    private void setTitle2(String title) {
        this.title = title;
    }

    /**
     * The stored title and the view are both updated inside the posted runner; storing it through
     * setTitle2 lets onSaveInstanceState keep a title sent by the page.
     */
    @Override
    public void setTitle(final String title) {
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                setTitle2(title);
                titleView.setText(title);
            }
        });
    }

    /**
     * refreshText changes at once, before the posted runner updates the button text and hides the
     * icon; both views are null when showQuestions was false, so only the field changes then.
     */
    @Override
    public void setRightButton(final String text) {
        refreshText = text;
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                if (questionButton != null) {
                    questionButton.setText(text);
                }
                if (questionIcon != null) {
                    questionIcon.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Only the exact text "hideloading" has an effect, hiding the loading view through a posted
     * runner; empty or other text is ignored.
     */
    @Override
    public void setLeftButton(final String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if ("hideloading".equals(text)) {
            MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
                @Override
                public void call() {
                    showLoading(false);
                }
            });


        }
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onStartLoad() {
    }

    @Override
    public void onFinishLoad() {
    }

    /**
     * Hides the page through a posted runner, with the same result as onReceivedError gives for
     * codes other than -10.
     */
    @Override
    public void onWebError_WebWindow() {
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                showOfflineState();
            }
        });
    }

    /**
     * A new instance is set on each WebView in initViews; every method works on the outer
     * fragment's fields.
     */
    class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            LogMgr.logDebug("WebGiftFragment", "onPageFinished:" + url);
            showLoading(false);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            }
            super.onPageFinished(view, url);

            if (view != null) {
                // The script reads the first h1 on the page and passes its HTML to the bridge's
                // webSource; the try/catch inside the script keeps a page without an h1 from
                // raising an error.
                view.loadUrl("javascript:try{window.KuwoInterface.webSource(document.getElementsByTagName('h1')[0].innerHTML);}catch(e){}");
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogMgr.logDebug("WebGiftFragment", "onPageStarted:" + url);
            // Rebinds the bridge to each page as it starts loading, before the loading view
            // appears.
            updateBridgeForPage(view, url);
            showLoading(true);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the link itself; the only side effect is
            // rebinding the bridge to the target URL.
            updateBridgeForPage(view, url);
            return false;
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showLoading(false);
            // -10 is the value of WebViewClient.ERROR_UNSUPPORTED_SCHEME. The failing URL is
            // offered to other apps through ACTION_VIEW, and if that starts, the method returns
            // without logging. If no activity takes the URL, the error is printed and then logged,
            // and the page is not switched to the offline state.
            if (errorCode == -10) {     //重定向跳转到外部协议
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl));
                    startActivity(intent);
                    return;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                showOfflineState();
            }

            LogMgr.logDebug("WebGiftFragment", "网页加载错误：错误码：" + errorCode + "错误描述：" + description + "错误网址：" + failingUrl);

        }

    }

    /**
     * Reads the URL, title and question flag from the bundle resolveArgs returns; a missing or
     * empty name keeps the default title, and trustedUrl is copied from the same key_url value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = resolveArgs(savedInstanceState);
        if (bundle != null) {
            url = bundle.getString("key_url");
            trustedUrl = url;
            String name = bundle.getString("key_name");
            if (!TextUtils.isEmpty(name)) {
                title = name;
            }

            showQuestions = bundle.getBoolean("key_show_questions");
        }
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_USERINFO, userInfoObserver);
    }

    /**
     * The observer is detached first, so no login change reaches the bridge during teardown. The
     * bridge's load observer and web window are cleared before the WebView is destroyed, and each
     * field is nulled so the guarded helpers skip any later calls.
     */
    @Override
    public void onDestroy() {
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_USERINFO, userInfoObserver);
        loadingView = null;
        if (jsInterface != null) {
            jsInterface.reset();
            jsInterface.setLoadObserver(null);
            jsInterface.setWebWindow(null);
            jsInterface = null;
        }

        if (webView != null) {
            try {
                webView.setLayerType(View.LAYER_TYPE_NONE, null);
            } catch (Throwable e) {
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * WebView's onPause is looked up by name and invoked; any failure, including a null webView,
     * is printed and swallowed instead of ending the lifecycle call.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            webView.getClass().getMethod("onPause").invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getActivity();
    }

    /**
     * Mirrors onPause, with the same reflective call and error handling.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            webView.getClass().getMethod("onResume").invoke(webView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves the last URL passed to loadUrl, or the initial one, and the current title, under the
     * same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_url", url);
        outState.putString("key_name", title);
        outState.putBoolean("key_show_questions", showQuestions);
    }

    /**
     * initViews must run before loadContent, because loading needs the configured WebView and
     * bridge.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        loadContent();
    }

    private void loadContent() {
        if (!NetworkStateUtil.isConnected()) {
            showOfflineState();
        } else {
            loadWebUrl();
        }
    }

    /**
     * Prefers the WebView's current URL over the stored one, so a reload keeps the page the user
     * reached. A fresh WebView reports no URL, so the first load falls back to url. Unlike
     * loadUrl, this does not rebind the bridge itself; onPageStarted does that.
     */
    private void loadWebUrl() {
        if (getActivity() == null || isDetached()) {
            return;
        }

        String urlToLoad = null;
        if (webView != null) {
            urlToLoad = webView.getUrl();
        }
        if (TextUtils.isEmpty(urlToLoad)) {
            urlToLoad = url;
        }

        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(urlToLoad);
            webView.requestFocus();
        }
    }

    /**
     * Hides both the page and the loading view; this fragment shows no separate error view.
     */
    private void showOfflineState() {
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

    }
}
