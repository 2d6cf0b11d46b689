/*
 * Holds three strings, mobile, code and tm, on top of what HttpParam carries; each is stored
 * exactly as given, with no format check, and is null until its setter is called.
 */
package com.zenrevik.tskit.open.param;

public class LoginByVerifyCodeParam extends HttpParam {

    private String mobile;

    private String code;

    private String tm;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTm() {
        return tm;
    }

    public void setTm(String tm) {
        this.tm = tm;
    }
}
