package cn.zenrevik.tingshucar.ui.mvp.presenter;

/**
 * P-presenter层
 */

public interface IBasePresenter<M, V> {
    /**
     * 绑定View
     *
     * @param view View层
     */
    void attach(M model, V view);

    /**
     * 解绑View
     */
    void detach();
}
