/*
 * Supplies the shared setup for footer views of CommonRefreshLayout. Each constructor calls init,
 * which loads the default error text from resources and then inflates the subclass's layout into
 * this FrameLayout. After inflating, it calls initializeView so the subclass can look up its child
 * views. The load callbacks are empty so subclasses override only the ones they need.
 */
package cn.zenrevik.base.view.refresh;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import cn.zenrevik.base.view.CommonRefreshLayout;
import cn.zenrevik.tingshucar.R;

public abstract class BaseRefreshFooterLayout extends FrameLayout implements CommonRefreshLayout.FooterListener {
    protected String mDefaultNetErrorMsg;//默认提示语

    public BaseRefreshFooterLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public BaseRefreshFooterLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseRefreshFooterLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected abstract int getLayoutId();

    protected abstract void initializeView();

    /**
     * Runs from the superclass constructor, so a subclass's initializeView runs before that
     * subclass's own field initializers; fields assigned there must not have initializers, or
     * those would overwrite the found views.
     */
    public void init(Context context) {
        mDefaultNetErrorMsg = getContext().getResources().getString(R.string.refresh_loading_error);
        initializeFooter(context);
    }


    private void initializeFooter(Context context) {
        // Inflation happens only while the frame has no children, so calling the public init again
        // does not add a second copy of the layout.
        if (getChildCount() == 0) {
            LayoutInflater.from(context).inflate(getLayoutId(), this, true);
            initializeView();
        }
    }

    @Override
    public void onLoadBefore(int status) {

    }

    @Override
    public void onLoadReady(int status) {

    }

    @Override
    public void onLoading(int status) {

    }

    @Override
    public void onLoadCancel(int status) {

    }


    /**
     * Sets the text the footer shows for a failed load; onLoadComplete in subclasses passes either
     * the server message or mDefaultNetErrorMsg.
     */
    public abstract void setLoadingTipMsg(String msg);
}
