/*
 * Holds a search word wd, paging pn and rn, and a result type string.
 */
package com.zenrevik.tskit.open.param;

public class SearchedWordParam extends HttpParam {

    /**
     * Values for type. setType does not check them, so other strings, or null, are kept as given.
     */
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_ARTIST = "artist";

    private int pn;
    private int rn;
    private String type;
    private String wd;
    public int getPn() {
        return pn;
    }

    public void setPn(int aPn) {
        pn = aPn;
    }

    public int getRn() {
        return rn;
    }

    public void setRn(int aRn) {
        rn = aRn;
    }

    public String getType() {
        return type;
    }

    public void setType(String aType) {
        type = aType;
    }

    public String getWd() {
        return wd;
    }

    public void setWd(String aWd) {
        wd = aWd;
    }
}
