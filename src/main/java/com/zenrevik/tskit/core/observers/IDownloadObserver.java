/*
 * Callbacks that report a download's progress, file length and state for each item, plus changes
 * to a book's data and deletions.
 */
package com.zenrevik.tskit.core.observers;

import com.zenrevik.tskit.core.messagemgr.IObserverBase;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.download.DownloadState;

/**
 * <p>
 * 该文件的功能是下载相关回调消息<br>
 */
public interface IDownloadObserver extends IObserverBase {

    /**
     * 返回下载进度
     */
    void onReport_Progress(DownloadBean item, int progress);


    /**
     * 返回下载文件大小
     */
    void onReport_FileLength(DownloadBean item, int length);


    void onReport_State(DownloadBean item, DownloadState state);


    void onReport_DataChanged(long bookId);


    /**
     * A deletion is reported by book id and rid, not by a DownloadBean.
     */
    void onReport_Delete(long bookId, long rid);
}
