/*
 * A page of book search results with the total match count.
 */
package com.zenrevik.tskit.open.bean;

import java.util.List;

public class SearchBookInfo extends ExtraBean {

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
