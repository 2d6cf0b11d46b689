/*
 * Album record that Gson builds from JSON and that Android passes between components as a
 * Parcelable; several annotated fields accept more than one JSON key name. Identity rests on
 * mBookId alone: equals compares it and hashCode folds it, so sets and maps treat two beans with
 * one id as one album. The copy constructor and setBook move data between beans: the first copies
 * most fields outright, the second only fills gaps. getDes turns the JSON text in mDigest into
 * plain text on first use and caches it in des.
 */
package com.zenrevik.tskit.open.bean;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zenrevik.tskit.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 该类用于表示一个专辑类
 */

public class BookBean extends ExtraBean implements android.os.Parcelable {
    public String lsrc;
    public String psrc;

    /**
     * 专辑id，专辑的唯一标识符
     */
    @SerializedName(value= "mBookId", alternate = {"albumId", "id"})
    public long mBookId;
    /**
     * 专辑名称
     */
    @SerializedName(value = "mName", alternate = {"albumName", "name"})
    public String mName;
    /**
     *  带目录的名
     */
    @SerializedName("title")
    public String mTitle;
    /**
     * 专辑歌手名称
     */
    @SerializedName(value = "mArtist", alternate = {"artistName", "artist"})
    public String mArtist;
    /**
     * 专辑章节数量
     */
    @SerializedName("songNum")
    public int mCount;
    /**
     * 专辑播放量
     */
    @SerializedName("playCnt")
    public long mPlayCount;

    /**
     * 专辑封面_小
     */
    @SerializedName(value = "mImgUrl", alternate = {"coverImg","pic"})
    public String mImgUrl;
    /**
     * 专辑封面_大
     */
    @SerializedName("img")
    public String mBigImgUrl;

    /**
     * 上新状态，默认为-1
     */
    @SerializedName("upstatus")
    public int mStateType = -1;

    /**
     * 歌手ID
     */
    @SerializedName(value = "mArtistId", alternate = "artistid")
    public String mArtistId;

    public boolean isDownloadReverse = false;
    public int dataType = 1;

    public long mHotIndex;
    public String mSummary;//摘要
    public String desc;//简介
    public int mType;
    public int mNewChapter;
    public int mPid;
    public String mDigest;
    public String artistImg;
    public int mCnt;
    public float mScore;
    /**
     * Not written to a Parcel, so a bean rebuilt from a Parcel has no bitmap.
     */
    public Bitmap mImageBp;// 本地二进制图片
    public String superScriptImg;// 图片角标 
    
    /**
     * Cache for getDes; empty until getDes has produced a non-empty result.
     */
    private String des;

    /**
     * Rebuilds a bean through the Parcel constructor, which reads the values in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<BookBean> CREATOR = new Parcelable.Creator<BookBean>() {
        @Override
        public BookBean createFromParcel(Parcel source) {
            return new BookBean(source);
        }

        @Override
        public BookBean[] newArray(int size) {
            return new BookBean[size];
        }
    };

    /**
     * Starts the artist at the placeholder "佚名", which setBook treats like a missing artist and
     * replaces.
     */
    public BookBean() {
        mArtist = "佚名";
    }

    /**
     * Must read in exactly the order writeToParcel writes; only these twelve fields are carried,
     * so the rest keep their initial values, such as dataType 1 and isDownloadReverse false.
     */
    protected BookBean(Parcel in) {
        this.lsrc = in.readString();
        this.psrc = in.readString();
        this.mBookId = in.readLong();
        this.mName = in.readString();
        this.mTitle = in.readString();
        this.mArtist = in.readString();
        this.mCount = in.readInt();
        this.mPlayCount = in.readLong();
        this.mImgUrl = in.readString();
        this.mStateType = in.readInt();
        this.mBigImgUrl = in.readString();
        this.mArtistId = in.readString();

    }

    /**
     * With a null source it returns at once, leaving only the field initialisers: dataType 1,
     * mStateType -1, and mArtist null because the default constructor is not run.
     */
    public BookBean(BookBean bean) {
        if (bean == null) {
            return;
        }
        mBookId = bean.mBookId;
        dataType = bean.dataType;
        isDownloadReverse = bean.isDownloadReverse;
        mName = bean.mName;  
        
        // A null source artist becomes the placeholder, so a copy made from a non-null bean always
        // has a non-null mArtist.
        mArtist = bean.mArtist == null ? "佚名" : bean.mArtist;

        mImgUrl = bean.mImgUrl;
        psrc = bean.psrc;
        mCount = bean.mCount;
        lsrc = bean.lsrc;
        mTitle = bean.mTitle;
        mPlayCount = bean.mPlayCount;
        mStateType = bean.mStateType;
        mBigImgUrl = bean.mBigImgUrl;
        mArtistId = bean.mArtistId;
        mHotIndex = bean.mHotIndex;
        mSummary = bean.mSummary;
        mType = bean.mType;
        mNewChapter = bean.mNewChapter;
        mPid = bean.mPid;
        mDigest = bean.mDigest;
        desc = bean.desc;
        artistImg = bean.artistImg;
        mCnt = bean.mCnt;
        mScore = bean.mScore;
        // Assigns the reference, so both beans share one Bitmap object.
        mImageBp = bean.mImageBp;
    }

