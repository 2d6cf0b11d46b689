package cn.zenrevik.tingshucar.ad.entity;

/**
 * An ad image (splash companion or audio ad icon) as AdJsonParse fills it. Times are in seconds
 * except showDuration, which is in ms.
 */
public class AdImgEntity {
    public String required;
    public String adSlotId;
    public int width;
    public int height;
    public String imageUrl;
    public String text;
    public String skipText;
    // event tracking url, the event is sent as "action=<event>"
    public String trackUrl;
    // third-party impression url
    public String impressUrl;
    public int delaySec;
    public int skipStartSec;
    public int showDelay;
    public int showDuration;
    // landing page, or a picture shown instead of it
    public String clickUrl;
    public String clickPicUrl;
    public String clickLogUrl;
    public String clickThirdUrl;
    public String downloadUrl;
}
