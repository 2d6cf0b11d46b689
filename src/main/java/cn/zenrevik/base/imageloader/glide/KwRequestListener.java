/*
 * A Glide-style load listener whose callbacks receive a KwTarget; KwRequestBuilder's proxy hands
 * each return value back to Glide.
 */
package cn.zenrevik.base.imageloader.glide;

import android.support.annotation.Nullable;

import com.bumptech.glide.load.DataSource;

public interface KwRequestListener<R> {
    boolean onLoadFailed(@Nullable Exception e, Object model, KwTarget<R> target, boolean isFirstResource);

    boolean onResourceReady(R resource, Object model, KwTarget<R> target, DataSource dataSource, boolean isFirstResource);
}
