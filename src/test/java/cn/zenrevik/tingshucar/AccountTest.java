/*
 * Robolectric tests that drive the app's account features through its screens, with AppHost's rule
 * serving content from its local server. Each test starts from the launcher, reaches the My tab
 * and navigates by tapping the views that show given texts. Asynchronous results are awaited with
 * AppHost.until, which keeps running the main looper. The logged-in user and the VIP state are
 * static, so tearDown clears them, and restart replaces them to imitate a new process. The last
 * test calls DataParser directly on raw replies.
 */
package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.zenrevik.tingshucar.ui.LoginPresenter;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.UserInfo;
import com.zenrevik.tskit.open.bean.VipInfo;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.utils.DataParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

/** Log in by password, phone code and QR code; auto-login; logout; texts; VIP centre. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AccountTest {
    /**
     * Before each test the rule starts the content server, points HTTP at it and binds the play
     * service; after each test it stops the server.
     */
    @Rule
    public final AppHost host = new AppHost();
    /**
     * The running MainActivity's controller; both openMyTab and restart replace it.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // A login dialog left open keeps polling its QR code until a poll finds it closed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        // Robolectric keeps static fields between tests, so without these calls the next test
        // would start with this test's user and VIP state.
        KwTsApi.getTsUserInfo().clear();
        KwTsApi.getTsVipInfo().clear();
    }

    // --- tests -------------------------------------------------------------------------------

    @Test
    public void passwordLoginShowsTheUserRemembersTheAccountAndLogoutClearsIt() {
        openMyTab();
        Dialog login = openLogin("登录");
        loginByPassword(login, "driver01", "secret");
        assertTrue(screen().contains("driver01"));

        // Tapping the shown user name is expected to offer logout, and the next line confirms it
        // in the dialog that opens.
        click(root(), "driver01");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertTrue(AppHost.until(() -> screen().contains("登录"), 5000));
        assertFalse(LoginPresenter.isLoggedIn());
        // Logout must erase the saved session id as well as the in-memory user.
        assertEquals("", ConfMgr.getString("", "login_sid", ""));

        // After logout the login form is expected to be prefilled with the last account name.
        login = openLogin("登录");
        assertEquals("driver01", ((EditText) login.findViewById(R.id.loginName)).getText().toString());
    }

    @Test
    public void phoneCodeLoginRefusesAWrongNumberThenLogsIn() {
        openMyTab();
        Dialog login = openLogin("登录");
        login.findViewById(R.id.second_tab).performClick();
        TextView getCode = login.findViewById(R.id.btnGetCode);
        ((EditText) login.findViewById(R.id.phoneNum)).setText("12345");
        // "12345" must be refused on the device: the server sees no /send_sms request and the
        // button keeps its label.
        getCode.performClick();
        AppHost.idle(1000);
        assertFalse(requested("/send_sms"));
        assertEquals("获取验证码", getCode.getText().toString());

        ((EditText) login.findViewById(R.id.phoneNum)).setText("13800001111");
        getCode.performClick();
        // A sent code turns the button into a countdown made of digits followed by "s".
        assertTrue(AppHost.until(() -> getCode.getText().toString().matches("\\d+s"), 5000));
        ((EditText) login.findViewById(R.id.msgCode)).setText("246810");
        login.findViewById(R.id.btnRegist).performClick();
        assertTrue(AppHost.until(() -> !login.isShowing(), 5000));
        assertTrue(AppHost.until(() -> screen().contains("13800001111"), 3000));
    }

    @Test
    public void qrCodeLoginEndsLoggedInOnceThePhoneHasScanned() {
        openMyTab();
        Dialog login = openLogin("登录");
        // Nothing is tapped after this point: the dialog requests a QR code, and its polling must
        // see a finished login and close the dialog by itself.
        assertTrue(AppHost.until(() -> requested("/qrlogin/qrcode/"), 5000));
        assertTrue(AppHost.until(() -> !login.isShowing(), 10000));
        assertTrue(AppHost.until(() -> screen().contains("扫码用户"), 3000));
    }

    @Test
    public void autoLoginAtRestartRestoresTheUserAndItsVipState() throws Exception {
        openMyTab();
        click(root(), "会员中心");
        assertTrue(screen().contains("点击登录"));
        loginByPassword(openLogin("点击登录"), "driver02", "secret");
        // Logged in, not VIP: the VIP centre offers to buy.
        assertTrue(AppHost.until(() -> screen().contains("ID:" + KwTsApi.getTsUserInfo().getUserId()), 3000));
        assertTrue(screen().contains("立即购买"));
        // The expiry is in seconds: now/1000 + 86400 * 30 is 2,592,000 s, or 30 days, from now.
        host.server.grantVip(KwTsApi.getTsUserInfo().getUserId(), System.currentTimeMillis() / 1000 + 86400 * 30);

        // Only memory is lost here, so the saved login must make the app send /login/auto_login on
        // its own.
        restart();
        assertTrue(AppHost.until(() -> requested("/login/auto_login"), 5000));
        // A type that is not 0 is taken to mean the VIP state came back from the server.
        assertTrue(AppHost.until(() -> KwTsApi.getTsVipInfo().getType() != 0, 5000));
        click(root(), "我的");
        assertTrue(screen().contains("driver02"));
        click(root(), "会员中心");
        // A VIP account gets the renew label where a non-VIP account got the buy label.
        assertTrue(screen().contains("立即续费"));
        assertTrue(screen().stream().anyMatch(t -> t.startsWith("我的VIP: ")));
    }

    @Test
    public void agreementPrivacyAndVipHelpTextsShow() {
        openMyTab();
        Dialog login = openLogin("登录");
        click(login.getWindow().getDecorView(), "《用户协议》");
        Dialog text = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.until(() -> AppHost.visibleTexts(text.getWindow().getDecorView()).toString().contains("使用本应用即表示同意本协议"), 3000));
        text.dismiss();
        click(login.getWindow().getDecorView(), "《隐私政策》");
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.until(() -> AppHost.visibleTexts(privacy.getWindow().getDecorView()).toString().contains("我们只收集提供服务所需的信息"), 3000));
        privacy.dismiss();
        login.dismiss();

        click(root(), "会员中心");
        click(root(), "帮助");
        assertTrue(AppHost.until(() -> screen().toString().contains("开通会员后可畅听会员专享内容"), 3000));
    }

    @Test
    public void accountRepliesThatAreNoSuccessReadAsFailures() {
        // a QR poll answer other than "waiting" (1001) or "done" (0), e.g. an expired code
        ResultInfo r = new ResultInfo();
        // A ret of 1002, which is neither 1001 nor 0, must give null and set the result code to
        // 1004.
        assertNull(DataParser.parseQrCodeResult("callback&&cb({\"ret\":1002,\"msg\":\"expired\"});".getBytes(), r));
        assertEquals(1004, r.code);
        // A ret of 1001, the waiting answer, yields a result whose status is 2.
        assertEquals(2, DataParser.parseQrCodeResult("callback&&cb({\"ret\":1001});".getBytes(), new ResultInfo()).getStatus());
        // a VIP answer that is not "ok" must not replace the user's VIP state
        r = new ResultInfo();
        // A result other than "ok" must give null with code 1004, so the VIP state already held is
        // not replaced.
        assertNull(DataParser.parseVipInfo("{\"result\":\"fail\"}".getBytes(), r,
                new HttpParam.VipInfoBuilder().setUid("1").build()));
        assertEquals(1004, r.code);
    }

    // --- helpers -----------------------------------------------------------------------------

    private View root() {
        return main.get().getWindow().getDecorView();
    }

    private List<String> screen() {
        return AppHost.visibleTexts(root());
    }

    private boolean requested(String part) {
        // Matches a substring of every request the server recorded during this test.
        return host.server.requests().stream().anyMatch(r -> r.contains(part));
    }

    private void openMyTab() {
        main = host.launch(AppHost.launcherIntent());
        View skip = root().findViewById(R.id.btn_jump);
        // The guide's skip button may be missing or hidden, so it is tapped only when it is shown.
        if (skip != null && skip.isShown()) {
            skip.performClick();
            AppHost.idle(500);
        }
        click(root(), "我的");
    }

    /** Taps the entry that opens the login dialog and returns the dialog. */
    private Dialog openLogin(String entry) {
        click(root(), entry);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The view pager shows that the latest dialog is the tabbed login dialog and not some
        // other dialog.
        assertNotNull(d.findViewById(R.id.viewPager));
        return d;
    }

    static void loginByPassword(Dialog login, String name, String password) {
        // Selecting the first tab shows the password page before its fields are filled in.
        login.findViewById(R.id.first_tab).performClick();
        ((EditText) login.findViewById(R.id.loginName)).setText(name);
        ((EditText) login.findViewById(R.id.loginPsw)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(AppHost.until(() -> !login.isShowing(), 5000));
        // The extra idle lets the screens update after the dialog closes, before the caller reads
        // them.
        AppHost.idle(500);
    }

    /** The process ends (its memory goes, what the app saved stays) and the launcher starts it again. */
    private void restart() throws Exception {
        // The activity is destroyed first so that no screen keeps the old user objects.
        main.pause().stop().destroy();
        // Swapping in empty holders wipes the in-memory user and VIP state while everything saved
        // through ConfMgr stays.
        setStatic("com.zenrevik.tskit.open.KwTsApiImp$UserInfoInner", "userInfo", new UserInfo());
        setStatic("com.zenrevik.tskit.open.KwTsApiImp$VipInfoInner", "vipInfo", new VipInfo());
        main = host.launch(AppHost.launcherIntent());
        AppHost.idle(500);
    }

    private static void setStatic(String className, String field, Object value) throws Exception {
        // The holders are private static fields, so they are made accessible and then set with a
        // null target.
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Clicks the view showing the text, or its nearest clickable parent. */
    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text + " in " + AppHost.visibleTexts(root), v);
        // The climb stops at the first view whose parent is not a View; if nothing clickable is
        // found, that topmost view gets the click.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppHost.idle(150);
    }

    /** The last visible view showing the text (the page on top comes last). */
    static View find(View root, String text) {
        // A view that is not VISIBLE hides its whole subtree, so none of its children are
        // searched.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        View found = null;
        // The whole trimmed text must equal the wanted text; String.valueOf turns a null text into
        // the string "null".
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()).trim())) {
            found = root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                // A later match overwrites an earlier one, so of two stacked pages that both show
                // "我的", the one drawn last is returned.
                if (f != null) {
                    found = f;
                }
            }
        }
        return found;
    }
}
