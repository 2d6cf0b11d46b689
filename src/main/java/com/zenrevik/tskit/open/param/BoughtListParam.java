/*
 * Holds two ints, start and count, on top of what HttpParam carries; both are 0 until set, and
 * neither setter checks the range of its value.
 */
package com.zenrevik.tskit.open.param;

public class BoughtListParam extends HttpParam {

    private int start;

    private int count;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
