/*
 * Exercises the app's car-facing entry points under Robolectric: launch intents that play, search
 * or start the app, media keys through the registered MediaSession, the notification's buttons,
 * the bound AutoSdkService, and the car's broadcast actions. Each test starts as a fresh process
 * with the click gate emptied, usually launches MainActivity with a play intent and waits, via
 * playing, for the player to reach an expected chapter rid. Rids follow 1001000 + index, so
 * chapter 3 is 1001003 and the next one 1001004. tearDown stops the player, destroys the activity
 * if it is still alive, and resets static flags that later tests would otherwise inherit.
 */
package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;

import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cn.zenrevik.base.util.MultiOperationUtil;
import cn.zenrevik.tingshu.autosdk.IAutoSdkAidlInterface;
import cn.zenrevik.tingshucar.service.AutoSdkService;
import cn.zenrevik.tingshucar.kwcarplay.KwCarPlay;
import cn.zenrevik.tingshucar.kwcarplay.MediaButtonRegister;
import cn.zenrevik.tingshucar.ui.fragment.KwFragmentController;
import cn.zenrevik.tingshucar.ui.fragment.SearchResultFragment;

/** Car integration: launch actions, media keys, the notification, the AIDL service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CarIntegrationTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Broadcasts are sent through this application and read back from its shadow's record of sent
     * intents and registered receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launchPlaying or host.launch; null in tests that never launch, which tearDown checks.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // the click gate of the pages keeps its times on the clock that each test restarts
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(MultiOperationUtil.class, "_opDic")).clear();
        // each test is a fresh start of the app, which registers the car's receivers
        SplashAdTest.newProcess();
    }

    @After
    public void tearDown() {
        // Stopping the shared player first keeps a playing chapter from carrying over into the
        // next test.
        KwTsApi.getPlayHelper().stop();
        AppHost.idle(200);
        // An exit broadcast can already have finished the activity; then the pause, stop and
        // destroy sequence is skipped.
        if (main != null && !main.get().isFinishing()) {
            main.pause().stop().destroy();
        }
        // an exit marks the process as leaving, which the next test's process is not
        ReflectionHelpers.setStaticField(KwCarPlay.class, "exiting", false);
        // The background flag is static too, so it is cleared for the next test.
        com.zenrevik.tskit.App.setBackground(false);
    }

    /** What a voice assistant sends to play chapter 3 of 雾城疑案. */
    private static Intent playBook(int index) {
        // The extras carry both beans as Parcelable; the chapter's rid is 1001000 + index, so
        // index 3 gives 1001003, the value playing later compares.
        BookBean book = new BookBean();
        book.mBookId = 1001;
        book.mName = "雾城疑案";
        ChapterBean chapter = new ChapterBean();
        chapter.mBookId = 1001;
        chapter.mRid = 1001000 + index;
        chapter.mIndex = index;
        chapter.mName = "雾城疑案 第" + index + "集";
        return new Intent("cn.zenrevik.tingshucar.action.PLAY_BOOK")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("bookbean", (android.os.Parcelable) book)
                .putExtra("chapterbean", (android.os.Parcelable) chapter)
                .putExtra("autoPlay", true);
    }

    /**
     * True only when the current chapter has that rid and the status is PLAYING: a paused chapter
     * or another chapter with the player running both count as false.
     */
    private static boolean playing(long rid) {
        ChapterBean c = KwTsApi.getPlayHelper().getCurChapter();
        return c != null && c.mRid == rid && KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PLAYING;
    }

    private void launchPlaying(int index) {
        main = host.launch(playBook(index));
        // The test fails unless the launched chapter is playing within 8000 ms.
        assertTrue(AppHost.until(() -> playing(1001000 + index), 8000));
    }

    @Test
    public void aPlayBookIntentPlaysTheGivenChapter() {
        launchPlaying(3);
        boolean told = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("cn.zenrevik.kwtingshu.action.PLAYER_STATUS".equals(i.getAction())) {
                // The |= lets any PLAYER_STATUS broadcast carrying PLAYING's ordinal pass, even if
                // others before or after it report other states; a missing extra reads as -1 and
                // never matches.
                told |= i.getIntExtra("PLAYERSTATUS", -1) == PlayProxy.Status.PLAYING.ordinal();
            }
        }
        assertTrue(told);
    }

    @Test
    public void aMediaNextKeyMovesToTheNextChapter() {
        launchPlaying(3);
        // The static session field of MediaButtonRegister is the session the app registered, so
        // keys dispatched to it take the same route as keys from the system.
        MediaSession session = ReflectionHelpers.getStaticField(MediaButtonRegister.class, "mediaSession");
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // as the system hands a key to the active media session
        ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo("com.android.systemui", 1, 1000)),
                ClassParameter.from(Intent.class, key));
        // A NEXT key while chapter 3 plays must bring rid 1001004 to PLAYING.
        assertTrue(AppHost.until(() -> playing(1001004), 8000));
    }

    @Test
    public void theNotificationPauseButtonPauses() {
        launchPlaying(3);
        // The expanded notification must already show the playing chapter's name before its
        // playpause button is pressed.
        View big = AppHost.notificationView();
        assertTrue(AppHost.visibleTexts(big).contains("雾城疑案 第3集"));
        big.findViewById(R.id.playpause).performClick();
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PAUSE, 5000));
    }

    @Test
    public void aBoundAutoSdkServiceAnswersTheCurrentBookAndControlsPlay() throws Exception {
        launchPlaying(3);
        // onBind is called directly and returns the service's own stub in this process.
        IBinder local = Robolectric.buildService(AutoSdkService.class).create().get().onBind(new Intent());
        // another app's side: every call goes through the binder as parcels
        IAutoSdkAidlInterface sdk = IAutoSdkAidlInterface.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // A plain Binder has no attached local interface, so asInterface returns the
                // generated Proxy, which writes each call into Parcels; onTransact hands them to
                // the real stub, so every call is marshalled and unmarshalled both ways.
                return local.transact(code, data, reply, flags);
            }
        });
        assertEquals(1001, sdk.getCurBook().mBookId);
        assertEquals("雾城疑案 第3集", sdk.getCurChapter().mName);
        // The play state crosses the binder as an int, the ordinal of PlayProxy.Status.
        assertEquals(PlayProxy.Status.PLAYING.ordinal(), sdk.getPlayState());
        assertTrue(sdk.pause());
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PAUSE, 5000));
        assertTrue(sdk.playNext());
        assertTrue(AppHost.until(() -> playing(1001004), 8000));
        // repeat one: the notification's next then plays the same chapter again from its start
        sdk.setPlayMode(0);
        KwTsApi.getPlayHelper().seekTo(30000);
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getProgress() >= 30000, 5000));
        AppHost.notificationView().findViewById(R.id.next).performClick();
        // Seeking to 30000 first makes a restart visible: after next, the same rid 1001004 with
        // progress under 10000 shows the chapter began again instead of moving on to 1001005.
        assertTrue(AppHost.until(() -> playing(1001004) && KwTsApi.getPlayHelper().getProgress() < 10000, 8000));
    }

    private void carKey(String key) {
        // The car's own MEDIA_BUTTON action names the key as a string in EXTRA; the 300 ms wait
        // gives the receiver time to act before the caller checks.
        app.sendBroadcast(new Intent("cn.zenrevik.kwtingshu.action.MEDIA_BUTTON").putExtra("EXTRA", key));
        AppHost.idle(300);
    }

    @Test
    public void theCarsKeyBroadcastsDriveThePlayer() {
        launchPlaying(3);
        // MEDIA_PLAY_PAUSE toggles: this one pauses chapter 3, the next resumes it, then MEDIA_PRE
        // steps back to 1001002.
        carKey("MEDIA_PLAY_PAUSE");
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PAUSE, 5000));
        carKey("MEDIA_PLAY_PAUSE");
        assertTrue(AppHost.until(() -> playing(1001003), 5000));
        carKey("MEDIA_PRE");
        assertTrue(AppHost.until(() -> playing(1001002), 8000));
        carKey("MEDIA_PAUSE");
        assertTrue(AppHost.until(() -> KwTsApi.getPlayHelper().getStatus() == PlayProxy.Status.PAUSE, 5000));
        // the car starts the app again, asking it to play on
        ActivityController<WelcomeActivity> again = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent("cn.zenrevik.tingshucar.action.STARTAPP").putExtra("auto_play", true)).setup();
        // The intent the welcome activity starts is handed to the existing main activity between
        // pause and resume, the order in which a running activity receives a new intent.
        Intent next = AppHost.waitForStart(again.get(), 3000);
        main.pause();
        main.newIntent(next);
        main.resume();
        // auto_play resumes the paused chapter, 1001002, rather than starting another.
        assertTrue(AppHost.until(() -> playing(1001002), 5000));
    }

    @Test
    public void anAliveQueryIsAnsweredAndAnExitBroadcastEndsTheApp() {
        main = host.launch(AppHost.launcherIntent());
        app.sendBroadcast(new Intent("kuwo.tingshucar.alive"));
        Intent reply = null;
        // One main-looper task is run per pass, at most 50, so a reply the receiver posts later is
        // still seen without an unbounded wait; if none arrives, reply stays null and the next
        // line throws NullPointerException.
        for (int i = 0; i < 50 && reply == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            for (Intent b : shadowOf(app).getBroadcastIntents()) {
                if ("cn.zenrevik.kwmusiccar".equals(b.getPackage())) {
                    reply = b;
                }
            }
        }
        assertEquals("kuwo.tingshucar.alive", reply.getAction());
        // The reply carries alive as 1; the default -1 would mean the extra is missing.
        assertEquals(1, reply.getIntExtra("alive", -1));
        // Robolectric hands the reply, meant for the car app only, back to this app's receiver too:
        // it leaves now, or the two would answer each other for ever
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof cn.zenrevik.tingshucar.kwcarplay.AppInteractionReceiver) {
                app.unregisterReceiver(w.getBroadcastReceiver());
            }
        }
        AppHost.idle(300);

        app.sendBroadcast(new Intent("cn.zenrevik.tingshucar.action.EXITAPP"));
        AppHost.idle(300);
        // EXITAPP must finish MainActivity; tearDown then skips destroying it again because it is
        // finishing.
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void aSearchIntentShowsTheResultsAndPlaysTheFirstBook() {
        main = host.launch(new Intent("cn.zenrevik.tingshucar.action.SEARCH_MUSIC")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("name", "雾城疑案")
                .putExtra("autoPlay", true));
        // SEARCH_MUSIC with autoPlay must both play the first result's first chapter, rid 1001001,
        // and leave a SearchResultFragment on top that lists 雾城疑案.
        assertTrue(AppHost.until(() -> playing(1001001), 8000));
        assertTrue(KwFragmentController.getInstance().getTopFragment() instanceof SearchResultFragment);
        assertTrue(AppHost.visibleTexts(KwFragmentController.getInstance().getTopFragment().getView()).contains("雾城疑案"));
    }
}
