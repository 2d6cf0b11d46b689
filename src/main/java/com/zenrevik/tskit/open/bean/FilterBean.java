/*
 * Holds a filter response: classification filters from the JSON key filters and sort options from
 * sortFilter.
 */
package com.zenrevik.tskit.open.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FilterBean extends ExtraBean {

    /**
     * When read with Gson, the JSON keys differ from the field names, so the annotations decide
     * what fills each list.
     */
    @SerializedName("filters")
    public List<ClassifyFilterBean> classifyFilters;

    @SerializedName("sortFilter")
    public List<SortFilterBean> sortFilters;

    @Override
    public String toString() {
        return "FilterBean{" +
                "sortFilters=" + sortFilters +
                ", classifyFilters=" + classifyFilters +
                '}';
    }
}
