/*
 * Describes where an ad request comes from (site, tabs, playlist, books and position); sourceId
 * and sourceType have fixed defaults.
 */
package cn.zenrevik.tingshucar.ad.entity;

import com.zenrevik.tskit.open.bean.BookBean;

import java.util.List;

public class AdSiteEntity {
    public int sourceId = 1021000000;
    public int sourceType = 1;
    public String siteName;
    public String siteId;
    public PlayList playList;
    public List<BookBean> books;
    public String tab;
    public String subTab;
    public long posId;
    public int adCount;
}
