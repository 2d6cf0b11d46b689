/*
 * One sub-category with its name, status, id, description, sort key, jump type, category id and
 * image. When read with Gson, the JSON keys categoryId and classImg fill classifyId and
 * classifyImg.
 */
package com.zenrevik.tskit.open.bean;

import com.google.gson.annotations.SerializedName;

public class SubClassifyInfo extends ExtraBean {

    public String className;
    public String classStatus;
    public String id;
    public String classDesc;    //次级分类说明
    public String classSort;
    //VOICE:声音列表（下级分类下都是声音），
    //CLASSIFY:下级分类（多个页面，下级分类下是分类列表），
    //URL:跳转h5，BOOK：跳转书籍页面
    public String urlType;
    @SerializedName(value = "categoryId")
    public String classifyId;
    @SerializedName(value = "classImg")
    public String classifyImg;    //次级分类图片地址

    @Override
    public String toString() {
        // classifyId is printed under its JSON name categoryId.
        return "\nSubClassifyInfo{" +
                "urlType='" + urlType + '\'' +
                ", className='" + className + '\'' +
                ", classStatus='" + classStatus + '\'' +
                ", id='" + id + '\'' +
                ", classDesc='" + classDesc + '\'' +
                ", classSort='" + classSort + '\'' +
                ", categoryId='" + classifyId + '\'' +
                ", classifyImg='" + classifyImg + '\'' +
                '}'+'\n';
    }
}
