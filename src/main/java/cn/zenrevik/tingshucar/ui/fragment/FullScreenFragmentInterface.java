package cn.zenrevik.tingshucar.ui.fragment;

/**
 * Description:全屏页面的Fragment需要实现这个接口
 **/
public interface FullScreenFragmentInterface {
}
