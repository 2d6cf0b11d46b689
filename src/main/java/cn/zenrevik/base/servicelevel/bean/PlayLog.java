/*
 * Builds the play log line from a ChapterBean: the shared OnlineLog fields, then book id, play
 * time, duration, book name, chapter name, artist and PSRC, wrapped in logPrefix and logSuffix.
 */
package cn.zenrevik.base.servicelevel.bean;

import com.zenrevik.tskit.open.bean.ChapterBean;

public class PlayLog extends OnlineLog {

    private long playTime; // 秒
    private String psrc;

    private ChapterBean chapter;

    public void setChapter(ChapterBean chapter) {
        this.chapter = chapter;
    }

    public void setPsrc(String psrc) {
        this.psrc = psrc;
    }

    @Override
    public String getLogTag() {
        return "TS_PLAY_MUSIC";
    }

    @Override
    public String toLogString() {
        StringBuilder sb = new StringBuilder(logPrefix);
        sb.append(super.toLogString());
        // With no chapter set, the output holds only the base fields followed by logSuffix.
        if (chapter != null) {
            // DUR is copied from the chapter unchanged, while PT is the value already converted to
            // seconds by setPlayTime.
            sb.append("|RID:")
                    .append(chapter.mBookId)
                    .append("|PT:")
                    .append(playTime)
                    .append("|DUR:")
                    .append(chapter.mDuration)
                    .append("|NA:")
                    .append(chapter.mBookName)
                    .append("|AL:")
                    .append(chapter.mName)
                    .append("|AR:")
                    .append(chapter.mArtist)
                    .append("|PSRC:")
                    .append(psrc);
        }
        sb.append(logSuffix);
        return sb.toString();
    }

    public void setPlayTime(long playTime) {
        // Takes milliseconds and stores whole seconds using integer division, so 2500 becomes 2
        // and anything under 1000 becomes 0.
        this.playTime = playTime / 1000;
    }

}
