/*
 * A modal login dialog with three pages in a ViewPager: QR-code scan, account and password, and
 * phone number with SMS code. It implements ILoginView, so LoginPresenter reads the typed values
 * and agreement checkboxes through the getters and reports back through showToast, showProgress,
 * startTimeCountDown and cancleDialog. For QR login, fetchQrImage loads a code image, then
 * checkQRStatus polls about once a second on KwThreadPool. Polling ends when the user logs in by
 * QR, the dialog is no longer showing, the retry limit is reached, or a newer fetch changes
 * qrGeneration. A user-info observer attached in onCreate and detached in onDetachedFromWindow
 * dismisses the progress dialog whenever the login status changes.
 */
package cn.zenrevik.tingshucar.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.LoginPresenter;
import cn.zenrevik.tingshucar.ui.view.ClearEditText;
import cn.zenrevik.tingshucar.ui.view.ILoginView;
import cn.zenrevik.tingshucar.ui.view.VerificationCodeView;

import com.zenrevik.tskit.concurrent.KwThreadPool;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IUserInfoMgrObserver;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.QrCodeResultInfo;
import com.zenrevik.tskit.open.bean.UserInfo;
import com.zenrevik.tskit.utils.NetworkStateUtil;

import java.util.ArrayList;
import java.util.List;

public class MobileLoginDialog extends Dialog implements ILoginView {
    private List<View> listViews;
    private ImageView chkAccept,//快速登录
            chkAcceptAccount,//帐号登录
            chkAcceptQR;//二维码
    private ClearEditText edtLoginName, edtLoginPsw, edtPhoneNum, edtMsgCode;
    private TextView btnLogin, btnRegist, textDetail;
    private VerificationCodeView btnGetMsgCode;
    private ProgressDialog progressDialog = null;
    private InputMethodManager mManager;
    private TextView accountTab, fastTab, sacnTab;
    /**
     * The cursor is the tab underline that slides under the selected tab. The other two views are
     * the password and SMS pages, inflated in initViewPager.
     */
    private View cursor, pswLoginView, fastLoginView;
    protected View scanView;
    /**
     * bmpW is the cursor width and offset its left margin inside the first tab. currIndex is the
     * last selected page, which onPageSelected uses as the animation's start point.
     */
    private int bmpW, offset = 0, currIndex = 0;
    private ViewPager mPager;   

    private TextView tvRemberPsw, tvForgetPsw;
    private ImageView chkRemberPsw;

    private LoginPresenter loginPresenter;
    private List<View> views;

    private ImageView qrImage, stateImg;
    private FrameLayout qrCover;
    /**
     * Counts status checks for the current QR code. The fetch callback resets it to 0, and
     * checkQRStatus compares it against REPEATTIMES.
     */
    private int checkStatusRepeat;
    /** Bumped by each fetchQrImage, so the poll of an older code stops. */
    private volatile int qrGeneration;
    /**
     * With a one-second pause between checks, 120 checks keep a code alive for roughly two minutes
     * plus request time before the timeout cover appears.
     */
    private final int REPEATTIMES = 120;

    public MobileLoginDialog(Context context) {
        super(context);
        setView();
    }

    private void setView() {

        Context mContext = getContext();
        View view = View.inflate(mContext, R.layout.dialog_mobile_login, null);

        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        int width;//窗口的宽
        int height;//窗口的高
        if (DeviceUtils.isVertical()) {
            width = mContext.getResources().getDimensionPixelSize(R.dimen.x700);
            height = mContext.getResources().getDimensionPixelSize(R.dimen.y650);
        } else {
            width = mContext.getResources().getDimensionPixelSize(R.dimen.x830);
            height = mContext.getResources().getDimensionPixelSize(R.dimen.y639);
        }

        // The window size depends on orientation because the dimension resources differ for
        // portrait and landscape.
        setContentView(view, new ViewGroup.LayoutParams(width, height));//设置自定义布局 和宽高

        mManager = (InputMethodManager) mContext.getSystemService(mContext.INPUT_METHOD_SERVICE);
        sacnTab = (TextView) view.findViewById(R.id.scan_tab);
        accountTab = (TextView) view.findViewById(R.id.first_tab);
        fastTab = (TextView) view.findViewById(R.id.second_tab);

        //  设置监听事件
        accountTab.setOnClickListener(new TabClickListener(1));
        fastTab.setOnClickListener(new TabClickListener(2));
        sacnTab.setOnClickListener(new TabClickListener(0));

        // Dialog.findViewById searches the window content, so it only works after setContentView
        // above.
        cursor = findViewById(R.id.cursor);
        bmpW = mContext.getResources().getDimensionPixelSize(R.dimen.x30);
        // Centres the cursor under the first of three equal tabs. For example, a width of 830 px
        // and bmpW of 30 px give 830/3 = 276 (integer division), then (276 - 30)/2 = 123 px.
        offset = (width / 3 - bmpW) / 2;
        LinearLayout tabContainer = (LinearLayout) findViewById(R.id.lineContainer);
        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) cursor.getLayoutParams();
        ll.setMargins(offset, 0, 0, 0);

