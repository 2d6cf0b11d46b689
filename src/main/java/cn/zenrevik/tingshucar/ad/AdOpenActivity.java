/*
 * Full-screen activity that opens an ad's landing URL in an in-app WebView. start launches it with
 * the URL as an extra. onCreate reads that extra, finds the views in initViews and then calls
 * configureWebView, which sets up the WebView and loads the page. That order matters because
 * configureWebView does nothing unless initViews found the WebView. The page can close the
 * activity through the "jsObj" JavaScript interface, and the inner chrome client shows the page's
 * alert, confirm and prompt calls as native dialogs.
 */
package cn.zenrevik.tingshucar.ad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;

import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.view.KwWebView;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class AdOpenActivity extends AppCompatActivity {

    /**
     * Stays null if the layout has no web_view; configureWebView checks it to decide whether to
     * set up and load anything.
     */
    private WebSettings webSettings = null;

    /**
     * Replaced in onCreate by the "url" extra, which can be null; loadPage's empty check covers
     * both null and "".
     */
    private String url = "";

    private KwWebView webView;

    private TextView titleView;

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title_name);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWindow();
            }
        });
        webView = (KwWebView) findViewById(R.id.web_view);
        if (webView != null)
            webSettings = webView.getSettings();
    }

    /**
     * Empty or null URLs start nothing. FLAG_ACTIVITY_NEW_TASK lets ctx be a non-activity context
     * such as an application context.
     */
    public static void start(Context ctx, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ctx.startActivity(new Intent(ctx, AdOpenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("url", url));
    }

    private void setupWebView(KwWebView webView) {

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                WebView.HitTestResult testResult = webView.getHitTestResult();
                if (TextUtils.isEmpty(url) || testResult != null) {
                    return super.shouldOverrideUrlLoading(webView, url);
                } else {
                    webView.loadUrl(url);
                    return true;
                }
            }

            @Override
            public void onLoadResource(WebView webView, String url) {
                super.onLoadResource(webView, url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The header shows the page title once loading ends, so it is empty or stale while
                // a page loads.
                titleView.setText(webView.getTitle());
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                //加载错误显示空白界面
                webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            }

        });
    }

    /**
     * Must run after initViews, since it depends on webSettings and webView. It turns on
     * JavaScript, DOM storage and file access, and turns off caching, form and password saving,
     * and geolocation. It then adds the JS bridge, both clients and the download handler, and
     * loads the page last so every handler is in place first.
     */
    private void configureWebView() {
        if (webSettings != null) {
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setUseWideViewPort(false);
            webSettings.setSupportMultipleWindows(false);
            webSettings.setLoadWithOverviewMode(false);
            webSettings.setAppCacheEnabled(false);
            webSettings.setDatabaseEnabled(false);
            webSettings.setGeolocationEnabled(false);
            webSettings.setSaveFormData(false);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setSavePassword(false);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setLoadsImagesAutomatically(true);
            webView.getSettings().setDomStorageEnabled(true);

            // Exposes this activity to page scripts as "jsObj". Only methods marked
            // @JavascriptInterface, here only closeWindow, can be called from JavaScript.
            webView.addJavascriptInterface(this, "jsObj");

            setupWebView(webView);
            webView.setWebChromeClient(new MyWebChromeClient());

            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    try {
                        // Downloads are not handled in the app: the URL is passed to whatever app
                        // takes ACTION_VIEW. If no app can open it, the exception is caught and
                        // only printed.
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });

            loadPage();
        }
    }

    private void loadPage() {
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * Called by the back button and by page JavaScript through jsObj. It sets result code 10068
     * with a "sa_result" extra before finishing, so a caller started for a result gets them.
     */
    @JavascriptInterface
    public void closeWindow() {
        Intent intent = new Intent();
        intent.putExtra("sa_result", "提交成功");
        setResult(10068, intent); //设置页面关闭结果
        finish();
    }

    /**
     * Hides the soft keyboard using the WebView's window token before closing, so a keyboard
     * opened by a page form does not stay on screen.
     */
    @Override
    public void finish() {
        if (webView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(webView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_webview_layout);
        if (getIntent() != null)
            url = getIntent().getStringExtra("url");
        initViews();
        configureWebView();
    }

    /**
     * Each JS dialog handler returns true so the WebView leaves the dialog to this code and does
     * not show its own. Each also installs a key listener that returns true, which consumes every
     * key, including back, while the dialog is open.
     */
    class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(final WebView webView, String url, String message, final JsResult jsResult) {
            AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
            builder.setTitle("对话框").setMessage(message).setPositiveButton("确定", null);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    return true;
                }
            });
            builder.setCancelable(false);
            builder.create().show();
            jsResult.confirm();
            return true;
        }

        @Override
        public boolean onJsPrompt(final WebView webView, String url, String message, String defaultValue, final JsPromptResult jsPromptResult) {
            AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
            builder.setTitle("对话框").setMessage(message);
            final EditText editText = new EditText(webView.getContext());
            editText.setSingleLine();
            editText.setText(defaultValue);
            builder.setView(editText).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    jsPromptResult.confirm(editText.getText().toString());
                }
            }).setNeutralButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    jsPromptResult.cancel();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    jsPromptResult.cancel();
                }
            });

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {

                    return true;
                }
            });

            builder.create().show();

            return true;
        }

        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
            return super.onCreateWindow(webView, isDialog, isUserGesture, message);
        }

        @Override
        public boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult jsResult) {
            return super.onJsBeforeUnload(webView, url, message, jsResult);
        }

        @Override
        public boolean onJsConfirm(WebView webView, String url, String message, final JsResult jsResult) {
            AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
            builder.setTitle("对话框").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    jsResult.confirm();
                }

            }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    jsResult.cancel();
                }
            });
            // Cancels the script's request if the dialog is dismissed other than by a button, so
            // the JsResult is always settled.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    jsResult.cancel();
                }
            });

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    return true;
                }
            });

            builder.create().show();
            return true;
        }

        @Override
        public void onCloseWindow(WebView webView) {
            super.onCloseWindow(webView);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedIcon(WebView webView, Bitmap bitmap) {
            super.onReceivedIcon(webView, bitmap);
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
        }

        @Override
        public void onRequestFocus(WebView webView) {
            super.onRequestFocus(webView);
        }
    }
}
