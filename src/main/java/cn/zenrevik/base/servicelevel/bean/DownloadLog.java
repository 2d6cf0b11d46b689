/*
 * Builds the download log line from a DownloadBean: the shared OnlineLog fields, then the book
 * name, book id, artist, PSRC and success flag, wrapped in logPrefix and logSuffix.
 */
package cn.zenrevik.base.servicelevel.bean;

import com.zenrevik.tskit.download.DownloadBean;

public class DownloadLog extends OnlineLog {

    private int success;
    private DownloadBean download;

    private String psrc;

    @Override
    public String getLogTag() {
        return "TS_DOWN_LOG";
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public void setDownload(DownloadBean download) {
        this.download = download;
    }

    public void setPsrc(String psrc) {
        this.psrc = psrc;
    }

    @Override
    public String toLogString() {
        // setDownload must be called first, because bookName, bookId and artist are read straight
        // from download and a null bean throws NullPointerException here.
        return new StringBuilder(logPrefix).append(super.toLogString()).append("|NA:")
                .append(download.bookName).append("|RID:").append(download.bookId).append("|AR:")
                .append(download.artist).append("|PSRC:").append(psrc).append("|SUCC:")
                .append(success).append(logSuffix).toString();
    }
}
