package com.zenrevik.tskit.verify;

import java.io.Serializable;

/**
 * 收费校验后的收费相关结果
 *
 */
public class MusicAuthResult implements Serializable {
    /**
     * 播放权限
     */
    public int playAuthCode = -1;

    /**
     * 播放价格
     */
    public double playPrice = -1;

    /**
     * 下载权限
     */
    public int downloadAuthCode = -1;

    /**
     * 下载价格
     */
    public double downloadPrice = -1;

    /**
     * 导出权限
     */
    public int exportAuthCode = -1;

    /**
     * 导出价格
     */
    public double exportPrice = -1;

}
