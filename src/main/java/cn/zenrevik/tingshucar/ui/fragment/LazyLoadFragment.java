/*
 * Adds page-visit tracking for fragments: applySourceType marks when a page is shown and under
 * which source, and reportStayDuration later logs how long it stayed. The two must be called in
 * that order, since the reported duration is the time since the resumeTimeMs stored by
 * applySourceType.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;

/**
 * Description:懒加载fragment基类
 **/
public class LazyLoadFragment extends BaseKuwoFragment {
    /**
     * Example: shown at elapsed time 10000 ms and reported at 25000 ms logs a stay of 15000 ms.
     */
    protected void reportStayDuration() {
        //上报与停留时长
        ServiceLogUtils.logPage(pageName, SystemClock.elapsedRealtime() - resumeTimeMs, pageSource);
        //当前页面置空
        ServiceLogUtils.saveCurrentPage(null);
    }

    /**
     * sourceType must not be null because its label is read first; the page name is the
     * controller's active tag at call time, so the page should already be shown.
     */
    protected void applySourceType(PlaySourceType sourceType) {
        Log.e("kwtest", "Lazyload source type = " + sourceType.getLabel());
        //页面名称
        pageName = KwFragmentController.getInstance().getActiveTag();
        //页面来源
        pageSource = JumpUtils.toSourceString(sourceType);
        //上报埋点操作
        ServiceLogUtils.logBuryOperation(pageSource);
        //当前页面已经置为某页面
        ServiceLogUtils.saveCurrentPage(pageSource);
        //记录展示页面时间点
        resumeTimeMs = SystemClock.elapsedRealtime();
        // Elapsed realtime is used, so the duration is not affected by wall-clock changes.
        ServiceLogUtils.savePageShowTime(resumeTimeMs);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
