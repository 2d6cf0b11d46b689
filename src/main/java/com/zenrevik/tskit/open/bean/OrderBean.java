/*
 * Describes one order: product, image, creation date, item count, type, price, payment method and
 * product id, through plain accessors.
 */
package com.zenrevik.tskit.open.bean;

import java.io.Serializable;

public class OrderBean implements Serializable {

    private String productName;  //商品名称,必填
    private String headImg;
    private String createDate;
    private int itemNum;
    private int orderType; //订单类型,选填
    private long orderPrice; //单位分,下单金额必填,商品价格或者充值金额
    private int payType; //支付方式(1：支付宝 2：微信)，微信支付时该参数必填
    private String productId; //商品详情Id,可填，会员或者专辑的productId

    public String getCreateDate() {
        return createDate;
    }

    public String getHeadImg() {
        return headImg;
    }

    public int getItemNum() {
        return itemNum;
    }

    public long getOrderPrice() {
        return orderPrice;
    }

    public int getOrderType() {
        return orderType;
    }

    public int getPayType() {
        return payType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public void setItemNum(int itemNum) {
        this.itemNum = itemNum;
    }

    public void setOrderPrice(long orderPrice) {
        this.orderPrice = orderPrice;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public void setProductId(String productId) {
        // A literal "null" string leaves the previous productId in place; a real null argument
        // throws NullPointerException because equals is called on it.
        if (productId.equals("null"))
            return;
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }
}
