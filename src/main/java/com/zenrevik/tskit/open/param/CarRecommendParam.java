/*
 * Request parameters for a recommendation list: a vip value held as an int, paging values pn and
 * rn, and a notrace string. Each is stored and returned unchanged by plain accessors; unset fields
 * are 0 or null.
 */
package com.zenrevik.tskit.open.param;

public class CarRecommendParam extends HttpParam {
    private int vip;
    private int pn;
    private int rn;
    private String notrace;

    public CarRecommendParam() {
    }

    public String getNotrace() {
        return this.notrace;
    }

    public int getPn() {
        return this.pn;
    }

    public int getRn() {
        return this.rn;
    }

    public int getVip() {
        return this.vip;
    }

    public void setNotrace(String notrace) {
        this.notrace = notrace;
    }

    public void setPn(int pn) {
        this.pn = pn;
    }

    public void setRn(int rn) {
        this.rn = rn;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }
}
