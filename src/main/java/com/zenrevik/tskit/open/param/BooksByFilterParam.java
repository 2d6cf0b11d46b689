/*
 * Request parameters for listing books through a filter: paging values pn and rn plus classify,
 * category, filter-type and sort-type strings. Each is stored as-is by its setter and returned by
 * its getter, with no validation or defaults, so unset strings are null and unset ints are 0.
 */
package com.zenrevik.tskit.open.param;

public class BooksByFilterParam extends HttpParam {
    private int pn;
    private int rn;
    /**
     * The ids and type selectors are kept as strings and passed through without parsing.
     */
    private String classifyId;
    private String filterType;
    private String categoryId;
    private String sortType;

    public BooksByFilterParam() {
    }

    public String getCategoryId() {
        return this.categoryId;
    }

    public String getClassifyId() {
        return this.classifyId;
    }

    public String getFilterType() {
        return this.filterType;
    }

    public int getPn() {
        return this.pn;
    }

    public int getRn() {
        return this.rn;
    }

    public String getSortType() {
        return this.sortType;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setClassifyId(String classifyId) {
        this.classifyId = classifyId;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public void setPn(int pn) {
        this.pn = pn;
    }

    public void setRn(int rn) {
        this.rn = rn;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }
}
