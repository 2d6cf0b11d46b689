package com.zenrevik.tskit.playcontrol;

import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;

import java.util.List;

/**
 * Play control as the app sees it (KwTsApi.getPlayHelper()); PlayHelper implements it. Positions
 * and durations are in milliseconds. The default methods are the other names callers use for the
 * same calls and only pass them on.
 */
public interface IPlayControl {

    void setSpeed(float speed);

    float getSpeed();

    void playChaptersWithCharge(boolean needUpdate, boolean seek, BookBean book, List<ChapterBean> chapters);

    boolean playPrevious();

    boolean seekTo(int pos);

    boolean playBook(BookBean book, List<ChapterBean> chapters, int index, int pos);

    boolean skipChapter(boolean isPlaying, int source);

    void pause();

    boolean resume();

    void stop();

    void subscribe();

    int getDuration();

    /**
     * The play position.
     */
    int getProgress();

    /**
     * The buffered position.
     */
    int getBufferedProgress();

    PlayProxy.Status getStatus();

    BookBean getCurBook();

    ChapterBean getCurChapter();

    List<ChapterBean> getChapters();

    int getChapterIndex();

    void release();

    /* other names for the same calls */

    default BookBean getCurrentBook() {
        return getCurBook();
    }

    default ChapterBean getCurrentChapter() {
        return getCurChapter();
    }

    default List<ChapterBean> getChapterList() {
        return getChapters();
    }

    default int getCurrentIndex() {
        return getChapterIndex();
    }

    default int getPlayingIndex() {
        return getChapterIndex();
    }

    default PlayProxy.Status getPlayStatus() {
        return getStatus();
    }

    /**
     * Starts or continues the current chapter.
     */
    default boolean play() {
        return resume();
    }

    default boolean play(BookBean book, List<ChapterBean> chapters, int index, int pos) {
        return playBook(book, chapters, index, pos);
    }

    /**
     * Plays the current chapter of book again from pos, through the charge check.
     */
    default boolean play(boolean needUpdate, boolean seek, BookBean book, int pos) {
        return playBook(book, getChapters(), getChapterIndex(), pos);
    }

    default boolean playNext(boolean isPlaying, int source) {
        return skipChapter(isPlaying, source);
    }

    default boolean playPre() {
        return playPrevious();
    }

    default boolean playPrev() {
        return playPrevious();
    }

    default int getCurrentPos() {
        return getProgress();
    }

    default int getCurrentPosition() {
        return getProgress();
    }

    default int getPlayProgress() {
        return getProgress();
    }

    default int getBufferPos() {
        return getBufferedProgress();
    }

    default int getCacheProgress() {
        return getBufferedProgress();
    }
}
