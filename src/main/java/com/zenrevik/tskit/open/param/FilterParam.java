/*
 * Request parameters carrying a category id and a classify id as strings, each set and read back
 * unchanged; both stay null until set.
 */
package com.zenrevik.tskit.open.param;

public class FilterParam extends HttpParam {
    private String categoryId;
    private String classifyId;

    public FilterParam() {
    }

    public String getCategoryId() {
        return this.categoryId;
    }

    public String getClassifyId() {
        return this.classifyId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setClassifyId(String classifyId) {
        this.classifyId = classifyId;
    }
}
