/*
 * One recommended item with its id, texts, link, flags, image and sort order; toString leaves out
 * superScriptImg.
 */
package com.zenrevik.tskit.open.bean;

public class RecommendInfo {
    public int id;
    public String name;
    public String title;
    public int type;
    public String url;
    public int pay;
    public int station;
    public int status;
    public String img;
    public int sort;
    public String superScriptImg;

    @Override
    public String toString() {
        return "RecommendInfo{" + "id=" + id + ", name='" + name + '\'' + ", title='" + title + '\'' + ", type="
                + type + ", url='" + url + '\'' + ", pay=" + pay + ", station=" + station + ", status=" + status
                + ", img='" + img + '\'' + ", sort=" + sort + '}';
    }
}