        // This must run after bmpW and offset are set, because the page listener created inside it
        // computes its cursor distances from them once, at construction.
        initViewPager(view);
        initView();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        // The presenter must exist before the saved uid is read and before fetchQrImage, since
        // both call into it.
        loginPresenter = new LoginPresenter(MobileLoginDialog.this,
                getContext());

        //密码登录
        edtLoginName = (ClearEditText) pswLoginView.findViewById(R.id.loginName);
        edtLoginPsw = (ClearEditText) pswLoginView.findViewById(R.id.loginPsw);
        btnLogin = (TextView) pswLoginView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(onClickListener);
        chkRemberPsw = (ImageView) pswLoginView.findViewById(R.id.checkRemberPsw);
        chkRemberPsw.setSelected(true);
        chkRemberPsw.setOnClickListener(onClickListener);
        tvRemberPsw = (TextView) pswLoginView.findViewById(R.id.tvRemberPsw);
        tvRemberPsw.setOnClickListener(onClickListener);
        tvForgetPsw = (TextView) pswLoginView.findViewById(R.id.forgetPsw);
        tvForgetPsw.setOnClickListener(onClickListener);
        chkAcceptAccount = (ImageView) pswLoginView.findViewById(R.id.checkAccept_account);
        chkAcceptAccount.setSelected(true);
        pswLoginView.findViewById(R.id.tv_user_protocol_account).setOnClickListener(onClickListener);
        pswLoginView.findViewById(R.id.user_private_account).setOnClickListener(onClickListener);
        chkAcceptAccount.setOnClickListener(onClickListener);

        //快速登录
        edtPhoneNum = (ClearEditText) fastLoginView.findViewById(R.id.phoneNum);
        edtMsgCode = (ClearEditText) fastLoginView.findViewById(R.id.msgCode);
        fastLoginView.findViewById(R.id.tv_user_protocol).setOnClickListener(onClickListener);
        fastLoginView.findViewById(R.id.user_private).setOnClickListener(onClickListener);
        btnRegist = (TextView) fastLoginView.findViewById(R.id.btnRegist);
        btnRegist.setOnClickListener(onClickListener);
        btnGetMsgCode = (VerificationCodeView) fastLoginView.findViewById(R.id.btnGetCode);
        btnGetMsgCode.setOnClickListener(onClickListener);
        chkAccept = (ImageView) fastLoginView.findViewById(R.id.checkAccept);
        chkAccept.setSelected(true);
        chkAccept.setOnClickListener(onClickListener);


        // Pre-fills the account field with the previously saved login id, if the presenter has
        // one.
        String savedLoginUid = loginPresenter.getSavedLoginUid();
        if (!TextUtils.isEmpty(savedLoginUid)) {
            edtLoginName.setText(savedLoginUid);
        }

        //扫二维码
        qrImage = (android.widget.ImageView) scanView.findViewById(R.id.qr_image);
        qrCover = (FrameLayout) scanView.findViewById(R.id.view_cover);
        qrCover.setOnClickListener(onClickListener);
        stateImg = (android.widget.ImageView) scanView.findViewById(R.id.state_image);
        textDetail = (TextView) scanView.findViewById(R.id.text_detail);
        chkAcceptQR = (ImageView) scanView.findViewById(R.id.checkAccept_qr);
        scanView.findViewById(R.id.tv_user_protocol_qr).setOnClickListener(onClickListener);
        scanView.findViewById(R.id.user_private_qr).setOnClickListener(onClickListener);
        chkAcceptQR.setSelected(true);
        chkAcceptQR.setOnClickListener(onClickListener);

