/*
 * One news category with its id, name and book list. The alternate names let Gson fill the id and
 * name from either key form. Equality and hashing use only mClassifyId.
 */
package com.zenrevik.tskit.open.bean;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class NewsClassifyBean implements Serializable {

    @SerializedName(value = "mClassifyId", alternate = {"newsId"})
    public long mClassifyId;

    @SerializedName(value = "mName", alternate = {"newsName"})
    public String mName;

    public List<BookBean> bookBeans;

    @Override
    public boolean equals(@Nullable Object obj) {
        // A non-NewsClassifyBean argument, null included, falls back to identity comparison.
        if (obj instanceof NewsClassifyBean) {
            return this.mClassifyId == ((NewsClassifyBean) obj).mClassifyId;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return (int) (mClassifyId ^ (mClassifyId >>> 32));
    }

    public List<BookBean> getBookBeans() {
        return bookBeans;
    }

    public void setBookBeans(List<BookBean> bookBeans) {
        this.bookBeans = bookBeans;
    }
}
