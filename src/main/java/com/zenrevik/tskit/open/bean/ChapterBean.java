/*
 * Track record that Gson fills from JSON, where annotated fields accept alternate key names, and
 * that Android passes between components as a Parcelable. Identity rests on mRid alone: equals
 * compares it and hashCode folds it, so two tracks with the same rid are equal whatever their
 * other fields. getDownIcon chooses a download icon from the permission flags, and isLocal reads
 * mType. writeToParcel and the Parcel constructor must keep one field order.
 */
package com.zenrevik.tskit.open.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.gson.annotations.SerializedName;

/**
 * 章节（音乐）信息，用于存储音乐的各种属性
 */
public class ChapterBean implements Parcelable {
    /**
     * 对应专辑的id。
     */
    @SerializedName(value = "albumid", alternate = "albumId")
    public long mBookId;
    /**
     * 音乐名
     */
    @SerializedName("name")
    public String mName;
    /**
     * 歌手
     */
    @SerializedName("artist")
    public String mArtist;
    /**
     * 音乐的时长
     */
    @SerializedName("duration")
    public int mDuration;
    /**
     * 音乐的Rid，唯一ID
     */
    @SerializedName(value = "mRid", alternate = {"rid", "id"})
    public long mRid;
    /**
     * 专辑名
     */
    @SerializedName("album")
    public String mBookName;

    /**
     * 在专辑中的序号
     */
    @SerializedName("track")
    public int mIndex;
    /**
     * 音乐支付
     */
    @SerializedName(value = "mPayFlag", alternate = {"pay_flag", "pay"})
    public long mPayFlag;

    public boolean mIsError = false; // 标识为不能使用的音乐
    public String mResPath = "";

    public int chargeType;

    public int mCacheState = -1; // -1 无下载状态
    public String mFilePath;
    public int mBitrate; // 当前下载或未下载的码率
    
    /**
     * Holds an Android View visibility constant, starting at View.GONE, and travels through the
     * Parcel as a plain int.
     */
    public int visible = View.GONE; // 显示和隐藏下载按键的标志位    
    public long AccessTime;

    public String fileFormat = "";// 下载接口文件后缀字段

    /**
     * Not carried through a Parcel; because field initialisers run in every constructor, a bean
     * read from a Parcel has playable and downloadable true and the flags below false.
     */
    public boolean playable = true; // 播放权限
    public boolean downloadable = true; // 下载权限

    public String mImgUrl; // 音乐封面

    public float cScore;
    public int cCnt;
    public int mType;// 3 本地
    public int mHotIndex;
    
    public String mDownloadUrl = "";

    @SerializedName(value = "sourceInfo", alternate = "minfo")
    public String sourceInfo;
    @SerializedName(value = "releaseData", alternate = "releasedate")
    public String releaseData;
    @SerializedName(value = "recordTime", alternate = "recordtime")
    public String recordTime;
    public int mPayType;

    /**
     * Read by getDownIcon to choose between DISABLE and the later icons.
     */
    public boolean isLimitFree;
    /**
     * 能否播放
     */
    public boolean canplay;
    /**
     * 能否下载
     */
    public boolean candownload;

    /**
     * The four icons getDownIcon can return, chosen by the first check that matches.
     */
    public enum DownIconType {
        NORMAL, DISABLE, VIP, MONEY
    }

    public ChapterBean() {}

