package com.zenrevik.tskit.core.play.download;

import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.messagemgr.ThreadMessageHandler;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the play-cache downloads one after another on the download thread given to init. Task ids
 * count up from 0, so -1 can stand for "no task".
 */
public final class DownloadMgr {

    private static ThreadMessageHandler messageHandler;
    private static final Map<DownloadProxy.DownGroup, DownloadProxy> groups = new EnumMap<>(DownloadProxy.DownGroup.class);
    /**
     * Queued and running tasks by id.
     */
    private static final Map<Integer, DownloadTask> tasks = new HashMap<>();
    private static int nextId = 0;

    private DownloadMgr() {
    }

    public static void init(ThreadMessageHandler handler) {
        messageHandler = handler;
    }

    public static synchronized DownloadProxy forGroup(DownloadProxy.DownGroup group) {
        DownloadProxy proxy = groups.get(group);
        if (proxy == null) {
            proxy = new DownloadProxy();
            groups.put(group, proxy);
        }
        return proxy;
    }

    static synchronized int addTask(DownloadTask task) {
        task.id = nextId++;
        tasks.put(task.id, task);
        MessageManager.getInstance().asyncRun(messageHandler.getHandler(), task);
        return task.id;
    }

    static synchronized void removeTask(int id) {
        tasks.remove(id);
    }

    public static synchronized void cancelAllTasks() {
        for (DownloadTask task : tasks.values()) {
            task.canceled = true;
        }
        tasks.clear();
    }

    /**
     * A queued task is skipped, a running one stops after its current read; neither reports.
     */
    public static synchronized void cancelTask(int id) {
        DownloadTask task = tasks.remove(id);
        if (task != null) {
            task.canceled = true;
        }
    }
}
