/*
 * Splash screen that records how the app was launched and then forwards to MainActivity with the
 * same action, data and extras. On a fresh start it initialises DeviceUtils and App. After App
 * init succeeds it may show an ad, then polls every 500 ms until the splash time has passed. If
 * appStarted is already set, it forwards at once. The ad callbacks change splashDuration and may
 * put web or image URLs on the intent, which MainActivity later shows.
 */
package cn.zenrevik.tingshucar;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.zenrevik.base.App;
import cn.zenrevik.base.permission.Permission;
import cn.zenrevik.base.permission.PermissionContant;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.ad.AdAudioCtrl;
import cn.zenrevik.tingshucar.ad.TencentAdController;
import cn.zenrevik.tingshucar.kwcarplay.KwCarPlay;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.utils.NetworkStateUtil;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Set by parseLaunchAction from the intent action (2, 3, 4 or 1); empty or unknown actions
     * keep the previous value. MainActivity logs it on its first resume.
     */
    public static int launchSource;
    /**
     * Set on every forward and never reset in this class, so later launches skip the splash;
     * volatile so the write is seen across threads.
     */
    public static volatile boolean appStarted;
    /**
     * Minimum splash time in ms, read by the polling runner. The ad callbacks raise it to a
     * reported progress above 1500 or set it back to 1500.
     */
    private volatile long splashDuration = 1500L;
    private TencentAdController adController;
    /**
     * Set in onDestroy; the polling runner stops on it, so no MainActivity is opened after this
     * screen is gone.
     */
    private volatile boolean destroyed;

    /**
     * Copies the launch intent's data, action and extras so MainActivity handles the same launch,
     * for example PLAY_BOOK or the ad URLs. Then it finishes this screen and marks the app as
     * started.
     */
    private void openActivity(Class<?> cls) {
        Intent intent = new Intent(WelcomeActivity.this, cls);

        Intent srcIntent = WelcomeActivity.this.getIntent();
        intent.setData(srcIntent.getData());
        intent.setAction(srcIntent.getAction());
        Bundle bundle = srcIntent.getExtras();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        finish();
        appStarted = true;
    }

    private void setFullScreen(boolean fullScreen) {
        Window win = WelcomeActivity.this.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;

        if (fullScreen) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }

        win.setAttributes(winParams);
    }

    private void waitAndEnter() {
        if (appStarted == true) {
            openActivity(MainActivity.class);
        } else {
            showWelcomeAd();
            // poll every 500 ms until the splash duration (at most 5 s) has passed
            MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
                private long startMillis;

                @Override
                public void call() {
                    if (destroyed) {
                        return;
                    }
                    // The runner reschedules itself as the same object, so startMillis keeps the
                    // time of the first call.
                    if (startMillis == 0) {
                        startMillis = System.currentTimeMillis();
                    }
                    long dt = Math.abs(System.currentTimeMillis() - startMillis);
                    // The abs keeps dt positive even if the clock moves back. With splashDuration
                    // 1500, calls at 0, 500, 1000 and 1500 wait (1500 is not above 1500), and the
                    // call at 2000 enters. The 5000 cap applies whatever the ad reports.
                    if (dt > splashDuration || dt >= 5000) {
                        openActivity(MainActivity.class);
                    } else {
                        Log.d("acmelog", "acmelog wel dt: " + dt + ",,dur:" + splashDuration);
                        MessageManager.getInstance().asyncRunDelayed(500, this);
                    }
                }
            });
            return;
        }
    }


    /**
     * If the app already started, it forwards at once and returns false so onCreate stops. In that
     * case the launch source is re-read only when the player is not PLAYING. On a fresh start it
     * reads the source and returns true.
     */
    private boolean checkAlreadyStarted() {
        if (appStarted) {
            if (KwTsApi.getPlayHelper().getStatus() != PlayProxy.Status.PLAYING) {
                parseLaunchAction();
            }
            openActivity(MainActivity.class);
            return false;
        } else {
            parseLaunchAction();
        }

        return true;
    }

    private void parseLaunchAction(){
        Intent intent = getIntent();
        String action = intent.getAction();
        if(TextUtils.isEmpty(action)){
            return;
        }
        int source = WelcomeActivity.launchSource;
        if(action.equals("android.intent.action.MAIN")){
            source = 2;
        }else if(action.equals("cn.zenrevik.tingshucar.action.STARTAPP")
                || action.equals("cn.zenrevik.tingshucar.action.PLAY_BOOK")
                || action.equals("cn.zenrevik.tingshucar.action.SEARCH_MUSIC")){
            source = 3;
        }else if(action.equals("cn.zenrevik.tingshucar.action.OUTSTARTAPP")){
            source = 4;
        }else if(action.equals("cn.zenrevik.tingshucar.action.AUTOSTARTAPP")){
            source = 1;
        }else{
            return;
        }
        WelcomeActivity.launchSource = source;
    }

    /**
     * Shown only when the device setting allows it; otherwise splashDuration stays at 1500.
     */
    private void showWelcomeAd() {
        if (!DeviceUtils.isShowWelcomeAd()) return;
        adController = new TencentAdController(this, new TencentAdController.IAdCallback() {
            @Override
            public void onAdReady() {
                AdAudioCtrl.getInstance().reportProgress("skip");
                AdAudioCtrl.getInstance().stopAudio();
                splashDuration = 1500;
            }
            @Override
            public void onAdProgress(int progress) {
                // Progress values above 1500 become the splash time; for example, 3000 keeps the
                // splash until dt passes 3000, but still at most until 5000.
                if (progress > 1500) {
                    splashDuration = progress;
                }
            }

            @Override
            public void onAdError(String url, String imageUrl) {
                // openActivity copies these extras, so MainActivity opens the web page or the
                // image on its resume.
                WelcomeActivity.this.getIntent().putExtra("web_url", url);
                WelcomeActivity.this.getIntent().putExtra("img_url", imageUrl);
                AdAudioCtrl.getInstance().stopAudio();
                splashDuration = 1500;
            }

            @Override
            public void onAdFailed() {
                splashDuration = 1500;
            }
        });
        adController.start();
    }

    private void applyBackground() {
        View decor = findViewById(R.id.wel_gb);
        if (decor == null) return;
        decor.setBackgroundResource(R.drawable.welcome_gb);
    }

    public void updateOrientation() {
        int ori = DeviceUtils.isVertical() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        setRequestedOrientation(ori);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Permission.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // Removes ad URLs left on a reused launch intent so old ones are not forwarded.
            launchIntent.removeExtra("web_url");
            launchIntent.removeExtra("img_url");
        }
        // Runs before the early return so DeviceUtils is initialised on both paths, which
        // MainActivity checks in its onCreate.
        DeviceUtils.init(this);
        Log.e("AlexMainTs", "WelcomeActivity onCreate:" + DeviceUtils.source);

        if (!checkAlreadyStarted()) {
            return;
        }

        DeviceUtils.initUIPart(this);

        App.loadUid();
        setContentView(R.layout.activity_welcome);
        setFullScreen(true);
        applyBackground();

        KwCarPlay.sendStartApp(this);

        // The splash timer starts only after App init reports success, because waitAndEnter is
        // called from onSuccess.
        App.getInstance().init(this, new App.AppInitCallback() {
            @Override
            public void onSuccess() {
                NetworkStateUtil.init();
                waitAndEnter();
                KwCarPlay.setPlayerStatus(1);
            }
        });

        if(!Permission.hasPermissions(this,PermissionContant.requiredPermissions)){
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Permission requests, results and activity results are passed to the Permission helper
        // together with this activity.
        Permission.onActivityDestroy(this);
        if (adController != null) {
            adController.onDestroy();
            adController = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permission.onRequestPermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateOrientation();
    }
}