    /**
     * 判断一个专辑是否为空（严格来说是一个无效的专辑）
     *
     * @param bean 需要进行这样判定的专辑
     * @return 如果专辑为空，则返回{@code true}；否则返回{@code false}
     */
    public static boolean isEmpty(BookBean bean) {
        if (bean == null) {
            return true;
        }

        // Id 0 marks an invalid album; a bean made with new BookBean() counts as empty until an id
        // is set.
        return 0 == bean.mBookId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof BookBean) {
            BookBean temp = (BookBean) obj;
            // Only the id is compared, so beans with the same id but different names or covers are
            // equal.
            return this.mBookId == temp.mBookId;
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the id into the low 32, as Long.hashCode does: id 5 gives 5,
        // and id 4294967297 (0x100000001) gives 0.
        return (int) (mBookId ^ (mBookId >>> 32));
    }

    /**
     * 获取专辑的描述语句
     *
     * @return 由mDigest中TEXT类型的内容拼接而成的String；解析失败时为mDigest本身
     */
    public String getDes() {
        // Parsing runs only while the cache is empty, so a digest with no TEXT entries yields ""
        // and is parsed again on every call.
        if (TextUtils.isEmpty(des)) {
            try {
                // mDigest is expected to be a JSON array of objects; a string that is not an
                // array, or an element that is not an object, throws and falls to the catch, where
                // the raw mDigest becomes the description.
                JSONArray jsonArray = new JSONArray(mDigest);
                StringBuffer buffer = new StringBuffer();
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String type = jsonObject.optString("type");
                        if ("TEXT".equals(type)) {
                            // For
                            // [{"type":"TEXT","context":"a"},{"type":"IMG"},{"type":"TEXT","context":"b"}]
                            // the result is "a\nb\n"; a TEXT entry with no context appends "null".
                            buffer.append(jsonObject.opt("context"));
                            buffer.append("\n");
                        }

                    }
                }
                des = buffer.toString();
            } catch (Exception e) {
                des = mDigest;
            }
        }
        return des;
    }

    /**
     * 获取专辑的完整title，由book name和artist name链接而成
     *
     * @return 完整的title
     */
    public final String getWholeTitle() {
        // When StringUtil.isEmpty holds for mArtist only the name is returned; otherwise name "X"
        // and artist "Y" give "X - Y".
        if (StringUtil.isEmpty(this.mArtist)) {
            return mName;
        }
        return mName + " - " + mArtist;
    }

    /**
     * 向已有的BookBean中填充信息，已有的名称、歌手、封面等信息不会被重新填充
     *
     * @param book 用于填充的来源对象
     */
    public void setBook(BookBean book) {
        if (book == null) {
            return;
        }
        // Id, dataType and isDownloadReverse are always overwritten; the other fields are taken
        // from book only when the current value passes StringUtil.isEmpty.
        this.mBookId = book.mBookId;
        this.dataType = book.dataType;
        this.isDownloadReverse = book.isDownloadReverse;
        if (StringUtil.isEmpty(this.mName)) {
            this.mName = book.mName;
        }
        // The placeholder counts as missing, so a bean from the default constructor takes the
        // source's artist, and a null source artist becomes the placeholder again.
        if (StringUtil.isEmpty(this.mArtist) || "佚名".equals(this.mArtist)) {
            this.mArtist = book.mArtist == null ? "佚名" : book.mArtist;
        }
        if (StringUtil.isEmpty(this.mImgUrl)) {
            this.mImgUrl = book.mImgUrl;
        }
        if (StringUtil.isEmpty(this.psrc)) {
            this.psrc = book.psrc;
        }
        
        // A count of 0 is treated as unknown and replaced; any other count is kept even if the
        // source differs.
        if(this.mCount == 0) {
            this.mCount = book.mCount;
        }
    }

    @Override
    public String toString() {
        // Prints only a subset of the fields and ends with a newline so that lists of beans print
        // one per line.
        return "BookBean{" +
                "lsrc='" + lsrc + '\'' +
                ", psrc='" + psrc + '\'' +
                ", mBookId=" + mBookId +
                ", mName='" + mName + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mArtist='" + mArtist + '\''+
                ", mCount=" + mCount +
                ", mPlayCount=" + mPlayCount +
                ", mImgUrl='" + mImgUrl + '\'' +
                ", mBigImgUrl='" + mBigImgUrl + '\'' +
                ", mStateType=" + mStateType +
                '}' + "\n";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format the Parcel constructor reads back; a new field must be
        // added at the same position in both.
        dest.writeString(this.lsrc);
        dest.writeString(this.psrc);
        dest.writeLong(this.mBookId);
        dest.writeString(this.mName);
        dest.writeString(this.mTitle);
        dest.writeString(this.mArtist);
        dest.writeInt(this.mCount);
        dest.writeLong(this.mPlayCount);
        dest.writeString(this.mImgUrl);
        dest.writeInt(this.mStateType);
        dest.writeString(this.mBigImgUrl);
        dest.writeString(this.mArtistId);
    }
}
