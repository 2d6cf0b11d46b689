package com.zenrevik.tskit.open.bean;

import java.util.List;

/**
 * 订单列表
 */
public class OrderInfo extends ExtraBean {
    /**
     * Stays null when the reply code is not 200.
     */
    private List<OrderBean> orderBeans;

    public List<OrderBean> getOrderBeans() {
        return orderBeans;
    }

    public void setOrderBeans(List<OrderBean> orderBeans) {
        this.orderBeans = orderBeans;
    }
}
