/*
 * Hosts the main screen. onCreate registers a user-info observer and picks the first fragment:
 * MainFragment when the guide flag is set or the launch action is PLAY_BOOK, otherwise
 * MainHobbyFragment. It runs initApp only in that guide case. The launch intent is kept in a field
 * and handled once in onResume, where web or image extras come first and any other intent goes to
 * KwCarPlay; onNewIntent replaces the field and also handles subscribe and notification jumps at
 * once. A static instance lives from onCreate to onDestroy, and onDestroy releases what initApp
 * and requestVipInfo created.
 */
package cn.zenrevik.tingshucar;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.zenrevik.base.App;
import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.upgrade.UpgradeManager;
import cn.zenrevik.base.util.CopyrightInfo;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.ad.AdAudioCtrl;
import cn.zenrevik.tingshucar.ad.AdOpenActivity;
import cn.zenrevik.tingshucar.kwcarplay.KwCarPlay;
import cn.zenrevik.tingshucar.kwcarplay.MediaButtonRegister;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.LoginPresenter;
import cn.zenrevik.tingshucar.ui.PlayController;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;
import cn.zenrevik.tingshucar.ui.fragment.BaseKuwoFragment;
import cn.zenrevik.tingshucar.ui.fragment.KwFragmentController;
import cn.zenrevik.tingshucar.ui.fragment.MainFragment;
import cn.zenrevik.tingshucar.ui.fragment.MainHobbyFragment;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IUserInfoMgrObserver;
import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.mgr.protocol.Protocol;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.ListenerWrapper;
import com.zenrevik.tskit.open.bean.VipInfo;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.open.param.VipInfoParam;
import com.zenrevik.tskit.playcontrol.PlayHelper;
import com.zenrevik.tskit.service.MainService;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends AppCompatActivity {

    /**
     * Intent still waiting for onResume. It is set from getIntent in onCreate or replaced in
     * onNewIntent, and set to null after onResume so each intent is dispatched once.
     */
    private Intent intent = null;
    /**
     * Returned by getInstance; it is null before onCreate and after onDestroy, so callers have to
     * check it.
     */
    private static MainActivity instance;
    /**
     * True only when onCreate ran without saved state. The first onResume resets it, so the
     * playback-resume step runs once per fresh start.
     */
    private boolean firstLaunch = false;
    /**
     * Read from the persisted "showed_guide" setting and forced true by a PLAY_BOOK launch; it
     * decides both the first fragment and whether initApp runs.
     */
    boolean showGuide = false;
    /**
     * Created only in initApp, so it stays null when the guide path is skipped; onResume and
     * onDestroy check for null.
     */
    public PlayController playController;
    private long resumeTime = 0;
    VipInfoParam vipInfoParam = null;

    /**
     * Attached in onCreate and detached in onDestroy. A user switch restarts the current book's
     * chapters through playChaptersWithCharge and reloads the downloader. A login status change
     * refreshes VIP info and, after logout, restarts the chapters the same way.
     */
    private IUserInfoMgrObserver userInfoObserver = new IUserInfoMgrObserver() {
        @Override
        public void onUserChanged(int result) {
            KwTsApi.getPlayHelper().playChaptersWithCharge(false, false, KwTsApi.getPlayHelper().getCurBook(), KwTsApi.getPlayHelper().getChapters());
            KwTsApi.getTsDownloader().reload();
        }

        @Override
        public void onUserStatusChanged(int result, boolean isLogin) {
            requestVipInfo();
            if (!isLogin) {
                KwTsApi.getPlayHelper().playChaptersWithCharge(false, false, KwTsApi.getPlayHelper().getCurBook(), KwTsApi.getPlayHelper().getChapters());
            }
        }
    };

    /**
     * Handle to the latest VIP request, cancelled in onDestroy; each requestVipInfo call
     * overwrites it.
     */
    ListenerWrapper<VipInfo> vipInfoListener;

    /**
     * Logs the VIP info only when it is present and the result code is 1000; any other reply is
     * dropped.
     */
    private static void logVipInfo(ResultInfo resultInfo, VipInfo vipInfo) {
        if (vipInfo != null && resultInfo.code == 1000) {
            LogMgr.logError("kwtest", vipInfo.toString());
        }
    }

    /**
     * Sets or clears only the FLAG_FULLSCREEN bit on the window's current attributes and writes
     * them back, so other flags keep their state. For example, flags 0x0500 with the fullscreen
     * bit 0x0400 cleared become 0x0100.
     */
    private void setFullScreen(boolean fullScreen) {
        Window win = MainActivity.this.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;

        if (fullScreen) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }

        win.setAttributes(winParams);
    }


    /**
     * A value of 2 in "extra_key_jump_from_notify" logs a status-bar source event and returns
     * true. A missing extra (-1) or any other value returns false, so the caller can try other
     * handlers.
     */
    private boolean handleNotifyJump(Intent intent) {
        if (intent == null) return false;
        int jumpType = intent.getIntExtra("extra_key_jump_from_notify", -1);
        if (jumpType == -1) return false;
        if (jumpType == 2) {
            ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(new PlaySourceType(PlaySourceType.STATUS_BAR)));
            return true;
        }


        return false;
    }

    /**
     * Same shape for "extra_key_subscribe": a value of 1 shows the subscribe dialog and returns
     * true, while a missing extra or any other value returns false.
     */
    private boolean handleSubscribeJump(Intent intent) {
        if (intent == null) return false;
        int jumpType = intent.getIntExtra("extra_key_subscribe", -1);
        if (jumpType == -1) return false;
        if (jumpType == 1) {
            DialogUtils.showSubscribeDialog(MainActivity.this);
            return true;
        }


        return false;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * A non-empty "web_url" wins and opens AdOpenActivity; otherwise a non-empty "img_url" shows
     * an image dialog. The used extra is removed so the same intent does not trigger it again.
     * WelcomeActivity's ad error callback puts these extras on its intent, and they are copied
     * here when it forwards.
     */
    private boolean handleWebOrImageIntent(Intent intent) {
        if (intent == null) return false;
        String webUrl = intent.getStringExtra("web_url");
        String imageUrl = intent.getStringExtra("img_url");
        if (!TextUtils.isEmpty(webUrl)) {
            AdOpenActivity.start(MainActivity.this, webUrl);
            intent.removeExtra("web_url");
            return true;
        } else if (!TextUtils.isEmpty(imageUrl)) {
            DialogUtils.showImageDialog(imageUrl);
            intent.removeExtra("img_url");
            return true;
        }
        return false;
    }

    public void initApp() {
        playController = new PlayController();
        playController.onCreate(this);
        AdAudioCtrl.getInstance().init(this);

        //自动登录
        String sid = ConfMgr.getString("", "login_sid", "");
        // An empty saved "login_sid" means there is no earlier session, so auto-login is skipped.
        if (!TextUtils.isEmpty(sid)) {
            LoginPresenter.autoLogin();
        }
        CopyrightInfo.init();

        if (DeviceUtils.isPushUpdata()) {
            UpgradeManager.checkUpdateDelayed();
        }
        Protocol.getInstance().fetchAll();

        KwCarPlay.setPlayerStatus(1);
        KwTsApi.checkHobbyInfo(new KwTsApi.OnFetchCallback<String>() {
            @Override
            public void onFetched(ResultInfo resultInfo, @Nullable String data) {
                // Only the string "1" counts as hobby settings confirmed; any other value,
                // including null, logs the failure text.
                boolean isRequest = "1".equals(data);
                LogMgr.logInfo("fzz", isRequest ? "checkHobbyInfo: 已确认设置个人喜好" : "checkHobbyInfo: 已确认设置个人喜好失败");
            }
        }, null);

        String lasttomping = ServiceLogUtils.getCurrentPage();
        boolean isNormalExit = ServiceLogUtils.isNormalExit();
        Log.e("MainActivity", "isAcmeNormalExit: " + isNormalExit);
        long lastCurrentMillis = KwTsApi.getKuwoRunningTime();
        // If the previous run did not record a normal exit, a process-killed event is logged. The
        // page open at that time is also logged with its time on screen, computed as the last
        // running time minus that page's show time; for example, 90000 minus 60000 gives 30000.
        if (!isNormalExit) {
            Log.e("MainActivity", "lastCurrentMillis: " + lastCurrentMillis + ",lastpageshow time = " + ServiceLogUtils.getPageShowTime() + ", EXIT: " + ServiceLogUtils.getStartTime());
            Log.e("MainActivity", "now time : " + System.currentTimeMillis());
            ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(PlaySourceType.PROCESS_KILLED));
            if (!TextUtils.isEmpty(lasttomping)) {
                ServiceLogUtils.logPage(lasttomping, lastCurrentMillis - ServiceLogUtils.getPageShowTime(), lasttomping);
            }
        }
        // Marks this run as not exited normally and stores its start time. The next launch treats
        // this run as killed unless the flag is set to true before then.
        ServiceLogUtils.saveNormalExit(false);
        ServiceLogUtils.saveStartTime(System.currentTimeMillis());
    }

    public boolean isMultiWindowMode() {
        // isInMultiWindowMode exists only from API 24 (N), so older versions report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return isInMultiWindowMode();
        }
        return false;
    }

    /**
     * Locks the orientation to portrait or landscape from the device setting; onResume calls it,
     * so a changed setting applies on the next resume.
     */
    public void updateOrientation() {
        int ori = DeviceUtils.isVertical() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        setRequestedOrientation(ori);
    }

    /**
     * Requests VIP info for the current user and only logs the reply; with no user id it does
     * nothing.
     */
    public void requestVipInfo() {
        String uid = KwTsApi.getTsUserInfo().getUserId();
        if (uid == null) return;
        vipInfoParam = new HttpParam.VipInfoBuilder().setUid(uid).setType(0).build();
        vipInfoListener = KwTsApi.fetchVipInfo(vipInfoParam, (resultInfo, vipInfo) -> {
            logVipInfo(resultInfo, vipInfo);
        }, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so fragments restored there can already reach getInstance.
        instance = this;
        super.onCreate(savedInstanceState);
        MainActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_USERINFO, userInfoObserver);

        // DeviceUtils is initialised by WelcomeActivity through DeviceUtils.init; if that has not
        // happened, the app exits.
        if (!DeviceUtils.inited) {
            App.getInstance().exitApp();
        }
        Log.e("AlexMainTs", "Main onCreate:" + DeviceUtils.source);
        instance = this;
        showGuide = ConfMgr.getBoolean("", "showed_guide", false);
        // A null Bundle means a fresh start rather than a recreation after the activity was
        // killed.
        firstLaunch = savedInstanceState == null;

        DeviceUtils.initUIPart(this);

        setContentView(R.layout.activity_main);
        setFullScreen(DeviceUtils.isFullScreen());
        intent = getIntent();
        if (intent != null && "cn.zenrevik.tingshucar.action.PLAY_BOOK".equals(intent.getAction())) {
            showGuide = true;
        }

        KwFragmentController.getInstance().init(this, R.id.layout_fragment_container, R.id.layout_fullscreen_container, firstLaunch);
        // On recreation the fragment manager restores the earlier fragments, so a first fragment
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            if (showGuide) {
                LogMgr.logError("AlexMainTs", "跳转 MainFragment");
                KwFragmentController.getInstance().showFragment(MainFragment.class.getName(), MainFragment.class, null);
            } else {
                KwFragmentController.getInstance().showFragment(MainHobbyFragment.class.getName(), MainHobbyFragment.class, null);
            }
        }
        // Runs on both fresh start and recreation when showGuide is true; otherwise playController
        // stays null.
        if (showGuide) {
            initApp();
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_USERINFO, userInfoObserver);
        // Cleared so getInstance never hands out the destroyed activity.
        instance = null;
        DialogUtils.dismissDialog();

        LogMgr.logError("AlexMainTs", "ts ondestory");
        // Reports status 0 to KwCarPlay, pairing with the 1 set in initApp.
        KwCarPlay.setPlayerStatus(0);
        if (playController != null) {
            playController.onDestroy();
            playController = null;
        }

        UpgradeManager.cancelCheck();
        if (vipInfoListener != null) {
            vipInfoListener.cancel();
        }
        AdAudioCtrl.getInstance().release();
    }

    /**
     * The active fragment sees each key first. D-pad keys it does not consume return false without
     * reaching super. Back pops a fragment, or, when nothing is left, asks whether to go to the
     * background or exit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseKuwoFragment curFragment = KwFragmentController.getInstance().getActiveFragment();
        if (curFragment != null && curFragment.handleKeyEvent(keyCode, event)) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                return false;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                return false;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                return false;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                return false;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                return false;
            }
            case KeyEvent.KEYCODE_BACK: {
                if (KwFragmentController.getInstance().popFragment()) {
                    return true;
                } else {

                    // The positive button ("进入后台", enter background) moves the task back and keeps
                    // the app running. The negative button ("退出", exit) reports player status 0,
                    // logs an exit event and exits the app.
                    DialogUtils.showConfirmDialog(MainActivity.getInstance(), "退出Acme有声", "是否退出Acme有声？", "进入后台", "退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    MainActivity.this.moveTaskToBack(true);

                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    KwCarPlay.setPlayerStatus(0);
                                    ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(PlaySourceType.MINE.addSubType(PlaySourceType.EXIT)));
                                    App app = App.getInstance();
                                    app.exitApp();
                                    break;
                            }
                        }
                    });
                    return false;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Reapplies the fullscreen setting whenever the multi-window state changes.
        setFullScreen(DeviceUtils.isFullScreen());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The intent is stored whether or not a jump handler below consumes it, so onResume still
        // dispatches it.
        this.intent = intent;
        Log.e("AlexMainTs", "Ts onNewIntent");
        if (handleSubscribeJump(intent)) {
            return;
        }

        if (handleNotifyJump(intent)) {
            return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("AlexMainTs", "Ts onPause");
        // The debug flag is true only while this activity is in the foreground; onResume sets it
        // again.
        App.setDebugFlag(false);
        ServiceLogUtils.saveShowTimeSent(true);

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("AlexMainTs", "Ts onResume");
        App.setDebugFlag(true);

        // Web or image extras take precedence; KwCarPlay handles the intent only when neither is
        // present.
        if (!handleWebOrImageIntent(intent)) {
            KwCarPlay.handleIntent(intent);
        }
        intent = null;

        updateOrientation();
        MediaButtonRegister.getInstance().register(this);

        // START_LOG_SENDED is static, so the start log goes out once per process rather than once
        // per activity. The duration is now minus App.launchTime; for example, a launch at 10000
        // and a resume at 12500 give 2500 ms.
        if (!DeviceUtils.START_LOG_SENDED) {
            DeviceUtils.START_LOG_SENDED = true;
            long duration = System.currentTimeMillis() - App.launchTime;


            ServiceLogUtils.logAppStart(WelcomeActivity.launchSource);
            final String aactivity = "start：" + App.launchTime;
            final String bactivity = "time:" + duration;
            Log.e("appstart", aactivity + bactivity);
        }

        resumeTime = System.currentTimeMillis();
        ServiceLogUtils.saveShowTime(resumeTime);
        MobclickAgent.onResume(this);
        if (playController != null) {
            // The loading indicator shows only while the player status is BUFFERING.
            if (KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.BUFFERING) {
                playController.setLoading(true);
            } else {
                playController.setLoading(false);
            }
        }

        // on the first resume after a fresh start, resume the current chapter if the service is connected
        if (firstLaunch) {
            firstLaunch = false;
            LogMgr.logInfo("服务:", "MainService.isConnected:" + MainService.isConnected());
            // Playback resumes only on the guide path, where initApp ran, and only when a current
            // chapter exists.
            if (showGuide && MainService.isConnected()) {
                if (PlayHelper.getInstance().getCurChapter() != null) {
                    PlayHelper.getInstance().resume();
                }
            }
        }

    }


}
