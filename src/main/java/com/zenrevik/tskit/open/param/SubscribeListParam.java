/*
 * Holds offset paging (start, count) plus a digest string, filled by
 * HttpParam.SubscribeListBuilder, whose setType supplies digest.
 */
package com.zenrevik.tskit.open.param;

public class SubscribeListParam extends HttpParam {

    private int start;

    private int count;

    private String digest;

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

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }


}
