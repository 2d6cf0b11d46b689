/*
 * Holds a source and a source id, both strings, on top of what HttpParam carries; each stays null
 * until its own setter is called.
 */
package com.zenrevik.tskit.open.param;

public class IsSubscribeParam extends HttpParam {

    private String source;

    private String sourceId;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
