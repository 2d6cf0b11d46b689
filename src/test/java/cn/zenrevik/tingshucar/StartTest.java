/*
 * Checks the two ways the app can start, each launched from the launcher intent through the
 * AppHost rule. On a first start the guide shows a skip button, and skipping it stores the
 * showed_guide flag and reveals the main page. When the flag is preset, the main page opens
 * directly, and Back asks for confirmation before the activity finishes. assertMainPage holds the
 * main-page checks that both tests share.
 */
package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import com.zenrevik.tskit.config.ConfMgr;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void firstStartShowsTheGuideAndSkipLeadsToTheMainPage() {
        MainActivity main = host.launch(AppHost.launcherIntent()).get();
        View skip = main.findViewById(R.id.btn_jump);
        assertTrue(skip.isShown());

        skip.performClick();
        AppHost.idle(1000);

        // The default here is false, so this passes only if the skip click wrote true under the
        // showed_guide key.
        assertTrue(ConfMgr.getBoolean("", "showed_guide", false));
        assertMainPage(main);
    }

    @Test
    public void laterStartOpensTheMainPageAndBackAsksBeforeExit() {
        // Writing the flag before host.launch is what makes the launch bypass the guide.
        ConfMgr.putBoolean("", "showed_guide", true, false);
        MainActivity main = host.launch(AppHost.launcherIntent()).get();
        // A null result means the guide's views are not in the tree at all, which is stronger than
        // being hidden.
        assertNull(main.findViewById(R.id.btn_jump));
        assertMainPage(main);

        // Only a down event is sent, and the confirm dialog is already the latest dialog after it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog confirm = ShadowDialog.getLatestDialog();
        List<String> texts = AppHost.visibleTexts(confirm.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("进入后台", "退出")));
        // While the dialog is showing, the activity must still be alive.
        assertFalse(main.isFinishing());

        // The button is named btn_nagetive, and the asserts below show that it dismisses the
        // dialog and finishes the activity.
        confirm.findViewById(R.id.btn_nagetive).performClick();
        AppHost.idle(300);
        assertFalse(confirm.isShowing());
        assertTrue(main.isFinishing());
    }

    /**
     * containsAll ignores order and extra texts, so the five tab labels only have to appear
     * somewhere on the page.
     */
    private static void assertMainPage(MainActivity main) {
        List<String> texts = AppHost.visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("推荐", "排行", "新闻", "分类", "我的")));
        for (int id : new int[]{R.id.iv_search, R.id.tv_top_home, R.id.tv_top_history, R.id.tv_top_download}) {
            assertNotNull(main.findViewById(id));
            // isShown also requires every ancestor to be visible, which is stricter than the
            // getVisibility check below.
            assertTrue(main.findViewById(id).isShown());
        }
        // the bottom play bar that initApp binds
        assertEquals(View.VISIBLE, main.findViewById(R.id.to_now_playing).getVisibility());
    }
}
