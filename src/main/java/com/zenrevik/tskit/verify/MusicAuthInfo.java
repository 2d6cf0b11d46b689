/*
 * Serializable permission record for one song: its id, a bought flag, and listen and download
 * permission lists that start empty; only the id has accessors.
 */
package com.zenrevik.tskit.verify;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MusicAuthInfo implements Serializable {

    /**
     * 歌曲id
     */
    private long musicId;

    /**
     * 是否购买
     */
    private boolean bought = false;

    /**
     * 试听权限列表
     */
    private List<ListenAuthInfo> listenAuths = new ArrayList<>();

    /**
     * 下载权限列表
     */
    private List<DownloadAuthInfo> downloadAuths = new ArrayList<>();

    public long getId() {
        return musicId;
    }

    public void setId(long id) {
        this.musicId = id;
    }

}
