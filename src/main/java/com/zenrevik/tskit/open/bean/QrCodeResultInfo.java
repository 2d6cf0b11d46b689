/*
 * Holds the result of polling a QR code login: a status code, a message and, possibly, the
 * logged-in user.
 */
package com.zenrevik.tskit.open.bean;

public class QrCodeResultInfo extends ExtraBean {

    /**
     * The four codes run from 1 to 4; status stores a raw int, so compare getStatus against these
     * constants.
     */
    public static final int STATE_LOGIN = 1;   //成功
    public static final int STATE_WAIT = 2;    //等待
    public static final int STATE_INVALID = 3; //过期
    public static final int STATE_FAIL = 4;    //失败

    private int status;
    private String message;
    private UserInfo userInfo;

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
