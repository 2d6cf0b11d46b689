package com.zenrevik.tskit.open.bean;

import java.io.Serializable;
import java.util.Map;

/**
 * 专辑的付费信息，按章节id存放各章节的{@link BookPayBean}
 */

public class BookPayInfo extends ExtraBean implements Serializable {
    /**
     * Pay info keyed by chapter id; the map stays null until set. bookId is held as an int.
     */
    private int bookId;
    private Map<Long, BookPayBean> bookPayBeans;

    public int getBookId() {
        return bookId;
    }

    public Map<Long, BookPayBean> getBookPayBeans() {
        return bookPayBeans;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public void setBookPayBeans(Map<Long, BookPayBean> bookPayBeans) {
        this.bookPayBeans = bookPayBeans;
    }
}
