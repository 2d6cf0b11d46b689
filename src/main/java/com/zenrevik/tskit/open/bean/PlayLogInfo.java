package com.zenrevik.tskit.open.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the play service reports for the play log: how long the current chapter has been played,
 * in milliseconds.
 */
public class PlayLogInfo implements Parcelable {

    public long playTime;

    public PlayLogInfo(long playTime) {
        this.playTime = playTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(playTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PlayLogInfo> CREATOR = new Creator<PlayLogInfo>() {
        @Override
        public PlayLogInfo createFromParcel(Parcel in) {
            return new PlayLogInfo(in.readLong());
        }

        @Override
        public PlayLogInfo[] newArray(int size) {
            return new PlayLogInfo[size];
        }
    };
}
