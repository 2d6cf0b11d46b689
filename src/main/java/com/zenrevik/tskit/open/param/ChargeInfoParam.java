package com.zenrevik.tskit.open.param;

/**
 * The book (album) id whose price policy is asked for.
 */
public class ChargeInfoParam extends HttpParam {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
