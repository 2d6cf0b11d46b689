package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.servicelevel.ServiceLogMgr;
import cn.zenrevik.base.util.CopyrightInfo;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.ad.AdAudioCtrl;
import cn.zenrevik.tingshucar.ad.AdOpenActivity;
import cn.zenrevik.tingshucar.ad.TencentAdController;
import cn.zenrevik.tingshucar.ui.dialog.TencentAdPropagationDialog;

import com.zenrevik.tskit.log.KwExceptionHandler;
import com.zenrevik.tskit.utils.NetworkStateUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * The launch ad: the first start fetches the ad of the ad server stand-in into the cache, the next
 * start shows it on the splash (image and audio) and then goes on to the main page; a click on it
 * opens its landing page or its picture; audio that goes on past the splash shows its icon.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SplashAdTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * What a new process of the app starts from, where this JVM has run the app before: the splash
     * has not passed yet, no ad audio player or network listener exists, neither the service-log
     * thread nor the start log nor the copyright check have started and the crash handler has not
     * asked for an upload.
     */
    static void newProcess() throws Exception {
        WelcomeActivity.appStarted = false;
        DeviceUtils.START_LOG_SENDED = false;
        NetworkStateUtil.unregister();
        AdAudioCtrl.getInstance().release();
        Field requested = KwExceptionHandler.class.getDeclaredField("uploadRequested");
        requested.setAccessible(true);
        requested.set(null, false);
        Field checked = CopyrightInfo.class.getDeclaredField("inited");
        checked.setAccessible(true);
        checked.set(null, false);
        Field f = ServiceLogMgr.class.getDeclaredField("logThread");
        f.setAccessible(true);
        Thread old = (Thread) f.get(null);
        if (old.getState() != Thread.State.NEW) {
            Constructor<?> c = old.getClass().getDeclaredConstructor();
            c.setAccessible(true);
            f.set(null, c.newInstance());
        }
    }

    /**
     * A first start: the splash asks for the ad, caches its audio and image and, having no ad to
     * show yet, passes on to the main page. The device's
     * decoder then knows the audio's length (8-bit mono WAV at 1000 Hz).
     */
    private void firstStart(long adId) throws Exception {
        newProcess();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, AppHost.launcherIntent()).setup().get();
        assertEquals(MainActivity.class.getName(), AppHost.waitForStart(welcome, 4000).getComponent().getClassName());
        File audio = new File(TencentAdController.getCachePath("http://ad-server.example/res/" + adId + ".wav"));
        File image = new File(TencentAdController.getCachePath("http://ad-server.example/res/" + adId + ".png"));
        assertTrue("ad not cached", AppHost.until(() -> audio.exists() && image.exists(), 5000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) (audio.length() - 44), 0));
    }

    /** The next start's splash, once it shows the ad. */
    private WelcomeActivity nextStartShowingAd() throws Exception {
        newProcess();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, AppHost.launcherIntent()).setup().get();
        ImageView centre = welcome.findViewById(R.id.welcome_ad_centre);
        assertTrue("no ad shown", AppHost.until(() -> centre.isShown() && centre.getDrawable() != null, 4000));
        return welcome;
    }

    @Test
    public void splashShowsTheAdThenTheMainPage() throws Exception {
        firstStart(9001);
        WelcomeActivity welcome = nextStartShowingAd();
        TextView skip = welcome.findViewById(R.id.welcome_ad_skip);
        assertTrue(AppHost.until(() -> skip.isShown() && skip.getText().toString().startsWith("跳过广告"), 3000));
        assertTrue(host.server.side.adEvents().toString(), AppHost.until(
                () -> host.server.side.adEvents().contains("/track?ad=9001&slot=splash&action=view"), 2000));

        skip.performClick();
        Intent next = AppHost.waitForStart(welcome, 1500);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppHost.until(() -> host.server.side.adEvents().contains("/track?ad=9001&slot=audio&action=skip"), 2000));
    }

    @Test
    public void aSplashLeftBeforeItPassesOpensNothing() throws Exception {
        newProcess();
        ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class, AppHost.launcherIntent()).setup();
        splash.pause().stop().destroy();
        AppHost.idle(2500);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertFalse(WelcomeActivity.appStarted);
    }

    @Test
    public void clickOnAWebAdOpensItsLandingPage() throws Exception {
        firstStart(9001);
        WelcomeActivity welcome = nextStartShowingAd();
        welcome.findViewById(R.id.welcome_ad_centre).performClick();
        Intent next = AppHost.waitForStart(welcome, 4000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppHost.idle(300);

        Intent landing = shadowOf(main).getNextStartedActivity();
        assertEquals(AdOpenActivity.class.getName(), landing.getComponent().getClassName());
        assertEquals("http://ad-server.example/landing/9001.html", landing.getStringExtra("url"));
        AdOpenActivity page = Robolectric.buildActivity(AdOpenActivity.class, landing).setup().get();
        page.findViewById(R.id.iv_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void clickOnAPictureAdShowsThePicture() throws Exception {
        host.server.side.onlyAd(9002);
        firstStart(9002);
        WelcomeActivity welcome = nextStartShowingAd();
        welcome.findViewById(R.id.welcome_ad_bg).performClick();
        Intent next = AppHost.waitForStart(welcome, 4000);
        Robolectric.buildActivity(MainActivity.class, next).setup();
        AppHost.idle(500);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof TencentAdPropagationDialog && dialog.isShowing());
        ImageView picture = dialog.findViewById(R.id.iv_ad_propagation);
        assertNotNull(picture.getDrawable());
        dialog.findViewById(R.id.iv_ad_propagation_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void audioGoingOnPastTheSplashShowsItsIconOnTheMainPage() throws Exception {
        firstStart(9001);
        WelcomeActivity welcome = nextStartShowingAd();
        Intent next = AppHost.waitForStart(welcome, 5000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        if (main.findViewById(R.id.btn_jump) != null) {
            main.findViewById(R.id.btn_jump).performClick();
        }
        AppHost.idle(300);

        View adLayout = main.findViewById(R.id.layout_ad);
        assertTrue(adLayout.isShown());
        assertTrue(AppHost.visibleTexts(adLayout).contains("新车试驾季"));
        main.findViewById(R.id.ad_current_icon_layout).performClick();
        Intent landing = shadowOf(main).getNextStartedActivity();
        assertEquals("http://ad-server.example/landing/9001.html", landing.getStringExtra("url"));
    }
}
