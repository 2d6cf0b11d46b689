package com.zenrevik.tskit.open.param;

/**
 * Ranking list request: the tab, page number, page size and, when 0 or above, the tag id.
 */
public class BillboardParam extends HttpParam {

    private int tabId;

    private int pn;

    private int rn;

    private int id;

    public int getTabId() {
        return tabId;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
