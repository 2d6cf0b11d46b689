/*
 * Hosts a two-page download screen, with finished downloads on page 0 and in-progress downloads on
 * page 1, and drives its toolbar from the shared downloader's state. onViewCreated builds both
 * child pages, wires the toolbar clicks and attaches a download observer, which onDestroyView
 * detaches. batchAction holds the action the pause-all button sends, and updateButtons flips it.
 * Callers set it first: ACTION_PAUSE_ALL before the call leaves the button offering a download,
 * and ACTION_DOWNLOAD leaves it offering a pause. Page changes, button clicks and download state
 * reports all end in updateButtons, so the label, icon and colours follow the current download
 * list.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.uilib.IconFontTextView;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.adapter.FragmentPageAdapter;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IDownloadObserver;
import com.zenrevik.tskit.download.DirBean;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.download.DownloadState;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.utils.NetworkStateUtil;

import java.util.ArrayList;
import java.util.List;

public class MyDownLoadFragment extends ViewPagerTabFragment implements View.OnClickListener {


    private static int defaultIndex = -1;

    /**
     * initAdapter fills this list in tab order, and its indexes must match getTabTitle: the
     * finished page goes first and the downloading page second.
     */
    private List<BaseKuwoFragment> fragments = new ArrayList<>();
    private FragmentPageAdapter pageAdapter;

    private TextView pauseAllView;
    private TextView clearAllView;
    private IconFontTextView pauseIconView;


    private DownLoadingFragment downloadingFragment;
    private DownLoadFinishFragment finishedFragment;

    /**
     * The action the pause-all button sends to the downloading page on its next click. It starts
     * as ACTION_DOWNLOAD to match the download label that onViewCreated sets first.
     */
    private int batchAction = DownLoadingFragment.ACTION_DOWNLOAD;

    /**
     * Index of the selected page, set only in onPageSelected and passed on as "type" when the
     * selection screen opens. It stays 0 until the user changes page.
     */
    private int type;


    public MyDownLoadFragment() {
        setTopLayoutRes(R.layout.layout_list_detail_title_top);
    }

    /**
     * Shows the select-download button on page 0, or the delete-all and pause-all buttons on page
     * 1. It then sets batchAction from the downloading list before updateButtons flips it.
     */
    private void updateViewsForTab(View rootView, int position) {
        if (position == 0) {
            rootView.findViewById(R.id.linear_selcet_down).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.linear_delete_all).setVisibility(View.GONE);
            rootView.findViewById(R.id.linear_pause_all).setVisibility(View.GONE);
        } else if (position == 1) {
            rootView.findViewById(R.id.linear_selcet_down).setVisibility(View.GONE);
            rootView.findViewById(R.id.linear_delete_all).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.linear_pause_all).setVisibility(View.VISIBLE);
        }

        // Example: with three queued items where the second is not active, the loop sets
        // ACTION_PAUSE_ALL at the second item and returns, and updateButtons turns that into
        // ACTION_DOWNLOAD with a download label. If all three are active, the loop ends on
        // ACTION_DOWNLOAD and the button offers a pause. An empty or null list is treated like an
        // inactive one.
        List<DownloadBean> downloadBeans = KwTsApi.getTsDownloader().getDownloadingList();
        if (downloadBeans != null && downloadBeans.size() > 0) {
            for (int i = 0; i < downloadBeans.size(); i++) {
                DownloadBean downloadBean = downloadBeans.get(i);
                if (!downloadBean.isActive()) {
                    batchAction = DownLoadingFragment.ACTION_PAUSE_ALL;
                    updateButtons();
                    return;
                } else {
                    batchAction = DownLoadingFragment.ACTION_DOWNLOAD;
                }
            }
            updateButtons();
        } else {
            batchAction = DownLoadingFragment.ACTION_PAUSE_ALL;
            updateButtons();
        }
    }

    private void initAdapter() {
        // The source comes from this fragment's arguments, or is OTHER when there are none.
        Bundle bundle = resolveArgs(null);
        PlaySourceType sourceType;
        if (bundle != null){
            sourceType = (PlaySourceType) bundle.getSerializable("key_source");
        }else {
            sourceType = new PlaySourceType(PlaySourceType.OTHER);
        }
        fragments.clear();
        finishedFragment = new DownLoadFinishFragment();
        Bundle args = new Bundle();
        // Each child page gets its own PlaySourceType instance built from the source, so the two
        // pages never hold the same object.
        PlaySourceType tempSourceType = new PlaySourceType(sourceType);
        args.putSerializable("key_source", tempSourceType);
        finishedFragment.setSavedArgs(args);
        fragments.add(finishedFragment);
        downloadingFragment = new DownLoadingFragment();
        Bundle args1 = new Bundle();
        PlaySourceType tempSourceType1 = new PlaySourceType(sourceType);
        args1.putSerializable("key_source", tempSourceType1);
        downloadingFragment.setSavedArgs(args1);
        fragments.add(downloadingFragment);
        pageAdapter = new FragmentPageAdapter(getChildFragmentManager(), fragments) {

            // Keeps the page's extras in stateBundles under "pos" plus the position, for example
            // "pos1" for the downloading page. A page with null extras stores nothing.
            @Override
            public void destroyItem(ViewGroup container, int position, Object item) {

                BaseKuwoFragment fragment = (BaseKuwoFragment) item;

                Bundle bundle = fragment.getExtras();
                if (bundle != null) {
                    String key = "pos" + position;
                    stateBundles.put(key, bundle);
                }
            }
        };
    }

    @Override
    protected CharSequence getTabTitle(int position) {
        if (position == 0)
            return "已下载";
        return "正在下载";

    }

    @Override
    protected PagerAdapter createAdapter() {
        return pageAdapter;
    }

    /**
     * Flips batchAction and relabels the button for the new action. A preset ACTION_PAUSE_ALL
     * becomes ACTION_DOWNLOAD with a download label and an icon at x14; anything else becomes
     * ACTION_PAUSE_ALL with a pause label and an icon at x20. Portrait layouts get the short
     * one-word labels.
     */
    private void updateButtons() {
        if (batchAction == DownLoadingFragment.ACTION_PAUSE_ALL) {
            batchAction = DownLoadingFragment.ACTION_DOWNLOAD;
            if(DeviceUtils.isVertical()){
                pauseAllView.setText("下载");
            }else {
                pauseAllView.setText("全部下载");
            }
            pauseIconView.setText(getContext().getResources().getString(R.string.list_download));
            pauseIconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.x14));
        } else {
            batchAction = DownLoadingFragment.ACTION_PAUSE_ALL;
            if(DeviceUtils.isVertical()){
                pauseAllView.setText("暂停");
            }else {
                pauseAllView.setText("全部暂停");
            }
            pauseIconView.setText(getContext().getResources().getString(R.string.download_pause));
            pauseIconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.x20));
        }
        // Both buttons use the normal text colour while the downloading list has items and the
        // muted search colour when it is empty. Their clicks stay enabled either way.
        if (hasDownloads()) {
            clearAllView.setTextColor(getResources().getColor(R.color.text_color));
            pauseAllView.setTextColor(getResources().getColor(R.color.text_color));
        } else {
            clearAllView.setTextColor(getResources().getColor(R.color.module_search_text));
            pauseAllView.setTextColor(getResources().getColor(R.color.module_search_text));
        }

    }

    /**
     * True only when the downloader's in-progress list is non-null and non-empty; finished
     * downloads are not counted.
     */
    public boolean hasDownloads() {
        List<DownloadBean> downloadBeans = KwTsApi.getTsDownloader().getDownloadingList();
        if (downloadBeans != null && downloadBeans.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks the status field for PAUSE, unlike updateViewsForTab, which looks at isActive.
     */
    public boolean hasPaused() {
        List<DownloadBean> downloadBeans = KwTsApi.getTsDownloader().getDownloadingList();
        if (downloadBeans != null && downloadBeans.size() > 0) {
            for (DownloadBean downloadBean : downloadBeans) {
                if (downloadBean.status == DownloadState.PAUSE) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_pause_all:
                // Offline, the button shows a toast instead, even when it would only pause.
                if (!NetworkStateUtil.isConnected()) {
                    ToastUtils.showToast("当前网络不可用，请检查网络设置");
                    return;
                }
                if (hasDownloads()) {
                    if (downloadingFragment != null) {
                        // Sends the current action, then updateButtons flips it so the next click
                        // sends the opposite one.
                        downloadingFragment.onBatchAction(batchAction);
                        updateButtons();
                    }
                } else {
                    ToastUtils.showToast("暂无下载");
                }

                break;
            case R.id.linear_delete_all:
                // The dialog asks whether to delete the books and is dismissed for every button.
                // Only the positive button clears the downloading page.
                if (hasDownloads()) {
                    DialogUtils.showConfirmDialog(getContext(), "", "是否删除书籍？", "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (downloadingFragment != null) {
                                    downloadingFragment.deleteAll();
                                }
                            }
                        }
                    });
                } else {
                    ToastUtils.showToast("暂无下载");
                }

                break;
            case R.id.linear_selcet_down:
                // The selection screen opens only when the downloader has at least one directory,
                // and it receives the current page index as "type".
                List<DirBean> temp = KwTsApi.getTsDownloader().getDirList();
                if (temp != null && temp.size() > 0){
                    Bundle args = new Bundle();
                    args.putInt("type",type);
                    KwFragmentController.getInstance().showFragment("SelectDownLoadFragment", SelectDownLoadFragment.class, args);
                }else {
                    ToastUtils.showToast("暂无下载");
                }
                break;
            case R.id.iv_back:
                KwFragmentController.getInstance().popFragment();
                break;
        }
    }

    IDownloadObserver downloadObserver = new IDownloadObserver() {

        @Override
        public void onReport_State(DownloadBean info, DownloadState state) {
            // A paused, completed or failed item makes the button offer a download again, because
            // updateButtons flips the preset ACTION_PAUSE_ALL.
            if (state == DownloadState.PAUSE
                    || state == DownloadState.COMPLETED
                    || state == DownloadState.FAILED) {
                batchAction = DownLoadingFragment.ACTION_PAUSE_ALL;
                updateButtons();
            } else if (state == DownloadState.DOWNLODING) {
                // A downloading report switches the button to offer a pause only when no item in
                // the list is paused. A single paused item keeps the download offer.
                if (!hasPaused()) {
                    batchAction = DownLoadingFragment.ACTION_DOWNLOAD;
                    updateButtons();
                }
            }

        }

        @Override
        public void onReport_Progress(DownloadBean info, int progress) {

        }

        @Override
        public void onReport_FileLength(DownloadBean info, int length) {

        }

        @Override
        public void onReport_Delete(long chapterId, long albumId) {

        }

        // Only recolours the buttons for an empty or non-empty list; labels and batchAction stay
        // as they are.
        @Override
        public void onReport_DataChanged(long albumId) {
            if (hasDownloads()) {
                clearAllView.setTextColor(getResources().getColor(R.color.text_color));
                pauseAllView.setTextColor(getResources().getColor(R.color.text_color));
            } else {
                clearAllView.setTextColor(getResources().getColor(R.color.module_search_text));
                pauseAllView.setTextColor(getResources().getColor(R.color.module_search_text));
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the attach at the end of onViewCreated, so the observer stops writing to
        // these views once they are gone.
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_TS_DOWNLOAD, downloadObserver);
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        Bundle bundle = resolveArgs(null);
        PlaySourceType sourceType;
        if (bundle != null){
            sourceType = (PlaySourceType) bundle.getSerializable("key_source");
        }else {
            sourceType = new PlaySourceType(PlaySourceType.OTHER);
        }

        long mCurrentTime = SystemClock.elapsedRealtime();
        // Time on the page is the elapsed realtime since onFragmentResume stored resumeTimeMs. For
        // example, resuming at 10000 ms and pausing at 25000 ms logs 15000 ms.
        long readTime = mCurrentTime - this.resumeTimeMs;
        ServiceLogUtils.logPage(pageName, readTime, JumpUtils.toSourceString(sourceType));

    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        this.resumeTimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        // Runs before super.onViewCreated. createAdapter returns pageAdapter, which stays null
        // until this call builds it.
        initAdapter();
        
        ((TextView) rootView.findViewById(R.id.tv_title_name)).setText("我的下载");
        rootView.findViewById(R.id.linear_order).setVisibility(View.GONE);

        //全部下载
        pauseAllView = (TextView) rootView.findViewById(R.id.text_pause_all);

        clearAllView = (TextView) rootView.findViewById(R.id.text_clear_all);
        if(DeviceUtils.isVertical()) {
            pauseAllView.setText("下载");
            clearAllView.setText("清空");
        }else {
            pauseAllView.setText("全部下载");
            clearAllView.setText("一键清空");
        }
        //全部暂停图标
        pauseIconView = (IconFontTextView) rootView.findViewById(R.id.iv_pasuse_all);
        rootView.findViewById(R.id.linear_selcet).setVisibility(View.GONE);

        rootView.findViewById(R.id.iv_back).setOnClickListener(this);
        rootView.findViewById(R.id.linear_selcet_down).setOnClickListener(this);
        rootView.findViewById(R.id.linear_pause_all).setOnClickListener(this);
        rootView.findViewById(R.id.linear_delete_all).setOnClickListener(this);
        super.onViewCreated(rootView, savedInstanceState);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                type = position;
                updateViewsForTab(rootView, type);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Attached last, after pauseAllView, clearAllView and pauseIconView are assigned, because
        // the observer callbacks write to those views.
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_TS_DOWNLOAD, downloadObserver);
    }
}
