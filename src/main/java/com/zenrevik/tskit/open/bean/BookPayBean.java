package com.zenrevik.tskit.open.bean;

import java.io.Serializable;

/**
 * 该类用于标记专辑的某个章节的付费信息
 */

public class BookPayBean implements Serializable {

    /**
     * 专辑对应的播放权限
     * <ul>
     *     <li>0：无</li>
     *     <li>1：有</li>
     * </ul>
     */
    private int playable;
    /**
     * 专辑对应的下载权限
     * <ul>
     *     <li>0：无</li>
     *     <li>1：有</li>
     * </ul>
     */
    private int downable;
    /**
     * 专辑对应的付费类型
     */
    private int mPayType;
    /**
     * 章节id
     */
    private long chapterId;

    /**
     * 播放权限
     * <ul>
     *     <li>0：无</li>
     *     <li>1：有</li>
     * </ul>
     */
    private int playRight;
    /**
     * 下载权限
     * <ul>
     *     <li>0：无</li>
     *     <li>1：有</li>
     * </ul>
     */
    private int downRight;

    /**
     * playable and downable hold the album's rights, playRight and downRight the chapter's; each
     * getter reads one field and none combines them.
     */
    public long getChapterId() {
        return chapterId;
    }

    /**
     * 返回downRight对应的下载权限
     * @return <ul>
     *     <li>true：有</li>
     *     <li>false：无</li>
     * </ul>
     */
    public boolean getDownRight() {
        // Only the value HAS_Right (1) grants a right, so 0, 2 or -1 all read as false.
        return this.downRight == HAS_Right;
    }

	/**
     * 返回该专辑对应的下载权限
     * @return <ul>
     *     <li>true：有</li>
     *     <li>false：无</li>
     * </ul>
     */
    public boolean getDownable() {
        return this.downable == HAS_Right;
    }

	/**
     * 返回playRight对应的播放权限
     *
     * @return <ul>
     *     <li>true：有</li>
     *     <li>false：无</li>
     * </ul>
     */
    public boolean getPlayRight() {
        return this.playRight == HAS_Right;
    }

    /**
     * 返回该专辑对应的播放权限
     * @return <ul>
     *     <li>true：有</li>
     *     <li>false：无</li>
     * </ul>
     */
    public boolean getPlayable() {
        return this.playable == HAS_Right;
    }

    public int getmPayType() {
        return mPayType;
    }

    public void setChapterId(long chapterId) {
        this.chapterId = chapterId;
    }

    /**
     * 设置downRight对应的下载权限
     * @param downRight <ul>
     *            <li>0：无</li>
     *            <li>1：有</li>
     *            </ul>
     */
    public void setDownRight(int downRight) {
        // Setters store any int as given; values other than 1 are kept but read as no right.
        this.downRight = downRight;
    }

    /**
     * 设置该专辑对应的下载权限
     * @param downable <ul>
     *            <li>0：无</li>
     *            <li>1：有</li>
     *            </ul>
     */
    public void setDownable(int downable) {
        this.downable = downable;
    }

	/**
     * 设置playRight对应的播放权限
     *
     * @param playRight <ul>
     *                  <li>0：无</li>
     *                  <li>1：有</li>
     *                  </ul>
     */
    public void setPlayRight(int playRight) {
        this.playRight = playRight;
    }

    /**
     * 设置该专辑对应的播放权限
     * @param playable <ul>
     *            <li>0：无</li>
     *            <li>1：有</li>
     *            </ul>
     */
    public void setPlayable(int playable) {
        this.playable = playable;
    }


    public void setmPayType(int mPayType) {
        this.mPayType = mPayType;
    }

    /**
     * 判断权限的常量
     */
     private static final int HAS_Right = 1;
}
