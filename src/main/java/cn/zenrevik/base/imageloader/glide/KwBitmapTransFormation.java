package cn.zenrevik.base.imageloader.glide;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * 自定义图片处理的基类，交给 KwRequestOptions.transform 使用
 */
public abstract class KwBitmapTransFormation extends BitmapTransformation {
}
