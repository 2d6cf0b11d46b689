/*
 * An abstract wrapper around a Glide Target. The no-argument constructor builds a SimpleTarget
 * that forwards Glide's success and failure callbacks to this object's onResourceReady and
 * onLoadFailed. The other constructor wraps an existing Glide target, whose callbacks never reach
 * these methods. getTarget returns the Target that KwRequestBuilder passes to Glide.
 */
package cn.zenrevik.base.imageloader.glide;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

/**
 * 目标，用于封装Glide的Target
 *
 */
public abstract class KwTarget<R> {
    private Target<R> target;

    public KwTarget() {
        target = new SimpleTarget<R>() {
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                KwTarget.this.onLoadFailed(errorDrawable);
            }

            @Override
            public void onResourceReady(@NonNull R resource, @Nullable Transition<? super R> transition) {
                // Glide's Transition is dropped, so on this path kwTransition is always null.
                KwTarget.this.onResourceReady(resource, null);
            }
        };
    }

    public KwTarget(Target<R> target) {
        this.target = target;
    }

    public Target<R> getTarget() {
        return target;
    }

    public abstract void onResourceReady(@NonNull R resource,
                                         @Nullable KwTransition<? super R> kwTransition);

    public void onLoadFailed(Drawable errorDrawable) {
    }
}
