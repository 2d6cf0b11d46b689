/*
 * Shows a book's chapters page by page, lets the user tick single chapters and sends the ticked
 * ones to the downloader. The first page comes from the "chapterBeans" argument map under key "0".
 * Scrolling to the end calls loadNextPage, which reuses a cached page or fetches one, runs it
 * through a charge check, caches it and appends it. A chapter can be selected only when the
 * downloader has no record of it and its down icon is NORMAL. Item taps and the select-all box
 * keep selectedChapters and the checkbox in step. Tapping a chapter that cannot be freely
 * downloaded closes the dialog and may open the pay page.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.base.view.CommonRefreshLayout;
import cn.zenrevik.base.view.CommonScrollBar;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.DownloadListAdapter;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;

import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.ChapterListInfo;
import com.zenrevik.tskit.open.bean.ChargeInfo;
import com.zenrevik.tskit.open.param.ChapterListParam;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.service.PlayDelegate;
import com.zenrevik.tskit.utils.ChargeUtil;
import com.zenrevik.tskit.utils.toast.KwToast;
import com.zenrevik.tskit.verify.AbstractChargeBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadDialogChapterSelcetFrag extends Fragment {


    protected RecyclerView mRecyclerView;
    protected CommonRefreshLayout mRefreshLayout;

    private DownloadListAdapter mDownloadListAdapter;

    private BookBean bookBean;
    /**
     * Ticked chapters, in tap order, or in selectAbleChapters order after select-all.
     */
    private List<ChapterBean> selectedChapters = new ArrayList<>();
    /**
     * Selectable chapters from every page appended so far; entries are only ever added.
     */
    private List<ChapterBean> selectAbleChapters = new ArrayList<>();
    private CheckBox checkbox;
    private List<String> boughtChapters;
    private TextView confirmButton;
    /**
     * pageNum is the next page to load. Page 0 comes from the arguments, so loading starts at 1.
     */
    private int pageSize = 50;
    private int pageNum = 1;
    private ChargeInfo chargeInfo;
    /**
     * Page number string to page. This is the map taken from the arguments, and loaded pages are
     * added to it.
     */
    private Map<String, ChapterListInfo> chapterListCache;
    private ChapterListInfo currentChapterList;

    /**
     * On failure the load-more spinner stops with a retry message and pageNum is unchanged, so the
     * next load-more asks for the same page.
     */
    private void onChaptersFetched(ResultInfo resultInfo, ChapterListInfo chapterListInfo) {
        if (resultInfo.code != 1000) {
            if (mRefreshLayout != null) {
                mRefreshLayout.stopLoadMore("加载失败，请重试");
            }
        } else {
            verifyChargeAndLoad(chapterListInfo);
        }
    }

    /**
     * Adds to selectAbleChapters each chapter with no download record and a NORMAL down icon.
     * Called once for each page that is shown.
     */
    private void collectSelectable(List<ChapterBean> beanList) {
        for (ChapterBean bean : beanList) {
            DownloadBean downloadBean = KwTsApi.getTsDownloader().getDownloadBean(bean.mRid);
            if (downloadBean == null) {
                if (bean == null) {
                    continue;
                }
                ChapterBean.DownIconType iconType = bean.getDownIcon();
                if (ChapterBean.DownIconType.NORMAL == iconType) {
                    selectAbleChapters.add(bean);
                }
            }
        }
    }

    /**
     * Appends currentChapterList to the adapter and moves pageNum on. Loading turns off once
     * pageNum*pageSize reaches the total. Example with 120 chapters: after page 1, pageNum is 2
     * and 100 < 120; after page 2, pageNum is 3 and 150 >= 120, so loading stops. This check runs
     * only here, never for page 0.
     */
    private void appendPage() {
        if (currentChapterList == null) {
            return;
        }
        mDownloadListAdapter.add(currentChapterList.getChapterBeans());
        mRefreshLayout.stopLoadMore(true);
        pageNum += 1;
        if (pageNum * pageSize >= currentChapterList.getTotal()) {
            mRefreshLayout.setLoadEnable(false);
        }
        collectSelectable(currentChapterList.getChapterBeans());
        // With select-all on, the selection grows to take in the new page's selectable chapters.
        if (checkbox.isChecked()) {
            selectedChapters.clear();
            selectedChapters.addAll(selectAbleChapters);
        }
        updateDownloadButton();
        mDownloadListAdapter.setSelectedChapters(selectedChapters);
    }

    /**
     * On a cache hit the page is appended at once. On a miss it fetches page pageNum with pageSize
     * entries, sorted by index, and the answer goes to onChaptersFetched.
     */
    public void loadNextPage() {
        ChapterListInfo chapterListInfo = chapterListCache.get(pageNum + "");
        if (chapterListInfo == null) {
            DownloadDialogChapterSelcetFrag frag = this;
            KwTsApi.fetchChapterList(new HttpParam.ChapterListBuilder()
                    .setBookId(bookBean.mBookId + "")
                    .setSortByType(ChapterListParam.SORT_TYPE_INDEX)
                    .setPageNum(pageNum)
                    .setPageSize(pageSize)
                    .build(), (resultInfo, infoNew) -> frag.onChaptersFetched(resultInfo, infoNew), null);
        } else {
            currentChapterList = chapterListInfo;
            appendPage();
        }
    }

    /**
     * Wraps the fetched page in a disabled AbstractChargeBean and passes it to
     * ChargeUtil.chargeForQueryDownload. The page is cached and shown only from onChaptersLoaded;
     * execute stops the spinner with the failure text.
     */
    public void verifyChargeAndLoad(ChapterListInfo chapterListInfo) {
        AbstractChargeBean chargeBean = new AbstractChargeBean(bookBean, chapterListInfo.getChapterBeans()) {

            @Override
            public void execute() {
                if (mRefreshLayout != null) {
                    mRefreshLayout.stopLoadMore("加载失败，请重试");
                }
            }

            @Override
            public void onError(PlayDelegate.ErrorCode code) {

            }

            @Override
            public void onChaptersLoaded(List<ChapterBean> beanList) {
                ChapterListInfo newInfo = new ChapterListInfo();
                newInfo.setTotal(chapterListInfo.getTotal());
                newInfo.setChapterBeans(chapterListInfo.getChapterBeans());
                // Cached under pageNum before appendPage increments it, so the key equals the page
                // that was requested.
                chapterListCache.put(pageNum + "", newInfo);
                currentChapterList = chapterListInfo;
                appendPage();
            }

            @Override
            public void onChaptersUpdated(List<ChapterBean> beanList) {
            }
        };
        chargeBean.setEnabled(false);
        ChargeUtil.chargeForQueryDownload(chargeBean, false);
    }

    /**
     * Puts the selection count on the confirm button, for example "开始下载(3)", or the bare label
     * when nothing is ticked.
     */
    public void updateDownloadButton() {
        if (selectedChapters.size() > 0) {
            confirmButton.setText("开始下载(" + selectedChapters.size() + ")");
        } else {
            confirmButton.setText("开始下载");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_with_doanload_selcetchapter_fragment, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRefreshLayout = view.findViewById(R.id.refreshLayout);
        mRefreshLayout.enableLoadMore();
        mRefreshLayout.bindScrollBar((CommonScrollBar) view.findViewById(R.id.scrollBar));
        mRecyclerView = view.findViewById(R.id.rv_title_bar);
        checkbox = view.findViewById(R.id.checkbox);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.getInstance(), LinearLayoutManager.VERTICAL, false));
        Bundle bundle = getArguments();
        chargeInfo = (ChargeInfo) bundle.getSerializable("chargeInfo");
        // Page 0 must be in this map. Without it the method returns before any adapter, listener
        // or button is set up.
        chapterListCache = (Map<String, ChapterListInfo>) bundle.getSerializable("chapterBeans");
        currentChapterList = chapterListCache.get("0");
        if (currentChapterList == null) {
            return;
        }
        boughtChapters = (List<String>) bundle.getSerializable("boughtChapters");
        bookBean = bundle.getParcelable("bookBean");
        mRefreshLayout.setOnRefreshListener(new CommonRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                LogMgr.e("devlog", "onLoadMore");
                loadNextPage();
            }
        });

        mDownloadListAdapter = new DownloadListAdapter(MainActivity.getInstance(), currentChapterList.getChapterBeans(), chargeInfo, boughtChapters);
        mDownloadListAdapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int position) {
                ChapterBean chapterBean = mDownloadListAdapter.getChapter(position);
                // A tap on a ticked chapter unticks it. An unticked one is added only when it has
                // no download record and a NORMAL icon.
                if (selectedChapters.contains(chapterBean)) {
                    selectedChapters.remove(chapterBean);
                } else {
                    DownloadBean downloadBean = KwTsApi.getTsDownloader().getDownloadBean(chapterBean.mRid);
                    if (downloadBean != null) {
                        // 已经下载，无法继续下载 不被checkbox选中
                    } else {
                        ChapterBean.DownIconType iconType = chapterBean == null ? null : chapterBean.getDownIcon();
                        if (ChapterBean.DownIconType.NORMAL == iconType) {
                            selectedChapters.add(chapterBean);
                        } else {
                            // Not freely downloadable: the dialog closes, and the pay page opens
                            // only if checkDownloadPay reports success. This fragment is detached
                            // by then, so the pay prompt uses the activity as its context.
                            DialogUtils.dismissDialog();
                            if (chapterBean != null && bookBean != null && chargeInfo != null) {
                                KwTsApi.getTsDownloader().checkDownloadPay(bookBean, chapterBean, success -> {
                                    if (success) {
                                        JumpUtils.openWebPayWithParams(MainActivity.getInstance(), bookBean.mBookId, chapterBean.mRid,
                                                chargeInfo.isVIP);
                                    }
                                });
                            } else {
                                ToastUtils.showSpecialToast(R.string.loading_toast);
                            }
                        }
                    }
                }
                // Ticking the last selectable chapter checks select-all, and its listener then
                // changes nothing. Unticking one unchecks the box without clearing the rest,
                // because the sizes no longer match.
                if (selectedChapters.size() == selectAbleChapters.size()) {
                    checkbox.setChecked(true);
                } else if (checkbox.isChecked()) {
                    checkbox.setChecked(false);
                }
                mDownloadListAdapter.setSelectedChapters(selectedChapters);
                updateDownloadButton();
            }
        });
        mRecyclerView.setAdapter(mDownloadListAdapter);

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking selects every selectable chapter unless all are already ticked.
                // Unchecking clears the selection only when everything was ticked.
                if (isChecked) {
                    if (selectedChapters.size() != selectAbleChapters.size()) {
                        selectedChapters.clear();
                        selectedChapters.addAll(selectAbleChapters);
                    }
                } else if (selectedChapters.size() == selectAbleChapters.size()) {
                    selectedChapters.clear();
                }
                updateDownloadButton();
                mDownloadListAdapter.setSelectedChapters(selectedChapters);
            }
        });

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    // Cancel falls through to closing the dialog. Confirm with nothing ticked
                    // returns early and keeps the dialog open.
                    case R.id.btn_nagetive:
                        break;
                    case R.id.btn_positive:
                        if (selectedChapters == null || selectedChapters.isEmpty()) {
                            Log.e("devlogDown", "aaa");
                            KwToast.show("请选择下载章节");
                            return;
                        }
                        Log.e("devlogDown", "bbbb");
                        KwTsApi.getTsDownloader().downloadChapters(bookBean, selectedChapters);
                        ToastUtils.showToast("开始下载");
                        break;
                    default:
                        return;
                }
                DialogUtils.dismissDialog();
            }
        };
        confirmButton = view.findViewById(R.id.btn_positive);
        confirmButton.setOnClickListener(click);
        view.findViewById(R.id.btn_nagetive).setOnClickListener(click);
        // The first selectable set comes from page 0. With no selectable chapters both lists are
        // empty, 0 equals 0, and the box starts checked.
        collectSelectable(currentChapterList.getChapterBeans());
        if (selectedChapters.size() == selectAbleChapters.size()) {
            checkbox.setChecked(true);
        } else if (checkbox.isChecked()) {
            checkbox.setChecked(false);
        }
    }
}
