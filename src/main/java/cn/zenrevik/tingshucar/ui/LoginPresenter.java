/*
 * Drives the login screen behind an ILoginView: it validates what the view holds, calls the remote
 * login APIs and reports back through the view or toasts. It supports verification-code, password
 * and QR-code login, plus static helpers for the logged-in check, auto login and logout.
 * Verification-code login relies on sendVerifyCode having run first, because the tm value from its
 * response is sent with the login request. QR polling relies on fetchQrCode having stored a token.
 * Successful logins and logout are recorded in the operation log as PlaySourceType paths.
 */
package cn.zenrevik.tingshucar.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.KeyBoardUtils;
import cn.zenrevik.base.util.StringUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.dialog.BigMessageDialog;
import cn.zenrevik.tingshucar.ui.view.ILoginView;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.QrCodeResultInfo;
import com.zenrevik.tskit.open.bean.UserInfo;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.utils.NetworkStateUtil;

import org.json.JSONObject;

public class LoginPresenter {

    private ILoginView view;
    private Context context;
    /**
     * status, msg and tm come from the last verification-code response. tm starts empty, so a
     * login without a prior successful request sends an empty value.
     */
    private int status;
    private String msg;
    /**
     * Set only when a QR token fetch succeeds; checkQrCodeLogin does nothing while it is null.
     */
    private String qrToken;

    private final String tag = "login";

    private String tm = "";

    public LoginPresenter(ILoginView view, Context context) {
        this.view = view;
        this.context = context;
    }

    public static boolean isLoggedIn() {
        // Any login status other than 0 counts as logged in.
        return KwTsApi.getTsUserInfo().getLoginStatus() != 0;
    }

    public static void logout() {
        // Local data is cleared at once when offline or when the status already reads not logged
        // in; otherwise clearing is left to the logout call. The logout request is sent in every
        // case.
        if (NetworkStateUtil.isConnected()) {
            if (KwTsApi.getTsUserInfo().getLoginStatus() == 0) {
                clearUserData();
            }
        } else {
            clearUserData();
        }
        KwTsApi.logout(((resultInfo, userInfo) -> onLogoutResult(resultInfo, userInfo)), null);
    }

    private static void clearUserData() {
        UserInfo userInfo = KwTsApi.getTsUserInfo();
        userInfo.clear();
        userInfo.setLoginStateNotLogin();
    }

