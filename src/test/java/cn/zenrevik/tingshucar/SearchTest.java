/*
 * Robolectric UI tests that drive the search flow of MainActivity on a 1280x720 landscape
 * configuration, with the AppHost rule launching activities and serving content. Each test first
 * calls openMain, through openSearchPage or voiceSearch, which sets the shared main controller.
 * After that, page() resolves the fragment on top of KwFragmentController at each call, falling
 * back to the activity's decor view. The list, text and click helpers all search that view tree,
 * so they always act on whichever page is current. Waits poll through AppHost.until with a
 * timeout, because loading and page changes happen after the calls that start them.
 */
package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrevik.tskit.playcontrol.PlayHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import stubs.server.ContentServer;

import cn.zenrevik.base.util.SearchHistoryUtils;
import cn.zenrevik.tingshucar.ui.adapter.ArtistDetailItemAdapter;
import cn.zenrevik.tingshucar.ui.adapter.SearchAlbumItemAdapter;
import cn.zenrevik.tingshucar.ui.adapter.SearchArtistItemAdapter;
import cn.zenrevik.tingshucar.ui.fragment.ArtistDetailFragment;
import cn.zenrevik.tingshucar.ui.fragment.BaseKuwoFragment;
import cn.zenrevik.tingshucar.ui.fragment.KwFragmentController;
import cn.zenrevik.tingshucar.ui.fragment.NovelDetailFragment;
import cn.zenrevik.tingshucar.ui.fragment.SearchFragment;
import cn.zenrevik.tingshucar.ui.fragment.SearchResultFragment;

