/*
 * Drives the home screen's 排行, 新闻 and 分类 tabs in a Robolectric-hosted app, tapping labels and
 * checking which catalogue books appear and in what order. setUp leaves each test on the main
 * activity past the guide. Each test then clicks a tab label and finds that tab's fragment view
 * with pageOf, then the shown page of its inner ViewPager with currentPage. The category pages are
 * pushed onto KwFragmentController, so they are read from its top fragment instead. Lists fill
 * from host.server after each tap, so checks go through eventually or AppHost.until rather than
 * asserting at once.
 */
package cn.zenrevik.tingshucar;

import static cn.zenrevik.tingshucar.HomeTest.click;
import static cn.zenrevik.tingshucar.HomeTest.eventually;
import static cn.zenrevik.tingshucar.HomeTest.findText;
import static cn.zenrevik.tingshucar.HomeTest.itemOf;
import static cn.zenrevik.tingshucar.HomeTest.listOf;
import static cn.zenrevik.tingshucar.HomeTest.openDetail;
import static cn.zenrevik.tingshucar.HomeTest.pageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cn.zenrevik.tingshucar.ui.fragment.KwFragmentController;
import cn.zenrevik.tingshucar.ui.fragment.MainClasstifyFragment;
import cn.zenrevik.tingshucar.ui.fragment.MainNewsFragment;
import cn.zenrevik.tingshucar.ui.fragment.MainRankingFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Rankings, audio news, categories with filter and sort. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BrowseTest {
    /**
     * The rule owns the app host and its fake server: tests read the server's logged request
     * strings, and stop and restart it.
     */
    @Rule
    public final AppHost host = new AppHost();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = HomeTest.startPastGuide(host);
    }

    @Test
    public void rankingsShowTheChosenTabsBooksAndOpenTheDetail() {
        click(findText(activity.getWindow().getDecorView(), "排行"));
        View ranking = pageOf(activity, MainRankingFragment.class);
        click(findText(ranking, "新书榜"));
        // The page view is captured once; eventually keeps re-reading its titles until they match
        // the server's order for the 新书榜 tab, since the list only fills after the tap.
        View list = currentPage(ranking);
        eventually(listOf("五分钟财经", "剑出寒山", "晚风与你", "雾城疑案", "星际归途"), () -> books(list));
        openDetail(list, "晚风与你");
    }

    @Test
    public void newsShowsACategorysBooksAndOpensTheDetail() {
        click(findText(activity.getWindow().getDecorView(), "新闻"));
        View news = pageOf(activity, MainNewsFragment.class);
        click(findText(news, "人文"));
        View list = currentPage(news);
        eventually(listOf("大明王朝往事", "隋唐演义评书", "城南旧事新编"), () -> books(list));
        openDetail(list, "城南旧事新编");
    }

    @Test
    public void aSortAndAFilterChangeTheCategorysList() {
        click(findText(activity.getWindow().getDecorView(), "分类"));
        // itemOf turns the found label into its clickable row, which pushes a category page; that
        // page is read as the controller's top fragment, not through pageOf.
        click(itemOf(findText(currentPage(pageOf(activity, MainClasstifyFragment.class)), "悬疑推理")));
        View content = KwFragmentController.getInstance().getTopFragment().getView();
        eventually(listOf("雾城疑案", "长夜追踪", "星际归途"), () -> books(currentPage(content)));
        click(findText(content, "最新"));
        // The sort 最新 keeps the same three books but moves 长夜追踪 from second to last.
        eventually(listOf("雾城疑案", "星际归途", "长夜追踪"), () -> books(currentPage(content)));
        filter(content, "连载");
        // Adding the filter 连载 drops 长夜追踪, leaving two books in the 最新 order.
        eventually(listOf("雾城疑案", "星际归途"), () -> books(currentPage(content)));
        openDetail(currentPage(content), "星际归途");
    }

    @Test
    public void aCategoryListLoadsItsNextPageWhenScrolledToTheEnd() {
        click(findText(activity.getWindow().getDecorView(), "分类"));
        View classify = pageOf(activity, MainClasstifyFragment.class);
        click(findText(classify, "少儿"));
        click(itemOf(findText(currentPage(classify), "童话")));
        View page = currentPage(KwFragmentController.getInstance().getTopFragment().getView());
        RecyclerView list = page.findViewById(R.id.recycle_view);
        // The first page holds twenty rows, positions 0 to 19, so scrolling to 19 reaches its end
        // and asks for the next page.
        eventually(20, () -> list.getAdapter().getItemCount());
        scrollTo(list, 19);
        // The next page brings one book, making 21 rows; being shorter than twenty, it is treated
        // as the last page.
        assertTrue(AppHost.until(() -> list.getAdapter().getItemCount() == 21, 5000));
        scrollTo(list, 20);
        assertTrue(findText(page, "森林童话第二十一集") != null);
        // a page shorter than twenty was the last one: the end of the list asks no more
        scrollTo(list, 0);
        scrollTo(list, 20);
        // Exactly two requests for this category, sort and empty filter: the first page and the
        // second. The extra scroll to the end after the short page must add no third request.
        assertEquals(2, host.server.requests().stream().filter(r -> r.contains("classifyId=41&filterType=&sortType=1&")).count());
    }

    @Test
    public void aFilterWithNoBooksShowsNoDataAndAFailedPageRetriesOnATap() throws Exception {
        click(findText(activity.getWindow().getDecorView(), "分类"));
        click(itemOf(findText(currentPage(pageOf(activity, MainClasstifyFragment.class)), "悬疑推理")));
        View content = KwFragmentController.getInstance().getTopFragment().getView();
        // 完结 with 免费 leaves no book, so the page must fall back to the no-data tip.
        filter(content, "完结", "免费");
        // only the empty state is left on the page: no row of the earlier list stays behind it
        eventually(listOf(activity.getString(R.string.nodata_error_tip)), () -> AppHost.visibleTexts(currentPage(content)));

        // The port is read from the http.proxyPort system property before stopping, so that start
        // brings the server back on the port the app's connections go through.
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        host.server.stop();
        // Picking 免费 again clears it, leaving only 完结, so this request goes to the stopped server
        // and fails.
        filter(content, "免费");
        eventually(listOf(activity.getString(R.string.network_error_tip)), () -> AppHost.visibleTexts(currentPage(content)));
        host.server.start(port);
        // A tap on the state view that shows the error retries the current filter against the
        // restarted server, which answers with 长夜追踪 alone.
        click(content.findViewById(R.id.layout_state));
        eventually(listOf("长夜追踪"), () -> books(currentPage(content)));
    }

    @Test
    public void aFilterOfTheSixthGroupIsAskedFor() {
        click(findText(activity.getWindow().getDecorView(), "分类"));
        click(itemOf(findText(currentPage(pageOf(activity, MainClasstifyFragment.class)), "悬疑推理")));
        View content = KwFragmentController.getInstance().getTopFragment().getView();
        // The filter groups are rows of a RecyclerView in the dialog; position 5 is scrolled to
        // and given 300 ms so its row is laid out before findText looks for 高清.
        click(content.findViewById(R.id.ll_screen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RecyclerView) dialog.findViewById(R.id.recycle_view)).scrollToPosition(5);
        AppHost.idle(300);
        click(findText(dialog.getWindow().getDecorView(), "高清"));
        click(dialog.findViewById(R.id.text_sure));
        // The check is on the request itself: it must carry filterType=602 within 3000 ms; the
        // page then shows the no-data tip.
        assertTrue(AppHost.until(() -> host.server.requests().stream().anyMatch(r -> r.contains("filterType=602&")), 3000));
        eventually(listOf(activity.getString(R.string.nodata_error_tip)), () -> AppHost.visibleTexts(currentPage(content)));
    }

    @Test
    public void aFilterChosenWhileTheLastOneLoadsShowsOnlyItsOwnBooks() {
        click(findText(activity.getWindow().getDecorView(), "分类"));
        click(itemOf(findText(currentPage(pageOf(activity, MainClasstifyFragment.class)), "悬疑推理")));
        View content = KwFragmentController.getInstance().getTopFragment().getView();
        eventually(listOf("雾城疑案", "长夜追踪", "星际归途"), () -> books(currentPage(content)));
        click(content.findViewById(R.id.ll_screen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View sure = dialog.findViewById(R.id.text_sure);
        // the second choice comes before the first one's answer is handled
        findText(dialog.getWindow().getDecorView(), "连载").performClick();
        sure.performClick();
        findText(dialog.getWindow().getDecorView(), "完结").performClick();
        sure.performClick();
        // After a fixed wait both answers have arrived; the page must show only the second
        // choice's result, not the first answer's rows or a mix of both.
        AppHost.idle(1500);
        assertEquals(listOf("长夜追踪"), books(currentPage(content)));
    }

    /** Scrolls the list as a finger does, so that it comes to rest at the position. */
    private static void scrollTo(RecyclerView list, int position) {
        // smoothScrollToPosition animates, so the 800 ms wait after it is what lets the scroll end
        // before the caller checks the list or its requests.
        list.smoothScrollToPosition(position);
        AppHost.idle(800);
    }

    /** Picks the given filter labels in the filter dialog (a picked one again clears it) and applies them. */
    private static void filter(View content, String... labels) {
        // ShadowDialog.getLatestDialog returns the dialog this click just opened, so labels are
        // searched in that dialog's window, not on the page.
        click(content.findViewById(R.id.ll_screen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (String label : labels) {
            click(findText(dialog.getWindow().getDecorView(), label));
        }
        click(dialog.findViewById(R.id.text_sure));
    }

    // --- helpers -------------------------------------------------------------------------------

    /** The names of the catalogue's books shown under a view, in order. */
    private static List<String> books(View root) {
        // Only these known titles pass; headers, tabs and counts are dropped. The loop keeps
        // visibleTexts' order and keeps duplicates, and a title missing from this list is never
        // reported.
        List<String> names = listOf("雾城疑案", "长夜追踪", "晚风与你", "城南旧事新编", "剑出寒山", "隋唐演义评书",
                "相声小段集", "大明王朝往事", "五分钟财经", "星际归途");
        List<String> out = new ArrayList<>();
        for (String t : AppHost.visibleTexts(root)) {
            if (names.contains(t)) {
                out.add(t);
            }
        }
        return out;
    }

    /** The view of the page that the first ViewPager under root shows. */
    static View currentPage(View root) {
        ViewPager pager = pager(root);
        // getItem is taken as the fragment on screen, so the adapter must return the fragment it
        // placed, or getView gives null; a root with no ViewPager makes pager return null and this
        // line throw NullPointerException.
        Fragment f = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return f.getView();
    }

    /**
     * Depth-first search in child order: root itself counts, the first ViewPager met wins, and
     * null means the tree holds none.
     */
    private static ViewPager pager(View v) {
        if (v instanceof ViewPager) {
            return (ViewPager) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ViewPager p = pager(((ViewGroup) v).getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
