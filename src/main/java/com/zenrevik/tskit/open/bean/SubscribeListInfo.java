/*
 * Holds the subscribed books with a total count. In the sample, total is 5 while only two books
 * appear, so total may be larger than the list size.
 */
package com.zenrevik.tskit.open.bean;

import java.util.List;

public class SubscribeListInfo extends ExtraBean {
    /**
     * books : [{"name":"","status":"X","bookId":55877124,"bookImg":"","ctn":"","aid":"","pid":"","phGroup":""},{"name":"","status":"X","bookId":35710568,"bookImg":"",
     * "ctn":"","aid":"","pid":"","phGroup":""}]
     * total : 5
     */

    private int total;
    private List<BookBean> books;

    public List<BookBean> getBooks() {
        return books;
    }

    public int getTotal() {
        return total;
    }

    public void setBooks(List<BookBean> books) {
        this.books = books;
    }

    public void setTotal(int total) {
        this.total = total;
    }

}
