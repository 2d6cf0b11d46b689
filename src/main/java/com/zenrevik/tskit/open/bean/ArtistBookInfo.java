/*
 * Holds one page of an artist's albums as a list of BookBean plus the returned count; the setters
 * store the given references directly, so later changes to the list show through the getter.
 */
package com.zenrevik.tskit.open.bean;

import java.util.List;

/**
 * 歌手专辑信息，用于获取指定歌手的专辑列表
 * <p>
 *     与{@link BoughtBookInfo}结构类似。
 */

public class ArtistBookInfo extends ExtraBean {

    /**
     * 返回的专辑列表
     */
    private List<BookBean> bookBeans;
    /**
     * 返回的专辑数量
     */
    private int total;
    public List<BookBean> getBookBeans() {
        return bookBeans;
    }

    public int getTotal() {
        return total;
    }

    public void setBookBeans(List<BookBean> bookBeans) {
        this.bookBeans = bookBeans;
    }

    public void setTotal(int total) {
        this.total = total;
    }


}
