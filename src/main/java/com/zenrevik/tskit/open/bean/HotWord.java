/*
 * A single search hot word with its display text, result type, jump target and sort index; the
 * existing comments give the codes for type and urlType.
 */
package com.zenrevik.tskit.open.bean;

public class HotWord {

    public int id;
    public String word;
    public int type;            //搜索结果类型    1：电台，2：书籍，3：播单，4：作者，5：标签，6：分类，7：PGC，8：关键词
    public String tagId;
    public String url;
    public int urlType;         //跳转类型    0：不跳转，1：h5页面跳转，2：原生页面跳转
    public int status;
    public int index;           //排序标识

    @Override
    public String toString() {
        return "HotWord{" +
                "id=" + id +
                ", word='" + word + '\'' +
                ", type=" + type +
                ", url='" + url + '\'' +
                ", urlType=" + urlType +
                ", status=" + status +
                ", index=" + index +
                ", tagId='" + tagId + '\'' +
                '}';
    }
}