    public static final Creator<ChapterBean> CREATOR = new Creator<ChapterBean>() {

		@Override
		public ChapterBean createFromParcel(Parcel source) {
			ChapterBean musicInfo = new ChapterBean(source);
			return musicInfo;
		}

		@Override
		public ChapterBean[] newArray(int size) {

			return new ChapterBean[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

    /**
     * Reads in the same order writeToParcel writes; recordTime, playable, downloadable,
     * isLimitFree, canplay and candownload are not read and keep their initial values.
     */
    protected ChapterBean(Parcel in) {
        this.mBookId = in.readLong();

        this.mName = in.readString();
        this.mArtist = in.readString();
        this.mDuration = in.readInt();
        this.mRid = in.readLong();
        this.mBookName = in.readString();
        this.mIndex = in.readInt();
        this.mPayFlag = in.readLong();
        // A byte of 1 means true, matching the byte writeToParcel writes for mIsError.
        this.mIsError = in.readByte() != 0;
        this.mHotIndex = in.readInt();
        this.mResPath = in.readString();
        this.mCacheState = in.readInt();
        this.mFilePath = in.readString();
        this.mBitrate = in.readInt();
        this.visible = in.readInt();
        this.AccessTime = in.readLong();
        this.cScore = in.readFloat();
        this.cCnt = in.readInt();
        this.mType = in.readInt();
        this.mImgUrl = in.readString();
        this.mDownloadUrl = in.readString();
        this.chargeType = in.readInt();
        this.fileFormat = in.readString();
        this.sourceInfo = in.readString();
        this.releaseData = in.readString();
        this.mPayType = in.readInt();
    }


    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof ChapterBean) {
            ChapterBean temp = (ChapterBean) obj;
            // Only mRid is compared, consistent with hashCode, so tracks with one rid collapse to
            // one entry in a set.
            return this.mRid == temp.mRid;
        }else {
            // Any other object, null included, is unequal.
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Same folding as Long.hashCode: rid 7 gives 7, and rid 0x100000001 gives 0.
        return (int) (mRid ^ (mRid >>> 32));
    }

    public DownIconType getDownIcon() {
        // The checks run in order and the first match wins, so a downloadable track is NORMAL
        // whatever its other flags.
        if (this.candownload) {
            return DownIconType.NORMAL;
        }

        // Reached only when candownload is false; a limited-free track without download right
        // shows DISABLE.
        if (this.isLimitFree && !downloadable) {
            return DownIconType.DISABLE;
        }

        // candownload is already false here, so this depends on canplay alone: with isLimitFree
        // false and canplay true the result is VIP, and with all flags false it is MONEY.
        if (canplay && !candownload) {
            return DownIconType.VIP;
        }

        return DownIconType.MONEY;
    }

    public boolean isLocal() {
        // A type of 3 marks a local track; every other value is treated as not local.
        return mType == 3;
    }

	@Override
	public String toString() {
		// Begins and ends with a newline, and the first field after the brace starts with a comma.
		return "\nChapterBean{" +
		", mBookId=" + mBookId +
		", mName='" + mName + '\'' +
		", mArtist='" + mArtist + '\'' +
		", mDuration=" + mDuration +
		", mRid=" + mRid +
		", mPayFlag=" + mPayFlag +
		", mHotIndex=" + mHotIndex +
		", mIndex=" + mIndex +
		", mIsError=" + mIsError  +
		", mResPath='" + mResPath + '\'' +
		", mCacheState=" + mCacheState  +
		", mFilePath='" + mFilePath + '\'' +
		", mBitrate=" + mBitrate  +
		", visible=" + visible  +
		", AccessTime=" + AccessTime +
		", cScore=" + cScore  +
		", cCnt=" + cCnt  +
		", mType=" + mType  +
		", mBookName='" + mBookName + '\'' +
		", mImgUrl='" + mImgUrl + '\'' +
		", mDownloadUrl='" + mDownloadUrl + '\'' +
		", sourceInfo='" + sourceInfo + '\'' +
		", releaseData='" + releaseData + '\'' +

				'}' + "\n";
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mBookId);
        dest.writeString(this.mName);
        dest.writeString(this.mArtist);
        dest.writeInt(this.mDuration);
        dest.writeLong(this.mRid);
        dest.writeString(this.mBookName);
        dest.writeInt(this.mIndex);
        dest.writeLong(this.mPayFlag);
        // The boolean is stored as one byte, 1 for true and 0 for false.
        dest.writeByte(this.mIsError ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mHotIndex);
        dest.writeString(this.mResPath);
        dest.writeInt(this.mCacheState);
        dest.writeString(this.mFilePath);
        dest.writeInt(this.mBitrate);
        dest.writeInt(this.visible);
        dest.writeLong(this.AccessTime);
        dest.writeFloat(this.cScore);
        dest.writeInt(this.cCnt);
        dest.writeInt(this.mType);
        dest.writeString(this.mImgUrl);
        dest.writeString(this.mDownloadUrl);
        dest.writeInt(this.chargeType);
        dest.writeString(this.fileFormat);
        dest.writeString(this.sourceInfo);
        dest.writeString(this.releaseData);
        dest.writeInt(this.mPayType);
    }
}
