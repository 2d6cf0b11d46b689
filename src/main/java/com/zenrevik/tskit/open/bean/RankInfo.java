/*
 * One page of ranked books together with its paging numbers.
 */
package com.zenrevik.tskit.open.bean;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class RankInfo extends ExtraBean {
    /**
     * Starts as an empty list, so it is non-null unless a null is assigned.
     */
    public List<BookBean> rankBooks = new ArrayList<>();
    public int pageSize;
    public int pageCount;
    public int total;
    public int pageNum;

    @NonNull
    @Override
    public String toString() {
        return "RankInfo{" +
                "rankBooks=" + rankBooks +
                ", pageSize=" + pageSize +
                ", pageCount=" + pageCount +
                ", total=" + total +
                ", pageNum=" + pageNum +
                '}';
    }
}
