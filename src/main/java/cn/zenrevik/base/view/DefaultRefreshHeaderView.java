/*
 * Concrete refresh header that inflates item_refresh_header and switches between a loading row
 * holding a LoadingView and a status text. The before and after refresh stages show the loading
 * row. onRefreshComplete either keeps that row, or hides it, stops the animation and shows an
 * error text taken from the completion info or the base class's default message. startAnim and
 * stopAnim are public for callers to drive the animation; within this class only the error path
 * stops it.
 */
package cn.zenrevik.base.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenrevik.base.uilib.LoadingView;
import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.core.messagemgr.MessageManager;

public class DefaultRefreshHeaderView extends BaseRefreshHeaderLayout {

    private LoadingView mLoadingView;
    private LinearLayout mLoadingContentLayout;
    private TextView mLoadingStateTextView;

    public DefaultRefreshHeaderView(@NonNull Context context) {
        super(context);
    }

    public DefaultRefreshHeaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DefaultRefreshHeaderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The animation is stopped together with hiding its row, so it does not keep running out of
     * sight.
     */
    private void setErrorTipVisible() {
        mLoadingContentLayout.setVisibility(GONE);
        stopAnim();
        mLoadingStateTextView.setVisibility(VISIBLE);
    }

    /**
     * Does not start the animation; callers use startAnim for that.
     */
    private void setLoadingVisible(){
        mLoadingContentLayout.setVisibility(VISIBLE);
        mLoadingStateTextView.setVisibility(GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_refresh_header;
    }

    @Override
    protected void initializeView() {
        // Called from the base constructor after inflation, so these lookups find the inflated
        // children; a missing id leaves the field null.
        mLoadingContentLayout = (LinearLayout) findViewById(R.id.linearLayout_loading);
        mLoadingStateTextView = (TextView) findViewById(R.id.tv_refresh_state);
        mLoadingView = (LoadingView) findViewById(R.id.progress_load_more);
    }

    @Override
    public void onRefreshAfter(int offset, int offsetMax) {
        super.onRefreshAfter(offset, offsetMax);
        setLoadingVisible();
    }

    @Override
    public void onRefreshBefore(int offset, int offsetMax) {
        super.onRefreshBefore(offset, offsetMax);
        setLoadingVisible();
    }

    @Override
    public void onRefreshComplete(int offset, int offsetMax, CommonRefreshLayout.ILoadCompleteInfo completeInfo) {
        String tipMsg;
        // An empty getErrorMsg() with isSuccess() true keeps the loading row and leaves the text
        // unchanged. An empty getErrorMsg() with isSuccess() false shows mDefaultNetErrorMsg. Any
        // non-empty getErrorMsg() is shown as given.
        if(TextUtils.isEmpty(completeInfo.getErrorMsg())){
            if(completeInfo.isSuccess()){
                setLoadingVisible();
                return;
            }
            setErrorTipVisible();
            tipMsg = mDefaultNetErrorMsg;

        }else{
            setErrorTipVisible();
            tipMsg = completeInfo.getErrorMsg();
        }
        setLoadingTipMsg(tipMsg);
    }

    /**
     * Only sets the text; visibility is left to the caller, and onRefreshComplete first calls
     * setErrorTipVisible.
     */
    public void setLoadingTipMsg(String msg) {
        mLoadingStateTextView.setText(msg);
    }

    public void startAnim() {
        // The null check covers a layout without progress_load_more, and the running check makes a
        // repeated start do nothing.
        if (mLoadingView != null && !mLoadingView.isRunning()) {
            mLoadingView.startAnimation();
        }
    }

    public void stopAnim() {
        if (mLoadingView != null && mLoadingView.isRunning()) {
            // isRunning is read now, while endAnimation runs inside the Runner posted through
            // MessageManager rather than being called directly.
            MessageManager.getInstance().post(new MessageManager.Runner() {
                @Override
                public void call() {
                    mLoadingView.endAnimation();
                }
            });
        }
    }
}
