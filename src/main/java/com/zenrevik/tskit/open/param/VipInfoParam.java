/*
 * Holds a uid and an int kwapp; HttpParam.VipInfoBuilder fills kwapp from its setType argument.
 */
package com.zenrevik.tskit.open.param;

public class VipInfoParam extends HttpParam {

    private String uid;

    private int kwapp;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getKwapp() {
        return kwapp;
    }

    public void setKwapp(int kwapp) {
        this.kwapp = kwapp;
    }
}
