package com.zenrevik.tskit.open.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 专辑id及其对应的id列表
 */

public class BookIdsInfo extends ExtraBean implements Serializable {
    /**
     * One album id with a list of ids; setIds keeps the given list itself.
     */
    private long bookId;

    private List<Long> ids;

    public long getBookId() {
        return bookId;
    }

    public List<Long> getIds() {
        return ids;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }
}
