/*
 * Holds one billboard read from a reply, with its fields set through plain setters. The tag list
 * is stored as given, so getTags returns the same list object the caller set, not a copy.
 */
package com.zenrevik.tskit.open.bean;

import java.util.List;

/**
 * 排行榜：一个榜单及其标签
 */
public class BillboardBean extends ExtraBean {

    private int id;
    private String name;
    private String remark;
    private String shareTitle;
    /**
     * Stays null when the reply has no tags.
     */
    private List<Tag> tags;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    /**
     * 榜单下的标签，id 用作排行榜列表请求的 id
     */
    public static class Tag extends ExtraBean {
        /**
         * A public, mutable field with no setter, which reads 0 until something assigns it.
         */
        public int id;
        public String name;
    }
}
