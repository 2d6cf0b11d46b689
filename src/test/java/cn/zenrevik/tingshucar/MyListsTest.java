/*
 * Robolectric tests of the account lists on the My tab (subscriptions, purchases, orders, recent
 * plays with cloud sync), plus clear cache, about, update check and the phone-app QR code. Every
 * test first calls start(), which stores the launched activity in main for root() and play(). The
 * helpers find the page through KwFragmentController's top fragment, fall back to the main window,
 * and read its visible texts. Login, the player and the recent list are reached through static
 * KwTsApi accessors, so tearDown clears the user and stops playback, and closes shown dialogs,
 * before the next test.
 */
package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenrevik.base.upgrade.UpgradeManagerImpl;
import cn.zenrevik.base.util.SearchHistoryUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenrevik.tskit.cache.CacheMgr;
import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.utils.UrlManagerUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import cn.zenrevik.tingshucar.ui.LoginPresenter;
import cn.zenrevik.tingshucar.ui.fragment.KwFragmentController;
import cn.zenrevik.tingshucar.ui.notification.manager.NotificationIntentBuilderImpl;

/** Subscriptions, purchases, orders, recent history, clear cache, about and update. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MyListsTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Set by start(); root() and play() use it, so calling them before start() fails.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // Dismissing shown dialogs means a dialog left open here is not what
        // ShadowDialog.getLatestDialog finds in the next test.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
        KwTsApi.getTsUserInfo().clear();
        KwTsApi.getPlayHelper().stop();
        AppHost.idle(200);
    }

    @Test
    public void subscribeFromTheDetailPageThenMySubscriptionsListItAndUnsubscribe() {
        start();
        RecyclerView rv = root().findViewById(R.id.rv_content);
        // Position 0 of the recommendation list is the book named below.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        String book = "雾城疑案";
        assertTrue(AppHost.until(() -> page().contains("立即订阅"), 3000));
        // Logged out, subscribing asks for a login first.
        AccountTest.click(root(), "立即订阅");
        AccountTest.loginByPassword(ShadowDialog.getLatestDialog(), "listener", "secret");
        AccountTest.click(root(), "立即订阅");
        assertTrue(AppHost.until(() -> page().contains("已订阅"), 3000));

        // Pops the detail page so that the My tab of the main page is reachable.
        KwFragmentController.getInstance().popFragment();
        AccountTest.click(root(), "我的");
        AccountTest.click(root(), "我的订阅");
        assertTrue(AppHost.until(() -> page().contains(book), 3000));
        RecyclerView list = pageView().findViewById(R.id.rv_content);
        // Taps row 0's delete icon, then confirms in the dialog it opens.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_book).performClick();
        AppHost.idle(300);
        AccountTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // The empty-list text confirms that the last subscription is gone.
        assertTrue(AppHost.until(() -> page().contains("还没有订阅的书"), 3000));
        assertFalse(page().contains(book));
    }

    @Test
    public void subscribeFromThePlayPageAndFromTheNotification() throws Exception {
        start();
        AccountTest.click(root(), "我的");
        AccountTest.click(root(), "登录");
        AccountTest.loginByPassword(ShadowDialog.getLatestDialog(), "driver03", "secret");
        AccountTest.click(root(), "推荐");
        play(0, 0);
        // Subscribing from the play page needs the login done above.
        pageView().findViewById(R.id.subscribe_tv).performClick();
        assertTrue(AppHost.until(() -> page().contains("已订阅"), 3000));
        // the notification's subscribe button toggles it back
        PendingIntent notificationButton = new NotificationIntentBuilderImpl().createIntent(67338, main.get());
        // Sending the intent delivers it the way a tap on the notification button would.
        notificationButton.send();
        assertTrue(AppHost.until(() -> page().contains("立即订阅"), 3000));

        // logged out, the notification's button subscribes nothing
        backToMain();
        AccountTest.click(root(), "我的");
        // Tapping the user name opens the logout confirmation.
        AccountTest.click(root(), "driver03");
        AccountTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertTrue(AppHost.until(() -> !LoginPresenter.isLoggedIn(), 3000));
        // Like requests are counted before the send; an unchanged count after it shows the
        // logged-out send made no subscribe request.
        int likes = (int) host.server.requests().stream().filter(r -> r.contains("type=click_like")).count();
        notificationButton.send();
        AppHost.idle(1000);
        assertEquals(likes, host.server.requests().stream().filter(r -> r.contains("type=click_like")).count());
    }

    @Test
    public void myPurchasesAndMyOrdersOfBothTypesNewestFirst() {
        start();
        AccountTest.click(root(), "我的");
        // logged out, the lists of the account ask for a login
        AccountTest.click(root(), "我的订单");
        AccountTest.loginByPassword(ShadowDialog.getLatestDialog(), "buyer", "secret");
        String uid = KwTsApi.getTsUserInfo().getUserId();
        // Purchases are recorded on the server only after the login, because they are keyed by the
        // user id it yields.
        host.server.recordPurchase(uid, 1002, 1, "2026-11-01 10:00:00");
        host.server.recordPurchase(uid, 1008, 2, "2026-11-20 09:30:00");

        AccountTest.click(root(), "我的已购");
        assertTrue(AppHost.until(() -> page().containsAll(Arrays.asList("长夜追踪", "大明王朝往事")), 3000));
        KwFragmentController.getInstance().popFragment();
        AccountTest.click(root(), "我的订单");
        assertTrue(AppHost.until(() -> page().contains("长夜追踪"), 3000));
        List<String> orders = page();
        // Newest first: the book of the later of the two records must be listed above the other.
        assertTrue(orders.indexOf("大明王朝往事") < orders.indexOf("长夜追踪"));
        // Each order type shows its price in its own unit, and the later record's time is shown.
        assertTrue(orders.containsAll(Arrays.asList("5.00听币", "0.20元", "2026-11-20 09:30:00")));
    }

    @Test
    public void checkForUpdateSaysLatestThenOffersANewerReleaseAndDownloadsIt() {
        start();
        AccountTest.click(root(), "我的");
        AccountTest.click(root(), "关于我们");
        // the version that the manifest gives and the code sends to the update check
        assertTrue(page().contains("1.1.0.0"));
        // its texts: the user agreement from the server, the rights statement of the app
        AccountTest.click(root(), "用户协议");
        // The agreement comes from the server, so its text is waited for; the rights statement
        // below is checked at once.
        assertTrue(AppHost.until(() -> page().toString().contains("使用本应用即表示同意本协议"), 3000));
        KwFragmentController.getInstance().popFragment();
        AccountTest.click(root(), "权利声明");
        assertTrue(page().toString().contains("本应用提供的有声内容均已获得版权方授权"));
        KwFragmentController.getInstance().popFragment();
        // The silent check at start found nothing newer.
        assertTrue(AppHost.until(() -> requested("channel=carct"), 5000));
        AccountTest.click(root(), "检查更新");
        assertTrue(AppHost.until(() -> dialogTexts().contains("您当前使用的是最新版本"), 3000));
        AccountTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");

        // From here the server offers a version above the app's own.
        host.server.publishRelease("1.2.0.0", "新版本：修复若干问题");
        AccountTest.click(root(), "检查更新");
        assertTrue(AppHost.until(() -> dialogTexts().contains("新版本：修复若干问题"), 3000));
        AccountTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // After confirming, the page shows the updating state, and DownloadManager holds one
        // queued download for the new apk.
        assertTrue(page().contains("更新中"));
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        assertEquals("http://tingshu.audioapp.example/download/tingshucar_1.2.0.0.apk",
                c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));

        // the rule behind "newer": the same version is not newer, so it is never offered again
        UpgradeManagerImpl upgrade = new UpgradeManagerImpl();
        // compareVersion compares part by part as numbers: "1.10" beats "1.9" because 10 > 9, and
        // "1.2" is below "1.2.1" because the extra part makes it newer.
        assertEquals(0, upgrade.compareVersion("1.2.0.0", "1.2.0.0"));
        assertTrue(upgrade.compareVersion("1.10", "1.9") > 0 && upgrade.compareVersion("1.2", "1.2.1") < 0);
    }

    @Test
    public void phoneAppDialogShowsTheDownloadAddressAsAQrCode() throws Exception {
        start();
        AccountTest.click(root(), "我的");
        AccountTest.click(root(), "下载手机版");
        // The QR image is drawn into the dialog, possibly after it opens, hence the wait for a
        // BitmapDrawable.
        ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.download_app_qr);
        assertTrue(AppHost.until(() -> qr.getDrawable() instanceof BitmapDrawable, 3000));
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Pixels are read row by row, with a stride equal to the width, into the ARGB array that
        // RGBLuminanceSource expects. decode throws if no code is found, so the method declares
        // Exception.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Result scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
        assertEquals("http://tingshu.audioapp.example/download/app.apk", scanned.getText());
    }

    @Test
    public void clearCacheEmptiesTheCachesAndTheSearchHistory() {
        start();
        // Builds the same request URL the home page uses (notrace 0, page 0, size 100), because
        // that URL is the cache key.
        String recommendUrl = UrlManagerUtils.buildUrl(new HttpParam.CarRecommendBuilder()
                .setNotrace("0").setPageNum(0).setPageSize(100).build());
        assertTrue(CacheMgr.getInstance().get("QUKU_CACHE", recommendUrl) != null);
        SearchHistoryUtils.add("雾城");
        AccountTest.click(root(), "我的");
        AccountTest.click(root(), "清除缓存");
        AccountTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "清除");
        assertTrue(AppHost.until(() -> "清除完成".equals(toast()), 5000));
        assertEquals(null, CacheMgr.getInstance().get("QUKU_CACHE", recommendUrl));
        // After clearing, the history is null rather than an empty list.
        assertEquals(null, SearchHistoryUtils.getHistoryList());
    }

    @Test
    public void recentListsTheLastPlayedBooksNewestFirstResumesOneAndDeletesOne() {
        start();
        // the 25th chapter: its index in the played list is beyond the 20 nearby chapters resumed from
        play(0, 24);
        // seekTo drags the bar; the progress below is in milliseconds, so 45000 is 45 s.
        seekTo(0.5f);
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getProgress() >= 45000, 3000));
        // Pauses at the sought position, which the resume later must return to; the 44000 checked
        // there leaves 1 s of slack.
        pageView().findViewById(R.id.iv_play_pause).performClick();
        AppHost.idle(1200);
        backToMain();
        // This book is played last, so it must rank above the first in the recent list.
        play(1, 0);
        backToMain();

        AccountTest.click(root(), "我的");
        AccountTest.click(root(), "最近播放");
        List<String> recent = page();
        assertTrue(recent.indexOf("剑出寒山") >= 0 && recent.indexOf("剑出寒山") < recent.indexOf("雾城疑案"));
        assertTrue(recent.contains("雾城疑案 第25集"));

        // resume: the chapter and the position it had
        AccountTest.click(root(), "雾城疑案");
        assertTrue(AppHost.until(() -> pageView().findViewById(R.id.seekbar_play_progress) != null
                && "雾城疑案 第25集".equals(KwTsApi.getPlayHelper().getCurChapter().mName), 5000));
        // The resume must restore the position as well as the chapter.
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getProgress() >= 44000, 3000));

        // delete the book not playing now
        KwFragmentController.getInstance().popFragment();
        AppHost.idle(300);
        deleteRow("剑出寒山");
        assertFalse(page().contains("剑出寒山"));
        // The delete removes the record from the recent manager too, not only from the screen.
        assertTrue(KwTsApi.getRecentMgr().getRecent().stream().noneMatch(r -> "剑出寒山".equals(r.mName)));
    }

    @Test
    public void recentIsSyncedWithTheCloudWhileLoggedIn() {
        start();
        AccountTest.click(root(), "我的");
        AccountTest.click(root(), "登录");
        AccountTest.loginByPassword(ShadowDialog.getLatestDialog(), "commuter", "secret");
        String uid = KwTsApi.getTsUserInfo().getUserId();
        play(1, 0);
        backToMain();
        play(0, 0);
        backToMain();
        // append: both books reached the cloud
        assertTrue(AppHost.until(() -> host.server.cloudRecents(uid).containsAll(Arrays.asList(1001L, 1005L)), 5000));

        // logged out, a delete stays on this device
        AccountTest.click(root(), "commuter");
        AccountTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        AccountTest.click(root(), "最近播放");
        // Deleted only on this device, so the next login brings the record back from the cloud.
        deleteRow("剑出寒山");
        assertFalse(page().contains("剑出寒山"));
        KwFragmentController.getInstance().popFragment();

        // query: logging in again brings the cloud's records back
        AccountTest.click(root(), "登录");
        AccountTest.loginByPassword(ShadowDialog.getLatestDialog(), "commuter", "secret");
        AccountTest.click(root(), "最近播放");
        assertTrue(AppHost.until(() -> page().contains("剑出寒山"), 3000));

        // delete, logged in, in the batch page: it leaves the cloud too
        pageView().findViewById(R.id.linear_selcet_down).performClick();
        AppHost.idle(300);
        AccountTest.click(pageView(), "剑出寒山");
        AccountTest.click(pageView(), "删除");
        AccountTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertFalse(page().contains("剑出寒山"));
        // The logged-in delete also reaches the cloud, and the other book stays there.
        assertTrue(AppHost.until(() -> !host.server.cloudRecents(uid).contains(1005L), 3000));
        assertTrue(host.server.cloudRecents(uid).contains(1001L));
    }

    private void backToMain() {
        // Pops pages one at a time, idling 100 ms between pops, until only the main page is left.
        while (KwFragmentController.getInstance().getTopFragment() != null) {
            KwFragmentController.getInstance().popFragment();
            AppHost.idle(100);
        }
    }

    /** Taps the delete icon of the recent list's row showing the book, then confirms. */
    private void deleteRow(String book) {
        // Scans the bound rows by adapter position, and throws AssertionError when none shows the
        // book.
        RecyclerView list = pageView().findViewById(R.id.rv_content);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (AppHost.visibleTexts(row).contains(book)) {
                row.findViewById(R.id.delete_book).performClick();
                AppHost.idle(300);
                AccountTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
                return;
            }
        }
        throw new AssertionError("no row shows " + book);
    }

    /** Opens the recommended book at bookPosition and clicks the chapter row; it plays. */
    private void play(int bookPosition, int row) {
        // Reads the list from the main activity's window, which holds the recommendation list even
        // while another page is open.
        RecyclerView recommend = main.get().findViewById(R.id.rv_content);
        recommend.findViewHolderForAdapterPosition(bookPosition).itemView.performClick();
        // Waits until the chapter list has more than row items; for row 24 that means at least 25.
        assertTrue(AppHost.until(() -> pageView().findViewById(R.id.rv_playlist) != null
                && ((RecyclerView) pageView().findViewById(R.id.rv_playlist)).getAdapter().getItemCount() > row, 5000));
        RecyclerView chapters = pageView().findViewById(R.id.rv_playlist);
        // Scrolling first makes sure the row has a bound view holder before it is clicked.
        chapters.scrollToPosition(row);
        AppHost.idle(100);
        chapters.findViewHolderForAdapterPosition(row).itemView.performClick();
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PLAYING
                && pageView().findViewById(R.id.seekbar_play_progress) != null, 5000));
    }

    /** Drags the play page's progress bar to the given share of its length. */
    private void seekTo(float share) {
        SeekBar bar = pageView().findViewById(R.id.seekbar_play_progress);
        assertTrue(AppHost.until(() -> bar.getMax() > 0, 3000));
        long t = SystemClock.uptimeMillis();
        // The target x lies inside the padding. For example, with width 1000, 20 px of padding on
        // each side and share 0.5, x = 20 + 0.5 × 960 = 500.
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        // Pressing 30 px left of the target and then moving to it makes this a drag rather than a
        // tap; the events are timed 20 ms apart.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 30, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    private List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty list when no dialog is showing, so callers can test contains without a
        // null check.
        return d != null && d.isShowing() ? AppHost.visibleTexts(d.getWindow().getDecorView()) : Arrays.<String>asList();
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Reads the text from the toast's own layout; returns null when no toast has been shown.
        return t == null ? null : String.valueOf(((TextView) t.getView().findViewById(R.id.tv_toast_tips)).getText());
    }

    private boolean requested(String part) {
        return host.server.requests().stream().anyMatch(r -> r.contains(part));
    }

    private View root() {
        return main.get().getWindow().getDecorView();
    }

    /** The view of the page on top (the main page when no other is open). */
    private View pageView() {
        Fragment top = KwFragmentController.getInstance().getTopFragment();
        // Falls back to the main window when no page is on top or its view is not created yet.
        return top == null || top.getView() == null ? root() : top.getView();
    }

    private List<String> page() {
        return AppHost.visibleTexts(pageView());
    }

    private void start() {
        main = host.launch(AppHost.launcherIntent());
        View skip = root().findViewById(R.id.btn_jump);
        // The guide is skipped only when it is shown, so start works whether or not this launch is
        // the first start.
        if (skip != null && skip.isShown()) {
            skip.performClick();
            AppHost.idle(500);
        }
    }
}
