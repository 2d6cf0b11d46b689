/*
 * Holds one book id, as a string, on top of what HttpParam carries; it stays null until setBookId
 * is called.
 */
package com.zenrevik.tskit.open.param;

public class BoughtChapterIdParam extends HttpParam {

    private String bookId;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }
}
