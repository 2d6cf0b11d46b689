/*
 * Holds the logged-in user's identity and session and mirrors them into the default ("") ConfMgr
 * section under login_* keys, so they survive a restart. setUserInfo copies in a fresh login
 * result, writes every key, then tells OBSERVER_USERINFO observers that the status changed.
 * setOffLineUserInfo restores the user from those keys and marks it offline. clear empties both
 * the fields and the keys, then notifies a user change. Gson maps uid, sid, name and isNewUser
 * from responses, and reads the avatar from avatar, head or pic.
 */
package com.zenrevik.tskit.open.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IUserInfoMgrObserver;

public class UserInfo {
    @SerializedName("uid")
    private String userId = "";
    private String nickName = "";
    @SerializedName(
            value = "avatar",
            alternate = {"head", "pic"}
    )
    private String avatar = "";
    @SerializedName("sid")
    private String sessionId = "";
    @SerializedName("isNewUser")
    private boolean isNewUser;
    /**
     * Takes the LOGIN_STATE_* values: setUserInfo sets 1 when the uid is non-empty,
     * setOffLineUserInfo sets 2, and clear and setLoginStateNotLogin set 0.
     */
    private int loginStatus = 0;
    public static final int LOGIN_STATE_NOT_LOGIN = 0;
    public static final int LOGIN_STATE_HAS_LOGIN = 1;
    public static final int LOGIN_STATE_OFF_LINE = 2;
    /**
     * These type codes are not final; loginType holds whatever int setUserInfo is given, and 0
     * when it is unset or cleared.
     */
    public static int LOGIN_TYPE_AUTO_LOGIN = 1;
    public static int LOGIN_TYPE_LOGIN_BY_NP = 2;
    public static int LOGIN_TYPE_LOGIN_3RD_QQ = 3;
    public static int LOGIN_TYPE_LOGIN_3RD_SINA = 4;
    public static int LOGIN_TYPE_LOGIN_3RD_WX = 5;
    public static int LOGIN_TYPE_LOGIN_MOBILE = 6;
    public static int LOGIN_TYPE_LOGIN_QR = 7;
    private int loginType = 0;
    @SerializedName("name")
    private String userName;
    private String password;
    public UserInfo() {
    }

    public String getAvatar() {
        return this.avatar;
    }

    public int getLoginStatus() {
        return this.loginStatus;
    }

    public int getLoginType() {
        return this.loginType;
    }

    public String getNickName() {
        return this.nickName;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public void setNickName(String nickName) {
        // Both null and empty are stored as "".
        this.nickName = TextUtils.isEmpty(nickName) ? "" : nickName;
    }

    public boolean setOffLineUserInfo() {
        // A session is restored only when both the saved uid and the saved sid are non-empty.
        this.userId = ConfMgr.getString("", "login_uid", "");
        this.sessionId = ConfMgr.getString("", "login_sid", "");
        if (!TextUtils.isEmpty(this.userId) && !TextUtils.isEmpty(this.sessionId)) {
            this.nickName = ConfMgr.getString("", "login_nickname", "");
            this.avatar = ConfMgr.getString("", "login_headpic", "");
            this.userName = ConfMgr.getString("", "login_username", "");
            this.password = ConfMgr.getString("", "login_password", "");

            try {
                // login_type is saved as a decimal string; the "" that clear writes, or any
                // non-numeric text, throws, and loginType keeps its previous value.
                this.loginType = Integer.parseInt(ConfMgr.getString("", "login_type", ""));
            } catch (Exception e) {
            }

            // 2 is LOGIN_STATE_OFF_LINE: the user was restored from storage, not confirmed by a
            // fresh login.
            this.loginStatus = 2;
            return true;
        } else {
            // Both ids are reset so a half-saved session, such as a uid without a sid, is not left
            // in memory; the other fields are left as they were.
            this.userId = "";
            this.sessionId = "";
            return false;
        }
    }

    public void setUserInfo(final UserInfo other, final int loginType, final boolean beAutoLogin) {
        // A null source is ignored: no fields change, nothing is written and no observer is
        // notified.
        if (other == null) {
            return;
        } else {
            this.nickName = other.nickName;
            this.avatar = other.avatar;
            this.userId = other.userId;
            this.isNewUser = other.isNewUser;
            this.sessionId = other.sessionId;
            this.loginType = loginType;
            this.userName = other.userName;
            this.password = other.password;
            // The status becomes logged-in only when the uid is non-empty; otherwise the previous
            // status stays.
            if (!TextUtils.isEmpty(this.userId)) {
                this.loginStatus = 1;
            }

            // Every field is written to the default section so setOffLineUserInfo can restore it
            // later; loginType is stored as text, so 5 is saved as "5".
            ConfMgr.putString("", "login_uid", "" + this.userId, false);
            ConfMgr.putString("", "login_sid", this.sessionId, false);
            ConfMgr.putString("", "login_nickname", this.nickName, false);
            ConfMgr.putString("", "login_headpic", this.avatar, false);
            ConfMgr.putString("", "login_username", this.userName, false);
            ConfMgr.putString("", "login_password", this.password, false);
            ConfMgr.putBoolean("", "login_auto_login", beAutoLogin, false);
            ConfMgr.putString("", "login_type", "" + loginType, false);
            // Observers are notified only after all keys are written, with the same loginType and
            // auto-login flag that were saved.
            MessageManager.getInstance().notifyObservers(MessageID.OBSERVER_USERINFO, new MessageManager.Caller<IUserInfoMgrObserver>() {
                @Override
                public void call() {
                    this.ob.onUserStatusChanged(loginType, beAutoLogin);
                }
            });
            return;
        }
    }

    @Override
    public String toString() {
        // The password, user name, login type and status are left out of this text.
        return "UserInfo{userId='" + this.userId + '\'' + ", nickName='" + this.nickName + '\'' + ", avatar='" + this.avatar + '\'' + ", sessionId='" + this.sessionId + '\'' + ", isNewUser=" + this.isNewUser + '}';
    }

    public void clear() {
        this.userId = "";
        this.nickName = "";
        this.avatar = "";
        this.isNewUser = false;
        this.sessionId = "";
        this.loginType = 0;
        this.userName = "";
        this.password = "";
        this.loginStatus = 0;
        // Empty values, plus false for auto-login, make a later setOffLineUserInfo find no uid or
        // sid and return false.
        ConfMgr.putString("", "login_uid", "", false);
        ConfMgr.putString("", "login_sid", "", false);
        ConfMgr.putString("", "login_nickname", "", false);
        ConfMgr.putString("", "login_headpic", "", false);
        ConfMgr.putString("", "login_username", "", false);
        ConfMgr.putString("", "login_password", "", false);
        ConfMgr.putBoolean("", "login_auto_login", false, false);
        ConfMgr.putString("", "login_type", "", false);
        MessageManager.getInstance().notifyObservers(MessageID.OBSERVER_USERINFO, new MessageManager.Caller<IUserInfoMgrObserver>() {
            @Override
            public void call() {
                this.ob.onUserChanged(1);
            }
        });
    }

    public void setLoginStateNotLogin() {
        // Only the status changes; the fields and stored keys stay, so setOffLineUserInfo can
        // still restore the user.
        this.loginStatus = 0;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName == null ? "" : userName;
    }
}
