/*
 * Shared paging rule for presenters that load data in pages of 10.
 */
package cn.zenrevik.tingshucar.ui.mvp.presenter;

/**
 * 批量获取数据Presenter基类
 */

public interface IPagePresenter<M, V> extends IBasePresenter<M, V> {

    /**
     * For example, total 25 on page 2 gives 25 > 20, so true; on page 3 it gives 25 > 30, so
     * false. Any total of zero or less gives false.
     */
    static boolean hasMorePages(int currPage, int total) {
        if (total <= 0) {
            return false;
        }

        // 每页10条
        return total > (currPage * 10);
    }
}
