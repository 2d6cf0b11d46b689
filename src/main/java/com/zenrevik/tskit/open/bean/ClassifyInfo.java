/*
 * Top-level category as sent in JSON, with its sub-categories held in subClassifyInfoList. Every
 * field is a String, including id, sort and status, so numeric values arrive as text. The
 * sub-category list starts empty for beans built with new, so callers can add to it without a null
 * check.
 */
package com.zenrevik.tskit.open.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于描述分类的总体信息。
 *  <p>一级分类的相关内容，会存入该对象中，子分类存放在{@link #subClassifyInfoList}中。
 */

public class ClassifyInfo extends ExtraBean {
    /**
     * 分类id
     */
    public String id;
    /**
     * 分类名称。可选分类中的标题
     */
    public String name;
    /**
     * 分类描述。
     */
    public String desc;
    /**
     * 分类URL类型
     */
    public String urlType;
    public String sort;
    /**
     * 分类URL
     */
    public String url;
    public String status;

    /**
     * Gson fills this list from the "classifyList" key instead of the field name.
     */
    @SerializedName("classifyList")
    public List<SubClassifyInfo> subClassifyInfoList = new ArrayList<>();

    @Override
    public String toString() {
        // Nested sub-categories are printed through each SubClassifyInfo's own toString.
        return "ClassifyInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", desc='" + desc + '\'' +
                ", urlType='" + urlType + '\'' +
                ", sort='" + sort + '\'' +
                ", url='" + url + '\'' +
                ", status='" + status + '\'' +
                ", subClassifyInfoList=" + subClassifyInfoList +
                '}';
    }
}
