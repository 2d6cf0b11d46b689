/*
 * Holds the isContinue string, mid, a count rn and a sort code, filled by
 * HttpParam.NearOfTheChapterBuilder's build().
 */
package com.zenrevik.tskit.open.param;

public class NearOfTheChapterParam extends HttpParam {

    private String isContinue;
    private String mid;
    private int rn;
    /**
     * Starts at 0 when the object is created directly, which is neither constant below; the
     * builder starts it at SORT_TYPE_INDEX instead.
     */
    private int sort;
    /**
     * 逆序排序
     */
    public static final int SORT_TYPE_REVERSE = 1;
    /**
     * 按照目录排序
     */
    public static final int SORT_TYPE_INDEX = 3;

    public String getIsContinue() {
        return isContinue;
    }

    public void setIsContinue(String aIsContinue) {
        isContinue = aIsContinue;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String aMid) {
        mid = aMid;
    }

    public int getRn() {
        return rn;
    }

    public void setRn(int aRn) {
        rn = aRn;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int aSort) {
        sort = aSort;
    }
}
