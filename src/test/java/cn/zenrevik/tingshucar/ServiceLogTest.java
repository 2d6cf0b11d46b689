package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.zenrevik.base.util.CopyrightInfo;
import cn.zenrevik.tingshucar.ui.fragment.KwFragmentController;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.log.KwExceptionHandler;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.StringUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The service logs that the screens record reach the log host of the stand-in, at once or, made
 * without a network, when it returns; a crash's log reaches it at the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ServiceLogTest {
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        SplashAdTest.newProcess();
    }

    /** Starts the app from the launcher and skips the first-start guide if it shows. */
    static MainActivity startPastGuide(AppHost host) {
        MainActivity main = host.launch(AppHost.launcherIntent()).get();
        View skip = main.findViewById(R.id.btn_jump);
        if (skip != null) {
            skip.performClick();
            AppHost.idle(500);
        }
        return main;
    }

    private static View page() {
        return KwFragmentController.getInstance().getTopFragment().getView();
    }

    /** Clicks the row of the list that shows the text. */
    private static void clickRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppHost.visibleTexts(row).contains(text)) {
                row.performClick();
                AppHost.idle(300);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Whether a record of the log host holds all these parts. */
    private boolean logged(String... parts) {
        for (String log : host.server.side.logs()) {
            boolean all = true;
            for (String part : parts) {
                all &= log.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** The device's network goes away or comes back, as the system announces it. */
    private static void network(boolean on) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle(500);
    }

    @Test
    public void aPlayLogReachesTheLogHost() {
        MainActivity main = startPastGuide(host);
        assertTrue(AppHost.until(() -> logged("ACT:TS_AppStart"), 3000));
        clickRow(main.findViewById(R.id.rv_content), "雾城疑案");
        assertTrue(AppHost.until(() -> AppHost.visibleTexts(page()).contains("雾城疑案 第1集"), 5000));
        clickRow(page().findViewById(R.id.rv_playlist), "雾城疑案 第1集");
        assertTrue(host.server.side.logs().toString(),
                AppHost.until(() -> logged("ACT:TS_PLAY_MUSIC", "|RID:1001|", "|NA:雾城疑案|"), 3000));
    }

    @Test
    public void theCopyrightCheckGivesTheClientIpAndAreaThatTheLogsCarry() {
        ConfMgr.setString("appconfig", "ipdomain_last_ip", "", false);
        MainActivity main = startPastGuide(host);
        // the app's address as the server saw it, and the catalogue's area for it
        assertTrue(AppHost.until(() -> "127.0.0.1".equals(CopyrightInfo.CLIENT_IP), 3000));
        assertEquals("本机", CopyrightInfo.CLIENT_AREA);
        clickRow(main.findViewById(R.id.rv_content), "星际归途");
        assertTrue(AppHost.until(() -> logged("|NAME:星际归途|", "|CIP:127.0.0.1|"), 3000));
    }

    @Test
    public void logsMadeWithoutANetworkAreSentWhenItReturns() throws Exception {
        // one kept from a drive more than a week ago is dropped unsent at the start
        File dir = new File(DirUtils.getDirPath(12));
        File stale = new File(dir, (System.currentTimeMillis() - 8 * 86400000L) + "_1.dat");
        Files.write(stale.toPath(), "2%09<ACT:TS_CLICK_LOG|NAME:上周的书>".getBytes(StandardCharsets.UTF_8));
        MainActivity main = startPastGuide(host);
        assertTrue(AppHost.until(() -> !stale.exists(), 3000));

        network(false);
        clickRow(main.findViewById(R.id.rv_content), "星际归途");
        assertTrue(AppHost.until(() -> dir.list() != null && dir.list().length > 0, 3000));
        assertFalse(logged("|NAME:星际归途|"));

        network(true);
        assertTrue(AppHost.until(() -> logged("|NAME:星际归途|", "|ID:1010|"), 3000));
        assertTrue(AppHost.until(() -> dir.list().length == 0, 3000));
        assertFalse(logged("上周的书"));
    }

    @Test
    public void aCrashLogSavedInOneRunIsUploadedAtTheNextStart() {
        // the run that crashed: its handler saved the crash's log (and then ended the process)
        KwExceptionHandler.saveLog(StringUtil.getStackTraceString(new IllegalStateException("boom in the last run")), "crash.log", true);
        File crash = new File(DirUtils.getDirPath(8) + "crash.log");
        assertTrue(crash.exists());

        startPastGuide(host);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof KwExceptionHandler);
        assertTrue(AppHost.until(() -> !crash.exists(), 3000));
        List<String> uploads = host.server.side.crashes();
        assertTrue(uploads.toString(), uploads.size() == 1 && uploads.get(0).contains("EXCEPTION:")
                && uploads.get(0).contains("java.lang.IllegalStateException: boom in the last run"));
    }
}
