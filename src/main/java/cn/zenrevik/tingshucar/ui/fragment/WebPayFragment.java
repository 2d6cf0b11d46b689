/*
 * Shows a web page full screen, with StateUtils supplying the loading and network-error states and
 * a retry on screen click. onViewCreated creates StateUtils with this fragment as its screen-click
 * listener, then configures the WebView and bridge; loadContent then either shows the network
 * error while offline or loads the page. MyWebViewClient rebinds the bridge on every page start
 * and navigation, toggles the loading state, and sends the page's first h1 text to the bridge when
 * a page finishes. Title and right-button requests are ignored, and the url field keeps the
 * starting page for the whole life of the fragment.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.StateUtils;
import cn.zenrevik.tingshucar.ui.web.KwJavaScriptInterfaceEx;
import cn.zenrevik.tingshucar.ui.web.KwWebWindowInterface;
import cn.zenrevik.tingshucar.ui.web.ShowLoadObserver;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.utils.NetworkStateUtil;

public class WebPayFragment extends BaseKuwoFragment implements
        StateUtils.OnScreenClickListener, FullScreenFragmentInterface, KwWebWindowInterface,
        ShowLoadObserver {

    private WebView webView = null;
    private String url = null;
    private StateUtils stateUtils = null;
    private KwJavaScriptInterfaceEx jsInterface;
    /**
     * Tag used by the web client's debug logs.
     */
    private String logTag = "WebPayFragment";

    /**
     * Only the content layout is set; unlike the gift page, no title-bar layout is given.
     */
    public WebPayFragment() {
        setContentLayoutRes(R.layout.fragment_gift);
    }
    /**
     * Sets the root background, then applies the same WebView settings and bridge wiring as the
     * gift page.
     */
    private void initViews(final View view) {

        RelativeLayout relative  = (RelativeLayout) view.findViewById(R.id.rootview);
        relative.setBackground(getResources().getDrawable(R.drawable.main_bg));


        webView = (WebView) view.findViewById(R.id.webView);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setOnLongClickListener(view1 -> onWebLongClick(view1));
        String userAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(userAgent + "/ kuwopage");
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setDownloadListener((url, userAgent1, contentDisposition, mimetype, contentLength) -> handleDownload(url, userAgent1, contentDisposition, mimetype, contentLength));

        jsInterface = new KwJavaScriptInterfaceEx(this);
        jsInterface.setPendingCallback("");
        jsInterface.setLoadObserver(this);
        webView.addJavascriptInterface(jsInterface, "KuwoInterface");

    }

    /**
     * The download URL is handed to any activity that handles ACTION_VIEW; a failure is printed,
     * not logged.
     */
    private void handleDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps true to StateUtils' loading state and false to hideState; it does nothing before
     * onViewCreated creates stateUtils.
     */
    private void showLoading(boolean toShow) {
        if (stateUtils == null) {
            return;
        }
        if (toShow) {
            stateUtils.showLoading();
        } else {
            stateUtils.hideState();
        }
    }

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
     * Empty URLs are ignored. The load is posted through asyncRun and skipped if the WebView is
     * gone by then. The url field is not updated, so the bridge keeps receiving the starting URL
     * as its first argument and saved state keeps the starting page.
     */
    @Override
    public void loadUrl(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                if (webView != null) {
                    updateBridgeForPage(webView, url);
                    webView.setVisibility(View.VISIBLE);
                    webView.loadUrl(url);
                }
            }
        });
    }

    /**
     * The field url, not a parameter, is passed first: this is the URL this fragment was opened
     * with.
     */
    private void updateBridgeForPage(WebView view, String pageUrl) {
        if (view != null && jsInterface != null) {
            jsInterface.bindToPage(view, url, pageUrl);
        }
    }


    /**
     * Page requests to change the title or the right button have no effect here.
     */
    @Override
    public void setTitle(final String title) {
    }

    @Override
    public void setRightButton(final String text) {
    }


    /**
     * As on the gift page, only "hideloading" acts, and it clears the loading state through a
     * posted runner.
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
     * Only the URL is read; onSaveInstanceState writes it back under the same key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = resolveArgs(savedInstanceState);
        if (bundle != null) {
            url = bundle.getString("key_url");
        }
    }

    /**
     * No message observer is attached in this class, so teardown covers only the bridge and the
     * WebView, clearing the bridge's references before the view is destroyed.
     */
    @Override
    public void onDestroy() {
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
     * Reflective onPause; a null webView or a missing method is printed and swallowed.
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
     * Same reflective pattern as onPause, for onResume.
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

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_url", url);
    }

    /**
     * Retry path from StateUtils: re-checks the network and reloads, preferring the WebView's
     * current URL.
     */
    @Override
    public void onScreenClick() {
        loadContent();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // stateUtils must exist before initViews and loadContent, because an offline start calls
        // showOfflineState and the first page start calls showLoading.
        stateUtils = new StateUtils(view, this);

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
     * Uses the WebView's current URL when it has one; otherwise it falls back to the starting url,
     * as on a fresh WebView.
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
     * Hides the page and asks StateUtils for its network-error state, from which a screen click
     * reaches onScreenClick.
     */
    private void showOfflineState() {
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        if (stateUtils != null) {
            stateUtils.showNetworkError();
        }

    }


    class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            LogMgr.logDebug(logTag, "onPageFinished:" + url);
            showLoading(false);
            super.onPageFinished(view, url);

            if (view != null) {
                // Same h1 script as the gift page; the in-script try/catch covers pages without an
                // h1.
                view.loadUrl("javascript:try{window.KuwoInterface.webSource(document.getElementsByTagName('h1')[0].innerHTML);}catch(e){}");
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogMgr.logDebug(logTag, "onPageStarted:" + url);
            // Rebinds the bridge to each page as it starts loading, before the loading state is
            // shown.
            updateBridgeForPage(view, url);
            showLoading(true);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            updateBridgeForPage(view, url);
            return false;
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showLoading(false);
            // Same handling as the gift page: -10, WebViewClient.ERROR_UNSUPPORTED_SCHEME, opens
            // the URL in another app and returns, while other codes show the network-error state.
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

            LogMgr.logDebug(logTag, "网页加载错误：错误码：" + errorCode + "错误描述：" + description + "错误网址：" + failingUrl);

        }
    }


    /**
     * Posts showOfflineState through asyncRun, so the network-error state appears as it does for a
     * failed page load.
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
}
