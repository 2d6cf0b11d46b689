/*
 * Describes one hobby category with its id, name and check flag. Equality and hashing both depend
 * on id alone, so a set holds one entry per id, whatever the name or check value.
 */
package com.zenrevik.tskit.open.bean;

import android.support.annotation.Nullable;

public class HobbyInfo extends ExtraBean {

    private long id;
    private String name;
    //是否喜欢栏目下的分类
    private int check;

    @Override
    public boolean equals(@Nullable Object obj) {
        // Any non-HobbyInfo argument, including null, falls through to identity comparison, which
        // is false.
        if (obj instanceof HobbyInfo) {
            return this.id == ((HobbyInfo) obj).getId();
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Folds the upper 32 bits of the long id into the lower ones; for example, an id of 5
        // hashes to 5.
        return (int) (id ^ (id >>> 32));
    }

    public int getCheck() {
        return check;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "HobbyInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", check='" + check + '\'' +
                '}';
    }

}
