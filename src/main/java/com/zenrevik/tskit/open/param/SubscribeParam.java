/*
 * Holds the action type, a digest and the source id for a subscribe or cancel request.
 */
package com.zenrevik.tskit.open.param;

public class SubscribeParam extends HttpParam {

    /**
     * Set by SubscribeBuilder to "click_like" or "cancel_like", or null if neither action method
     * ran.
     */
    private String type;

    private String digest;

    private String sourceId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
