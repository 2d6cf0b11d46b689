/*
 * Maps every GlideUrl to a KwDataFetcher, using the URL itself as the load key; the requested
 * width, height and options do not change the fetch.
 */
package cn.zenrevik.base.imageloader.glide;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;

import java.io.InputStream;

public class KwModelLoader implements ModelLoader<GlideUrl, InputStream> {

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull GlideUrl glideUrl, int width, int height, @NonNull Options options) {
        // A new fetcher per request, since each fetcher keeps its own connection, stream and
        // cancel flag.
        return new LoadData<>(glideUrl, new KwDataFetcher(glideUrl));
    }

    @Override
    public boolean handles(@NonNull GlideUrl glideUrl) {
        return true;
    }

}
