/*
 * Holds one page of tracks for an album, the ChapterBean list plus the total count. chapterBeans
 * has package access, so classes in this package can assign it without going through the setter.
 */
package com.zenrevik.tskit.open.bean;

import java.util.List;

/**
 * 包含有{@link ChapterBean}的总体信息
 * <p>
 *     总共包含两个数值
 * <ul>
 *     <li>{@link ChapterListInfo#total} ：总的音乐数</li>
 *     <li>{@link ChapterListInfo#chapterBeans} ：对应专辑中的音乐的列表。</li>
 * </ul>
 */

public class ChapterListInfo extends ExtraBean {
    private int total;
    List<ChapterBean> chapterBeans;

    public List<ChapterBean> getChapterBeans() {
        return chapterBeans;
    }

    public int getTotal() {
        return total;
    }

    public void setChapterBeans(List<ChapterBean> chapterBeans) {
        this.chapterBeans = chapterBeans;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
