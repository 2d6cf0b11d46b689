/*
 * Holds a page of news categories along with the total count reported with them; the list field is
 * package-private.
 */
package com.zenrevik.tskit.open.bean;

import java.io.Serializable;
import java.util.List;

public class NewsClassifyListInfo implements Serializable {

    List<NewsClassifyBean> newsClassifyBeans;

    private int total;

    public List<NewsClassifyBean> getNewsClassifyBeans() {
        return newsClassifyBeans;
    }

    public int getTotal() {
        return total;
    }

    public void setNewsClassifyBeans(List<NewsClassifyBean> newsClassifyBeans) {
        this.newsClassifyBeans = newsClassifyBeans;
    }

    public void setTotal(int total) {
        this.total = total;
    }

}
