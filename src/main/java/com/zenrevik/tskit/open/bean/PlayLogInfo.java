package com.zenrevik.tskit.open.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the play service reports for the play log: how long the current chapter has been played,
 * in milliseconds, and where the playing was started from.
 */
public class PlayLogInfo implements Parcelable {

    public long playTime;
    public String source;

    public PlayLogInfo(long playTime, String source) {
        this.playTime = playTime;
        this.source = source;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(playTime);
        dest.writeString(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PlayLogInfo> CREATOR = new Creator<PlayLogInfo>() {
        @Override
        public PlayLogInfo createFromParcel(Parcel in) {
            return new PlayLogInfo(in.readLong(), in.readString());
        }

        @Override
        public PlayLogInfo[] newArray(int size) {
            return new PlayLogInfo[size];
        }
    };
}
