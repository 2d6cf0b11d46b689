package com.zenrevik.tskit.open.param;

/**
 * The book (album) id, sent as a string.
 */
public class BookInfoParam extends HttpParam {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
