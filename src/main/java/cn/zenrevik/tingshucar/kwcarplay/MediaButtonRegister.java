/*
 * Claims the hardware media buttons for the app and forwards them to MediaButtonReceiver. On API
 * 21 and above it creates an active MediaSession that reports a playing state; below that it
 * registers MediaButtonReceiver with AudioManager. register records the request and defers the
 * work to MessageManager.asyncRun, while unregister undoes it at once. The wanted and registered
 * flags, guarded by the instance lock, let an unregister that arrives before the deferred run
 * cancel it.
 */
package cn.zenrevik.tingshucar.kwcarplay;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.log.LogMgr;

/**
 * 媒体键监听注册
 */

public class MediaButtonRegister {

    private static MediaButtonRegister instance = new MediaButtonRegister();
    /**
     * Static, so it outlives any single caller; setMediaButtonEvent replaces it and unregister
     * releases it.
     */
    private static MediaSession mediaSession = null;

    public boolean registered = false; //防止重复注册
    private boolean wanted = false; //最近一次调用是否为注册

    private MediaButtonRegister() {
    }

    public static MediaButtonRegister getInstance() {
        return instance;
    }

    @TargetApi(21)
    private static void setMediaButtonEvent(final Context context) {
      LogMgr.logError("MediaButtonReg", "setMediaButtonEvent: " + "cn.zenrevik.tingshucar");
       // Any earlier session is deactivated and dropped before a new one is made, so only the
       // newest session is active.
       if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession = null;
        }

        if (mediaSession == null) {
            mediaSession = new MediaSession(context, "cn.zenrevik.tingshucar");
        }
        mediaSession.setActive(true);
        //The state required to receive media key events.
        PlaybackState state = new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, -1, 10.0f).build();
        mediaSession.setPlaybackState(state);
        // 指明你的session可以接收媒体按钮事件
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        // 媒体按钮事件接收回调
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                // Returning true marks every button event as consumed by this session.
                MediaButtonReceiver.handleMediaButtonIntent(context, mediaButtonIntent);
                return true;
            }
        });

    }

 /**
  * Only sets wanted here; the registration itself runs later, so the keys are not yet claimed when
  * this returns.
  */
 public void register(final Context context) {
        synchronized (this) {
            wanted = true;
        }
        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
            @Override
            public void call() {
                synchronized (MediaButtonRegister.this) {
                // Skips when unregister ran in between (wanted is false) or when a registration is
                // already in place.
                if (context != null && wanted && !registered) {
                    // Set before the attempt, so a failed registration is not retried until
                    // unregister resets the flag.
                    registered = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            setMediaButtonEvent(context);
                        } catch (RuntimeException e) {
                            e.printStackTrace();

                        }

                    } else {
                        try {
                            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                            ComponentName rec = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());
                            if (audioManager != null) {
                                audioManager.registerMediaButtonEventReceiver(rec);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                }
            }
        });
    }

    /**
     * Holds the same lock as the deferred run, so the two cannot interleave; clearing wanted
     * cancels a registration that is still queued.
     */
    public synchronized void unregister(Context context) {
        wanted = false;
        registered = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaSession != null) {
                mediaSession.setActive(false);
                mediaSession.release();
                mediaSession = null;
            }
        } else {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            ComponentName rec = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());
            if (audioManager != null) {
                audioManager.unregisterMediaButtonEventReceiver(rec);
            }

        }
    }
}
