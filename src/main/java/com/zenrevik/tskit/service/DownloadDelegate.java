package com.zenrevik.tskit.service;

/**
 * Callbacks of one download task of DownloadMgr. They run on the handler given with the task, or
 * on the download thread when none was given. Sizes are in bytes.
 */
public interface DownloadDelegate {

    enum ErrorCode {
        SUCCESS,
        NO_NETWORK,
        URL_ERROR,
        NET_ERROR,
        IO_ERROR
    }

    /**
     * Where the data comes from: the network, or a file that was already complete.
     */
    enum DataSrc {
        NET,
        LOCAL
    }

    /**
     * srcPath is the finished file on SUCCESS.
     */
    void onDownloadFinished(int taskId, ErrorCode errorCode, String srcPath);

    /**
     * destPath is the file being written; downedSize and downedLen are the bytes it already held.
     */
    void onDownloadStarted(int taskId, String url, String destPath, int fileSize, int downedSize, int downedLen, DataSrc dataSrc);

    void onDownloadProgress(int taskId, int fileSize, int downedSize, float percent);
}
