/*
 * Request parameters for an album's chapter list: album id, sort order, paging values pn and rn,
 * and an offline flag, all held as set with no validation. The SORT_TYPE_* constants are the named
 * values for sortby.
 */
package com.zenrevik.tskit.open.param;

public class ChapterListParam extends HttpParam {
    private String albumid;
    /**
     * Defaults to 0, which is neither SORT_TYPE_INDEX (3) nor SORT_TYPE_REVERSE (1).
     */
    private int sortby;
    private int pn;
    private int rn;
    /**
     * Read through isOffline() and written through setOffline(), and false unless set.
     */
    private boolean isOffline;
    public static final int SORT_TYPE_INDEX = 3;
    public static final int SORT_TYPE_REVERSE = 1;

    public ChapterListParam() {
    }

    public String getAlbumid() {
        return this.albumid;
    }

    public int getPn() {
        return this.pn;
    }

    public int getRn() {
        return this.rn;
    }

    public int getSortby() {
        return this.sortby;
    }

    public boolean isOffline() {
        return this.isOffline;
    }

    public void setAlbumid(String albumid) {
        this.albumid = albumid;
    }

    public void setOffline(boolean isOffline) {
        this.isOffline = isOffline;
    }

    public void setPn(int pn) {
        this.pn = pn;
    }

    public void setRn(int rn) {
        this.rn = rn;
    }

    public void setSortby(int sortby) {
        this.sortby = sortby;
    }
}