    /**
     * The outcome is ignored, so the exit path is logged whatever the result.
     */
    private static void onLogoutResult(ResultInfo resultInfo, String s) {
        // copy so the shared MINE constant is not changed
        ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(new PlaySourceType(PlaySourceType.MINE).addSubType(PlaySourceType.EXIT)));
    }

    public static void autoLogin() {
        KwTsApi.autoLogin(((resultInfo, userInfo) -> onAutoLoginResult(resultInfo, userInfo)), null);
    }

    private static void onAutoLoginResult(ResultInfo resultInfo, UserInfo userInfo) {
        // 1000 is the success code checked by the callbacks below. Only then, and with a user
        // present, is the auto login logged.
        if (resultInfo.code == 1000 && userInfo != null) {
            ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(PlaySourceType.AUTO_LOGIN));
        }
    }

    public String getSavedLoginUid() {
        // Returns null when no name was saved, or when remember-password was off at the last
        // password login.
        return ConfMgr.getString("appconfig", "current_login_uid", null);
    }

    public void showMessageDialog(int position) {
        new BigMessageDialog(context, position).show();
    }

    public void fetchQrCode(KwTsApi.OnFetchCallback callback) {
        KwTsApi.fetchQRCodeToken(((resultInfo, s) -> onQrTokenFetched(callback, resultInfo, s)), null);
    }

    /**
     * On failure the callback is not invoked at all, and the stored token is left as it was.
     */
    private void onQrTokenFetched(KwTsApi.OnFetchCallback callback, ResultInfo resultInfo, String qrTokenR) {
        if (resultInfo.code == 1000 && qrTokenR != null) {
            qrToken = qrTokenR;
            KwTsApi.fetchQRCodeImgUrl(new HttpParam.GetQRImgBuilder().setToken(qrToken).build(), callback, null);
        }
    }

    public void checkQrCodeLogin(KwTsApi.OnFetchCallback<QrCodeResultInfo> callback) {
        if (qrToken == null) {
            return;
        }
        KwTsApi.checkQrCodeLogin(new HttpParam.CheckQrCodeLoginBuilder().setToken(qrToken).build(), callback, null);
    }

    public void loginWithVerifyCode() {
        String phone = this.view.getPhoneNum();
        String verifiCode = this.view.getMsgCode();
        // Checks run in order (empty phone, phone format, network, a code of at least five
        // characters, then the agreement box) and stop at the first failure with its own toast.
        if (TextUtils.isEmpty(phone)) {
            this.view.showToast("请输入正确的手机号");
            return;
        } else if (!StringUtils.isMobile(phone)) {
            this.view.showToast("请输入符合规范的中国大陆手机号码");
            return;
        } else if (!NetworkStateUtil.isConnected()) {
            this.view.showToast("网络异常");
            return;
        } else if (TextUtils.isEmpty(verifiCode) || verifiCode.length() < 5) {
            this.view.showToast("请输入正确的验证码");
            return;
        }
        if (!view.accept_fast_login()) {
            view.showToast("请先同意酷我畅听使用协议");
            return;
        }
        view.showProgress("正在登录...");
        // The phone and code are read again from the view, not taken from the validated locals.
        KwTsApi.loginByVerifyCode(new HttpParam.LoginByVerifyCodeBuilder().setMobile(view.getPhoneNum()).setCode(view.getMsgCode()).setTm(tm).build(), ((resultInfo, userInfo) -> onVerifyCodeLoginResult(resultInfo, userInfo)), null);
    }

    private void onVerifyCodeLoginResult(ResultInfo resultInfo, UserInfo userInfo) {
        // Progress is hidden first so it clears on both success and failure; on failure the server
        // message is shown.
        view.hideProgress();
        if (resultInfo.code == 1000 && userInfo != null) {
            ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(PlaySourceType.LOGIN));
            view.cancleDialog();
        } else {
            view.showToast(resultInfo.message);
        }
    }

    public void sendVerifyCode() {
        KeyBoardUtils.hideKeyboard();
        String phone = this.view.getPhoneNum();
        if (TextUtils.isEmpty(phone)) {
            this.view.showToast("请输入正确的手机号");
            return;
        } else if (!StringUtils.isMobile(phone)) {
            this.view.showToast("请输入符合规范的中国大陆手机号码");
            return;
        } else if (!NetworkStateUtil.isConnected()) {
            this.view.showToast("网络异常");
            return;
        }
        KwTsApi.fetchVerifyCode(new HttpParam.VerifyCodeBuilder().setMobile(phone).setType("4").build(), ((resultInfo, s) -> onVerifyCodeFetched(resultInfo, s)), null);
    }

    private void onVerifyCodeFetched(ResultInfo resultInfo, String s) {
        Log.e(tag, resultInfo.code + "->" + s);
        // If the response is not valid JSON, tm, status and msg keep their previous values.
        try {
            JSONObject jsonObject = new JSONObject(s);
            tm = jsonObject.optString("tm");
            status = jsonObject.optInt("status");
            msg = jsonObject.optString("msg");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The code counts as sent only when the transport code is 1000 and the body status is 200;
        // then the view's countdown starts.
        if (resultInfo.code == 1000) {
            if (status == 200) {
                ToastUtils.showToast("验证码发送成功");
                view.startTimeCountDown();
            } else {
                ToastUtils.showToast(msg);
            }
        }
    }

    public void loginWithPassword() {
        String account = this.view.getLoginName();
        String psw = this.view.getLoginPsw();
        // Network and agreement are checked before the fields here, the reverse of the
        // verification-code order.
        if (!NetworkStateUtil.isConnected()) {
            this.view.showToast("网络异常");
            return;
        } else if (!view.accept_account()) {
            view.showToast("请先同意酷我畅听使用协议");
            return;
        } else if (TextUtils.isEmpty(account)) {
            this.view.showToast("用户名不能为空");
            return;
        } else if (TextUtils.isEmpty(psw)) {
            this.view.showToast("密码不能为空");
            return;
        }
        this.view.showProgress("正在登录...");
        KwTsApi.loginByPassWord(new HttpParam.LoginByPassWordBuilder().setAccount(account).setPassword(psw).build(), ((resultInfo, userInfo) -> onPasswordLoginResult(resultInfo, userInfo)), null);
        // The account is remembered or cleared as soon as the request is sent, before its result
        // is known, so a failed login still updates it.
        if (this.view.remberPsw()) {
            ConfMgr.putString("appconfig", "current_login_uid", account, false);
        } else {
            ConfMgr.putString("appconfig", "current_login_uid", null, false);
        }
    }

    private void onPasswordLoginResult(ResultInfo resultInfo, UserInfo userInfo) {
        view.hideProgress();
        if (resultInfo.code == 1000 && userInfo != null) {
            ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(PlaySourceType.LOGIN));
            view.cancleDialog();
        } else {
            view.showToast(resultInfo.message);
        }
    }

    public void showForgetPasswordDialog() {
        // view comes from the constructor and is checked for null only here.
        if (view != null) {
            view.showForgetPswDialog();
        }
    }
}
