/*
 * Holds a mobile number and a type, both strings, on top of what HttpParam carries; both are
 * stored unchecked and are null until set.
 */
package com.zenrevik.tskit.open.param;

public class VerifyCodeParam extends HttpParam {

    private String mobile;

    private String type;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
