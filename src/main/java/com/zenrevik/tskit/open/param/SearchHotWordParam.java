/*
 * Holds one tag id, kept as a string, on top of what HttpParam carries; it is null until set.
 */
package com.zenrevik.tskit.open.param;

public class SearchHotWordParam extends HttpParam {

    private String tagId;

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }
}
