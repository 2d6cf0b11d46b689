/*
 * Creates KwRequestBuilder wrappers from a Glide RequestManager. Each as or load method asks Glide
 * for a RequestBuilder and wraps it, and the shorter load overloads just delegate. The newest
 * builder is also stored in a field, which every call overwrites.
 */
package cn.zenrevik.base.imageloader.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.RequestManager;

/**
 * 从RequestManager返回的RequestBuilder进行封装
 */
public class KwRequestManager {
    private RequestManager requestManager;
    private KwRequestBuilder requestBuilder;

    public KwRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public KwRequestBuilder asDrawable() {
        requestBuilder = new KwRequestBuilder(requestManager.asDrawable());
        return requestBuilder;
    }

    /**
     * 以Bitmap加载，之后用KwRequestBuilder的load/loadUrl指定图片
     */
    public KwRequestBuilder<Bitmap> asBitmap() {
        // Unlike asDrawable, the result is typed to Bitmap, so listeners and targets see Bitmap.
        requestBuilder = new KwRequestBuilder<Bitmap>(requestManager.asBitmap());
        return requestBuilder;
    }

    /**
     * 加载资源id对应的图片
     */
    public KwRequestBuilder loadResourceId(int resourceId) {
        // Boxing to Integer selects Glide's load overload for resource ids.
        requestBuilder = new KwRequestBuilder(requestManager.load(Integer.valueOf(resourceId)));
        return requestBuilder;
    }

    /**
     * 加载GlideUrl
     */
    public KwRequestBuilder loadGlideUrl(KwGlideUrl glideUrl) {
        // The URL object is handed to Glide unchanged as the model.
        requestBuilder = new KwRequestBuilder(requestManager.load(glideUrl));
        return requestBuilder;
    }

    /**
     * 加载String url
     */
    public KwRequestBuilder loadUrl(String url) {
        requestBuilder = new KwRequestBuilder(requestManager.load(url));
        return requestBuilder;
    }

    /**
     * 同 loadResourceId(int)
     */
    public KwRequestBuilder loadResource(int resourceId) {
        return loadResourceId(resourceId);
    }

    /**
     * 同 loadUrl(String)
     */
    public KwRequestBuilder load(String url) {
        return loadUrl(url);
    }

    /**
     * 同 loadGlideUrl(KwGlideUrl)
     */
    public KwRequestBuilder load(KwGlideUrl glideUrl) {
        return loadGlideUrl(glideUrl);
    }

    /**
     * 同 loadResourceId(int)
     */
    public KwRequestBuilder load(int resourceId) {
        return loadResourceId(resourceId);
    }
}
