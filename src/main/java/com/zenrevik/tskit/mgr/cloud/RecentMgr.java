/*
 * Owns the local recent-play list: reads and writes go to DbManager as type 1 rows, and each add
 * or delete is then pushed to the cloud through CloudMgr, which queues failed pushes.
 * CloudMgr.syncRecents calls back into saveRecentMap to replace the local list with the merged
 * cloud result. start() begins CloudMgr's loading and syncing and passes it on only once.
 */
package com.zenrevik.tskit.mgr.cloud;

import com.zenrevik.tskit.db.DbManager;
import com.zenrevik.tskit.open.bean.RecentBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class RecentMgr implements IRecentMgr {
    /**
     * Static, set by the private constructor when the holder creates the singleton.
     */
    private static DbManager dbManager;

    private RecentMgr() {
        dbManager = DbManager.getInstance();
    }

    private static class Inner {
        private static RecentMgr instance = new RecentMgr();
    }

    public static RecentMgr getInstance() {
        return Inner.instance;
    }

    /**
     * Set by start() so CloudMgr.start(), which attaches observers and a timer on every call, is
     * reached once.
     */
    private boolean started =false;

    @Override
    public List<RecentBean> getRecent() {
        // Type 1 rows are the local list; types 2 and 3 hold CloudMgr's pending deletes and
        // updates.
        return dbManager.getRecentList(1);
    }

    /**
     * Builds a bean with only mBookId set and passes it to deleteRecents, which deletes it locally
     * and in the cloud.
     */
    public void deleteRecentById(long id, CloudMgr.OnCloudCallback callback) {
        List<RecentBean> recentList = new ArrayList<>();
        RecentBean recentBean = new RecentBean();
        recentBean.mBookId = id;
        recentList.add(recentBean);
        deleteRecents(recentList, callback);
    }

    @Override
    public void addRecent(RecentBean recentBean) {
        //保存到本地数据库，再同步到云端
        dbManager.saveRecent(recentBean, 1);
        List<RecentBean> recentList = new ArrayList<>();
        recentList.add(recentBean);
        // With a null callback the caller learns nothing, but a failed push is still queued by
        // CloudMgr for resending.
        CloudMgr.getInstance().updateRecents(recentList, null);
    }

    public void deleteRecents(List<RecentBean> recentList, CloudMgr.OnCloudCallback callback) {
        //从本地数据库删除，再从云端删除
        dbManager.deleteRecentList(recentList, 1);
        CloudMgr.getInstance().deleteRecents(recentList, callback);
    }

    boolean saveRecentMap(LinkedHashMap<Long, RecentBean> recentLinkedHashMap) {
        // Clears first, then inserts in the map's newest-first order; if the clear fails nothing
        // is inserted and false is returned, a value syncRecents ignores.
        return dbManager.clearRecent() && dbManager.insertRecentBatch(recentLinkedHashMap);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        CloudMgr.getInstance().start();
    }


}
