/*
 * Wraps a Glide RequestBuilder behind a fluent API built on the Kw types: options come from
 * KwRequestOptions, targets from KwTarget and listeners from KwRequestListener. Most methods
 * forward to the wrapped builder and return this, while the into methods start the load. One
 * ListenerProxy per builder adapts Glide's RequestListener callbacks to the Kw listener and wraps
 * each Glide target in an InnerKwTarget. Set the model, options and listener before calling into.
 */
package cn.zenrevik.base.imageloader.glide;

import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * 封装Glide的RequestBuilder
 */
public class KwRequestBuilder<TranscodeType> {
    /**
     * A raw type, so any transcode type can be wrapped; TranscodeType is checked only at compile
     * time on this wrapper.
     */
    private RequestBuilder requestBuilder;

    private ListenerProxy listenerProxy = new ListenerProxy();

    public KwRequestBuilder(RequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    public KwRequestBuilder<TranscodeType> intoView(ImageView imageView) {
        requestBuilder.into(imageView);
        return this;
    }

    public KwRequestBuilder<TranscodeType> addListener(KwRequestListener<TranscodeType> listener) {
        // The proxy is shared, so a later call replaces the earlier listener instead of adding a
        // second one.
        listenerProxy.setListener(listener);
        requestBuilder.listener(listenerProxy);
        return this;
    }

    public KwRequestBuilder<TranscodeType> apply(KwRequestOptions kwRequestOptions) {
        requestBuilder.apply(kwRequestOptions.getOptions());
        return this;
    }

    public KwRequestBuilder<TranscodeType> loadModel(@Nullable Object model) {
        requestBuilder.load(model);
        return this;
    }

    public KwRequestBuilder<TranscodeType> loadUrl(@Nullable String url) {
        requestBuilder.load(url);
        return this;
    }

    /**
     * Glide receives the wrapped Target, and the KwTarget is returned so the caller keeps a handle
     * to it.
     */
    public <Y extends KwTarget> Y intoTarget(Y target) {
        requestBuilder.into(target.getTarget());
        return target;
    }

    /**
     * 同 intoView(ImageView)
     */
    public KwRequestBuilder<TranscodeType> into(ImageView imageView) {
        return intoView(imageView);
    }

    /**
     * 同 intoTarget(KwTarget)
     */
    public <Y extends KwTarget> Y into(Y target) {
        return intoTarget(target);
    }

    /**
     * 同 loadModel(Object)
     */
    public KwRequestBuilder<TranscodeType> load(@Nullable Object model) {
        return loadModel(model);
    }

    /**
     * 同 addListener(KwRequestListener)
     */
    public KwRequestBuilder<TranscodeType> listener(KwRequestListener<TranscodeType> listener) {
        return addListener(listener);
    }

    /**
     * 同 apply(KwRequestOptions)
     */
    public KwRequestBuilder<TranscodeType> transform(KwRequestOptions kwRequestOptions) {
        return apply(kwRequestOptions);
    }

    private class ListenerProxy implements RequestListener<TranscodeType> {

        private final String className = ListenerProxy.class.getSimpleName();

        private KwRequestListener<TranscodeType> listener;

        public void setListener(KwRequestListener<TranscodeType> listener) {
            this.listener = listener;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<TranscodeType> target, boolean isFirstResource) {
            // With no listener set, returning false lets Glide carry on with its normal handling
            // of the target.
            if (listener != null) {
                return listener.onLoadFailed(e, model, new InnerKwTarget(target), isFirstResource);
            } else {
                return false;
            }
        }

        @Override
        public boolean onResourceReady(TranscodeType resource, Object model, Target<TranscodeType> target, DataSource dataSource,
                                       boolean isFirstResource) {
            if (listener != null) {
                return listener.onResourceReady(resource, model, new InnerKwTarget(target), dataSource, isFirstResource);
            } else {
                return false;
            }
        }
    }

    /**
     * Only carries the Glide target into listener callbacks; its onResourceReady is empty because
     * Glide calls the wrapped target directly.
     */
    private static class InnerKwTarget<R> extends KwTarget<R> {

        public InnerKwTarget() {
            super();
        }

        public InnerKwTarget(Target<R> target) {
            super(target);
        }

        @Override
        public void onResourceReady(R resource, @Nullable KwTransition<? super R> kwTransition) {
        }
    }
}
