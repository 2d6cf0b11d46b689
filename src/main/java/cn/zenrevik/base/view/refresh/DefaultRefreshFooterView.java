/*
 * Shows either a loading row or an error text as the footer of a refresh list. onLoadBefore and
 * onLoadAfter show the loading row, while onLoadComplete chooses between the two states from the
 * completion info. Showing the error text also stops the loading animation. Starting the animation
 * is left to callers of startAnim.
 */
package cn.zenrevik.base.view.refresh;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenrevik.base.uilib.LoadingView;
import cn.zenrevik.base.view.CommonRefreshLayout;
import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.core.messagemgr.MessageManager;

/**
 * @desc:刷新底部布局
 */
public class DefaultRefreshFooterView extends BaseRefreshFooterLayout {
    private LinearLayout mFooterLoadingLayout;
    private TextView mLoadStateTextView;
    private LoadingView mLoadingView;

    public DefaultRefreshFooterView(@NonNull Context context) {
        super(context);
    }

    public DefaultRefreshFooterView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DefaultRefreshFooterView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onLoadAfter(int status) {//加载完成回调
        setLoadingVisible();
    }

    @Override
    public void onLoadBefore(int status) {//即将加载回调
        super.onLoadBefore(status);
        setLoadingVisible();
    }

    @Override
    public void onLoadComplete(int status, CommonRefreshLayout.ILoadCompleteInfo info) {
        // Case table: empty message and success keeps the loading row; empty message and failure
        // shows mDefaultNetErrorMsg; any non-empty message is shown as an error even when
        // isSuccess is true.
        if (TextUtils.isEmpty(info.getErrorMsg())) {
            if (info.isSuccess()) {
                setLoadingVisible();
                return;
            }
            //没有错误信息时显示默认提示语
            setErrorTipVisible();
            setLoadingTipMsg(mDefaultNetErrorMsg);
        } else {
            setErrorTipVisible();
            setLoadingTipMsg(info.getErrorMsg());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_refresh_footer;
    }

    @Override
    protected void initializeView() {
        // Called from the base constructor after the inflation of item_refresh_footer, so these
        // ids must exist in that layout or later visibility calls fail with a null pointer.
        mFooterLoadingLayout = (LinearLayout) findViewById(R.id.linearLayout_loading);
        mLoadStateTextView = (TextView) findViewById(R.id.tv_load_more_net_error);
        mLoadingView = (LoadingView) findViewById(R.id.progress_load_more);
    }

    /**
     * Only toggles visibility and does not restart the animation that setErrorTipVisible stopped;
     * call startAnim for that.
     */
    private void setLoadingVisible() {
        mFooterLoadingLayout.setVisibility(View.VISIBLE);
        mLoadStateTextView.setVisibility(View.GONE);
    }

    private void setErrorTipVisible() {
        mFooterLoadingLayout.setVisibility(View.GONE);
        mLoadStateTextView.setVisibility(View.VISIBLE);
        stopAnim();
    }

    @Override
    public void setLoadingTipMsg(String msg) {
        mLoadStateTextView.setText(msg);
    }

    /**
     * 开启加载动画
     */
    public void startAnim() {
        // The isRunning check keeps a running animation from being restarted.
        if (mLoadingView != null && !mLoadingView.isRunning()) {
            mLoadingView.startAnimation();
        }
    }

    /**
     * 停止加载动画
     */
    public void stopAnim() {
        if (mLoadingView != null && mLoadingView.isRunning()) {
            // isRunning is checked now, but endAnimation runs later, whenever MessageManager
            // executes the posted runner.
            MessageManager.getInstance().post(new MessageManager.Runner() {
                @Override
                public void call() {
                    mLoadingView.endAnimation();
                }
            });
        }
    }
}
