/*
 * A single filter option made of a numeric id and a display name.
 */
package com.zenrevik.tskit.open.bean;

public class FilterValuesBean extends ExtraBean {
    public int id;
    public String name;

    @Override
    public String toString() {
        return "FilterValuesBean{" +
                "name='" + name + '\'' +
                ", id=" + id +
                '}';
    }
}
