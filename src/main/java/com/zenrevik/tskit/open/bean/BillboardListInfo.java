/*
 * Wraps the list of charts, each a BillboardBean, behind a getter and setter that store the list
 * reference directly.
 */
package com.zenrevik.tskit.open.bean;

import java.util.List;

/**
 * 排行榜列表
 */

public class BillboardListInfo {

    private List<BillboardBean> billboardBeans;

    public List<BillboardBean> getBillboardBeans() {
        return billboardBeans;
    }

    public void setBillboardBeans(List<BillboardBean> billboardBeans) {
        this.billboardBeans = billboardBeans;
    }
}
