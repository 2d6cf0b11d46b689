/*
 * Configures the app's Glide instance. registerComponents installs KwModelLoader for
 * GlideUrl-to-InputStream loads, so these loads go through KwDataFetcher, and applyOptions sets
 * the memory and disk caches.
 */
package cn.zenrevik.base.imageloader.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.zenrevik.base.imageloader.GlideUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

@GlideModule
public class KwGlideModule extends AppGlideModule {

    private static final String TAG = "KwGlideModule";

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // replace removes the loaders already registered for this model and data pair instead of
        // appending, so Glide's default HTTP loader is not used for GlideUrl.
        registry.replace(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @NonNull
            @Override
            public ModelLoader<GlideUrl, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
                return new KwModelLoader();
            }

            // The loader holds no resources, so there is nothing to release.
            @Override
            public void teardown() {

            }
        });
    }

    /**
     * 设置15MB内存缓存，并应用GlideUtils提供的配置
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 15728640 bytes is 15 × 1024 × 1024.
        builder.setMemoryCache(new LruResourceCache(15728640L));

        // Disk cache settings come from the GlideUtils singleton.
        builder.setDiskCache(GlideUtils.getInstance().getDiskCacheFactory());
    }
}
