/*
 * Tests the web pages that open as the top fragment of KwFragmentController: the gift page, a
 * book's pay page and the VIP pay page. The page script is played by pageCalls, which takes the
 * object registered as "KuwoInterface" on the Robolectric WebView shadow and calls jsCallNative
 * with a JSON action. The bridge answers by loading a "javascript:fn(...)" URL, and answerTo
 * parses that answer from the last loaded URL. Each test starts on the main page past the guide,
 * and tearDown clears the user and VIP info in KwTsApi that logins and purchases fill.
 */
package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.zenrevik.tingshucar.ui.dialog.MobileLoginDialog;
import cn.zenrevik.tingshucar.ui.fragment.KwFragmentController;
import cn.zenrevik.tingshucar.ui.fragment.NovelDetailFragment;
import cn.zenrevik.tingshucar.ui.fragment.VipCenterFragment;
import cn.zenrevik.tingshucar.ui.fragment.WebGiftFragment;
import cn.zenrevik.tingshucar.ui.fragment.WebPayFragment;
import cn.zenrevik.tingshucar.ui.web.KwJavaScriptInterfaceEx;

import com.zenrevik.tskit.open.KwTsApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The web pages: the activity centre from the gift button, the pay page of a book, and the
 * JavaScript bridge that their pages call (WebView loads nothing here: the tests check the URL it
 * is given and what the bridge's actions do).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class WebPageTest {
    /**
     * The rule also exposes host.server, which the pay-success test uses to record a VIP grant.
     */
    @Rule
    public final AppHost host = new AppHost();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // startPastGuide of ServiceLogTest supplies the main activity that each test starts from.
        main = ServiceLogTest.startPastGuide(host);
    }

    @After
    public void tearDown() {
        // The tests log in different users and one grants VIP, so this info is cleared to keep one
        // test's login out of the next.
        KwTsApi.getTsUserInfo().clear();
        KwTsApi.getTsVipInfo().clear();
    }

    private static Fragment top() {
        // The top fragment is the page currently shown, and tests poll it to see a page open or
        // close.
        return KwFragmentController.getInstance().getTopFragment();
    }

    private static WebView webView() {
        // Each web fragment's layout holds its WebView under R.id.webView, and this call fails if
        // the top fragment has no view.
        return top().getView().findViewById(R.id.webView);
    }

    /** What the page's last call of the bridge handed back to the script function fn. */
    private static JSONObject answerTo(String fn) throws Exception {
        // Only the last loaded URL is read, so this must follow the bridge call it checks with
        // nothing loaded in between.
        String js = shadowOf(webView()).getLastLoadedUrl();
        String prefix = "javascript:" + fn + "('";
        assertTrue(js, js.startsWith(prefix));
        // For fn "saved" and the URL javascript:saved('{"code":0}'), the prefix javascript:saved('
        // is cut off and the last two characters ') are dropped, leaving {"code":0}.
        return new JSONObject(js.substring(prefix.length(), js.length() - 2));
    }

    /** The page calls the bridge that it was given, as its script does. */
    private static void pageCalls(String json) {
        // The cast throws if the page currently has no bridge, such as after loading a page of
        // another host.
        KwJavaScriptInterfaceEx bridge = (KwJavaScriptInterfaceEx) shadowOf(webView()).getJavascriptInterface("KuwoInterface");
        bridge.jsCallNative(json);
        // Idling lets the actions that the bridge posts to the main thread run before the caller
        // asserts.
        AppHost.idle(300);
    }

    /** Opens the detail page of the home list's book with this name. */
    private void openBook(String name) {
        RecyclerView list = main.findViewById(R.id.rv_content);
        // Only the children laid out on screen are searched, with no scrolling, and every item
        // showing the name is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (AppHost.visibleTexts(item).contains(name)) {
                item.performClick();
            }
        }
        // The detail page counts as open only once its buy button is shown, waiting up to 5
        // seconds.
        assertTrue(AppHost.until(() -> top() instanceof NovelDetailFragment
                && top().getView().findViewById(R.id.tv_buy).isShown(), 5000));
    }

    static void clickText(View root, String text) {
        // The whole text must be equal, not merely contain the given text, and every match in the
        // tree is clicked.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View v = root;
            // The loop climbs to the first clickable ancestor because a label is often not
            // clickable itself. If none is found, it stops at the topmost View and clicks that.
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            v.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    private void logInWithPassword(Dialog dialog, String name) {
        // This selects the first tab before the name and password fields are filled, idling so the
        // tab switch takes effect.
        dialog.findViewById(R.id.first_tab).performClick();
        AppHost.idle(300);
        ((EditText) dialog.findViewById(R.id.loginName)).setText(name);
        ((EditText) dialog.findViewById(R.id.loginPsw)).setText("secret");
        dialog.findViewById(R.id.btnLogin).performClick();
        // The dialog closing is taken as the sign that the login succeeded.
        assertTrue(AppHost.until(() -> !dialog.isShowing(), 5000));
    }

    @Test
    public void theGiftButtonOpensTheActivityCentre() {
        main.findViewById(R.id.home_gift_layout).performClick();
        assertTrue(AppHost.until(() -> top() instanceof WebGiftFragment, 3000));
        // The Robolectric WebView fetches nothing, so the last loaded URL is exactly the URL the
        // fragment handed over.
        assertEquals("http://h5app.audioapp.example/gift.html", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(shadowOf(webView()).getJavascriptInterface("KuwoInterface") instanceof KwJavaScriptInterfaceEx);
        assertTrue(AppHost.visibleTexts(top().getView()).contains("常见问题"));

        // the page's close action pops it
        pageCalls("{\"action\":\"close\"}");
        // After the close action and the idle in pageCalls, the gift page is no longer on top.
        assertFalse(top() instanceof WebGiftFragment);
    }

    @Test
    public void theBridgesPageActionsDoWhatTheirNamesSay() throws Exception {
        main.findViewById(R.id.home_gift_layout).performClick();
        assertTrue(AppHost.until(() -> top() instanceof WebGiftFragment, 3000));
        pageCalls("{\"action\":\"set_title\",\"name\":\"春季抽奖\"}");
        pageCalls("{\"action\":\"set_right_button\",\"title\":\"刷新\",\"callback\":\"buttonSet\"}");
        assertTrue(AppHost.visibleTexts(top().getView()).containsAll(java.util.Arrays.asList("春季抽奖", "刷新")));
        // Setting the right button calls its callback function once with no arguments, and no
        // click is made before this check.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().equals("javascript:buttonSet()"));

        pageCalls("{\"action\":\"control_get_deviceinfo\",\"callback\":\"device\"}");
        JSONObject device = answerTo("device");
        // No one has logged in yet in this test, so the user name is empty.
        assertEquals("", device.getString("uname"));
        assertFalse("0".equals(device.getString("netstatus")));

        // The new page loads into the same WebView, which still carries the bridge because it is
        // on the same host.
        pageCalls("{\"action\":\"control_loadnewpage\",\"url\":\"http://h5app.audioapp.example/gift2.html\"}");
        assertEquals("http://h5app.audioapp.example/gift2.html", shadowOf(webView()).getLastLoadedUrl());

        pageCalls("{\"action\":\"control_login\",\"callback\":\"loggedIn\"}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof MobileLoginDialog);
        logInWithPassword(ShadowDialog.getLatestDialog(), "driver03");
        // After the login the bridge answers loggedIn with '1', and the loop polls because the
        // answer comes after the dialog closes.
        assertTrue(AppHost.until(() -> "javascript:loggedIn('1')".equals(shadowOf(webView()).getLastLoadedUrl()), 2000));

        // a page of another host gets no bridge
        pageCalls("{\"action\":\"control_loadnewpage\",\"url\":\"http://pages.other.example/x.html\"}");
        assertNull(shadowOf(webView()).getJavascriptInterface("KuwoInterface"));
    }

    /**
     * Buying while logged out opens the login dialog instead of the pay page, so buy is clicked a
     * second time after logging in.
     */
    @Test
    public void theBookPayPageAsksForALoginThenLoadsTheBooksPayUrl() {
        openBook("剑出寒山");
        TextView buy = top().getView().findViewById(R.id.tv_buy);
        buy.performClick();
        AppHost.idle(300);
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof MobileLoginDialog && login.isShowing());
        logInWithPassword(login, "driver01");

        buy.performClick();
        assertTrue(AppHost.until(() -> top() instanceof WebPayFragment, 3000));
        String url = shadowOf(webView()).getLastLoadedUrl();
        String uid = KwTsApi.getTsUserInfo().getUserId();
        // The pay URL starts with the logged-in user's id, so uid is read after the login.
        assertTrue(url, url.startsWith("https://h5app.audioapp.example/m/audiobooksh5/index.html?user_id=" + uid + "&"));
        assertTrue(url, url.contains("&album_id=1005&song_id=-1&") && url.contains("&user_name=driver01"));
        assertTrue(shadowOf(webView()).getJavascriptInterface("KuwoInterface") instanceof KwJavaScriptInterfaceEx);
        // the page loads the next page it asks for; one of another host gets no bridge
        pageCalls("{\"action\":\"control_loadnewpage\",\"url\":\"https://h5app.audioapp.example/m/pay2.html\"}");
        assertEquals("https://h5app.audioapp.example/m/pay2.html", shadowOf(webView()).getLastLoadedUrl());
        // The bridge is held here because after the off-host load below the WebView has none, and
        // it is still used afterwards to send close.
        KwJavaScriptInterfaceEx bridge = (KwJavaScriptInterfaceEx) shadowOf(webView()).getJavascriptInterface("KuwoInterface");
        pageCalls("{\"action\":\"control_loadnewpage\",\"url\":\"https://pages.other.example/x.html\"}");
        assertNull(shadowOf(webView()).getJavascriptInterface("KuwoInterface"));

        // the VIP purchase of the VIP centre loads the VIP page
        bridge.jsCallNative("{\"action\":\"close\"}");
        AppHost.idle(300);
        top().getView().findViewById(R.id.iv_back).performClick();
        AppHost.idle(300);
        clickText(main.getWindow().getDecorView(), "我的");
        AppHost.idle(300);
        clickText(main.getWindow().getDecorView(), "会员中心");
        assertTrue(AppHost.until(() -> top() instanceof VipCenterFragment, 3000));
        top().getView().findViewById(R.id.purchase_button).performClick();
        assertTrue(AppHost.until(() -> top() instanceof WebPayFragment, 3000));
        // The VIP page differs from the book's pay page in path and carries server_env=prod before
        // user_id.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith(
                "https://h5app.audioapp.example/m/audiobooksh5/index_vip.html?server_env=prod&user_id=" + uid + "&"));
    }

    @Test
    public void theBridgeStoresAValueAndReadsItBack() throws Exception {
        main.findViewById(R.id.home_gift_layout).performClick();
        assertTrue(AppHost.until(() -> top() instanceof WebGiftFragment, 3000));
        pageCalls("{\"action\":\"data_keyvalue\",\"key\":\"lottery\",\"value\":\"3 tickets\",\"callback\":\"saved\"}");
        // Code 0 in the answer means the value was stored.
        assertEquals(0, answerTo("saved").getInt("code"));

        pageCalls("{\"action\":\"data_getkeyvalue\",\"key\":\"lottery\",\"callback\":\"loaded\"}");
        JSONObject read = answerTo("loaded");
        assertEquals("lottery", read.getString("key"));
        // The stored value comes back unchanged under the same key.
        assertEquals("3 tickets", read.getString("value"));
    }

    @Test
    public void paySuccessRefreshesTheUsersRightsAndClosesThePage() {
        openBook("剑出寒山");
        top().getView().findViewById(R.id.tv_buy).performClick();
        AppHost.idle(300);
        logInWithPassword(ShadowDialog.getLatestDialog(), "driver02");
        // the latest chapters first: they are VIP chapters, not this user's yet
        clickText(top().getView(), "正序");
        // A "¥" in a row marks a chapter the user still has to pay for, and rows fill in
        // asynchronously, hence the polling.
        assertTrue(AppHost.until(() -> rowOf("剑出寒山 第200集").contains("¥"), 5000));

        top().getView().findViewById(R.id.tv_buy).performClick();
        assertTrue(AppHost.until(() -> top() instanceof WebPayFragment, 3000));
        // the billing side records the purchase; the page then tells the app
        host.server.grantVip(KwTsApi.getTsUserInfo().getUserId(), System.currentTimeMillis() / 1000 + 86400 * 30);
        pageCalls("{\"action\":\"pay_success\",\"bookid\":\"1005\"}");
        // pay_success pops the pay page back to the book's detail page.
        assertTrue(top() instanceof NovelDetailFragment);
        assertTrue(AppHost.until(() -> KwTsApi.getTsVipInfo().isVip(), 3000));
        // Once the chapter belongs to the user, its row shows "↓" in place of the price.
        assertTrue(AppHost.until(() -> rowOf("剑出寒山 第200集").contains("↓"), 5000));
    }

    /** The texts of the chapter row that shows this text on the current page. */
    private static java.util.List<String> rowOf(String text) {
        RecyclerView list = top().getView().findViewById(R.id.rv_playlist);
        // A missing list or a missing row gives an empty list, so a polling contains() returns
        // false and keeps waiting instead of throwing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            java.util.List<String> row = AppHost.visibleTexts(list.getChildAt(i));
            if (row.contains(text)) {
                return row;
            }
        }
        return new java.util.ArrayList<>();
    }
}
