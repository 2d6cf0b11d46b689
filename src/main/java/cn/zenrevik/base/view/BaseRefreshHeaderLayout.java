/*
 * Base header view for CommonRefreshLayout. Each constructor loads the default network-error text
 * from resources, inflates the subclass's layout into this FrameLayout and then calls
 * initializeView. The refresh-stage callbacks here have empty bodies and getRefreshHeight returns
 * 0, so a subclass overrides only the stages it reacts to.
 */
package cn.zenrevik.base.view;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import cn.zenrevik.tingshucar.R;

public abstract class BaseRefreshHeaderLayout extends FrameLayout implements CommonRefreshLayout.HeaderListener {
    protected String mDefaultNetErrorMsg;

    public BaseRefreshHeaderLayout(@NonNull Context context) {
        super(context);
        initializeHeaderLayout(context);
    }

    public BaseRefreshHeaderLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeHeaderLayout(context);
    }

    public BaseRefreshHeaderLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeHeaderLayout(context);
    }

    /**
     * Runs from every constructor after super(). The order matters: initializeView runs only once
     * the layout from getLayoutId is attached as children of this view, so findViewById inside it
     * finds them.
     */
    private void initializeHeaderLayout(Context context) {
        mDefaultNetErrorMsg = context.getResources().getString(R.string.refresh_loading_error);
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        initializeView();
    }

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract void initializeView() ;

    @Override
    public int getRefreshHeight() {
        return 0;
    }

    @Override
    public void onRefreshBefore(int offset, int offsetMax) {

    }

    @Override
    public void onRefreshAfter(int offset, int offsetMax) {

    }

    @Override
    public void onRefreshCancel(int offset, int offsetMax) {

    }

    @Override
    public void onRefreshReady(int offset, int offsetMax) {

    }

    @Override
    public void onRefreshing(int offset, int offsetMax) {

    }
}
