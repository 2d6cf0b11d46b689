package cn.zenrevik.tingshucar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.zenrevik.tskit.core.play.AIDLPlayDelegateImpl;
import com.zenrevik.tskit.core.play.PlayProxy;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.service.AIDLRemoteInterface;
import com.zenrevik.tskit.service.PlayDelegate;
import com.zenrevik.tskit.service.RemoteService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The remote player: a client in another process plays through RemoteService's binder. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {
    @Rule
    public final AppHost host = new AppHost();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private AIDLRemoteInterface player;

    @Before
    public void setUp() throws Exception {
        IBinder local = Robolectric.buildService(RemoteService.class).create().get().onBind(new Intent());
        // the client's side: every call goes through the binder as parcels
        player = AIDLRemoteInterface.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        });
        // the client's delegate notes each event it is told, with an error's code
        AIDLPlayDelegateImpl.setDelegate((PlayDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PlayDelegate.class}, (proxy, method, args) -> {
                    events.add(method.getName() + (args != null && args[0] instanceof PlayDelegate.ErrorCode ? args[0] : ""));
                    return null;
                }));
        player.setPlayDelegate(new AIDLPlayDelegateImpl());
    }

    @After
    public void tearDown() throws Exception {
        player.stop();
        AppHost.idle(200);
    }

    private static BookBean book() {
        return book(1001);
    }

    private static BookBean book(long id) {
        BookBean book = new BookBean();
        book.mBookId = id;
        return book;
    }

    private static ChapterBean chapter(int index) {
        return chapter(1001, index);
    }

    private static ChapterBean chapter(long bookId, int index) {
        ChapterBean chapter = new ChapterBean();
        chapter.mBookId = bookId;
        chapter.mRid = bookId * 1000 + index;
        chapter.mIndex = index;
        return chapter;
    }

    private boolean state(PlayProxy.Status status) {
        try {
            return player.getPlayState() == status.ordinal();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private long audioRequests(long rid) {
        return host.server.requests().stream().filter(r -> r.endsWith("/tingshu/audio/" + rid + ".wav")).count();
    }

    @Test
    public void aClientPlaysPausesAndMovesBetweenChapters() throws Exception {
        player.setSource("car");
        player.playChapter(book(), chapter(3));
        assertTrue(AppHost.until(() -> events.contains("onPlay") && state(PlayProxy.Status.PLAYING), 8000));
        assertTrue(player.isPlaying());
        assertEquals("car", player.getPlayLogInfo().source);
        player.pause();
        assertTrue(AppHost.until(() -> events.contains("onPause") && state(PlayProxy.Status.PAUSE), 5000));
        player.resume();
        assertTrue(AppHost.until(() -> state(PlayProxy.Status.PLAYING), 5000));

        player.next();
        assertTrue(AppHost.until(() -> audioRequests(1001004) == 1 && state(PlayProxy.Status.PLAYING), 8000));
        player.previous();
        assertTrue(AppHost.until(() -> audioRequests(1001003) == 2 && state(PlayProxy.Status.PLAYING), 8000));
        // a chapter the server has no audio for is told to the client as its error code
        player.playChapter(book(), chapter(999));
        assertTrue(AppHost.until(() -> events.contains("onErrorDECODE_FAILE"), 8000));
    }

    @Test
    public void nextToAPaidChapterNobodyBoughtIsRefusedAndTheClientToldSo() throws Exception {
        // 大明王朝往事: chapters 1-5 free, the rest paid; nobody is logged in, nothing bought
        player.playChapter(book(1008), chapter(1008, 5));
        assertTrue(AppHost.until(() -> events.contains("onPlay") && state(PlayProxy.Status.PLAYING), 8000));
        player.next();
        assertTrue(AppHost.until(() -> events.contains("onErrorVIP"), 8000));
        assertEquals(0, audioRequests(1008006));
    }

    @Test
    public void theBassModeRaisesTheVolumeOnceAndLeavingItLowersIt() throws Exception {
        player.setVolume(12);
        player.setSoundEffect(2);
        assertTrue(AppHost.until(() -> volume() == 15, 3000));
        player.setSoundEffect(2);
        AppHost.idle(500);
        assertEquals(15, player.getVolume());
        player.setSoundEffect(0);
        assertTrue(AppHost.until(() -> volume() == 12, 3000));

        // the raise stops at the highest volume
        int max = player.getMaxVolume();
        player.setVolume(max - 1);
        player.setSoundEffect(2);
        assertTrue(AppHost.until(() -> volume() == max, 3000));
        assertTrue(events.contains("onValueChanged"));
    }

    private int volume() {
        try {
            return player.getVolume();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aDownloadTaskSavesTheFileAndCancellingAllStopsIt() throws Exception {
        File dir = Files.createTempDirectory("remote").toFile();
        File saved = new File(dir, "1001005.wav");
        player.addDownloadTask(0, saved.getPath(), "http://cxcnd.audioapp.example/tingshu/audio/1001005.wav", 0, null);
        assertTrue(AppHost.until(saved::exists, 8000));
        byte[] bytes = Files.readAllBytes(saved.toPath());
        assertEquals("RIFF", new String(bytes, 0, 4, "US-ASCII"));

        host.server.slowAudio(12000);
        File other = new File(dir, "1001006.wav");
        player.addDownloadTask(0, other.getPath(), "http://cxcnd.audioapp.example/tingshu/audio/1001006.wav", 0, null);
        AppHost.idle(1000);
        player.cancelAllDownloads();
        AppHost.idle(500);
        // the part written so far stops growing
        File part = new File(other.getPath() + ".dat");
        long length = part.length();
        AppHost.idle(1000);
        assertTrue(length > 0);
        assertEquals(length, part.length());
        assertFalse(other.exists());
    }
}
