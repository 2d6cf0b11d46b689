/*
 * WebView from the com.tencent.smtt.sdk library with no added behaviour.
 */
package cn.zenrevik.tingshucar.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

import java.util.Map;

/**
 * Each constructor hands its arguments unchanged to the matching superclass constructor, so the
 * view can be built in code or inflated from a layout, with an optional default style, private
 * browsing flag and map of JavaScript interfaces.
 */
public class KwWebView extends WebView {

    public KwWebView(Context context) {
        super(context);
    }

    public KwWebView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    public KwWebView(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);
    }

    public KwWebView(Context context, AttributeSet attributeSet, int defStyleAttr, boolean privateBrowsing) {
        super(context, attributeSet, defStyleAttr, privateBrowsing);
    }

    public KwWebView(Context context, AttributeSet attributeSet, int defStyleAttr, Map<String, Object> javaScriptInterfaces, boolean privateBrowsing) {
        super(context, attributeSet, defStyleAttr, javaScriptInterfaces, privateBrowsing);
    }

}
