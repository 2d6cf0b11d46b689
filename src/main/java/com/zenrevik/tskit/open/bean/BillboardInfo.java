/*
 * Holds the albums of one chart as a list of BookBean plus the returned count; the setters keep
 * the given list reference, so the caller and this object share one list.
 */
package com.zenrevik.tskit.open.bean;

import java.util.List;

/**
 * 排行信息
 * <p>
 *     某个排行的具体信息。
 *     与{@link BoughtBookInfo}结构类似。
 */

public class BillboardInfo extends ExtraBean {
    /**
     * 排行榜对应的专辑列表
     */
    private List<BookBean> bookBeans;
    /**
     * 返回的数据量。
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
