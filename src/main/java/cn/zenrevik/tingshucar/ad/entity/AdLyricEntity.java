/*
 * Lyric text or its URL for an ad, typed as LRC or TXT.
 */
package cn.zenrevik.tingshucar.ad.entity;

public class AdLyricEntity {
    public enum LyricsType {
        LRC,
        TXT
    }
    public LyricsType type;
    public String text;
    public String url;
}
