/*
 * One search suggestion; when read with Gson, the JSON key id fills bookId.
 */
package com.zenrevik.tskit.open.bean;

import com.google.gson.annotations.SerializedName;

public class SearchTipBean {

    @SerializedName("id")
    public String bookId;
    public String word;
    public int resultNum;
    public String type;
    public String highLightWord;

    @Override
    public String toString() {
        // Each entry starts and ends with a newline so that a printed list shows one suggestion
        // per line.
        return "\nSearchTipBean{" +
                "bookId='" + bookId + '\'' +
                ", word='" + word + '\'' +
                ", resultNum=" + resultNum +
                ", type='" + type + '\'' +
                ", highLightWord='" + highLightWord + '\'' +
                '}' + '\n';
    }
}
