/*
 * Base for a charge check over one book's chapters, holding the book, a chapter list, a start
 * position and an entrance tag, with subclasses supplying execute and the loaded, updated and
 * error callbacks. TsChargeTask reads the chapters, book and entrance to build its query and
 * writes permission flags back onto these same chapter objects.
 */
package com.zenrevik.tskit.verify;

import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.service.PlayDelegate;
import com.zenrevik.tskit.utils.ChargeUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractChargeBean {
    public final BookBean book;
    public List<ChapterBean> chapters;
    public final int position;
    private ChargeUtil.TsChargeEntrance entrance;
    private boolean enabled = true;

    /**
     * Every constructor copies its input into a fresh ArrayList, so later changes to the caller's
     * list don't alter this one, though the chapter objects themselves are shared; a null chapter
     * is still added.
     */
    public AbstractChargeBean(BookBean book, ChapterBean MusicInfo) {
        this.book = book;
        this.chapters = new ArrayList<>();
        this.chapters.add(MusicInfo);
        position = 0;
    }

    protected AbstractChargeBean(BookBean book, ChapterBean MusicInfo, int position) {
        this.book = book;
        this.chapters = new ArrayList<>();
        this.chapters.add(MusicInfo);
        this.position = position;
    }

    public AbstractChargeBean(BookBean book, List<ChapterBean> MusicInfos) {
        this.book = book;
        this.chapters = new ArrayList<>();
        this.chapters.addAll(MusicInfos);
        position = 0;
    }

    public abstract void execute();

    public abstract void onChaptersLoaded(List<ChapterBean> MusicInfos);

    public abstract void onChaptersUpdated(List<ChapterBean> MusicInfos);

    public abstract void onError(PlayDelegate.ErrorCode errorCode);

    public void setEntrance(ChargeUtil.TsChargeEntrance entrance) {
        this.entrance = entrance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ChargeUtil.TsChargeEntrance getEntrance() {
        return entrance;
    }

    public List<ChapterBean> getChapters() {
        return chapters;
    }
}