/** Search: hot words, history, album and artist results, artist detail, voice search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SearchTest {
    /**
     * Launches the activities and owns the content server; the failure test replaces host.server
     * with a new one.
     */
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Set by openMain; page() falls back to its decor view, and voiceSearch hands it the forwarded
     * intent.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void searchPageShowsHotWordsKeepsHistoryAndRefusesAnEmptyKeyword() {
        openSearchPage();
        // Clears the history first, so the later history check sees only the keywords entered in
        // this test.
        clickText("清空");
        assertTrue(AppHost.until(() -> texts().containsAll(
                List.of("雾城疑案", "评书", "相声", "财经", "剑出寒山", "周文远")), 5000));

        // An empty keyword is refused with a toast and the search page stays on top.
        typeAndSearch("");
        assertEquals("请输入关键字", lastToast());
        assertTrue(top() instanceof SearchFragment);

        // Both a typed keyword and a tapped hot word are recorded, so history later reads newest
        // first: the hot word, then "长夜".
        search("长夜");
        page().findViewById(R.id.iv_back).performClick();
        AppHost.idle(300);
        clickText("雾城疑案");
        assertTrue(AppHost.until(() -> texts().contains("一座常年起雾的小城里，接连发生的怪事。"), 5000));
        page().findViewById(R.id.iv_back).performClick();
        AppHost.idle(300);
        assertEquals(List.of("雾城疑案", "长夜"), history());

        clickText("清空");
        AppHost.idle(300);
        assertEquals(List.of(), history());
    }

    @Test
    public void aKeywordFindsAlbumsAndArtistsAndAnAlbumOpensItsDetail() {
        openSearchPage();
        search("周文远");
        // The polling also covers the moment before the result lists exist, when adapterSize
        // returns -1.
        assertTrue(AppHost.until(() -> albums() == 3 && artists() == 1, 5000));
        assertTrue(texts().containsAll(List.of("雾城疑案", "长夜追踪", "五分钟财经", "共120集")));

        clickText("长夜追踪");
        assertTrue(AppHost.until(() -> top() instanceof NovelDetailFragment
                && texts().contains("长夜追踪 第1集"), 5000));
    }

    @Test
    public void resultsAndAnArtistsBooksLoadPageByPage() {
        openSearchPage();
        search("夏知秋");
        // The first page holds 10 albums; scrolling to the end loads the next page, which adds 2
        // for 12.
        assertTrue(AppHost.until(() -> albums() == 10, 5000));
        scrollToEnd(list(SearchAlbumItemAdapter.class));
        assertTrue(AppHost.until(() -> albums() == 12, 5000));

        clickText("主播");
        AppHost.idle(300);
        // The row is clicked through its view holder, which exists only after layout, hence the
        // idle after switching tabs.
        list(SearchArtistItemAdapter.class).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(AppHost.until(() -> top() instanceof ArtistDetailFragment
                && list(ArtistDetailItemAdapter.class).getAdapter().getItemCount() == 10, 5000));
        assertTrue(texts().containsAll(List.of("夏知秋", "童谣夜读第一册")));
        scrollToEnd(list(ArtistDetailItemAdapter.class));
        assertTrue(AppHost.until(() -> list(ArtistDetailItemAdapter.class).getAdapter().getItemCount() == 12, 5000));
        // A second scroll after the next page arrives brings the new last row, "童谣夜读第十二册", into
        // view so its text can be found.
        scrollToEnd(list(ArtistDetailItemAdapter.class));
        assertTrue(texts().contains("童谣夜读第十二册"));
    }

    @Test
    public void voiceSearchOpensTheResultsAndPlaysTheFirstAlbumOnce() {
        // The extra key decides the kind of search; this album search opens the album tab and
        // auto-plays the first album, id 1011.
        voiceSearch("name", "夏知秋");
        assertTrue(AppHost.until(() -> top() instanceof SearchResultFragment && albums() == 10, 5000));
        assertTrue(AppHost.until(() -> playing() == 1011, 5000));
        assertTrue(AppHost.until(() -> AppHost.visibleTexts(main.get().getWindow().getDecorView())
                .contains("童谣夜读第一册 第1集"), 5000));
        // loading the next page of results does not start its first album
        scrollToEnd(list(SearchAlbumItemAdapter.class));
        assertTrue(AppHost.until(() -> albums() == 12, 5000));
        // The extra second gives a late play request time to happen, so the unchanged id shows
        // that the next page started nothing.
        AppHost.idle(1000);
        assertEquals(1011, playing());
    }

    @Test
    public void voiceSearchForAnArtistOpensTheArtistTabAndPlaysItsFirstBook() {
        voiceSearch("auther", "马德山");
        assertTrue(AppHost.until(() -> top() instanceof SearchResultFragment && artists() == 1, 5000));
        // Index 1 of the result pager is the artist tab, chosen by the "auther" extra.
        assertEquals(1, ((android.support.v4.view.ViewPager) page().findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(AppHost.until(() -> playing() == 1005, 5000));
    }

    @Test
    public void aKeywordWithNoMatchShowsTheEmptyStateAndTheSameKeywordIsRefused() {
        openSearchPage();
        search("没有这本书");
        assertTrue(AppHost.until(() -> texts().contains("暂无数据") && albums() == 0 && artists() == 0, 5000));
        // The fragment instance is kept so that assertSame can show the padded repeat of the
        // keyword opened no new page.
        BaseKuwoFragment first = top();
        typeAndSearch(" 没有这本书 ");
        assertEquals("请更换关键字", lastToast());
        assertSame(first, top());

        // a new keyword replaces the results page: back leads to the search page
        search("苏青");
        // A different fragment instance on top shows the old results page was replaced, not
        // stacked, so one back press reaches SearchFragment.
        assertTrue(AppHost.until(() -> top() != first && albums() == 2, 5000));
        page().findViewById(R.id.iv_back).performClick();
        AppHost.idle(300);
        assertTrue(top() instanceof SearchFragment);
    }

    @Test
    public void failedPagesShowTheNetworkErrorOrKeepTheListAndATapRetries() throws Exception {
        openSearchPage();
        search("朗读者");
        clickText("主播");
        assertTrue(AppHost.until(() -> artists() == 10, 5000));
        // The port is read before stopping the server, so the restarted server can listen where
        // the app still sends its requests.
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        host.server.stop();
        // a later page that fails leaves the list as it was, without the loading dialog
        scrollToEnd(list(SearchArtistItemAdapter.class));
        // The longer timeout leaves room for the failing request to give up before the loading
        // dialog is checked.
        assertTrue(AppHost.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
        assertEquals(10, artists());

        // a first page that fails shows the network error; a tap on it retries
        search("周文远");
        assertTrue(AppHost.until(() -> texts().contains("网络连接失败，点击重试"), 10000));
        // A fresh server from the same catalogue file, started on the saved port, lets the retry
        // tap succeed with the 3 albums.
        host.server = new ContentServer(new File("stubs/server/catalogue.json"));
        host.server.start(port);
        clickText("网络连接失败，点击重试");
        assertTrue(AppHost.until(() -> albums() == 3, 5000));
    }

    @Test
    public void historyKeepsTheTenNewestKeywordsOnceEach() {
        // Worked trace: adding 词1..词11 keeps only ten, dropping the oldest, 词1. Re-adding 词5 moves
        // it to the front instead of duplicating it, so the list stays at ten.
        SearchHistoryUtils.clean();
        for (int i = 1; i <= 11; i++) {
            SearchHistoryUtils.add("词" + i);
        }
        SearchHistoryUtils.add("词5");
        assertEquals(List.of("词5", "词11", "词10", "词9", "词8", "词7", "词6", "词4", "词3", "词2"),
                SearchHistoryUtils.getHistoryList());
    }

    // --- helpers -------------------------------------------------------------------------------

    private void openMain() {
        // The first-start guide may or may not show, so its skip button is pressed only when it is
        // shown.
        main = host.launch(AppHost.launcherIntent());
        View skip = main.get().findViewById(R.id.btn_jump);
        if (skip != null && skip.isShown()) {
            skip.performClick();
            AppHost.idle(500);
        }
    }

    private void openSearchPage() {
        openMain();
        // a tap within 500 ms of the last one on the main page is dropped: tap again
        assertTrue(AppHost.until(() -> {
            page().findViewById(R.id.iv_search).performClick();
            return top() instanceof SearchFragment;
        }, 3000));
    }

    /**
     * The voice assistant's SEARCH_MUSIC launch action, with auto-play, sent to the running app:
     * the launcher activity hands it on to the main activity.
     */
    private void voiceSearch(String key, String value) {
        // The intent goes to WelcomeActivity, and waitForStart returns the intent it starts next.
        // That intent is delivered to the running main activity between pause and resume.
        openMain();
        Intent voice = new Intent("cn.zenrevik.tingshucar.action.SEARCH_MUSIC");
        voice.setClassName(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
        voice.putExtra(key, value);
        voice.putExtra("autoPlay", true);
        Intent next = AppHost.waitForStart(Robolectric.buildActivity(WelcomeActivity.class, voice).setup().get(), 10000);
        main.pause();
        main.newIntent(next);
        main.resume();
    }

    /** The id of the book the player holds, or 0. */
    private static long playing() {
        // A null current book gives 0, so a polling check can wait for a specific id.
        return PlayHelper.getInstance().getCurBook() == null ? 0 : PlayHelper.getInstance().getCurBook().mBookId;
    }

    /** Types the keyword into the search box and presses the search button. */
    private void search(String keyword) {
        typeAndSearch(keyword);
        // Refused keywords never reach a results page, so those tests call typeAndSearch instead
        // of waiting here.
        assertTrue(AppHost.until(() -> top() instanceof SearchResultFragment, 3000));
    }

    private void typeAndSearch(String keyword) {
        ((EditText) page().findViewById(R.id.et_keywords)).setText(keyword);
        page().findViewById(R.id.iv_search).performClick();
        AppHost.idle(300);
    }

    private List<String> history() {
        // Reads the history rows in on-screen order, so the test can compare the exact
        // newest-first sequence.
        return AppHost.visibleTexts(page().findViewById(R.id.rv_search_history));
    }

    private BaseKuwoFragment top() {
        // Null while only the main page shows; callers check for that.
        return KwFragmentController.getInstance().getTopFragment();
    }

    /** The top page, or the main page when no page is above it. */
    private View page() {
        return top() == null ? main.get().getWindow().getDecorView() : top().getView();
    }

    private List<String> texts() {
        return AppHost.visibleTexts(page());
    }

    /** The list of the top page whose adapter is of the given class. */
    private RecyclerView list(Class<?> adapter) {
        // Takes the first matching list in a depth-first walk of the current page.
        return findList(page(), adapter);
    }

    private int albums() {
        return adapterSize(SearchAlbumItemAdapter.class);
    }

    private int artists() {
        return adapterSize(SearchArtistItemAdapter.class);
    }

    private int adapterSize(Class<?> adapter) {
        RecyclerView rv = list(adapter);
        // -1 means no such list is in the tree yet, which differs from 0, an empty list as in the
        // no-match test.
        return rv == null ? -1 : rv.getAdapter().getItemCount();
    }

    private static RecyclerView findList(View v, Class<?> adapter) {
        // isInstance is false for a null adapter, so a list without one is passed over.
        if (v instanceof RecyclerView && adapter.isInstance(((RecyclerView) v).getAdapter())) {
            return (RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView f = findList(((ViewGroup) v).getChildAt(i), adapter);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Scrolls a list to its last item as a user's fling does, ending in the idle state. */
    private static void scrollToEnd(RecyclerView rv) {
        rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
        // The idle lets the smooth scroll finish and the list's scroll handling run before the
        // caller checks the item count.
        AppHost.idle(600);
    }

    /** Clicks the visible text, or the list row or label that holds it. */
    private void clickText(String text) {
        View v = AppHost.findText(page(), text);
        assertNotNull(text + " not shown in " + texts(), v);
        // Climbs from the text view to the nearest ancestor with a click listener. If none has
        // one, the click lands on the root view.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppHost.idle(300);
    }


    private static String lastToast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        // Reads the text view in the toast's own layout; the result is null when no toast has been
        // shown.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.tv_toast_tips)).getText().toString();
    }
}
