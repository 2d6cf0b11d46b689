package cn.zenrevik.tingshucar.ui.web;

/**
 * @Summary: 显示加载框回调
 */
public interface ShowLoadObserver {

    /**
     * 开始加载
     */
    public void onStartLoad();

    /**
     * 加载结束
     */
    public void onFinishLoad();
}
