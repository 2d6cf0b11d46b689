/*
 * Pairs a download's bitrate with its stored file path and passes them between components as a
 * Parcelable, writing the path first and the bitrate second.
 */
package com.zenrevik.tskit.open.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 下载文件信息，描述下载的音质与存放路径。
 */

public class DownloadSongInfo implements Parcelable {
    /**
     * 音质（码率）
     */
    public int bitrate;
    /**
     * 存放的路径；写入Parcel时null以字符串"null"表示
     */
    public String path;

    public static final Creator<DownloadSongInfo> CREATOR = new Creator<DownloadSongInfo>() {
        @Override
        public DownloadSongInfo createFromParcel(Parcel in) {
            DownloadSongInfo mDownloadSongInfo = new DownloadSongInfo();
            mDownloadSongInfo.path = in.readString();
            // The reader depends on the writer never storing a null string, so equals can be
            // called directly; a stored "null" turns back into null, and so would a real path
            // spelled "null".
            if (mDownloadSongInfo.path.equals("null")) {
                mDownloadSongInfo.path = null;
            }
            mDownloadSongInfo.bitrate = in.readInt();
            return mDownloadSongInfo;
        }

        @Override
        public DownloadSongInfo[] newArray(int size) {
            return new DownloadSongInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null path is written as the text "null" so that createFromParcel always reads a
        // non-null string.
        dest.writeString(path != null ? path : "null");
        dest.writeInt(bitrate);
    }
}
