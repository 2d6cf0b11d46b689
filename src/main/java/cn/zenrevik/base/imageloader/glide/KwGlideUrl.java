package cn.zenrevik.base.imageloader.glide;

import com.bumptech.glide.load.model.GlideUrl;

/**
 * 图片地址，由 KwGlideModule 注册的 KwModelLoader 加载
 */
public class KwGlideUrl extends GlideUrl {

    public KwGlideUrl(String url) {
        super(url);
    }
}
