/*
 * Keeps one shared Wi-Fi lock for the app, created lazily, and lets callers take it at once but
 * release it only after a 60-second delay. releaseRequested holds the latest intent: acquire
 * clears it, so a pending delayed release finds it false and keeps the lock. releaseScheduled
 * keeps at most one delayed release queued at a time.
 */
package com.zenrevik.tskit.core.play.ijkplayer;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.core.messagemgr.MessageManager;

/**
 * Helper class for controlling the wifi lock.
 */
public final class KwWifiLock {
    private static WifiManager.WifiLock wifiLock;

    private static boolean releaseScheduled;

    private static boolean releaseRequested;

    public synchronized static void acquire() {
        ensureWifiLock();
        releaseRequested = false;
        if (wifiLock != null && !wifiLock.isHeld()) {
            try {
                wifiLock.acquire();
            } catch (Throwable e) {
            }
        }
    }

    public synchronized static void releaseDelayed() {
        ensureWifiLock();
        releaseRequested = true;
        if (releaseScheduled) {
            return;
        }
        releaseScheduled = true;

        MessageManager.getInstance().runDelayed(60000, new MessageManager.Runner() {
            @Override
            public void call() {
                synchronized (KwWifiLock.class) {
                    releaseScheduled = false;
                    if (releaseRequested && wifiLock != null && wifiLock.isHeld()) {
                        try {
                            wifiLock.release();
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * If any step throws, wifiLock stays null and callers skip it. With reference counting off,
     * one release frees the lock however many times acquire ran.
     */
    public static void ensureWifiLock() {
        if (wifiLock == null) {
            try {
                Context context = App.getApplication().getApplicationContext();
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock("cn.zenrevik.player.play");

                wifiLock.setReferenceCounted(false);
            } catch (Throwable e) {
            }
        }
    }
}
