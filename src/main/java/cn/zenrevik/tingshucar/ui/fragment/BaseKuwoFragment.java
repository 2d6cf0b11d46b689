/*
 * Base fragment for the app's pages that builds the view and tracks when a page becomes visible or
 * hidden. onCreateView inflates either a single layout set with setLayoutRes, or a shared frame
 * whose top and content slots are filled from resource ids. Those setters therefore have to run
 * before the view is created, as subclass constructors do. Visibility arrives through
 * onResume/onPause for shown fragments and through onHiddenChanged for hide and show. Both routes
 * end in onFragmentResume/onFragmentPause, which record the current page source and show time
 * through ServiceLogUtils, and subclasses get their arguments through setSavedArgs and
 * resolveArgs.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;

public abstract class BaseKuwoFragment extends Fragment {
    private static final String TAG = "BaseKuwoFragment";
    /**
     * Default value until a subclass reads a source type from its arguments.
     */
    protected PlaySourceType sourceType = PlaySourceType.RECOMMEND;
    protected long resumeTimeMs;
    protected  String  pageSource;
    /**
     * Arguments handed in through setSavedArgs before the view exists. resolveArgs falls back to
     * them, and onFragmentResume reads the source type from them.
     */
    private Bundle savedArgs;
    private String lastPageName;
    protected String pageName=null;
    private String pageTag;
    private int topLayoutRes;
    private int contentLayoutRes;
    /**
     * A positive value replaces the whole frame, and the top and content resources are then
     * ignored.
     */
    private int layoutRes;
    /**
     * Set only through setTopConfig; 0 keeps the frame's own top height.
     */
    private int topHeightRes;
    private ViewGroup topLayout;

    protected void setLayoutRes(int layoutRes){
        this.layoutRes = layoutRes;
    }

    protected void setTopConfig(int topLayoutRes,int topHeightRes){
        this.topLayoutRes = topLayoutRes;
        this.topHeightRes = topHeightRes;
    }

    public void setSavedArgs(Bundle savedArgs){
        this.savedArgs = savedArgs;
    }

    /**
     * Hook run at the end of onCreateView in both layout branches; the default does nothing.
     */
    protected void onInflateContent(LayoutInflater inflater, ViewGroup container){
    }
    public void setPageTag(String pageTag){
        this.pageTag = pageTag;
    }
    /**
     * 向Activity分派KeyEvent事件，由当前栈顶的Fragment进行分发
     * @return true: 事件被成功消费
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * 获取预传的参数，如果保存在bundle中则进行恢复
     */
    protected Bundle resolveArgs(Bundle savedInstanceState){
        // Saved state takes precedence, so a recreated fragment uses what it stored rather than
        // the arguments it was first opened with.
        if (savedInstanceState!=null){
            return savedInstanceState;
        } else {
            return savedArgs;
        }
    }

    public String getPageTag(){
        // Never returns null; an unset tag reads as an empty string.
        if (pageTag!=null){
            return pageTag;
        }else {
            return "";
        }
    }

    protected void setTopLayoutRes(int topLayoutRes) {
        this.topLayoutRes = topLayoutRes;
    }

    /**
     * currently displayed view get extras params.
     *
     * @return Bundle
     */
    public Bundle getExtras() {
        return null;
    }



    protected void setContentLayoutRes(int contentLayoutRes) {
        this.contentLayoutRes = contentLayoutRes;
    }


    public void onPageShow() {

    }

    public void onPageHide() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if(layoutRes>0)
            view = inflater.inflate(layoutRes, null);
        else {
            view = inflater.inflate(R.layout.fragment_base_kuwo, null);
            topLayout = (ViewGroup) view.findViewById(R.id.layout_top);
            ViewGroup contentLayout = (ViewGroup) view.findViewById(R.id.layout_content);
            // The cast assumes the top slot sits in a LinearLayout within fragment_base_kuwo.
            if (topHeightRes > 0) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topLayout.getLayoutParams();
                lp.height = getResources().getDimensionPixelOffset(topHeightRes);
                topLayout.setLayoutParams(lp);
            }
            // Without a top resource the top slot is hidden. With one, removeAllViews replaces any
            // children the frame already placed there.
            if (topLayout != null && topLayoutRes > 0) {
                View v = inflater.inflate(topLayoutRes, null);
                if (v != null) {
                    topLayout.removeAllViews();
                    topLayout.addView(v);
                }
            } else {
                topLayout.setVisibility(View.GONE);
            }
            // The content slot is left as inflated when no content resource is set.
            if (contentLayout != null && contentLayoutRes > 0) {
                View v = inflater.inflate(contentLayoutRes, null);
                if (v != null) {
                    contentLayout.removeAllViews();
                    contentLayout.addView(v);
                }
            }
        }
        onInflateContent(inflater,container);
        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onFragmentPause() {
        // Clearing the current page records that this page is no longer the one on screen.
        ServiceLogUtils.saveCurrentPage(null);
        if (getView()!=null) {
            getView().requestFocus();
        }
    }

    public void onFragmentResume() {
        // The page name comes from the tag the fragment controller reports as active.
        pageName = KwFragmentController.getInstance().getActiveTag();
        lastPageName = pageName;
        PlaySourceType sourceType=null;
        if ( savedArgs!=null){

            // Reads the same "key_source" key that subclasses save, but only from the preset
            // arguments, not from the saved instance state. Without arguments, sourceType stays
            // null when passed to toSourceString.
            sourceType= (PlaySourceType) savedArgs.get("key_source");
        }
        pageSource = JumpUtils.toSourceString(sourceType);
        ServiceLogUtils.saveCurrentPage(pageSource);
        // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not shift
        // the show time.
        resumeTimeMs = SystemClock.elapsedRealtime();
        ServiceLogUtils.savePageShowTime(resumeTimeMs);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding or showing a fragment does not run onPause or onResume, so this routes those
        // changes into the same pause and resume handling.
        if (hidden) {
            onFragmentPause();
        } else {
            onFragmentResume();
        }
    }

    public void onKuwoSateRestore(Bundle args) {

    }
    @Override
    public void onPause() {
        super.onPause();
        // Skipped for hidden fragments, whose pause was already reported when they were hidden;
        // onResume makes the same check for resume.
        if (!isHidden()) {
            onFragmentPause();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            onFragmentResume();
        }
    }
}
