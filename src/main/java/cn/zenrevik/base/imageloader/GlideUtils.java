/*
 * Entry point for image loading. The single instance exists only to give Glide its disk cache
 * factory; everything else is static. Each options method ends in newOptions, so each call returns
 * a fresh KwRequestOptions that can be changed without affecting other requests. The with methods
 * wrap Glide's request manager for a Context or a support Fragment in a new KwRequestManager.
 */
package cn.zenrevik.base.imageloader;

import android.content.Context;
import android.support.v4.app.Fragment;

import cn.zenrevik.base.imageloader.glide.KwRequestManager;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.zenrevik.tskit.utils.DirUtils;

/**
 * 图片加载入口：创建 KwRequestOptions，并按 Context 或 Fragment 取得 KwRequestManager
 */
public class GlideUtils {

    /**
     * Created eagerly when the class loads and never replaced.
     */
    private static final GlideUtils instance = new GlideUtils();

    private GlideUtils() {
    }

    public static GlideUtils getInstance() {
        return instance;
    }

    /**
     * 磁盘缓存放在应用缓存目录下单独的 image 目录，清除缓存时只删除这个目录
     */
    public DiskCache.Factory getDiskCacheFactory() {
        // "image" is appended to the directory path exactly as returned. Glide's default disk
        // cache size caps the directory.
        return new DiskLruCacheFactory(DirUtils.getDirPath(3) + "image",
                DiskCache.Factory.DEFAULT_DISK_CACHE_SIZE);
    }

    /**
     * 请求随 Context（Activity 时随其生命周期）
     */
    public static KwRequestManager with(Context context) {
        // A new wrapper on every call. Glide itself decides whether the request manager is shared.
        return new KwRequestManager(Glide.with(context));
    }

    /**
     * 请求随 Fragment 的生命周期
     */
    public static KwRequestManager with(Fragment fragment) {
        return new KwRequestManager(Glide.with(fragment));
    }

    /**
     * 新的默认配置：JPEG，质量50，PREFER_RGB_565
     */
    public static KwRequestOptions newOptions() {
        return new KwRequestOptions();
    }

    /**
     * 默认配置，并指定加载优先级（见 KwRequestOptions.setPriority）
     */
    public static KwRequestOptions getRequestOptions(int priority) {
        // The priority passes straight to KwRequestOptions.setPriority, which returns the same
        // options object for chaining.
        return newOptions().setPriority(priority);
    }

    /**
     * 同 newOptions()
     */
    public static KwRequestOptions newRequestOptions() {
        return newOptions();
    }

    /**
     * 同 newOptions()
     */
    public static KwRequestOptions createOptions() {
        return newOptions();
    }

    /**
     * 同 newOptions()
     */
    public static KwRequestOptions createRequestOptions() {
        return newOptions();
    }

    /**
     * 同 newOptions()
     */
    public static KwRequestOptions getRequestOptions() {
        return newOptions();
    }

    /**
     * 同 newOptions()
     */
    public static KwRequestOptions defaultOptions() {
        return newOptions();
    }

    /**
     * 同 getRequestOptions(int)
     */
    public static KwRequestOptions createRequestOptions(int priority) {
        return getRequestOptions(priority);
    }
}
