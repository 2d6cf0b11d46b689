/*
 * Holds one token string on top of what HttpParam carries; it is null until set.
 */
package com.zenrevik.tskit.open.param;

public class GetQRImgParam extends HttpParam {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
