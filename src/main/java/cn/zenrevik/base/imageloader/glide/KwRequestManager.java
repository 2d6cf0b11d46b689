package cn.zenrevik.base.imageloader.glide;

import com.bumptech.glide.RequestManager;

/**
 * 从RequestManager返回的RequestBuilder进行封装
 */
public class KwRequestManager {
    private RequestManager requestManager;
    /**
     * Holds only the most recently created builder. Every method below replaces it.
     */
    private KwRequestBuilder requestBuilder;

    public KwRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public KwRequestBuilder asDrawable() {
        requestBuilder = new KwRequestBuilder(requestManager.d());
        return requestBuilder;
    }

    /**
     * 加载资源id对应的图片
     */
    public KwRequestBuilder loadResourceId(int resourceId) {
        // The id is boxed, so load receives an Integer model.
        requestBuilder = new KwRequestBuilder(requestManager.load(Integer.valueOf(resourceId)));
        return requestBuilder;
    }

    /**
     * 加载GlideUrl
     */
    public KwRequestBuilder loadGlideUrl(KwGlideUrl glideUrl) {
        requestBuilder = new KwRequestBuilder(requestManager.b(glideUrl));
        return requestBuilder;
    }

    /**
     * 加载String url
     */
    public KwRequestBuilder loadUrl(String url) {
        requestBuilder = new KwRequestBuilder(requestManager.load(url));
        return requestBuilder;
    }
}
