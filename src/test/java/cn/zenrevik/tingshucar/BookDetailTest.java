/*
 * Robolectric tests of a book's detail page, each of which starts the app and opens a recommended
 * book. The page helper always reads the fragment at the top of KwFragmentController, so its views
 * follow navigation. rowText scrolls a row into view before reading it, and pull makes a drag of
 * real touch events on the refresh layout. The catalogue is expected to hold 120 chapters per
 * book, delivered in pages of 50.
 */
package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import cn.zenrevik.tingshucar.ui.dialog.MobileLoginDialog;
import cn.zenrevik.tingshucar.ui.fragment.KwFragmentController;
import cn.zenrevik.tingshucar.ui.fragment.NovelDetailFragment;

/** A book's detail page and its chapter list, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class BookDetailTest {
    /**
     * The rule starts the content server and binds the play service around each test.
     */
    @Rule
    public final AppHost host = new AppHost();
    private ActivityController<MainActivity> main;

    /**
     * Returns the view of whichever fragment is on top right now, so each call can give a
     * different page after navigation.
     */
    private View page() {
        return KwFragmentController.getInstance().getTopFragment().getView();
    }

    private RecyclerView chapterList() {
        return page().findViewById(R.id.rv_playlist);
    }

    /** Starts the app, skips the guide and opens the recommended book at the given position. */
    private void openBook(int position) {
        main = host.launch(AppHost.launcherIntent());
        // The skip button is tapped without a check, so the guide must be showing at every start.
        main.get().findViewById(R.id.btn_jump).performClick();
        AppHost.idle(500);
        RecyclerView recommend = main.get().findViewById(R.id.rv_content);
        // The item at this position must already be laid out; otherwise
        // findViewHolderForAdapterPosition gives null and the click throws.
        recommend.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The wait covers both the detail page opening and its first page of chapters arriving.
        assertTrue(AppHost.until(() -> KwFragmentController.getInstance().getTopFragment() instanceof NovelDetailFragment
                && chapterList().getAdapter().getItemCount() > 0, 5000));
    }

    /** The text of a view in a row of a list, scrolled into view first. */
    static String rowText(RecyclerView list, int position, int id) {
        // Rows that are off screen have no view holder, so the row is scrolled into view and laid
        // out first.
        list.scrollToPosition(position);
        AppHost.idle(100);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Drags the refresh layout holding the list: up at the list's end loads more, down refreshes. */
    static void pull(View refreshLayout, boolean up) {
        long t = SystemClock.uptimeMillis();
        float x = refreshLayout.getWidth() / 2f;
        // Pulling up drags from 10 px above the bottom to 10 px below the top; pulling down does
        // the reverse.
        float from = up ? refreshLayout.getHeight() - 10 : 10;
        float to = up ? 10 : refreshLayout.getHeight() - 10;
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves are sent, 20 ms apart, each a tenth of the way along; for a height of 500,
            // an upward drag runs from 490 to 10 and is at 250 on the fifth move.
            refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        // The finger lifts at 240 ms, 40 ms after the last move.
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x, to, 0));
    }

    @Test
    public void detailShowsTheBookAndItsFirstPageOfChapters() {
        openBook(0);
        List<String> texts = AppHost.visibleTexts(page());
        assertTrue(texts.toString(), texts.contains("雾城疑案") && texts.contains("正序") && texts.contains("立即订阅"));
        // Only the first page of 50 chapters is loaded at first.
        assertEquals(50, chapterList().getAdapter().getItemCount());
        assertEquals("雾城疑案 第1集", rowText(chapterList(), 0, R.id.tv_song_name));
        assertEquals("雾城疑案 第50集", rowText(chapterList(), 49, R.id.tv_song_name));

        // the book-info dialog shows the description fetched for the book
        page().findViewById(R.id.iv_info).performClick();
        assertTrue(AppHost.until(() -> {
            Dialog info = ShadowDialog.getLatestDialog();
            return info != null && info.isShowing()
                    && AppHost.visibleTexts(info.getWindow().getDecorView()).contains("一座常年起雾的小城里，接连发生的怪事。");
        }, 3000));
    }

    @Test
    public void loadMoreAddsTheNextPage() {
        openBook(0);
        chapterList().scrollToPosition(49);
        AppHost.idle(200);
        pull(page().findViewById(R.id.refreshLayout), true);
        // Loading more at the list's end appends the next 50 chapters, for 100 in all.
        assertTrue(AppHost.until(() -> chapterList().getAdapter().getItemCount() == 100, 5000));
        assertEquals("雾城疑案 第51集", rowText(chapterList(), 50, R.id.tv_song_name));
    }

    @Test
    public void descendingSortReversesTheOrder() {
        openBook(0);
        page().findViewById(R.id.linear_order).performClick();
        // In descending order row 0 is chapter 120 and row 49 is chapter 120 - 49 = 71.
        assertTrue(AppHost.until(() -> "倒序".equals(((TextView) page().findViewById(R.id.tv_order)).getText().toString())
                && "雾城疑案 第120集".equals(rowText(chapterList(), 0, R.id.tv_song_name)), 5000));
        assertEquals("雾城疑案 第71集", rowText(chapterList(), 49, R.id.tv_song_name));
    }

    @Test
    public void rangePickerJumpsToTheRange() {
        openBook(0);
        page().findViewById(R.id.linear_selcet).performClick();
        AppHost.idle(300);
        RecyclerView ranges = ShadowDialog.getLatestDialog().findViewById(R.id.rv_content);
        // The range at position 2 covers chapters 51 to 100.
        assertEquals("51-100", rowText(ranges, 2, R.id.tv_title));
        ranges.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(AppHost.until(() -> "雾城疑案 第51集".equals(rowText(chapterList(), 0, R.id.tv_song_name)), 5000));
        // After the jump only the chosen range is loaded, 50 rows starting at chapter 51.
        assertEquals(50, chapterList().getAdapter().getItemCount());
        // pulling down loads the range before
        pull(page().findViewById(R.id.refreshLayout), false);
        // Pulling down puts the previous 50 in front, so chapter 1 moves to row 0 and chapter 51
        // to row 50.
        assertTrue(AppHost.until(() -> chapterList().getAdapter().getItemCount() == 100, 5000));
        assertEquals("雾城疑案 第1集", rowText(chapterList(), 0, R.id.tv_song_name));
        assertEquals("雾城疑案 第51集", rowText(chapterList(), 50, R.id.tv_song_name));
    }

    @Test
    public void chaptersThatNeedPaymentAreMarked() {
        // 长夜追踪: the first 10 chapters are free, the rest are paid and not bought
        openBook(5);
        assertTrue(AppHost.until(() -> "长夜追踪 第11集".equals(rowText(chapterList(), 10, R.id.tv_song_name)), 5000));
        String pay = main.get().getString(R.string.chapter_pay);
        // The pay mark can show up after the rows do, so the test waits for it; row 9, the last
        // free chapter, still shows the download label.
        assertTrue(AppHost.until(() -> pay.equals(rowText(chapterList(), 10, R.id.iv_download_state)), 5000));
        assertEquals(main.get().getString(R.string.list_download), rowText(chapterList(), 9, R.id.iv_download_state));
        // a tap on such a chapter asks for payment (after a login when nobody is logged in)
        chapterList().findViewHolderForAdapterPosition(10).itemView.performClick();
        // Either the pay page comes to the top, or a phone-login dialog is showing when nobody is
        // logged in.
        assertTrue(AppHost.until(() -> KwFragmentController.getInstance().getTopFragment().getClass().getSimpleName().equals("WebPayFragment")
                || ShadowDialog.getLatestDialog() instanceof MobileLoginDialog && ShadowDialog.getLatestDialog().isShowing(), 3000));
    }
}
