/*
 * Login screen contract: callers read the entered credentials and chosen login modes, then drive
 * progress, toast, dialog and countdown feedback.
 */
package cn.zenrevik.tingshucar.ui.view;

/**
 * 登陆页面的接口
 */
public interface ILoginView {
    String getLoginName();
    String getLoginPsw();
    String getPhoneNum();
    String getMsgCode();
    boolean accept_qr();
    boolean accept_account();
    boolean remberPsw();
    void showProgress(String msg);
    void hideProgress();
    void showToast(String msg);
    void cancleDialog();
    void showForgetPswDialog();
    void startTimeCountDown();
    boolean accept_fast_login();
}
