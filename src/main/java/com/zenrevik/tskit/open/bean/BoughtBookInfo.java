package com.zenrevik.tskit.open.bean;

import java.util.List;

/**
 * 已购买的专辑信息
 * <ul>
 *     <li>{@link BoughtBookInfo#total}：返回的数据量</li>
 *     <li>{@link #boughtBoooks}：用户购买专辑的列表</li>
 * </ul>
 */
public class BoughtBookInfo extends ExtraBean {
    /**
     * 返回的数据量。
     */
    private int total;
    /**
     * 已购买的专辑列表
     */
    private List<BookBean> boughtBoooks;
    /**
     * total is set independently of boughtBoooks and is not checked against its size; the list
     * stays null until set.
     */
    public List<BookBean> getBoughtBoooks() {
        return boughtBoooks;
    }   

    public int getTotal() {
        return total;
    }

    public void setBoughtBoooks(List<BookBean> boughtBoooks) {
        this.boughtBoooks = boughtBoooks;
    }


    public void setTotal(int total) {
        this.total = total;
    }

    
}