        // Starts loading the QR code right away, because the scan page is page 0 and is shown
        // first.
        fetchQrImage();


    }

    /**
     * 获取二维码图片
     */
    private void fetchQrImage() {
        // The counter is bumped even when the network check below fails, so any poll still running
        // for an older code stops either way.
        final int generation = ++qrGeneration;
        //判断网络，图片加载
        if (!NetworkStateUtil.isConnected()) {
            qrCover.setVisibility(View.VISIBLE);
            stateImg.setImageResource(R.drawable.network_error_tip);
            textDetail.setText("网络连接错误，请点击屏幕重试");
            return;
        }

        loginPresenter.fetchQrCode(new KwTsApi.OnFetchCallback<Bitmap>() {
            @Override
            public void onFetched(ResultInfo result, @Nullable Bitmap data) {
                hideProgress();
                // Each fetch response, success or failure, restarts the retry count for the new
                // code.
                checkStatusRepeat = 0;
                // Only result code 1000 together with a bitmap counts as success; anything else
                // shows the server-error cover.
                if (result.code == 1000 && data != null) {
                    qrCover.setVisibility(View.GONE);
                    textDetail.setText(getContext().getString(R.string.scan_msg));
                    qrImage.setImageBitmap(data);
                    // Polling is tied to this fetch's generation, so a later fetch silently
                    // retires this loop.
                    checkQRStatus(generation);//不断获取二维码的状态
                } else {
                    qrCover.setVisibility(View.VISIBLE);
                    stateImg.setImageResource(R.drawable.server_errortip);
                    textDetail.setText("服务器错误，请点击屏幕重试");
                }
            }
        });
    }

    /**
     * 检查二维码状态
     */
    private void checkQRStatus(final int generation) {

        loginPresenter.checkQrCodeLogin(new KwTsApi.OnFetchCallback<QrCodeResultInfo>() {
            @Override
            public void onFetched(ResultInfo result, @Nullable QrCodeResultInfo data) {
                // A response belonging to an older QR code is dropped, so it cannot close the
                // dialog or change the cover.
                if (generation != qrGeneration) {
                    return;
                }
                if (result.code == 1000 && data != null) {

                    //登录成功
                    UserInfo userInfo = KwTsApi.getTsUserInfo();
                    if (userInfo.getLoginType() == UserInfo.LOGIN_TYPE_LOGIN_QR) {
                        ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(PlaySourceType.LOGIN));
                        cancleDialog();
                        return;
                    }
                    // If the dialog was closed, the counter is pushed to the limit and no further
                    // check is scheduled.
                    if (!isShowing()) {
                        checkStatusRepeat = REPEATTIMES;//停止循环
                        return;
                    }
                    if (checkStatusRepeat < REPEATTIMES) {
                        KwThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (this) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    checkQRStatus(generation);//循环去获取二维码的状态，一直到登录成功，或者结束二维码健的状态获取
                                    // The counter is bumped after the next request has been
                                    // started, so the limit check in that request's callback sees
                                    // the previous count.
                                    checkStatusRepeat += 1;
                                }

                            }
                        });
                    } else {
                        // Limit reached: the cover shows a refresh icon, and tapping it fetches a
                        // fresh code.
                        qrCover.setVisibility(View.VISIBLE);
                        stateImg.setImageResource(R.drawable.refresh);
                        textDetail.setText("二维码超时，点击重试");
                    }
                } else {
                    qrCover.setVisibility(View.VISIBLE);
                    stateImg.setImageResource(R.drawable.server_errortip);
                    textDetail.setText("服务器异常，点击重试");
                }
            }
        });
    }

    /**
     * 初始化ViewPager
     */
    private void initViewPager(View view) {
        mPager = (ViewPager) view.findViewById(R.id.viewPager);
        views = new ArrayList<>();
        // The three pages are plain inflated views rather than fragments, held in memory for the
        // dialog's whole life.
        scanView = View.inflate(getContext(), R.layout.fragment_login_scan, null);
        pswLoginView = View.inflate(getContext(), R.layout.fragment_login, null);
        fastLoginView = View.inflate(getContext(), R.layout.fragment_mobile_regist, null);

        //横竖屏显示
        if(DeviceUtils.isVertical()) {
            int padding = getContext().getResources().getDimensionPixelSize(R.dimen.x55);
            pswLoginView.setPadding(padding,
                    getContext().getResources().getDimensionPixelSize(R.dimen.padding_4y),
                    padding, 0);
            fastLoginView.setPadding(padding, getContext().getResources().getDimensionPixelSize(R.dimen.padding_4y), padding, 0);
        }

        // The order of the adds sets each page's position, which the tab listeners and
        // onPageSelected rely on.
        views.add(scanView);
        views.add(pswLoginView);
        views.add(fastLoginView);

        LoginPageAdapter adapter = new LoginPageAdapter(views, getContext());
        mPager.setAdapter(adapter);
        mPager.setCurrentItem(0);
        mPager.addOnPageChangeListener(new LoginOnPageChangeListener());
    }

    /**
     * Switches the pager to a fixed page. The slide animation and tab colours are handled by the
     * page-change listener.
     */
    public class TabClickListener implements View.OnClickListener {
        private int position = 0;

        public TabClickListener(int i) {
            position = i;
        }

        @Override
        public void onClick(View view) {
            mPager.setCurrentItem(position);
        }
    }

    public class LoginOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * The distance between neighbouring tab positions is one tab's slot width. With offset 123
         * and bmpW 30, one = 276 and two = 552 px from the first tab.
         */
        int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
        int two = one * 2;// 页卡1 -> 页卡3 偏移量

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {

            Animation animation = null;
            switch (arg0) {
                case 0: {
                    //扫码登录
                    if (mManager.isActive()) {
                        mManager.hideSoftInputFromWindow(scanView.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // Each case animates from the previous page's cursor position to the new one.
                    // For example, going from page 2 to page 0 animates from 552 to 0 px.
                    if (currIndex == 1) {
                        animation = new TranslateAnimation(one, 0, 0, 0);
                    } else if (currIndex == 2) {
                        animation = new TranslateAnimation(two, 0, 0, 0);
                    }
                    sacnTab.setTextColor(getContext().getResources().getColor(R.color.text_color_highlight));
                    accountTab.setTextColor(getContext().getResources().getColor(R.color.kw_title_color_default));
                    fastTab.setTextColor(getContext().getResources().getColor(R.color.kw_title_color_default));
                }
                break;
                case 1: {
                    //帐号登录
                    if (currIndex == 0) {
                        animation = new TranslateAnimation(0, one, 0, 0);
                    } else if (currIndex == 2) {
                        animation = new TranslateAnimation(two, one, 0, 0);
                    }
                    sacnTab.setTextColor(getContext().getResources().getColor(R.color.kw_title_color_default));
                    accountTab.setTextColor(getContext().getResources().getColor(R.color.text_color_highlight));
                    fastTab.setTextColor(getContext().getResources().getColor(R.color.kw_title_color_default));
                }
                break;
                case 2: {
                    //快速登录
                    if (currIndex == 0) {
                        animation = new TranslateAnimation(0, two, 0, 0);
                    } else if (currIndex == 1) {
                        animation = new TranslateAnimation(one, two, 0, 0);
                    }

                    sacnTab.setTextColor(getContext().getResources().getColor(R.color.kw_title_color_default));
                    accountTab.setTextColor(getContext().getResources().getColor(R.color.kw_title_color_default));
                    fastTab.setTextColor(getContext().getResources().getColor(R.color.text_color_highlight));

                }
                break;
            }
            // Stored before the animation starts, so the next selection knows where the cursor now
            // sits.
            currIndex = arg0;
            // setFillAfter keeps the cursor at the end position, since a view animation does not
            // move the view's layout position.
            animation.setFillAfter(true);
            animation.setDuration(100);
            cursor.startAnimation(animation);
        }

    }

    /**
     * pager adapter
     */
    public class LoginPageAdapter extends PagerAdapter {

        private List<View> views;
        private Context mContext;

        public LoginPageAdapter(List<View> views, Context context) {
            this.views = views;
            this.mContext = context;
        }

        @Override
        public void destroyItem(ViewGroup arg0, int arg1, Object arg2) {
            // Only detaches the view; the list keeps it, so instantiateItem can add the same
            // instance again later.
            arg0.removeView(views.get(arg1));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup arg0, int arg1) {
            // Returns the page view itself as the key object, which is why isViewFromObject below
            // can compare by identity.
            arg0.addView(views.get(arg1));
            return views.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * 点击事件
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Each agreement checkbox is an ImageView whose selected state means accepted, and
                // the presenter reads it through the accept_ methods.
                case R.id.checkAccept_account:
                    chkAcceptAccount.setSelected(!chkAcceptAccount.isSelected());
                    break;
                case R.id.tv_user_protocol_account:
                case R.id.tv_user_protocol:
                case R.id.tv_user_protocol_qr:
                    // The protocol links on all three pages open the same message dialog (1), and
                    // the privacy links open dialog 2.
                    loginPresenter.showMessageDialog(1);
                    break;
                case R.id.user_private_account:
                case R.id.user_private:
                case R.id.user_private_qr:
                    loginPresenter.showMessageDialog(2);
                    break;

                case R.id.tvRemberPsw:
                case R.id.checkRemberPsw:
                    chkRemberPsw.setSelected(!chkRemberPsw.isSelected());
                    break;
                case R.id.forgetPsw:
                    loginPresenter.showForgetPasswordDialog();
                    break;

                case R.id.btnGetCode:
                    loginPresenter.sendVerifyCode();
                    break;
                case R.id.checkAccept:
                    chkAccept.setSelected(!chkAccept.isSelected());
                    break;

                case R.id.btnLogin:
                    loginPresenter.loginWithPassword();
                    break;

                case R.id.btnRegist:
                    loginPresenter.loginWithVerifyCode();
                    break;

                // Toggling QR agreement only shows or hides the cover; the poll for the current
                // code keeps running either way.
                case R.id.checkAccept_qr:
                    chkAcceptQR.setSelected(!chkAcceptQR.isSelected());
                    if (accept_qr()) {
                        qrCover.setVisibility(View.GONE);
                        textDetail.setText(getContext().getString(R.string.scan_msg));
                    } else {
                        qrCover.setVisibility(View.VISIBLE);
                        textDetail.setText("请先同意酷我畅听使用协议");
                        ToastUtils.showToast("请先同意酷我畅听使用协议");
                    }
                    break;
                // Any tap on the cover, whatever message it shows, starts a new fetch. That fetch
                // also resets the poll counter and ends the poll of the previous code.
                case R.id.view_cover://点击刷新
                    qrCover.setVisibility(View.GONE);
                    fetchQrImage();
                    break;
            }

        }
    };
    private IUserInfoMgrObserver userInfoMgrObserver = new IUserInfoMgrObserver() {
        @Override
        public void onUserStatusChanged(int account, boolean isLogin) {
            // The progress dialog is dismissed on any status change, whether isLogin is true or
            // false.
            LogMgr.e("kwtest", "IUserInfoMgrObserver_OnLogin!!!!!!!!");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onUserChanged(int account) {
        }
    };


    @Override
    public boolean accept_account() {
        return chkAcceptAccount.isSelected();
    }


    @Override
    public boolean remberPsw() {
        return chkRemberPsw.isSelected();
    }

    @Override
    public String getLoginName() {
        return edtLoginName.getText().toString().trim();
    }

    @Override
    public String getLoginPsw() {
        // The password is returned untrimmed, so leading or trailing spaces count; the other text
        // getters trim.
        return edtLoginPsw.getText().toString();
    }


    @Override
    public String getPhoneNum() {
        return edtPhoneNum.getText().toString().trim();
    }

    @Override
    public boolean accept_fast_login() {
        return chkAccept.isSelected();
    }

    @Override
    public boolean accept_qr() {
        return chkAcceptQR.isSelected();
    }

    @Override
    public String getMsgCode() {
        return edtMsgCode.getText().toString().trim();
    }

    @Override
    public void showToast(String text) {
        ToastUtils.showToast(text);
    }

    @Override
    public void startTimeCountDown() {
        // Starts the countdown on the get-code button after the presenter has requested an SMS
        // code; onDetachedFromWindow cancels it.
        btnGetMsgCode.start();
    }

    @Override
    public void showProgress(String tip) {
        // A single ProgressDialog is created on first use and reused, with only its message
        // updated on each call.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext(), 1);
        }
        progressDialog.setMessage(tip);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        // Does nothing when showProgress was never called.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showForgetPswDialog() {

        DialogUtils.messageDialog(getContext(), "", "请登录手机版酷我进行密码重置", "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }

    @Override
    public void cancleDialog() {
        // Called by the presenter after a successful login and by the QR poll once a QR login is
        // detected.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the detach in onDetachedFromWindow, so the observer gets status changes only
        // while the dialog is attached.
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_USERINFO, userInfoMgrObserver);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_USERINFO, userInfoMgrObserver);
        if (btnGetMsgCode != null) {
            // The null check covers a detach before initView assigned the button.
            btnGetMsgCode.cancel();//解除定时器
        }
    }
}
