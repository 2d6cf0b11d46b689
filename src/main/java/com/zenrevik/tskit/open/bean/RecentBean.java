/*
 * A recently played book: BookBean plus play index, progress, last access time, duration, list
 * type and chapter title.
 */
package com.zenrevik.tskit.open.bean;

public class RecentBean extends BookBean {

    private static final long serialVersionUID = 1L;

    public long   mRid;
    public int mIndex; // 播放索引
    public int mProgress; // 播放进度
    public int mLastAccessTime; //上次最近播放时间
    public int mDuration;           //书籍时长
    public int showType;    //播单类型
    public String mChapterTitle;       //声音名


    @Override
    public boolean equals(Object obj) {
        // Two entries match on mBookId alone, even when progress or index differ; other types fall
        // back to the parent's equals.
        if (obj instanceof RecentBean) {
            return mBookId == ((RecentBean)obj).mBookId;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Derived from mBookId, the same field that equals compares.
        return super.hashCode();
    }

    @Override
    public String toString() {
        // mProgress is printed under the label mPosition, and only some of the fields appear.
        return super.toString() + "    \n" +
                "RecentBean [mRid=" + mRid + ", mTitle=" + mTitle
                + ", mIndex=" + mIndex + ", mPosition=" + mProgress
                + ", mLastAccessTime=" + mLastAccessTime + "]\n";
    }
}
