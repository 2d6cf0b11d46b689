/*
 * Shows the logged-in user's profile and VIP state and offers purchase, renewal, help, login and
 * logout. Views are built in onViewCreated and filled by updateUserInfo, which hands the VIP part
 * to updateVipStatus; that method reads the VIP info held by KwTsApi. Two observers attached in
 * onCreate and detached in onDestroy refresh the screen on login changes and on successful web
 * payments, the latter by re-fetching VIP info through requestVipInfo. While resumed the play
 * controller is hidden; on pause it is shown again and the time spent on the page is logged.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.imageloader.GlideUtils;
import cn.zenrevik.base.imageloader.glide.KwRequestOptions;
import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.uilib.IconFontTextView;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.GlideRoundTransform;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.LoginPresenter;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;
import cn.zenrevik.tingshucar.ui.view.RoundImageView;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IUserInfoMgrObserver;
import com.zenrevik.tskit.core.observers.IWebPAyObserver;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.ListenerWrapper;
import com.zenrevik.tskit.open.bean.VipInfo;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.open.param.VipInfoParam;
import com.zenrevik.tskit.utils.KwDate;
import com.zenrevik.tskit.utils.NetworkStateUtil;

public class VipCenterFragment extends BaseKuwoFragment implements View.OnClickListener, FullScreenFragmentInterface {

    /**
     * Opens a fragment of the given class through the fragment controller, passing type in the
     * arguments under "typeInt".
     */
    public static void start(String tag, Class<? extends BaseKuwoFragment> clazz, int type) {
        Bundle args = new Bundle();
        args.putInt("typeInt", type);
        KwFragmentController.getInstance().showFragment(tag, clazz, args);
    }

    private TextView titleView;
    private RoundImageView headIcon;
    private TextView userNameView;
    private TextView userIdView;
    private TextView purchaseButton;
    private TextView vipTimeView;
    private ImageView vipLogo;


    /**
     * Shared Glide options built in onCreate: the default head image as placeholder and fallback,
     * and rounded corners of x25 pixels.
     */
    private KwRequestOptions glideOptions;
    /**
     * Resource shown when no avatar is loaded; updateUserInfo switches it between the logged-in
     * and logged-out defaults.
     */
    private int defaultAvatarRes;
    private String nickname;
    private String userId;

    public VipCenterFragment() {
        setTopLayoutRes(R.layout.layout_base_title_top);
        setContentLayoutRes(DeviceUtils.isVertical() ? R.layout.layout_vip_center_vertical : R.layout.layout_vip_center);
    }

    VipInfoParam vipInfoParam = null;

    /**
     * Refreshes the VIP views only when data is present and the result code is 1000; the fetched
     * data is only logged, and updateVipStatus reads the VIP info from KwTsApi.
     */
    private void onVipInfoFetched(ResultInfo resultInfo, VipInfo data) {
        if (data != null) {

            if (resultInfo.code == 1000) { // Success!
                LogMgr.e("kwtest", data.toString());
                updateVipStatus();
            }
        }
    }

    /**
     * Handle of the latest fetch; each requestVipInfo replaces it, and onDestroyView cancels the
     * one held.
     */
    ListenerWrapper<VipInfo> vipInfoRequest;

    /**
     * Does nothing without a user id; otherwise fetches VIP info of type 0 for that uid with
     * onVipInfoFetched as the callback.
     */
    public void requestVipInfo() {
        String uid = KwTsApi.getTsUserInfo().getUserId();
        if (uid == null) {
            return;
        }

        vipInfoParam = new HttpParam.VipInfoBuilder().setUid(uid).setType(0).build();
        vipInfoRequest = KwTsApi.fetchVipInfo(vipInfoParam, this::onVipInfoFetched, null);

    }

    /**
     * Only the "pay_success" feature triggers a re-fetch; a null feature throws inside the try and
     * is caught there.
     */
    IWebPAyObserver payObserver = new IWebPAyObserver() {
        @Override
        public void onSuccess(String feature) {
            try {
                if (feature.equals("pay_success")) {
                    requestVipInfo();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private IUserInfoMgrObserver userInfoObserver = new IUserInfoMgrObserver() {
        @Override
        public void onUserStatusChanged(int status, boolean justSwitchToVip) {
            updateUserInfo(true);
            requestVipInfo();
        }

        @Override
        public void onUserChanged(int newUserId) {
            updateUserInfo(false);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attached here and detached in onDestroy, one pair per message id.
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_USERINFO, userInfoObserver);
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_PAYSUCCESS, payObserver);

        glideOptions = GlideUtils.newOptions().setFallbackResId(R.drawable.login_default_head)
                .setPlaceholderResId(R.drawable.login_default_head)
                .transform(new GlideRoundTransform(getContext(), getContext().getResources().getDimensionPixelOffset(R.dimen.x25)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_USERINFO, userInfoObserver);
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_PAYSUCCESS, payObserver);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending VIP fetch when the views go away, since its callback updates them
        // through updateVipStatus.
        if (vipInfoRequest != null) {
            vipInfoRequest.cancel();
        }
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        if (MainActivity.getInstance() != null && MainActivity.getInstance().playController != null) {
            MainActivity.getInstance().playController.setPlayControlVisibility(View.VISIBLE);
        }
        // Page source recorded as the VIP centre under the mine section.
        PlaySourceType type = new PlaySourceType(PlaySourceType.MINE).addSubType(PlaySourceType.VIP_CENTER);

        // Time on page is elapsed time since onFragmentResume: resumed at 10000 ms and paused at
        // 25000 ms logs 15000. elapsedRealtime is used on both ends, so wall-clock changes do not
        // affect it.
        ServiceLogUtils.logPage(pageName, SystemClock.elapsedRealtime() - resumeTimeMs, JumpUtils.toSourceString(type));
    }


    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        if (MainActivity.getInstance() != null && MainActivity.getInstance().playController != null) {
            MainActivity.getInstance().playController.setPlayControlVisibility(View.GONE);
        }

        // Start of the visit that onFragmentPause measures.
        resumeTimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts with the logged-out avatar default; updateUserInfo below may change it.
        defaultAvatarRes = R.drawable.vip_default;

        ContextCompat.getColor(getContext(), R.color.text_color_down);
        TextView back_icon = view.findViewById(R.id.iv_back);
        TextView back_name = view.findViewById(R.id.tv_back_name);
        back_icon.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.top_back_icon_color));
        titleView = view.findViewById(R.id.tv_title_name);
        titleView.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.text_color));
        titleView.setText("会员中心");

        view.findViewById(R.id.icon).setOnClickListener(this);
        headIcon = (RoundImageView) view.findViewById(R.id.head_icon);
        userNameView = (TextView) view.findViewById(R.id.user_name);
        userIdView = (TextView) view.findViewById(R.id.user_id);
        purchaseButton = (TextView) view.findViewById(R.id.purchase_button);
        vipTimeView = (TextView) view.findViewById(R.id.vip_time);
        vipLogo = view.findViewById(R.id.vipLogo);

        // Fills the header from the current login state before the click listeners are attached.
        updateUserInfo(LoginPresenter.isLoggedIn());
        purchaseButton.setOnClickListener(this);
        headIcon.setOnClickListener(this);
        headIcon.needRoundImage(true);

        IconFontTextView helpIcon = (IconFontTextView) view.findViewById(R.id.iv_help_icon);
        helpIcon.setVisibility(View.VISIBLE);
        helpIcon.setOnClickListener(this);
        TextView questionBtn = (TextView) view.findViewById(R.id.btn_common_question);
        questionBtn.setVisibility(View.VISIBLE);
        questionBtn.setText("帮助");
        questionBtn.setTextColor(getContext().getResources().getColor(R.color.text_color));
        questionBtn.setOnClickListener(this);
        // Either back view pops the fragment through onClick.
        if (back_icon != null) {
            back_icon.setOnClickListener(this);
        }
        if (back_name != null) {
            back_name.setOnClickListener(this);
        }
    }


    /**
     * Resets the VIP time and button text first so the logged-out path shows no earlier VIP state;
     * when logged in, updateVipStatus then overrides them. The display name falls back to the user
     * name when the nickname is empty.
     */
    public void updateUserInfo(boolean isLogin) {
        vipTimeView.setVisibility(View.GONE);
        purchaseButton.setText("立即购买");
        if (isLogin) {
            updateVipStatus();
            userIdView.setVisibility(View.VISIBLE);
            defaultAvatarRes = R.drawable.login_default_head;
            nickname = KwTsApi.getTsUserInfo().getNickName();
            userId = KwTsApi.getTsUserInfo().getUserId();
            if (TextUtils.isEmpty(nickname)) {
                nickname = KwTsApi.getTsUserInfo().getUserName();
            }
            userNameView.setText(nickname);
            userIdView.setText("ID:" + userId);
        } else {
            vipLogo.setVisibility(View.GONE);
            defaultAvatarRes = R.drawable.vip_default;
            userIdView.setVisibility(View.GONE);
            userNameView.setText("点击登录");
        }
        // Logged in loads the avatar URL; logged out loads the default resource through Glide and
        // also sets it directly on the view.
        if (isLogin) {
            String avatar = KwTsApi.getTsUserInfo().getAvatar();
            GlideUtils.with(getContext()).loadUrl(avatar).apply(glideOptions).into(headIcon);
        } else {
            GlideUtils.with(getContext()).loadResource(defaultAvatarRes).apply(glideOptions).into(headIcon);
            headIcon.setImageResource(defaultAvatarRes);
        }
    }

    /**
     * Three cases from the VIP info: type 0 means no VIP and a buy button; an end time already
     * passed shows expired with renew; otherwise the end date is shown with the logo and renew.
     */
    public void updateVipStatus() {
        if (KwTsApi.getTsVipInfo().getType() == 0) {
            vipTimeView.setVisibility(View.GONE);
            vipLogo.setVisibility(View.GONE);
            purchaseButton.setText("立即购买");
        } else if (KwTsApi.getTsVipInfo().getEndTime() * 1000L < System.currentTimeMillis()) {
            vipTimeView.setVisibility(View.VISIBLE);
            vipLogo.setVisibility(View.GONE);
            vipTimeView.setText("会员已过期");
            purchaseButton.setText("立即续费");
        } else {

            vipTimeView.setVisibility(View.VISIBLE);
            vipLogo.setVisibility(View.VISIBLE);
            purchaseButton.setText("立即续费");
            vipTimeView.setText("我的VIP: " + KwDate.formatSecondsAsDate(KwTsApi.getTsVipInfo().getEndTime()));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
            case R.id.tv_back_name:
                KwFragmentController.getInstance().popFragment();
                break;
            case R.id.purchase_button:
                // Purchase needs a connection first, then a login; a logged-out user gets a toast
                // and the login dialog instead of the web pay page.
                if (!NetworkStateUtil.isConnected()) {
                    ToastUtils.showToast("网络连接异常");
                    return;
                }
                if (!LoginPresenter.isLoggedIn()) {
                    ToastUtils.showToast("请先登录，再进行购买");
                    DialogUtils.showLoginDialog(getContext());
                } else {
                    JumpUtils.openWebPay(getContext());
                }
                break;
            case R.id.iv_help_icon:
            case R.id.btn_common_question:
                // Both help views open ProtocolMsgFragment with argument 4.
                ProtocolMsgFragment.openFragment("ProtocolMsgFragment", ProtocolMsgFragment.class, 4);
                break;
            case R.id.icon:
                // When logged in, asks to confirm logout and, on the positive button, logs out and
                // redraws as logged out; the return keeps the login dialog from also opening. When
                // logged out, opens the login dialog.
                if (LoginPresenter.isLoggedIn()) {
                    DialogUtils.showConfirmDialog(getContext(), "", "是否确定退出登录？", "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                LoginPresenter.logout();
                                updateUserInfo(false);
                            }
                        }
                    });
                    return;
                }
                DialogUtils.showLoginDialog(getContext());
                break;

        }
    }
}
