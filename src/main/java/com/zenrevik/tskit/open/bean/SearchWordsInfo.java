/*
 * Holds search hint data: the JSON key topData fills hintWord, the single suggested word, and
 * searchData fills hotWords, the list; both use HotWord.
 */
package com.zenrevik.tskit.open.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchWordsInfo {

    /**
     * topData : {"id":2035280115,"word":"什么都有乐悠悠","tagId":"","status":1,"type":2,"url":"","urlType":0}
     * searchData : [{"id":2035280116,"word":"闲暇时光","tagId":"","status":1,"type":1,"url":"","urlType":0},{"id":2035280112,"word":"青岛","tagId":"","status":1,"type":1,"url":"","urlType":0}]
     */

    @SerializedName("topData")
    public HotWord hintWord;
    public String updateTime;
    @SerializedName("searchData")
    public List<HotWord> hotWords;

    @Override
    public String toString() {
        return "SearchWordsInfo{" +
                "hintWord=" + hintWord +
                ", updateTime='" + updateTime + '\'' +
                ", hotWords=" + hotWords +
                '}';
    }
}
