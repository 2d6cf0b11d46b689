/*
 * Holds a user's VIP type, expiry and flag, and caches them in the default ConfMgr section under
 * vip_* keys. While the network is down the getters read the cached keys, and while it is up they
 * use the in-memory fields. isVip counts only for the user currently logged in through
 * KwTsApi.getTsUserInfo(). It compares the expiry, stored in seconds, against the current time in
 * milliseconds. setVipInfo copies and persists, and clear resets both the fields and the cache.
 */
package com.zenrevik.tskit.open.bean;

import android.support.annotation.NonNull;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.utils.NetworkStateUtil;

import java.io.Serializable;

public class VipInfo extends ExtraBean implements Serializable {
    private int type;
    private long endTime;
    private boolean isVip;
    private String userId = "";

    public VipInfo() {
    }

    public long getEndTime() {
        // Offline, the cached expiry is returned, or 0 if none was saved.
        return !NetworkStateUtil.isConnected() ? ConfMgr.getLong("", "vip_endtime", 0L) : this.endTime;
    }

    public int getType() {
        // Offline, -1 is returned if no type was cached.
        return !NetworkStateUtil.isConnected() ? ConfMgr.getInt("", "vip_type", -1) : this.type;
    }

    public String getUserId() {
        return this.userId;
    }

    public boolean isVip() {
        if (!NetworkStateUtil.isConnected()) {
            // offline: judge from the cached VIP state of the current user
            String savedUserId = ConfMgr.getString("", "vip_userid", "");
            String currentUserId = KwTsApi.getTsUserInfo().getUserId();
            // A cache that belongs to a different user, or no cache at all, gives false.
            if (savedUserId.equals(currentUserId)) {
                boolean savedVip = ConfMgr.getBoolean("", "vip_judge", false);
                long savedEndTime = ConfMgr.getLong("", "vip_endtime", 0L);
                // The expiry is in seconds and is scaled to milliseconds; endTime 2000 stays valid
                // while currentTimeMillis is at most 2,000,000, and the cached flag must also be
                // true.
                boolean result = savedVip && savedEndTime != 0L && System.currentTimeMillis() <= savedEndTime * 1000L;
                return result;
            } else {
                return false;
            }
        } else {
            if (this.getUserId().equals(KwTsApi.getTsUserInfo().getUserId())) {
                // Online, the flag is recomputed from the expiry alone, which overwrites any value
                // set through setVip.
                this.isVip = this.getEndTime() != 0L && System.currentTimeMillis() <= this.getEndTime() * 1000L;
            } else {
                this.isVip = false;
            }

            return this.isVip;
        }
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVip(boolean isVip) {
        this.isVip = isVip;
    }

    public void setVipInfo(VipInfo info) {
        if (info == null) {
            return;
        }
        this.type = info.type;
        this.endTime = info.endTime;
        this.isVip = info.isVip;
        this.userId = info.userId;
        // The copy is persisted so the offline branches can answer later.
        ConfMgr.putInt("", "vip_type", this.type, false);
        ConfMgr.putLong("", "vip_endtime", this.endTime, false);
        ConfMgr.putBoolean("", "vip_judge", this.isVip, false);
        ConfMgr.putString("", "vip_userid", this.userId, false);
    }

    @NonNull
    public String toString() {
        return "type = " + this.type + ",endTime = " + this.endTime + ",isVip = " + this.isVip;
    }

    public void clear() {
        // The fields become -1 while the cached expiry becomes 0; both make isVip false, offline
        // through the zero check and online because -1000 ms is already past. userId is kept.
        this.type = -1;
        this.endTime = -1L;
        this.isVip = false;
        ConfMgr.putInt("", "vip_type", -1, false);
        ConfMgr.putLong("", "vip_endtime", 0L, false);
        ConfMgr.putBoolean("", "vip_judge", false, false);
        ConfMgr.putString("", "vip_userid", "", false);
    }
}
