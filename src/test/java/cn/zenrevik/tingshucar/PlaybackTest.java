package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.play.PlayManager;
import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.playcontrol.IPlayControl;
import com.zenrevik.tskit.playcontrol.PlayHelper;
import com.zenrevik.tskit.utils.skip.SkipTimeController;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import cn.zenrevik.tingshucar.ui.dialog.MobileLoginDialog;
import cn.zenrevik.tingshucar.ui.fragment.KwFragmentController;
import cn.zenrevik.tingshucar.ui.fragment.NovelDetailFragment;
import cn.zenrevik.tingshucar.ui.fragment.PlayFragment;

/** Playback, from the app's start: the play page, the bottom bar, speed, resume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PlaybackTest {
    @Rule
    public final AppHost host = new AppHost();
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        KwTsApi.getPlayHelper().stop();
        AppHost.idle(200);
    }

    private Fragment top() {
        return KwFragmentController.getInstance().getTopFragment();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String title() {
        return text(top().getView(), R.id.tv_title_name);
    }

    private String bar() {
        return text(main.get().getWindow().getDecorView(), R.id.tv_name);
    }

    /** The word over a button whose only picture is a placeholder shape. */
    private static void assertWord(View root, int button, String word) {
        assertNotNull(word, AppHost.findText((View) root.findViewById(button).getParent(), word));
    }

    private static boolean playing() {
        return KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PLAYING;
    }

    /** Lets the bar's guard against double taps (500 ms of the device clock) pass. */
    private static void afterTapGuard() {
        long end = SystemClock.elapsedRealtime() + 600;
        AppHost.until(() -> SystemClock.elapsedRealtime() >= end, 3000);
    }

    /** The process ends (its player with it) and starts again from the launcher. */
    private void restart() throws Exception {
        KwTsApi.getPlayHelper().stop();
        AppHost.idle(300);
        Field instance = PlayHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RuntimeEnvironment.getApplication().onCreate();
        main = host.launch(AppHost.launcherIntent());
    }

    private void start() {
        main = host.launch(AppHost.launcherIntent());
        main.get().findViewById(R.id.btn_jump).performClick();
        AppHost.idle(500);
    }

    /** Opens the recommended book at bookPosition and clicks the chapter row; the play page opens. */
    private void play(int bookPosition, int row) {
        RecyclerView recommend = main.get().findViewById(R.id.rv_content);
        recommend.findViewHolderForAdapterPosition(bookPosition).itemView.performClick();
        assertTrue(AppHost.until(() -> top() instanceof NovelDetailFragment
                && ((RecyclerView) top().getView().findViewById(R.id.rv_playlist)).getAdapter().getItemCount() > row, 5000));
        RecyclerView chapters = top().getView().findViewById(R.id.rv_playlist);
        String name = BookDetailTest.rowText(chapters, row, R.id.tv_song_name);
        long served = audioServed();
        chapters.findViewHolderForAdapterPosition(row).itemView.performClick();
        // playing once the chapter's audio has been fetched: the player before it has stopped
        assertTrue(AppHost.until(() -> top() instanceof PlayFragment && name.equals(title()) && name.equals(bar())
                && audioServed() > served && playing(), 5000));
    }

    /** How many audio files the server has served. */
    private long audioServed() {
        return host.server.requests().stream().filter(r -> r.startsWith("cxcnd.")).count();
    }

    /** Drags a seek bar to the given share of its length. */
    private static void drag(SeekBar bar, float share) {
        long t = SystemClock.uptimeMillis();
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 30, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void seek(float share) {
        SeekBar bar = top().getView().findViewById(R.id.seekbar_play_progress);
        assertTrue(AppHost.until(() -> bar.getMax() > 0, 3000));
        drag(bar, share);
    }

    private int shownProgress() {
        return ((SeekBar) top().getView().findViewById(R.id.seekbar_play_progress)).getProgress();
    }

    @Test
    public void playAChapterFromTheDetailPage() {
        start();
        play(0, 2);
        assertEquals("雾城疑案 第3集", title());
        assertEquals("雾城疑案", text(top().getView(), R.id.book_name_tv));
        assertEquals("雾城疑案 第3集", bar());
        assertTrue(AppHost.until(() -> text(top().getView(), R.id.updated_chapter_info_tv).startsWith("更新至第120集"), 3000));
        assertTrue(host.server.requests().stream().anyMatch(r -> r.startsWith("cxcnd.audioapp.example/tingshu/audio/1001003.wav")));
        // the buttons that are only a shape show their words: the page's, the bar's, the notification's
        assertWord(top().getView(), R.id.play_pre_iv, "上一章");
        assertWord(top().getView(), R.id.play_next_iv, "下一章");
        assertWord(main.get().getWindow().getDecorView(), R.id.iv_play_pause, "播放\n暂停");
        View big = AppHost.notificationView();
        assertWord(big, R.id.playpause, "播放\n暂停");
        assertWord(big, R.id.subscribe, "订阅\n已订阅");
        // the progress moves while playing
        assertTrue(AppHost.until(() -> ((SeekBar) top().getView().findViewById(R.id.seekbar_play_progress)).getMax() == 90000, 3000));
        int before = shownProgress();
        assertTrue(AppHost.until(() -> shownProgress() > before + 1000, 3000));

        // the page's button pauses and plays; so does the bar's, which also opens the play page
        top().getView().findViewById(R.id.iv_play_pause).performClick();
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PAUSE, 3000));
        AppHost.idle(1200);
        int paused = shownProgress();
        AppHost.idle(1500);
        assertEquals(paused, shownProgress());
        main.get().findViewById(R.id.iv_play_pause).performClick();
        assertTrue(AppHost.until(PlaybackTest::playing, 3000));
        top().getView().findViewById(R.id.iv_back).performClick();
        afterTapGuard();
        main.get().findViewById(R.id.to_now_playing).performClick();
        assertTrue(AppHost.until(() -> top() instanceof PlayFragment && "雾城疑案 第3集".equals(title()), 3000));
    }

    @Test
    public void nextAndPreviousChangeTheChapter() {
        start();
        play(0, 2);
        top().getView().findViewById(R.id.play_next_iv).performClick();
        assertTrue(AppHost.until(() -> "雾城疑案 第4集".equals(title()) && "雾城疑案 第4集".equals(bar()) && playing(), 5000));
        top().getView().findViewById(R.id.play_pre_iv).performClick();
        assertTrue(AppHost.until(() -> "雾城疑案 第3集".equals(title()) && "雾城疑案 第3集".equals(bar()) && playing(), 5000));
        afterTapGuard();
        main.get().findViewById(R.id.iv_next).performClick();
        assertTrue(AppHost.until(() -> "雾城疑案 第4集".equals(bar()) && playing(), 5000));
        // a chapter picked in the page's list plays
        RecyclerView list = top().getView().findViewById(R.id.play_list_rv);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getItemCount() && row < 0; i++) {
            row = "雾城疑案 第7集".equals(BookDetailTest.rowText(list, i, R.id.chapter_name_tv)) ? i : -1;
        }
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        assertTrue(AppHost.until(() -> "雾城疑案 第7集".equals(title()) && "雾城疑案 第7集".equals(bar()) && playing(), 5000));
    }

    @Test
    public void theListOnThePlayPageLoadsEarlierAndLaterChapters() throws Exception {
        start();
        // play chapter 51 from the detail page's range 51-100
        RecyclerView recommend = main.get().findViewById(R.id.rv_content);
        recommend.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(AppHost.until(() -> top() instanceof NovelDetailFragment, 3000));
        AppHost.idle(1000);
        top().getView().findViewById(R.id.linear_selcet).performClick();
        AppHost.idle(300);
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv_content)).findViewHolderForAdapterPosition(2).itemView.performClick();
        RecyclerView chapters = top().getView().findViewById(R.id.rv_playlist);
        assertTrue(AppHost.until(() -> "雾城疑案 第51集".equals(BookDetailTest.rowText(chapters, 0, R.id.tv_song_name)), 5000));
        chapters.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(AppHost.until(() -> top() instanceof PlayFragment && "雾城疑案 第51集".equals(title()) && playing(), 5000));

        RecyclerView list = top().getView().findViewById(R.id.play_list_rv);
        assertEquals(50, list.getAdapter().getItemCount());
        BookDetailTest.pull(top().getView().findViewById(R.id.refreshLayout), false);
        assertTrue(AppHost.until(() -> list.getAdapter().getItemCount() == 100, 5000));
        assertEquals("雾城疑案 第1集", BookDetailTest.rowText(list, 0, R.id.chapter_name_tv));
        list.scrollToPosition(99);
        AppHost.idle(300);
        BookDetailTest.pull(top().getView().findViewById(R.id.refreshLayout), true);
        assertTrue(AppHost.until(() -> list.getAdapter().getItemCount() == 120, 5000));
        assertEquals("雾城疑案 第120集", BookDetailTest.rowText(list, 119, R.id.chapter_name_tv));
        // the chapter playing keeps its place: next goes on to chapter 52, also after a restart
        top().getView().findViewById(R.id.play_next_iv).performClick();
        assertTrue(AppHost.until(() -> "雾城疑案 第52集".equals(title()) && playing(), 5000));
        restart();
        assertTrue(AppHost.until(() -> "雾城疑案 第52集".equals(bar()) && playing(), 5000));
    }

    @Test
    public void atTheEndOfAChapterTheNextOnePlays() {
        start();
        play(0, 2);
        seek(0.97f);
        assertTrue(AppHost.until(() -> shownProgress() >= 85000, 2000));
        assertTrue(AppHost.until(() -> "雾城疑案 第4集".equals(title()) && "雾城疑案 第4集".equals(bar()) && playing(), 8000));
    }

    @Test
    public void afterTheBooksLastChapterPlaybackStops() {
        start();
        // 相声小段集 has 40 chapters, all on the first page
        play(6, 39);
        seek(0.97f);
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.STOP, 8000));
        AppHost.idle(1000);
        assertEquals("相声小段集 第40集", bar());
        assertFalse(playing());
    }

    @Test
    public void aChapterThatNeedsPaymentStopsWithThePayPrompt() {
        start();
        // 长夜追踪: chapters 1-10 are free, 11 is not bought; the user is not logged in
        play(5, 9);
        seek(0.97f);
        // the pay page, or first the login dialog when nobody is logged in
        assertTrue(AppHost.until(() -> top().getClass().getSimpleName().equals("WebPayFragment")
                || ShadowDialog.getLatestDialog() instanceof MobileLoginDialog && ShadowDialog.getLatestDialog().isShowing(), 8000));
        assertEquals("长夜追踪 第11集", bar());
        AppHost.idle(1000);
        assertFalse(playing());
    }

    @Test
    public void speedIsKeptPerBook() {
        start();
        play(0, 2);
        try {
            top().getView().findViewById(R.id.play_times_speed_tv).performClick();
            AppHost.idle(300);
            RecyclerView speeds = ShadowDialog.getLatestDialog().findViewById(R.id.rv_content);
            int pos = -1;
            for (int i = 0; i < speeds.getAdapter().getItemCount() && pos < 0; i++) {
                pos = BookDetailTest.rowText(speeds, i, R.id.tv_title).startsWith("1.5") ? i : -1;
            }
            speeds.findViewHolderForAdapterPosition(pos).itemView.performClick();
            AppHost.idle(300);
            assertEquals("1.5", text(top().getView(), R.id.play_times_speed_tv));
            // the position now runs one and a half times as fast
            int from = KwTsApi.getPlayHelper().getProgress();
            long clock = SystemClock.uptimeMillis();
            AppHost.idle(1000);
            int advanced = KwTsApi.getPlayHelper().getProgress() - from;
            long elapsed = SystemClock.uptimeMillis() - clock;
            assertTrue(advanced + " in " + elapsed, advanced > elapsed * 1.3 && advanced < elapsed * 1.7);

            // another book plays at its own speed, and the first one gets its speed back
            top().getView().findViewById(R.id.iv_back).performClick();
            top().getView().findViewById(R.id.iv_back).performClick();
            AppHost.idle(300);
            play(1, 0);
            assertTrue(AppHost.until(() -> "倍速".equals(text(top().getView(), R.id.play_times_speed_tv)), 3000));
            top().getView().findViewById(R.id.iv_back).performClick();
            top().getView().findViewById(R.id.iv_back).performClick();
            AppHost.idle(300);
            play(0, 4);
            assertTrue(AppHost.until(() -> "1.5".equals(text(top().getView(), R.id.play_times_speed_tv)), 3000));
        } finally {
            // the stored speed outlives the test in this JVM
            ConfMgr.setFloatValue("PlayControl", "tingshuPlaySpeed1001", 1.0f, false);
        }
    }

    @Test
    public void playSettingsSkipTheIntroAndTheOutro() {
        start();
        play(0, 2);
        try {
            top().getView().findViewById(R.id.play_set).performClick();
            AppHost.idle(300);
            Dialog settings = ShadowDialog.getLatestDialog();
            CheckBox bookOnly = settings.findViewById(R.id.check_book_only);
            bookOnly.performClick();
            assertTrue(bookOnly.isChecked());
            drag(settings.findViewById(R.id.seek_skip_start), 10 / 90f);
            drag(settings.findViewById(R.id.seek_skip_end), 75 / 90f);
            assertEquals("跳过片头 10秒", text(settings.getWindow().getDecorView(), R.id.tv_skip_start));
            settings.findViewById(R.id.btn_positive).performClick();
            // the next chapter starts after its intro and ends where its outro begins
            top().getView().findViewById(R.id.play_next_iv).performClick();
            assertTrue(AppHost.until(() -> "雾城疑案 第4集".equals(title()) && playing(), 5000));
            long started = SystemClock.uptimeMillis();
            assertTrue(AppHost.until(() -> "雾城疑案 第5集".equals(title()) && playing(), 8000));
            // it played from 0:10 to 0:15 of its 1:30
            assertTrue(SystemClock.uptimeMillis() - started < 9000);
        } finally {
            SkipTimeController.getInstance().applySkipTime(0, 1001, 0, 0);
        }
    }

    @Test
    public void aChapterStartedInsideItsOutroGivesWayToTheNextOne() {
        start();
        play(0, 2);
        IPlayControl player = KwTsApi.getPlayHelper();
        try {
            SkipTimeController.getInstance().applySkipTime(1, 1001, 0, 10000);
            // 1:25 into the 1:30 of 第3集 lies inside its 10 s outro
            player.playBook(player.getCurBook(), player.getChapters(), 2, 85000);
            assertTrue(AppHost.until(() -> "雾城疑案 第4集".equals(bar()) && playing(), 5000));
            AppHost.idle(1000);
            assertEquals("雾城疑案 第4集", player.getCurChapter().mName);
            assertTrue(player.getProgress() < 10000);
        } finally {
            SkipTimeController.getInstance().applySkipTime(1, 1001, 0, 0);
        }
    }

    @Test
    public void aRestartRestoresTheLastChapterAtItsPosition() throws Exception {
        start();
        play(0, 2);
        seek(0.5f);
        AppHost.idle(500);
        top().getView().findViewById(R.id.iv_play_pause).performClick();
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PAUSE, 3000));
        int position = KwTsApi.getPlayHelper().getProgress();
        assertTrue(position >= 45000);

        restart();
        // the last chapter is back on the bar and goes on from where it was
        assertTrue(AppHost.until(() -> "雾城疑案 第3集".equals(bar()) && playing(), 5000));
        int resumed = KwTsApi.getPlayHelper().getProgress();
        assertTrue(resumed + " from " + position, resumed >= position && resumed < position + 5000);
        main.get().findViewById(R.id.to_now_playing).performClick();
        assertTrue(AppHost.until(() -> top() instanceof PlayFragment && "雾城疑案 第3集".equals(title())
                && shownProgress() >= position, 3000));
    }

    @Test
    public void audioFocusLossPausesAndItsReturnResumes() throws Exception {
        start();
        play(0, 2);
        // the system calls the listener the player registered with the audio service
        Field field = PlayManager.class.getDeclaredField("audioManager");
        field.setAccessible(true);
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf((AudioManager) field.get(PlayManager.getInstance())).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PAUSE, 3000));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(AppHost.until(PlaybackTest::playing, 3000));
    }

    @Test
    public void aCallPausesAndItsEndResumesButNotATrackTheUserPaused() throws Exception {
        start();
        play(0, 2);
        // the listener the player registers for the phone's call state
        Constructor<?> listener = Class.forName(PlayManager.class.getName() + "$KwPhoneStateListener")
                .getDeclaredConstructor(PlayManager.class);
        listener.setAccessible(true);
        PhoneStateListener phone = (PhoneStateListener) listener.newInstance(PlayManager.getInstance());
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, null);
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PAUSE, 3000));
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, null);
        assertTrue(AppHost.until(PlaybackTest::playing, 3000));

        KwTsApi.getPlayHelper().pause();
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PAUSE, 3000));
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, null);
        phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, null);
        assertFalse(AppHost.until(PlaybackTest::playing, 1500));
    }
}
