/*
 * Splash screen that gates the first launch on the privacy dialog, initialises the app, may show a
 * splash ad, then starts MainActivity with the launching intent's data, action and extras.
 * onViewCreated caches the activity and calls prepareLaunch, which records the launch source or,
 * if a jump already happened, jumps at once. Each resume calls showPrivacyAndInit, which runs App
 * init at once or after onAgree. When init succeeds, waitAndJump polls every 500 ms until the
 * splash time has passed. The static jumped flag carries across fragment instances, and ad
 * callbacks change the volatile splashDuration while the poller reads it.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.zenrevik.base.App;
import cn.zenrevik.base.permission.Permission;
import cn.zenrevik.base.permission.PermissionContant;
import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.AppPrivacyPolicy;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.MultiOperationUtil;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.WelcomeActivity;
import cn.zenrevik.tingshucar.ad.AdAudioCtrl;
import cn.zenrevik.tingshucar.ad.TencentAdController;
import cn.zenrevik.tingshucar.kwcarplay.KwCarPlay;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.utils.NetworkStateUtil;

public class WelcomeFragment extends BaseKuwoFragment implements View.OnClickListener, FullScreenFragmentInterface {
    FragmentActivity activity;
    private TencentAdController adController;

    /**
     * Minimum splash time of 1500 ms. The poller caps any longer ad-driven value at 5000 ms.
     */
    private static final long SPLASH_DURATION = 500 * 3;
    private volatile long splashDuration = SPLASH_DURATION;
    /**
     * Static, so once jumpToActivity sets it, later WelcomeFragment instances in the same process
     * skip the splash wait. Nothing shown here resets it.
     */
    public static volatile boolean jumped = false;
    /**
     * Set once init has been asked for, so a later resume does not start a second poller.
     */
    private boolean initRequested = false;

    public WelcomeFragment() {
        setLayoutRes(R.layout.fragment_welcome);
    }

    /**
     * Runs on every resume; the guards stop a second dialog from stacking and init from running
     * again. If no dialog appears, init starts at once; otherwise it waits for onAgree.
     */
    private void showPrivacyAndInit() {
        if (AppPrivacyPolicy.isDialogShow || initRequested) {
            return;
        }
        initRequested = true;
        // A false result means no dialog is showing (already agreed, logged in, or destroyed), so
        // init runs straight away in the branch below instead of waiting for onAgree.
        if (!AppPrivacyPolicy.showInitPrivacyIfNeed(activity, new AppPrivacyPolicy.OnInitPrivacyPolicyAgreeListener() {
            public void onAgree() {
                App.getInstance().init(activity, new App.AppInitCallback() {
                    @Override
                    public void onSuccess() {
                        NetworkStateUtil.init();
                        waitAndJump();
                        KwCarPlay.setPlayerStatus(1);
                    }
                });
            }

            public void onDisAgree() {
                // Disagreeing exits the app; the dialog itself stays open until then.
                App.getInstance().exitApp();
            }
        })) {
            App.getInstance().init(activity, new App.AppInitCallback() {
                @Override
                public void onSuccess() {
                    NetworkStateUtil.init();
                    waitAndJump();
                    KwCarPlay.setPlayerStatus(1);
                }
            });
        }
    }

    private void jumpToActivity(Class<?> cls) {
        // Copying the data, action and extras lets MainActivity handle the same launch request
        // this activity received.
        Intent intent = new Intent(activity, cls);
        intent.setData(activity.getIntent().getData());
        intent.setAction(activity.getIntent().getAction());
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        // Finishing the splash activity keeps it out of the back stack. jumped is set only after
        // the activity has started.
        getActivity().finish();
        jumped = true;
    }

    private void waitAndJump() {
        // The splash ad and the poller start only on the first jump; after that, MainActivity is
        // started at once.
        if (!jumped) {
            showWelcomeAd();
            MessageManager.getInstance().post(new MessageManager.Runner() {
                // startTime stays 0 until the first run, so timing starts when the runner first
                // executes, not when it is posted.
                private long startTime;

                public void call() {
                    // If the fragment is detached, polling stops and no jump happens.
                    if (!isAdded()) {
                        return;
                    }
                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                    }
                    long abs = Math.abs(System.currentTimeMillis() - this.startTime);
                    // Example with splashDuration 1500: checks at about 0, 500, 1000 and 1500 ms
                    // keep waiting, and the check at about 2000 ms jumps. If an ad reported 8000,
                    // the abs < 5000 test ends the wait at the first check at or past 5000 ms.
                    if (abs <= splashDuration && abs < 5000) {
                        Log.d("kuwolog", "kuwolog wel dt: " + abs + ",,dur:" + splashDuration);
                        MessageManager.getInstance().postDelayed(500, this);
                        return;
                    }
                    jumpToActivity(MainActivity.class);
                }
            });
            return;
        }
        jumpToActivity(MainActivity.class);
    }

    private void showWelcomeAd() {
        // With no ad, splashDuration stays at its default of 1500 ms.
        if (DeviceUtils.isShowWelcomeAd()) {
            adController = new TencentAdController(activity, new TencentAdController.IAdCallback() {

                @Override
                public void onAdReady() {
                    AdAudioCtrl.getInstance().reportProgress("skip");
                    AdAudioCtrl.getInstance().release();
                    // A ready ad resets the wait to the default, undoing any longer value set by
                    // onAdProgress.
                    splashDuration = SPLASH_DURATION;
                }

                @Override
                public void onAdError(String webUrl, String imageUrl) {
                    // The URLs are stored on the activity's intent, and jumpToActivity copies its
                    // extras to MainActivity.
                    activity.getIntent().putExtra("web_url", webUrl);
                    activity.getIntent().putExtra("img_url", imageUrl);
                    AdAudioCtrl.getInstance().release();
                    splashDuration = SPLASH_DURATION;
                }

                @Override
                public void onAdFailed() {
                    splashDuration = SPLASH_DURATION;
                }

                @Override
                public void onAdProgress(int delayDuration) {
                    // Only values longer than the default extend the wait. For example, 3000 sets
                    // 3000 ms, while 1000 is ignored.
                    if (delayDuration > SPLASH_DURATION) {
                        splashDuration = delayDuration;
                    }
                }

            });
            adController.start();
        }
    }

    /**
     * Returns true when the caller should continue splash setup, and false when it has already
     * jumped to MainActivity.
     */
    private boolean prepareLaunch() {
        if (!jumped) {
            parseStartAction();
            return true;
        }
        // While something is playing, WelcomeActivity.launchSource keeps its earlier value.
        if (KwTsApi.getPlayHelper().getStatus() != PlayProxy.Status.PLAYING) {
            parseStartAction();
        }
        jumpToActivity(MainActivity.class);
        return false;
    }

    /**
     * Maps the launch action to WelcomeActivity.launchSource. An empty or unrecognised action leaves
     * the previous value unchanged.
     */
    private void parseStartAction() {
        int i;
        String action = activity.getIntent().getAction();
        if (!TextUtils.isEmpty(action)) {
            // Several app-specific actions share value 3; any action not listed returns before the
            // assignment.
            if (action.equals("android.intent.action.MAIN")) {
                i = 2;
            } else if (action.equals("cn.zenrevik.tingshucar.action.STARTAPP") || action.equals("cn.zenrevik.tingshucar.action.PLAY_BOOK") || action.equals("cn.zenrevik.tingshucar.action.SEARCH_MUSIC")) {
                i = 3;
            } else if (action.equals("cn.zenrevik.tingshucar.action.OUTSTARTAPP")) {
                i = 4;
            } else if (action.equals("cn.zenrevik.tingshucar.action.AUTOSTARTAPP")) {
                i = 1;
            } else {
                return;
            }
            WelcomeActivity.launchSource = i;
        }
    }

    public void onClick(View view) {
        PlaySourceType type;
        // Clicks are handled only when MultiOperationUtil.CanExcute allows it for the
        // "MainFragment" key.
        if (MultiOperationUtil.CanExcute("MainFragment")) {
            switch (view.getId()) {
                case R.id.iv_search: {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("key_source", new PlaySourceType(PlaySourceType.SEARCH));
                    JumpUtils.openSearch(bundle);
                    // Search and home return early, so only the download and history branches
                    // reach the log call with their source type.
                    return;
                }
                case R.id.tv_top_download:
                    type = new PlaySourceType(PlaySourceType.DOWNLOAD_OTHER);
                    Bundle bundle2 = new Bundle();
                    bundle2.putSerializable("key_source", type);
                    KwFragmentController.getInstance().showFragment("MyDownLoadFragment", MyDownLoadFragment.class, bundle2);
                    break;
                case R.id.tv_top_history:
                    type = new PlaySourceType(PlaySourceType.RECENT_PLAY_OTHER);
                    MyDetailFragment.openFragment(RecentBookFragment.class.getName(), RecentBookFragment.class, 6, type);
                    break;
                case R.id.tv_top_home:
                    getActivity().moveTaskToBack(true);
                    return;
                default:
                    return;
            }
            ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(type));
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Permission receives the activity cached in onViewCreated. The ad controller is destroyed
        // and then cleared.
        Permission.onActivityDestroy(activity);
        if (adController != null) {
            adController.onDestroy();
            adController = null;
        }
    }

    public void onFragmentPause() {
        super.onFragmentPause();
    }

    public void onFragmentResume() {
        super.onFragmentResume();
        // Runs on every resume; the guards in showPrivacyAndInit make sure the dialog and init
        // start only once.
        showPrivacyAndInit();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Every other method uses this cached activity, so none of them may run before
        // onViewCreated.
        activity = getActivity();
        DeviceUtils.init(activity);
        // UI setup, the welcome hook and the permission check run only when prepareLaunch did not
        // already jump.
        if (prepareLaunch()) {
            DeviceUtils.initUIPart(activity);
            App.onWelcomeCreated();
            if (!Permission.checkPermissions(activity, PermissionContant.REQUIRED_PERMISSIONS)) {
            }
        }
    }

}
