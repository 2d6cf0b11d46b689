/*
 * Media file metadata for an ad; icon is created with the object, so a new instance never has a
 * null icon, though callers still check it.
 */
package cn.zenrevik.tingshucar.ad.entity;

public class MediaFilesEntity {
    public int id;
    public String url;
    public String fileName;
    public String path;
    public String md5;
    public int bitrate = 5;

    public String mimeType;
    public int width;
    public int height;
    public AdImgEntity icon = new AdImgEntity();
    public int duration;
    public int skipOffset;
    public String trackingEvents;
    public String thirdPartyTracking;
    public String clickThrough;
    public String clickTracking;

}
