/*
 * Holds paging and a ranking type for a rank request, filled by HttpParam.RankBuilder.
 */
package com.zenrevik.tskit.open.param;

public class RankParam extends HttpParam {

    private int pn;

    private int rn;

    /**
     * 付费榜
     */
    public static final int TYPE_PAY = 1;
    /**
     * 免费榜
     */
    public static final int TYPE_FREE = 2;

    /**
     * Holds TYPE_PAY or TYPE_FREE when set that way; otherwise it is 0.
     */
    private int type;

    public int getPn() {
        return pn;
    }

    public void setPn(int pn) {
        this.pn = pn;
    }

    public int getRn() {
        return rn;
    }

    public void setRn(int rn) {
        this.rn = rn;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
