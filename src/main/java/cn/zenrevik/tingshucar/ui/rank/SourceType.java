/*
 * Constants telling ranking lists apart from sort orders inside a category.
 */
package cn.zenrevik.tingshucar.ui.rank;

public enum SourceType {

    /**
     * 付费和免费排行
     * */
    Rank_PAY,Rank_PAYFREE,
    /**
     * 分类下面的排序
     * */
    SORT_All,SORT_NEW
}
