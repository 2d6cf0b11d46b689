/*
 * Tests downloads by tapping through the app: single chapters, twenty-chapter batches, the
 * downloading and finished lists, pausing and resuming, failures, multi-select deletion and
 * offline play. setUp supplies mounted storage with free space, then empties DownAgentImpl's
 * static task state, the click gate and three download directories, because static state and files
 * outlive a test. The helpers take the page as KwFragmentController's top fragment, or the window
 * when none is pushed. They tap the nearest ancestor that handles clicks and then wait, and they
 * read task state through KwTsApi.getTsDownloader(). host.server supplies the audio, and tests
 * slow it, make paths fail, or stop it.
 */
package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.download.DownAgentImpl;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.KwFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import cn.zenrevik.base.util.MultiOperationUtil;
import cn.zenrevik.tingshucar.ui.dialog.MobileLoginDialog;
import cn.zenrevik.tingshucar.ui.fragment.BaseKuwoFragment;
import cn.zenrevik.tingshucar.ui.fragment.DownLoadingFragment;
import cn.zenrevik.tingshucar.ui.fragment.KwFragmentController;
import cn.zenrevik.tingshucar.ui.fragment.NovelDetailFragment;

/**
 * Downloads, from the app's start: one chapter, batches, the downloading and finished
 * lists, offline play, delete. 雾城疑案's chapters are 90 s of 8-bit 1000 Hz WAV: 90044 bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class DownloadTest {
    /**
     * 44 header bytes plus 90 × 1000 one-byte samples gives 90044, the exact size a finished
     * chapter file must have.
     */
    private static final int FILE_LENGTH = 44 + 90 * 1000;
    @Rule
    public final AppHost host = new AppHost();
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // the device's part: mounted storage with free space
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Equal total, free and available block counts are registered for the storage root, so the
        // downloader finds room to write.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Robolectric keeps static fields between tests: the downloader's task lists, the download
        // directories (DirUtils) and the click gate's times (on a clock each test restarts)
        for (String name : new String[] {"activeIds", "downloaders", "waitingLists", "finishedLists"}) {
            Object o = ReflectionHelpers.getStaticField(DownAgentImpl.class, name);
            // Each field is a Map or a Collection and is cleared in place; a field of any other
            // type would make the cast throw ClassCastException.
            if (o instanceof Map) {
                ((Map<?, ?>) o).clear();
            } else {
                ((Collection<?>) o).clear();
            }
        }
        ((Map<?, ?>) ReflectionHelpers.getStaticField(MultiOperationUtil.class, "_opDic")).clear();
        // The three directories returned by DirUtils.getDirPath are deleted with their contents,
        // so files from an earlier test can't count as finished or partial.
        for (int dir : new int[] {2, 7, 16}) {
            KwFileUtils.deleteRecursively(DirUtils.getDirPath(dir));
        }
    }

    @After
    public void tearDown() {
        KwTsApi.getPlayHelper().stop();
        AppHost.idle(200);
        // the pages leave the message bus, which outlives the test
        if (main != null) {
            // The one test that destroys the activity itself sets main to null, so it is not
            // destroyed twice here.
            main.pause().stop().destroy();
        }
    }

    // --- what a user sees and taps ---------------------------------------------------------------

    private View page() {
        BaseKuwoFragment top = KwFragmentController.getInstance().getTopFragment();
        // With no fragment pushed, e.g. before the main page opens, the activity's window stands
        // in for the page.
        return top == null ? main.get().getWindow().getDecorView() : top.getView();
    }

    private List<String> texts() {
        return AppHost.visibleTexts(page());
    }

    /**
     * A prefix match, since progress and state texts end in changing numbers.
     */
    private boolean shows(String prefix) {
        for (String t : texts()) {
            if (t.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** A row of a list, scrolled into view first if need be. */
    private static View row(View page, int listId, int position) {
        RecyclerView list = page.findViewById(listId);
        // An off-screen row has no view holder; scrolling to its position and waiting lets one be
        // bound. If it is still unbound, the lookup below is null and itemView throws.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            AppHost.idle(200);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap on a view reaches the nearest view that handles clicks. */
    private static void tap(View v) {
        assertTrue(v != null);
        // Labels inside rows usually have no listener, so the walk climbs to the first ancestor
        // that has one; if none does, the topmost view gets the click. The 300 ms wait lets the
        // click's effects run.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppHost.idle(300);
    }

    private void tapText(String text) {
        tap(AppHost.findText(page(), text));
    }

    private static void confirm() {
        tap(AppHost.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
    }

    /** The batch download dialog's window, once it shows. */
    private android.app.Dialog downloadDialog() {
        // The DialogFragment is found by its tag; it is null before it is added, and its Dialog
        // can also be null before creation, so callers poll until both exist.
        DialogFragment d = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("DownloadDialog");
        return d == null ? null : d.getDialog();
    }

    /** The batch download dialog, once it shows. */
    private View dialog() {
        return downloadDialog() == null ? null : downloadDialog().getWindow().getDecorView();
    }

    /** The "正在下载" page of the downloads page. */
    private View downloadingPage() {
        // The downloading list is a child fragment of the downloads page; it is only found after
        // its tab has been opened, otherwise the test fails with an AssertionError.
        for (Fragment f : KwFragmentController.getInstance().getTopFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof DownLoadingFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no downloading page");
    }

    private void openMainPage() {
        main = host.launch(AppHost.launcherIntent());
        main.get().findViewById(R.id.btn_jump).performClick();
        AppHost.idle(300);
    }

    /** Opens a recommended book from the main page. */
    private void openBook(int position, String firstChapter) {
        // The main page's rv_content lists the recommended books: position 0 is 雾城疑案 and position
        // 4 大明王朝往事 in the server's data.
        RecyclerView rv = KwFragmentController.getInstance().getActiveFragment().getView().findViewById(R.id.rv_content);
        tap(rv.findViewHolderForAdapterPosition(position).itemView);
        // The chapter list arrives after the detail page shows, so the wait needs both the page on
        // top and its first chapter's text.
        assertTrue(AppHost.until(() -> KwFragmentController.getInstance().getTopFragment() instanceof NovelDetailFragment
                && texts().contains(firstChapter), 5000));
    }

    /** 雾城疑案: 120 free chapters. */
    private void openFirstBook() {
        openMainPage();
        openBook(0, "雾城疑案 第1集");
    }

    private static void backToTheMainPage() {
        // popFragment returns false once nothing more can be popped, which ends the loop on the
        // main page.
        while (KwFragmentController.getInstance().popFragment()) {
            AppHost.idle(100);
        }
    }

    /** Back to the main page, then its download button. */
    private void openDownloads() {
        backToTheMainPage();
        tap(KwFragmentController.getInstance().getActiveFragment().getView().findViewById(R.id.tv_top_download));
    }

    private void download(int position) {
        // The row's iv_download_state starts that chapter's download; position 1 is the second
        // chapter, rid 1001002.
        row(page(), R.id.rv_playlist, position).findViewById(R.id.iv_download_state).performClick();
    }

    private static List<DownloadBean> finished() {
        return KwTsApi.getTsDownloader().getFinishedTasks(1001);
    }

    private static List<String> states() {
        List<String> out = new ArrayList<>();
        // The status enum names of every task still in the downloading list, used both as a count
        // and as a state check.
        for (DownloadBean b : KwTsApi.getTsDownloader().getDownloadingTasks()) {
            out.add(b.status.name());
        }
        return out;
    }

    // --- tests -----------------------------------------------------------------------------------

    @Test
    public void aChapterDownloadsToAFileShowsAsFinishedKeepsThroughClearingTheCacheAndPlaysOffline() {
        openFirstBook();
        // Chapter 2, rid 1001002, is the one the offline play at the end must play.
        download(1);
        assertTrue(AppHost.until(() -> !finished().isEmpty(), 10000));
        // My -> 清除缓存 empties the play cache; the downloaded chapter stays
        backToTheMainPage();
        View screen = main.get().getWindow().getDecorView();
        tap(AppHost.findText(screen, "我的"));
        tap(AppHost.findText(screen, "清除缓存"));
        tap(AppHost.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "清除"));
        assertTrue(AppHost.until(() -> ShadowToast.getLatestToast() != null
                && AppHost.visibleTexts(ShadowToast.getLatestToast().getView()).contains("清除完成"), 5000));
        // After the cache clear, the downloaded file still has all 90044 bytes.
        assertEquals(FILE_LENGTH, new File(finished().get(0).filePath).length());

        openDownloads();
        assertTrue(texts().contains("雾城疑案"));
        tap(row(page(), R.id.recycle_view, 0));
        // Tapping the book row lists its downloaded chapters: 已下载1集 counts one, and 雾城疑案 第2集 is
        // that one.
        assertTrue(texts().containsAll(List.of("已下载1集", "雾城疑案 第2集")));
        tapText("下载更多");
        assertTrue(KwFragmentController.getInstance().getTopFragment() instanceof NovelDetailFragment);
        KwFragmentController.getInstance().popFragment();
        AppHost.idle(300);

        // With the server stopped, the chapter row can only play from its local file; rid 1001002
        // confirms the downloaded chapter is the one playing.
        host.stop();
        tap(row(page(), R.id.recycle_view, 0));
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PLAYING, 5000));
        assertEquals(1001002, KwTsApi.getPlayHelper().getCurChapter().mRid);
    }

    @Test
    public void aDownloadFromThePlayPageShowsProgressPausesAndResumesWhereItStopped() throws Exception {
        openFirstBook();
        // Playing chapter 1 opens the play page, whose play_download_tv downloads the chapter
        // being played.
        tap(row(page(), R.id.rv_playlist, 0));
        assertTrue(AppHost.until(() -> page().findViewById(R.id.play_download_tv) != null, 5000));
        // The audio is slowed before the tap, leaving time to see partial progress and to pause
        // mid-file.
        host.server.slowAudio(12000);
        tap(page().findViewById(R.id.play_download_tv));
        openDownloads();
        tapText("正在下载");
        // the first 64 KB written shows as progress
        assertTrue(AppHost.until(() -> shows("已下载：7"), 12000));
        tap(row(downloadingPage(), R.id.recycle_view, 0).findViewById(R.id.download_book));
        assertTrue(AppHost.until(() -> shows("暂停"), 3000));
        File part = new File(KwTsApi.getTsDownloader().getTask(1001001).cachePath);
        // The partial file's length is sampled after 暂停 shows; one second later it must be
        // unchanged and strictly between 0 and the full size, so the transfer really stopped
        // midway.
        long length = part.length();
        AppHost.idle(1000);
        assertTrue(length > 0 && length < FILE_LENGTH);
        assertEquals(length, part.length());

        // The same download_book button resumes the paused task.
        tap(row(downloadingPage(), R.id.recycle_view, 0).findViewById(R.id.download_book));
        assertTrue(AppHost.until(() -> !finished().isEmpty(), 15000));
        byte[] bytes = Files.readAllBytes(new File(finished().get(0).filePath).toPath());
        assertEquals(FILE_LENGTH, bytes.length);
        // the resumed part continues the samples: no second header where the pause was
        for (int i = 44; i < bytes.length; i++) {
            // Every served sample is 0x80, so header bytes written again at the resume offset
            // would fail this check.
            assertEquals((byte) 0x80, bytes[i]);
        }
    }

    @Test
    public void aBatchOfTwentyQueuesAndTheListPausesStartsDeletesAndClearsAll() {
        // The audio is slowed first, so the twenty tasks are still queued or downloading when the
        // list is checked.
        host.server.slowAudio(30000);
        openFirstBook();
        tap(page().findViewById(R.id.linear_selcet_down));
        assertTrue(AppHost.until(() -> dialog() != null && AppHost.visibleTexts(dialog()).contains("1-20"), 5000));
        // Row 0 of the dialog's range bar selects the range 1-20, and the start button then reads
        // 开始下载(20).
        tap(row(dialog(), R.id.rv_title_bar, 0));
        assertTrue(AppHost.visibleTexts(dialog()).contains("开始下载(20)"));
        tap(dialog().findViewById(R.id.btn_positive));
        // All twenty chapters must be in the downloader's list as tasks.
        assertTrue(AppHost.until(() -> states().size() == 20, 5000));

        openDownloads();
        tapText("正在下载");
        tapText("全部暂停");
        // After 全部暂停 no task may remain in DOWNLODING or WAITING; every other state is accepted.
        assertTrue(AppHost.until(() -> !states().contains("DOWNLODING") && !states().contains("WAITING"), 3000));
        tapText("全部下载");
        assertTrue(AppHost.until(() -> states().contains("DOWNLODING"), 5000));
        // Row 1 is chapter 2, rid 1001002; once the delete is confirmed, the list holds 19 tasks
        // and the downloader has no task for that rid.
        tap(row(downloadingPage(), R.id.recycle_view, 1).findViewById(R.id.delete_book));
        confirm();
        assertTrue(AppHost.until(() -> states().size() == 19, 3000));
        assertNull(KwTsApi.getTsDownloader().getTask(1001002));

        tapText("一键清空");
        confirm();
        assertTrue(AppHost.until(() -> states().isEmpty() && texts().contains("没有正在下载的内容"), 3000));
        AppHost.idle(500);
        // After 一键清空 and half a second, no file whose name begins with the book id 1001 may remain
        // in that directory, partial or finished.
        for (String name : new File(DirUtils.getDirPath(7)).list()) {
            assertTrue(name, !name.startsWith("1001"));
        }
    }

    @Test
    public void aPickedChapterThatNeedsPaymentGoesToThePayPrompt() {
        openMainPage();
        // 大明王朝往事: chapters 1-5 free, the rest for money
        openBook(4, "大明王朝往事 第1集");
        tap(page().findViewById(R.id.linear_selcet_down));
        assertTrue(AppHost.until(() -> dialog() != null && AppHost.visibleTexts(dialog()).contains("1-20"), 5000));
        // tv_dialog_title1 switches the dialog to single chapters; row 5 below is chapter 6, the
        // first paid one.
        dialog().findViewById(R.id.tv_dialog_title1).performClick();
        assertTrue(AppHost.until(() -> AppHost.visibleTexts(dialog()).contains("大明王朝往事 第1集"), 5000));
        tap(row(dialog(), R.id.rv_title_bar, 5));
        // logged out, the pay prompt asks for a login first
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() instanceof MobileLoginDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        // No download bean exists for rid 1008006, so the paid chapter was never queued.
        assertNull(KwTsApi.getTsDownloader().getDownloadBean(1008006));
    }

    @Test
    public void multiSelectDeletesChaptersAndBooksWithTheirFiles() {
        openFirstBook();
        download(0);
        download(1);
        assertTrue(AppHost.until(() -> finished().size() == 2, 10000));
        // The two file paths are kept before deleting, to check afterwards which files still
        // exist.
        File first = new File(KwTsApi.getTsDownloader().getTask(1001001).filePath);
        File second = new File(KwTsApi.getTsDownloader().getTask(1001002).filePath);
        openDownloads();
        tap(row(page(), R.id.recycle_view, 0));
        tap(page().findViewById(R.id.linear_selcet_down));
        // In select mode, row 0 of the chapter list is picked, giving 已选1/2.
        tap(row(page(), R.id.rv_content, 0));
        assertTrue(texts().contains("已选1/2"));
        tap(page().findViewById(R.id.btn_delete));
        confirm();
        AppHost.idle(500);
        assertTrue(texts().contains("已下载1集"));
        // Only the selected chapter's file goes; the other chapter's file stays.
        assertTrue(!first.exists() && second.exists());

        KwFragmentController.getInstance().popFragment();
        AppHost.idle(300);
        // Back on the list of books, the same select and delete steps remove the whole book and
        // its last file.
        tap(page().findViewById(R.id.linear_selcet_down));
        tap(row(page(), R.id.rv_content, 0));
        tap(page().findViewById(R.id.btn_delete));
        confirm();
        AppHost.idle(500);
        assertTrue(texts().contains("没有已下载的内容"));
        assertTrue(!second.exists());
    }

    @Test
    public void aDownloadBookIntentDownloadsTheChapter() {
        BookBean book = new BookBean();
        book.mBookId = 1001;
        book.mName = "雾城疑案";
        ChapterBean chapter = new ChapterBean();
        chapter.mBookId = 1001;
        chapter.mRid = 1001005;
        chapter.mIndex = 5;
        chapter.mName = "雾城疑案 第5集";
        // DOWNLOAD_BOOK with autoDownload opens the book's detail page and downloads just the
        // given chapter, so the only finished task must be rid 1001005.
        main = host.launch(new Intent("cn.zenrevik.tingshucar.action.DOWNLOAD_BOOK")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("bookbean", (Parcelable) book)
                .putExtra("chapterbean", (Parcelable) chapter)
                .putExtra("autoDownload", true));
        assertTrue(AppHost.until(() -> !finished().isEmpty(), 10000));
        assertTrue(KwFragmentController.getInstance().getTopFragment() instanceof NovelDetailFragment);
        assertEquals(1001005, finished().get(0).rid);
    }

    @Test
    public void aFailedDownloadShowsAsFailedAndStartsAgainFromStartAll() {
        // the anti-steal service answers with an error instead of the audio's address
        host.server.failPaths("/mobi.s");
        openFirstBook();
        download(0);
        openDownloads();
        tapText("正在下载");
        assertTrue(AppHost.until(() -> shows("下载失败"), 8000));
        // the failed row offers to download again, not to pause
        TextView button = row(downloadingPage(), R.id.recycle_view, 0).findViewById(R.id.download_book);
        // The failed row's button shows the list_download text, the download-again action, not
        // pause.
        assertEquals(main.get().getString(R.string.list_download), button.getText().toString());
        // Calling failPaths with no paths stops the failures, so 全部下载 starts the failed task again
        // and it finishes.
        host.server.failPaths();
        tapText("全部下载");
        assertTrue(AppHost.until(() -> !finished().isEmpty(), 10000));
    }

    @Test
    public void theAppClosesWhileTheDownloadDialogIsOpen() {
        openFirstBook();
        tap(page().findViewById(R.id.linear_selcet_down));
        assertTrue(AppHost.until(() -> dialog() != null, 5000));
        android.app.Dialog open = downloadDialog();
        // the activity ends (an exit from the car or the notification finishes it): no window stays
        main.pause().stop().destroy();
        assertFalse(open.isShowing());
        // main is cleared so that tearDown does not destroy the activity a second time.
        main = null;
    }
}
