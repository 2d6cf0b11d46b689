/*
 * Holds uid, sid, an order type and offset paging (startPos, count) that
 * HttpParam.OrderInfoBuilder copies in; its accessors only read and assign.
 */
package com.zenrevik.tskit.open.param;

public class OrderInfoParam extends HttpParam {

    private String uid;

    private String sid;

    /**
     * An int code with no constants defined here; it is 0 when never set.
     */
    private int orderType;

    private int startPos;

    private int count;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public int getStartPos() {
        return startPos;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
