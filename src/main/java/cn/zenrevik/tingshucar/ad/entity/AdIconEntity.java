/*
 * One queued ad icon; showIcon compares createTime with image.showDuration to expire it.
 */
package cn.zenrevik.tingshucar.ad.entity;

import android.graphics.Bitmap;

public class AdIconEntity {
    public Bitmap bitmap;
    public AdEntity ad;
    public AdImgEntity image;
    public String text;
    public long createTime;
}
