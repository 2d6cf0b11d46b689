/*
 * Serializable holder of an album's charge details, filled by Gson or by writing the public
 * fields. Gson reads bookId from the "albumId" key and the other fields under their own names.
 */
package com.zenrevik.tskit.open.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 该类用于表示专辑对应的付费类型
 */

public class ChargeInfo implements Serializable{
    /**
     * 专辑对应的付费类型
     */
    public int payType;
    /**
     * 价格
     */
    public int price;
    /**
     * 名称
     */
    public String name;
    /**
     * 专辑id
     */
    @SerializedName("albumId")
    public int bookId;
    /**
     * 专辑更新信息
     */
    public String updateMsg;
    /**
     * 分类id
     */
    public int categoryId;

	/**
	 * Has no serialized-name annotation, so Gson maps it from the key "isVIP"; toString leaves it
	 * out.
	 */
	public boolean isVIP;

    @Override
    public String toString() {
        return "ChargeInfo{" +
                "payType=" + payType +
                ", price=" + price +
                ", name='" + name + '\'' +
                ", bookId=" + bookId +
                ", updateMsg='" + updateMsg + '\'' +
                ", categoryId=" + categoryId +
                '}';
    }
}
