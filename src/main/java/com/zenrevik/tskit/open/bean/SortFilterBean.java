/*
 * A single sort option, with a display name and a tag value.
 */
package com.zenrevik.tskit.open.bean;

public class SortFilterBean extends ExtraBean {
    public String name;
    public String tag;

    @Override
    public String toString() {
        return "SortFilterBean{" +
                "name='" + name + '\'' +
                ", tag='" + tag + '\'' +
                '}';
    }
}
