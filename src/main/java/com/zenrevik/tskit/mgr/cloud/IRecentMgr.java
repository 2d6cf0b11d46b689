/*
 * Contract for reading and adding recent-play records; RecentMgr implements it, and the default
 * methods rely only on those two.
 */
package com.zenrevik.tskit.mgr.cloud;

import com.zenrevik.tskit.open.bean.RecentBean;

import java.util.List;

public interface IRecentMgr {

    public List<RecentBean> getRecent();


    public void addRecent(RecentBean recentBean);

    /**
     * Other names callers use for getRecent and addRecent.
     */
    default List<RecentBean> getAll() {
        return getRecent();
    }

    default List<RecentBean> getRecentList() {
        return getRecent();
    }

    default void save(RecentBean recentBean) {
        addRecent(recentBean);
    }


}
