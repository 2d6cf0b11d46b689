/*
 * A single Robolectric test walks the app's screens and dialogs in a fixed order, checking that
 * each one opens and shows content. Tabs are switched on the main pager. Pages are opened by
 * tapping text and left with back(), which pops the fragment stack so the tab content is found
 * again. Each wait goes through until, which polls for up to 5 seconds and fails with the texts
 * visible on the current page. page() picks the top fragment's view, or the activity's decor view
 * when no fragment is on top.
 */
package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;
import cn.zenrevik.tingshucar.ui.fragment.BaseKuwoFragment;
import cn.zenrevik.tingshucar.ui.fragment.KwFragmentController;

/**
 * Each screen and dialog built on the shared views (refresh layout, load view, seek bar,
 * tab indicator, labels, round image, clear edit text, icon font, list adapters) opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SharedViewsTest {
    /**
     * Launches the activities for the test.
     */
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Set at the start of the test; page() and tab() read it.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void everyScreenAndDialogOnTheSharedViewsOpens() {
        // The guide's skip button is pressed only when shown. The test then waits for the "my" tab
        // title as the sign that the main page has been laid out.
        main = host.launch(AppHost.launcherIntent());
        View skip = main.get().findViewById(R.id.btn_jump);
        if (skip != null && skip.isShown()) {
            skip.performClick();
        }
        until("main page", () -> main.get().findViewById(R.id.tv_main_title_my) != null);
        // the five tabs: indicator tabs, round covers, labels, icon font
        tab(R.id.tv_main_title_ranking, 1, "隋唐演义评书");
        tab(R.id.tv_main_title_news, 2, "五分钟财经");
        tab(R.id.tv_main_title_classify, 3, "悬疑推理");
        // Opening a category pushes a page that back() must pop before the next tab can be used.
        clickText("悬疑推理");
        shows("classify content with filter", "雾城疑案");
        back();
        tab(R.id.tv_main_title_my, 4, "会员中心");
        clickText("会员中心");
        shows("vip centre", "会员中心");
        back();
        clickText("下载");
        shows("downloads", "已下载");
        back();
        // These dialogs open from the "my" tab. The subscribe and image dialogs are opened
        // directly through DialogUtils, not by a tap.
        dialog("phone-app QR", () -> clickText("下载手机版"));
        dialog("login", () -> clickText("登录"));
        dialog("preferences", () -> clickText("内容偏好"));
        dialog("confirm", () -> clickText("清除缓存"));
        dialog("subscribe", () -> DialogUtils.showSubscribeDialog(main.get()));
        dialog("image", () -> DialogUtils.showImageDialog("http://img.audioapp.example/img/ad.png"));

        // Returns to the first tab so a book can be opened and its detail and playing pages
        // reached.
        tab(R.id.tv_main_title_recomment, 0, "雾城疑案");
        clickText("雾城疑案");
        shows("book detail", "雾城疑案 第1集");
        // The book detail page's dialogs open from its buttons, found by id in the top fragment.
        dialog("book info", () -> page().findViewById(R.id.iv_info).performClick());
        dialog("chapter range", () -> page().findViewById(R.id.linear_selcet).performClick());
        dialog("download", () -> page().findViewById(R.id.linear_selcet_down).performClick());
        clickText("雾城疑案 第1集");
        shows("now playing", "雾城疑案 第1集");
        dialog("speed", () -> page().findViewById(R.id.play_times_speed_tv).performClick());
        dialog("play settings", () -> page().findViewById(R.id.play_set).performClick());
    }

    // --- helpers -------------------------------------------------------------------------------

    private View page() {
        // Null when only the main page shows.
        BaseKuwoFragment top = KwFragmentController.getInstance().getTopFragment();
        return top == null ? main.get().getWindow().getDecorView() : top.getView();
    }

    /** Taps the tab title (again if the page drops a tap within 500 ms) until its page shows. */
    private void tab(int id, int index, String expected) {
        ViewPager pages = main.get().findViewById(R.id.vp_content);
        // The click sits inside the polled condition, so a tap the page drops is repeated until
        // the pager reaches the index.
        until("tab " + index, () -> {
            main.get().findViewById(id).performClick();
            return pages.getCurrentItem() == index;
        });
        shows("tab " + expected, expected);
    }

    private void shows(String what, String text) {
        until(what + " shows " + text, () -> AppHost.visibleTexts(page()).contains(text));
    }

    private void back() {
        KwFragmentController.getInstance().popFragment();
        AppHost.idle(200);
    }

    /** Runs the action and checks that a dialog with some text is showing, then closes it. */
    private void dialog(String what, Runnable action) {
        // Remembers the latest dialog, so only a different instance that is showing counts as the
        // new one.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        until(what + " dialog", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        AppHost.idle(300);
        View content = d.getWindow().getDecorView();
        // A dialog passes with any visible text or any shown image with a drawable, which covers
        // picture-only dialogs such as the image one.
        assertTrue(what + " dialog is empty", AppHost.visibleTexts(content).size() > 0 || hasImage(content));
        d.dismiss();
        AppHost.idle(100);
    }

    private static boolean hasImage(View v) {
        // A hidden view and its whole subtree count as no image.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasImage(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void clickText(String text) {
        // Waits for the text to appear, then looks it up again to get the view.
        until(text + " shown", () -> AppHost.findText(page(), text) != null);
        View v = AppHost.findText(page(), text);
        // Climbs to the nearest ancestor with a click listener, as rows and labels take the click
        // and not the inner text view.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppHost.idle(300);
    }

    private void until(String what, BooleanSupplier condition) {
        // The failure message lists the current page's visible texts to show what was on screen
        // instead.
        assertTrue(what + " in " + AppHost.visibleTexts(page()), AppHost.until(condition, 5000));
    }

}
