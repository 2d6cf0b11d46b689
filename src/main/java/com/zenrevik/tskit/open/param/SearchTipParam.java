/*
 * Holds one keyword string on top of what HttpParam carries; it is null until setKeyWord is
 * called.
 */
package com.zenrevik.tskit.open.param;

public class SearchTipParam extends HttpParam {

    private String keyWord;

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}
