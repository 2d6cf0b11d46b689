/*
 * Robolectric tests of the home page, the first-start preference guide, the "content preferences"
 * dialog, the error states and the request cache, driven through the AppHost rule, whose server
 * records every request path. Each test launches MainActivity from the launcher intent, acts
 * through the static helpers at the end, and then asserts on visible texts or on how many requests
 * reached the server. Most helpers poll with AppHost.until for up to 5 s and then assert, so a
 * slow page fails with the last value it showed. The non-private helpers are also used by the
 * other test classes in this package.
 */
package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.imageloader.glide.KwDataFetcher;
import cn.zenrevik.tingshucar.ui.fragment.KwFragmentController;
import cn.zenrevik.tingshucar.ui.fragment.MainHobbyFragment;
import cn.zenrevik.tingshucar.ui.fragment.MainMyFragment;
import cn.zenrevik.tingshucar.ui.fragment.MainRecommendFragment;
import cn.zenrevik.tingshucar.ui.fragment.NovelDetailFragment;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.zenrevik.tskit.cache.CacheMgr;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** Home recommendations, the preference guide and "change preferences", the error state and cache. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HomeTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void homeListShowsTheServersBooksWithCoversAndOpensTheDetail() {
        // eventually(0, ...) waits until this title is at index 0 of the visible texts, meaning it
        // is the first book; indexOf gives -1 while it is absent.
        MainActivity activity = startPastGuide(host);
        View page = pageOf(activity, MainRecommendFragment.class);
        eventually(0, () -> AppHost.visibleTexts(page).indexOf("雾城疑案"));
        assertTrue(AppHost.visibleTexts(page).contains("星际归途"));
        // itemOf climbs from the title's TextView to its list row, so the cover is looked up
        // inside that row only.
        View item = itemOf(findText(page, "剑出寒山"));
        ImageView cover = item.findViewById(R.id.iv_item_cover);
        // The cover counts as loaded once the ImageView holds a BitmapDrawable, which is not the
        // case while a placeholder is shown.
        eventually(true, () -> cover.getDrawable() instanceof BitmapDrawable);
        openDetail(page, "剑出寒山");
    }

    @Test
    public void aCoverFromAHostThatNeverAnswersFailsOnceTheTimeoutPasses() throws Exception {
        // Port 0 picks a free port and the backlog is 1. The socket is never accepted from, so a
        // connection to it opens but nothing is ever sent back, and only a read timeout can end
        // the load.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            KwDataFetcher fetcher = new KwDataFetcher(new GlideUrl("http://127.0.0.1:" + silent.getLocalPort() + "/cover.png"));
            AtomicReference<Exception> failure = new AtomicReference<>();
            // loadData runs on its own thread so that the test thread can bound the wait with join
            // instead of blocking for as long as the fetcher does.
            Thread loader = new Thread(() -> fetcher.loadData(Priority.NORMAL, new DataFetcher.DataCallback<InputStream>() {
                @Override
                public void onDataReady(InputStream data) {
                }

                @Override
                public void onLoadFailed(Exception e) {
                    failure.set(e);
                }
            }));
            // Daemon, so a load that never ends cannot keep the JVM running after the test.
            loader.setDaemon(true);
            loader.start();
            // The 20 s join is an upper bound. The assertion below passes only if the fetcher
            // reported a SocketTimeoutException within it, and its message prints the failure, or
            // "null" if none came.
            loader.join(20000);
            assertTrue(String.valueOf(failure.get()), failure.get() instanceof SocketTimeoutException);
        }
    }

    @Test
    public void theGuidePostsTheChosenTagsAndMovesToTheMainPage() {
        // Launched without startPastGuide, so the first-start guide is shown and its
        // MainHobbyFragment is searched for.
        MainActivity activity = host.launch(AppHost.launcherIntent()).get();
        View guide = pageOf(activity, MainHobbyFragment.class);
        click(itemOf(findText(guide, "悬疑")));
        click(itemOf(findText(guide, "评书")));
        // "another batch" pages through the twelve tags ten at a time
        click(guide.findViewById(R.id.ll_chanage_hotwords));
        // Index 9 is the tenth visible tag, the last one on a page of ten.
        assertEquals("都市", AppHost.visibleTexts(guide.findViewById(R.id.rv_hobby)).get(9));
        click(itemOf(findText(guide, "都市")));
        click(guide.findViewById(R.id.btn_finsh));
        eventually(0, () -> AppHost.visibleTexts(pageOf(activity, MainRecommendFragment.class)).indexOf("雾城疑案"));
        // Counted as "path?", so only requests to exactly this path with a query string match.
        assertTrue(count("/preference/isCheck") > 0);
        // The My tab's "content preferences" shows what the server now keeps for this device.
        assertEquals(listOf("悬疑", "评书", "都市"), preferenceDialog(activity));
    }

    @Test
    public void changingPreferencesInTheMyTabPostsThemAndTheRecommendationsFollowThem() {
        MainActivity activity = startPastGuide(host);
        eventually(0, () -> AppHost.visibleTexts(pageOf(activity, MainRecommendFragment.class)).indexOf("雾城疑案"));
        // An empty list means no tag has the selected background. The dialog stays open for the
        // next steps.
        assertEquals(listOf(), preferenceDialog(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(itemOf(findText(dialog.getWindow().getDecorView(), "科幻")));
        click(dialog.findViewById(R.id.btn_positive));
        // Waits for exactly one setup request; a second one would make this fail.
        eventually(1, () -> count("/preference/setup"));
        // The next start asks for recommendations again: the chosen tag's book comes first.
        MainActivity again = host.launch(AppHost.launcherIntent()).get();
        // A count of 2 shows that the second start asked the server again instead of reusing the
        // first reply.
        eventually(2, () -> count("/car/recommend"));
        eventually(0, () -> AppHost.visibleTexts(pageOf(again, MainRecommendFragment.class)).indexOf("星际归途"));
        assertEquals(listOf("科幻"), preferenceDialog(again));
    }

    @Test
    public void anErrorReplyShowsTheServerErrorState() {
        // Every request to this path now gets an error reply from the test server.
        host.server.failPaths("/car/recommend");
        MainActivity activity = startPastGuide(host);
        View page = pageOf(activity, MainRecommendFragment.class);
        // The whole list of visible texts must equal the single error tip, so no book rows may be
        // left on the page.
        eventually(listOf(activity.getString(R.string.server_error_tip)), () -> AppHost.visibleTexts(page));
    }

    @Test
    public void withTheServerDownTheHomeShowsTheNetworkErrorAndATapRetries() throws Exception {
        // The port is read before stopping, so the server can be restarted where the app's
        // requests are sent.
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        host.server.stop();
        MainActivity activity = startPastGuide(host);
        View page = pageOf(activity, MainRecommendFragment.class);
        eventually(listOf(activity.getString(R.string.network_error_tip)), () -> AppHost.visibleTexts(page));
        host.server.start(port);
        // Tapping the state layout is what retries; nothing else triggers a new request here.
        click(page.findViewById(R.id.layout_state));
        eventually(0, () -> AppHost.visibleTexts(page).indexOf("雾城疑案"));
    }

    @Test
    public void withinTheHourTheNextStartShowsTheCachedRecommendationsWithoutAsking() {
        startPastGuide(host);
        // No wait is needed: click idles 500 ms, which lets the first recommendation request go
        // out.
        assertEquals(1, count("/car/recommend"));
        // With the server stopped, the page can only come from the cache, and the unchanged count
        // of 1 shows no new request was made.
        host.server.stop();
        MainActivity again = host.launch(AppHost.launcherIntent()).get();
        eventually(0, () -> AppHost.visibleTexts(pageOf(again, MainRecommendFragment.class)).indexOf("雾城疑案"));
        assertEquals(1, count("/car/recommend"));
    }

    @Test
    public void aCacheEntryIsFreshForItsExpiryThenStaleUntilItsKeepTimeEnds() throws Exception {
        CacheMgr cache = CacheMgr.getInstance();
        byte[] body = "{}".getBytes();
        // In this code contains reports true when there is no fresh entry: it is true before the
        // put, false right after, and true again once the first limit passes.
        assertTrue(cache.contains("QUKU_CACHE", "k"));
        // Judging by the sleeps, 1 and 2 act as seconds: the entry is fresh up to 1 s, then stale
        // but still returned by get until 2 s.
        cache.putBytes("QUKU_CACHE", 1, 2, "k", body);
        assertFalse(cache.contains("QUKU_CACHE", "k"));
        // At 1.1 s the entry is past its 1 s freshness, yet get still returns the bytes.
        Thread.sleep(1100);
        assertTrue(cache.contains("QUKU_CACHE", "k"));
        assertArrayEquals(body, cache.get("QUKU_CACHE", "k"));
        Thread.sleep(1000);
        // About 2.1 s after the put, the 2 s limit is over and get returns null.
        assertNull(cache.get("QUKU_CACHE", "k"));
    }

    /** Opens "content preferences" in the My tab and returns the tags it shows as chosen. */
    private static List<String> preferenceDialog(MainActivity activity) {
        // Switches to the My tab by its label, then opens the dialog from the "content
        // preferences" row.
        click(findText(activity.getWindow().getDecorView(), "我的"));
        click(itemOf(findText(pageOf(activity, MainMyFragment.class), "内容偏好")));
        // Waits for the dialog's tag list; the until result is asserted so that a missing dialog
        // fails here rather than as a null later.
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.rv_content) != null, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> out = new ArrayList<>();
        for (String name : AppHost.visibleTexts(dialog.findViewById(R.id.rv_content))) {
            TextView t = findText(dialog.getWindow().getDecorView(), name);
            // A tag counts as chosen when its background was inflated from the selected drawable;
            // the texts alone do not show the selection.
            if (shadowOf(t.getBackground()).getCreatedFromResId() == R.drawable.shap_white_speed_selcet) {
                out.add(name);
            }
        }
        return out;
    }

    // --- helpers shared with the other tests --------------------------------------------------

    /** Starts the app from the launcher, skips the first-start guide and returns the main page. */
    static MainActivity startPastGuide(AppHost host) {
        // Launching and skipping cover only the first start; it does not wait for the home list to
        // load.
        MainActivity activity = host.launch(AppHost.launcherIntent()).get();
        click(activity.findViewById(R.id.btn_jump));
        return activity;
    }

    /** Clicks the book's row and checks that its detail page lists its chapters. */
    static void openDetail(View list, String name) {
        click(itemOf(findText(list, name)));
        // The detail page is expected to be the controller's top fragment right after the click's
        // 500 ms idle.
        Fragment top = KwFragmentController.getInstance().getTopFragment();
        assertTrue(top instanceof NovelDetailFragment);
        assertTrue(AppHost.visibleTexts(top.getView()).contains(name));
        // the chapter rows of the book (some sources open them newest first)
        assertTrue(AppHost.until(() -> AppHost.visibleTexts(top.getView()).stream()
                .anyMatch(t -> t.startsWith(name + " 第")), 5000));
    }

    /**
     * Matches path followed by "?", so "/car/recommend" counts "/car/recommend?page..." but not a
     * longer path that starts the same way.
     */
    private int count(String path) {
        int n = 0;
        for (String r : host.server.requests()) {
            n += r.contains(path + "?") ? 1 : 0;
        }
        return n;
    }

    /** Lets the app run until the value is the expected one (at most 5 s), then compares. */
    static <T> void eventually(T expected, Supplier<T> actual) {
        // The result of until is ignored; the assertEquals after it reports the expected value
        // against the last one seen.
        AppHost.until(() -> expected.equals(actual.get()), 5000);
        assertEquals(expected, actual.get());
    }

    static List<String> listOf(String... s) {
        return java.util.Arrays.asList(s);
    }

    /** The view of the first added fragment of the given class, searched through child managers. */
    static View pageOf(MainActivity activity, Class<?> cls) {
        // Searches the activity's fragments and their child managers, since pages can be nested
        // inside other fragments.
        Fragment f = find(activity.getSupportFragmentManager(), cls);
        assertNotNull(cls.getSimpleName(), f);
        return f.getView();
    }

    private static Fragment find(FragmentManager fm, Class<?> cls) {
        for (Fragment f : fm.getFragments()) {
            // Skips null slots and fragments that are not added, whose view may be missing or
            // stale.
            if (f == null || !f.isAdded()) {
                continue;
            }
            // Depth-first: a fragment is checked before its children, and the first match in
            // manager order wins.
            Fragment found = cls.isInstance(f) ? f : find(f.getChildFragmentManager(), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row (the view that carries the adapter position as its tag) holding a view. */
    static View itemOf(View v) {
        assertNotNull(v);
        // Rows carry their adapter position as an Integer tag. If no ancestor does, the walk
        // leaves the view tree and ends in an exception.
        while (!(v.getTag() instanceof Integer)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The visible TextView under root whose text is the given one, waiting for it up to 5 s. */
    static TextView findText(View root, String text) {
        // Returns null if the text never appears within 5 s; click and itemOf then fail on
        // assertNotNull.
        AppHost.until(() -> textIn(root, text) != null, 5000);
        return textIn(root, text);
    }

    private static TextView textIn(View root, String text) {
        return (TextView) AppHost.findText(root, text);
    }

    static void click(View v) {
        assertNotNull(v);
        v.performClick();
        // The 500 ms idle lets the work the click posted run before the next step.
        AppHost.idle(500);
    }
}
