/*
 * Plain data holder for one ad; the icon manager reads mediaFiles.icon for display and tracking,
 * and compares adKey to find duplicate icons.
 */
package cn.zenrevik.tingshucar.ad.entity;

public class AdEntity {

    public int adType;
    public String adId;
    public String adUrl;
    public String adName;
    public String adTag;
    public long startTime;
    public long endTime;
    public MediaFilesEntity mediaFiles;
    public AdImgEntity iconImg;
    public AdImgEntity clickImg;
    public AdLyricEntity lyric;
    public int adKey;
    public int campaignId;
    public String advertiser;
    public String description;
    public String error;
    public AdImgEntity songCover;
}
