/*
 * Builds a Glide RequestOptions through a small fluent API: each setter changes the single options
 * object held by the instance and returns this, and KwRequestBuilder.apply reads it through
 * getOptions. A new instance starts with JPEG encoding at quality 50 and RGB_565 decoding. The
 * class's own DecodeFormat and CompressFormat enums are mapped to the Glide and Android types, so
 * callers need not import those.
 */
package cn.zenrevik.base.imageloader.glide;

import android.graphics.Bitmap;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;

import cn.zenrevik.base.util.GlideRoundCorners;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

public class KwRequestOptions {
    /**
     * A single mutable instance, so applying one KwRequestOptions to several requests shares these
     * settings.
     */
    private RequestOptions options = new RequestOptions();

    public KwRequestOptions() {
        // Defaults go through the public setters, so a caller can override any of them later.
        setCompressFormat(CompressFormat.JPEG);
        setQuality(50);
        setDecodeFormat(DecodeFormat.PREFER_RGB_565);
    }

    /**
     * 获取 RequestOptions 实例
     */
    protected RequestOptions getOptions() {
        // Protected also grants package access, which lets KwRequestBuilder pass the options to
        // Glide.
        return options;
    }

    /**
     * 圆角，默认不使用
     */
    public KwRequestOptions roundCorners(GlideRoundCorners roundCorners) {
        options.transform(roundCorners);
        return this;
    }

    /**
     * 圆形裁剪，默认不使用
     */
    public KwRequestOptions circleCrop(CircleCrop kwCircleCrop) {
        options.transform(kwCircleCrop);
        return this;
    }

    /**
     * 圆角，默认不使用
     */
    public KwRequestOptions roundCorners(RoundedCorners roundCorners) {
        options.transform(roundCorners);
        return this;
    }

    /**
     * 自定义图片处理方式
     */
    public KwRequestOptions transform(KwBitmapTransFormation kwBitmapTransFormation) {
        options.transform(kwBitmapTransFormation);
        return this;
    }

    /**
     * 同 roundCorners(RoundedCorners)
     */
    public KwRequestOptions transform(RoundedCorners roundCorners) {
        return roundCorners(roundCorners);
    }

    /**
     * 同 circleCrop(CircleCrop)
     */
    public KwRequestOptions transform(CircleCrop kwCircleCrop) {
        return circleCrop(kwCircleCrop);
    }

    /**
     * 设置解码格式
     *
     * @param value 默认DecodeFormat.PREFER_RGB_565
     */
    public KwRequestOptions setDecodeFormat(DecodeFormat value) {
        com.bumptech.glide.load.DecodeFormat decodeFormat;
        // A null value throws NullPointerException at the switch, and neither current constant
        // reaches the default branch.
        switch (value) {
            case PREFER_ARGB_8888:
                decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
                break;
            case PREFER_RGB_565:
                decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565;
                break;
            default:
                decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565;
        }
        options.format(decodeFormat);
        return this;
    }

    /**
     * 设置压缩格式
     * 图片压缩格式使用系统压缩方式，可以选择JPEG、PNG、WEBP压缩方式
     *
     * @param value 默认CompressFormat.JPEG
     */
    public KwRequestOptions setCompressFormat(CompressFormat value) {
        Bitmap.CompressFormat compressFormat;
        // Each constant maps to the Bitmap.CompressFormat of the same name; null throws
        // NullPointerException here too.
        switch (value) {
            case JPEG:
                compressFormat = Bitmap.CompressFormat.JPEG;
                break;
            case PNG:
                compressFormat = Bitmap.CompressFormat.PNG;
                break;
            case WEBP:
                compressFormat = Bitmap.CompressFormat.WEBP;
                break;
            default:
                compressFormat = Bitmap.CompressFormat.JPEG;
        }

        options.encodeFormat(compressFormat);
        return this;
    }

    /**
     * 设置压缩质量
     *
     * @param quality 默认50
     */
    public KwRequestOptions setQuality(int quality) {
        options.encodeQuality(quality);
        return this;
    }

    /**
     * 设置加载失败后显示的图片
     */
    public KwRequestOptions setErrorResId(int resourceId) {
        options.error(resourceId);
        return this;
    }

    /**
     * 设置res显示的图片
     */
    public KwRequestOptions setPlaceholderResId(int resourceId) {
        options.placeholder(resourceId);
        return this;
    }

    /**
     * 设置加载资源为 null 时显示的图片资源
     */
    public KwRequestOptions setFallbackResId(int resourceId) {
        options.fallback(resourceId);
        return this;
    }

    /**
     * 同 setErrorResId(int)
     */
    public KwRequestOptions error(int resourceId) {
        return setErrorResId(resourceId);
    }

    /**
     * 同 setPlaceholderResId(int)
     */
    public KwRequestOptions placeholder(int resourceId) {
        return setPlaceholderResId(resourceId);
    }

    /**
     * 设置图片解码的宽高（正方形，像素），不再按目标View的大小解码
     */
    public KwRequestOptions setSize(int size) {
        // override with one argument uses the value for both width and height, so 200 requests a
        // 200×200 size.
        options.override(size);
        return this;
    }

    /**
     * 设置加载优先级，按Glide Priority的顺序：0 IMMEDIATE，1 HIGH，2 NORMAL（默认），3 LOW
     */
    public KwRequestOptions setPriority(int priority) {
        // The int indexes Priority.values(), so 1 gives HIGH; any value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        options.priority(Priority.values()[priority]);
        return this;
    }

    @CheckResult
    @NonNull
    public static KwRequestOptions withRoundedCorners(@NonNull RoundedCorners roundingParams) {
        // Starts from a new instance, so the result also carries the constructor defaults.
        return new KwRequestOptions().roundCorners(roundingParams);
    }

    /**
     * Mapped to Glide's DecodeFormat by setDecodeFormat; RGB_565 uses two bytes per pixel and has
     * no alpha, while ARGB_8888 uses four.
     */
    public enum DecodeFormat {
        PREFER_RGB_565,
        PREFER_ARGB_8888
    }

    /**
     * Mapped to Bitmap.CompressFormat by setCompressFormat.
     */
    public enum CompressFormat {
        JPEG,
        PNG,
        WEBP
    }
}
