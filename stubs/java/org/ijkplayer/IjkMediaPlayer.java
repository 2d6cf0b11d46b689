/*
 * Stand-in for org.ijkplayer.IjkMediaPlayer of the player library (a native FFmpeg player that no
 * package registry serves), so the app builds and runs on a desktop JVM. Only the members the app
 * calls are here.
 *
 * It plays nothing aloud. It opens the data source (an http(s) URL, a file: URI or a file path),
 * reads the WAV header to learn the duration, then reads the rest of the source and reports how
 * much of it is buffered. Once prepared it starts by itself (the library's "start-on-prepared"
 * default), at the "seek-at-start" option if set, and the position advances with elapsed play time
 * (SystemClock.uptimeMillis) times the speed until the end, where it reports completion. A source
 * that cannot be read or is no WAV file is reported through the error listener. Events are
 * delivered on the looper of the thread that created the player, or the main looper.
 */
package org.ijkplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Surface;

import cn.zenrevik.service.remote.kwplayer.Spectrum;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {

    /** what of onInfo when the first audio is rendered after prepare. */
    private static final int MEDIA_INFO_AUDIO_RENDERING_START = 10002;
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;
    private static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    private static int nextAudioSessionId = 1;
    private static int logLevel;
    private static int effectType;
    private static boolean eqCustom;
    private static int eqPreset;
    private static int[] eqLevels;
    private static boolean spectrumOpen;
    private static Spectrum spectrum;

    private final Handler eventHandler;
    private final int audioSessionId;
    private final Map<String, Object> options = new HashMap<>();

    private OnPreparedListener onPreparedListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnInfoListener onInfoListener;
    private OnSeekCompleteListener onSeekCompleteListener;

    private PowerManager.WakeLock wakeLock;
    private Surface surface;
    private boolean screenOnWhilePlaying;
    private float leftVolume = 1.0f;
    private float rightVolume = 1.0f;
    private boolean soundEnabled3D;
    private int playChannels3D;

    private String dataSource;
    /**
     * Counts resets and releases; events of an earlier source carry an older value and are
     * dropped.
     */
    private volatile int generation;
    private volatile boolean released;
    private boolean prepared;
    /** pause() came while preparing, so the player does not start by itself when prepared. */
    private boolean pausedWhilePreparing;
    private boolean playing;
    private boolean renderingStarted;
    /** Milliseconds. */
    private long duration;
    /** The position when the clock was last started or stopped, in milliseconds. */
    private long basePosition;
    private long clockStart;
    private float speed = 1.0f;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            playing = false;
            basePosition = duration;
            releaseWakeLock();
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        synchronized (IjkMediaPlayer.class) {
            audioSessionId = nextAudioSessionId++;
        }
    }

    /**
     * Only stored and never read. The library hands this level to its native log.
     */
    public static void native_setLogLevel(int level) {
        logLevel = level;
    }

    public static void setEffectType(int type) {
        effectType = type;
    }

    public static void updateEqParam(boolean custom, int preset, int[] levels) {
        eqCustom = custom;
        eqPreset = preset;
        eqLevels = levels;
    }

    public static void setSpectrum(boolean open, Spectrum spectrumObj) {
        spectrumOpen = open;
        spectrum = spectrumObj;
    }

    /**
     * The category is ignored and all options share one map keyed by name, so a name set in two
     * categories keeps the last value. Only seek-at-start and start-on-prepared are ever read,
     * whereas the library passes each option with its category to the native player.
     */
    public void setOption(int category, String name, long value) {
        options.put(name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(name, value);
    }

    private long longOption(String name, long defaultValue) {
        Object value = options.get(name);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    /**
     * A wake lock of the given PowerManager level is held while playing.
     */
    public void setWakeMode(Context context, int mode) {
        releaseWakeLock();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, IjkMediaPlayer.class.getName());
        wakeLock.setReferenceCounted(false);
    }

    private void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setDataSource(String path) {
        if (released) {
            throw new IllegalStateException("released");
        }
        dataSource = path;
    }

    public String getDataSource() {
        return dataSource;
    }

    /**
     * The surface is kept but never drawn on, because nothing is decoded. The library renders
     * video onto it.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        screenOnWhilePlaying = screenOn;
    }

    /**
     * Stored only: no sound is produced, so the volume changes nothing here.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    public void set3DSound_enable(boolean enable) {
        soundEnabled3D = enable;
    }

    public void set3DSound_playChannels(int channel) {
        playChannels3D |= 1 << channel;
    }

    public void set3DSound_pauseChannels(int channel) {
        playChannels3D &= ~(1 << channel);
    }

    /**
     * A process-wide counter starting at 1, one value per player. It is not an audio session of
     * the system, which is what the library returns.
     */
    public int getAudioSessionId() {
        return audioSessionId;
    }

    /**
     * Always 0, and the video-size listener is stored but never called, because no picture is
     * decoded. The library reports the decoded frame size.
     */
    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    /**
     * Reads the source on a thread of its own; the outcome arrives as an event.
     */
    public void prepareAsync() {
        if (released || dataSource == null) {
            throw new IllegalStateException("no data source");
        }
        final String source = dataSource;
        final int gen = generation;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read(source, gen);
            }
        }, "IjkMediaPlayer-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(String source, final int gen) {
        InputStream input = null;
        try {
            long total;
            if (source.startsWith("http://") || source.startsWith("https://")) {
                URLConnection connection = new URL(source).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                input = connection.getInputStream();
                total = connection.getContentLength();
            } else {
                File file = new File(source.startsWith("file:") ? Uri.parse(source).getPath() : source);
                input = new FileInputStream(file);
                total = file.length();
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(input));
            long[] header = readWavHeader(in);
            if (header == null) {
                postError(gen, MEDIA_ERROR_UNSUPPORTED);
                return;
            }
            long byteRate = header[0];
            long dataSize = header[1];
            long read = header[2];
            if (total <= 0) {
                total = read + dataSize;
            }
            final long durationMs = dataSize * 1000 / byteRate;
            post(gen, new Runnable() {
                @Override
                public void run() {
                    onPrepared(durationMs);
                }
            });
            // The rest of the source is read to report what is buffered.
            byte[] buffer = new byte[16 * 1024];
            int lastPercent = -1;
            int n;
            while (gen == generation && !released && (n = in.read(buffer)) != -1) {
                read += n;
                final int percent = (int) Math.min(100, read * 100 / total);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    post(gen, new Runnable() {
                        @Override
                        public void run() {
                            if (onBufferingUpdateListener != null) {
                                onBufferingUpdateListener.onBufferingUpdate(IjkMediaPlayer.this, percent);
                            }
                        }
                    });
                }
            }
        } catch (IOException e) {
            postError(gen, MEDIA_ERROR_IO);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns {byte rate, data size, bytes read} with the stream at the first sample, or null when
     * the stream is no PCM WAV file.
     */
    private static long[] readWavHeader(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        try {
            in.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                return null;
            }
            in.readInt();
            in.readFully(id);
            if (!"WAVE".equals(new String(id, "US-ASCII"))) {
                return null;
            }
            long read = 12;
            long byteRate = 0;
            while (true) {
                in.readFully(id);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                read += 8;
                String chunk = new String(id, "US-ASCII");
                if ("fmt ".equals(chunk)) {
                    in.readInt();
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    skipFully(in, size - 8);
                } else if ("data".equals(chunk)) {
                    return byteRate > 0 ? new long[]{byteRate, size, read} : null;
                } else {
                    skipFully(in, size);
                }
                read += size;
            }
        } catch (EOFException e) {
            return null;
        }
    }

    private static void skipFully(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            int skipped = in.skipBytes((int) Math.min(count, Integer.MAX_VALUE));
            if (skipped <= 0) {
                throw new EOFException();
            }
            count -= skipped;
        }
    }

    private void post(final int gen, final Runnable event) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gen == generation && !released) {
                    event.run();
                }
            }
        });
    }

    private void postError(int gen, final int extra) {
        post(gen, new Runnable() {
            @Override
            public void run() {
                if (onErrorListener != null) {
                    onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, extra);
                }
            }
        });
    }

    private void onPrepared(long durationMs) {
        duration = durationMs;
        prepared = true;
        basePosition = Math.max(0, Math.min(longOption("seek-at-start", 0), duration));
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
        if (prepared && !playing && !pausedWhilePreparing && longOption("start-on-prepared", 1) != 0) {
            startClock();
        }
    }

    private void startClock() {
        playing = true;
        clockStart = SystemClock.uptimeMillis();
        acquireWakeLock();
        scheduleCompletion();
        if (!renderingStarted) {
            renderingStarted = true;
            if (onInfoListener != null) {
                onInfoListener.onInfo(this, MEDIA_INFO_AUDIO_RENDERING_START, 0);
            }
        }
    }

    private void stopClock() {
        basePosition = getCurrentPosition();
        playing = false;
        eventHandler.removeCallbacks(completion);
        releaseWakeLock();
    }

    private void scheduleCompletion() {
        eventHandler.removeCallbacks(completion);
        eventHandler.postDelayed(completion, (long) ((duration - basePosition) / speed));
    }

    /**
     * While preparing, playing starts once prepared.
     */
    public void start() {
        pausedWhilePreparing = false;
        if (prepared && !playing) {
            startClock();
        }
    }

    public void pause() {
        if (!prepared) {
            pausedWhilePreparing = true;
        } else if (playing) {
            stopClock();
        }
    }

    public void stop() {
        if (playing) {
            stopClock();
        }
        prepared = false;
    }

    /**
     * Before prepare finishes, the position becomes the start position.
     */
    public void seekTo(long msec) {
        if (!prepared) {
            options.put("seek-at-start", msec);
            return;
        }
        basePosition = Math.max(0, Math.min(msec, duration));
        if (playing) {
            clockStart = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
        post(generation, new Runnable() {
            @Override
            public void run() {
                if (onSeekCompleteListener != null) {
                    onSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    public void setSpeed(float speed) {
        if (playing) {
            basePosition = getCurrentPosition();
            clockStart = SystemClock.uptimeMillis();
        }
        this.speed = speed;
        if (playing) {
            scheduleCompletion();
        }
    }

    public long getCurrentPosition() {
        if (!playing) {
            return basePosition;
        }
        long elapsed = (long) ((SystemClock.uptimeMillis() - clockStart) * speed);
        return Math.min(duration, basePosition + elapsed);
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Back to idle: a new data source may be set. Listeners and options are kept.
     */
    public void reset() {
        stop();
        generation++;
        dataSource = null;
        pausedWhilePreparing = false;
        duration = 0;
        basePosition = 0;
        renderingStarted = false;
    }

    public void release() {
        reset();
        released = true;
        onPreparedListener = null;
        onVideoSizeChangedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
        onBufferingUpdateListener = null;
        onInfoListener = null;
        onSeekCompleteListener = null;
    }
}
