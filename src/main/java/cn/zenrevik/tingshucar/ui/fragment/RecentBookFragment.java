/*
 * Shows the recently played books, lets the user delete entries, and plays a chosen entry. Each
 * resume calls refreshRecent, which loads the list from the recent manager and, while
 * Constants.enabled is set, hides the entry of the book now playing. onViewCreated clears that
 * flag, and deleting the playing book sets it. A tap runs playRecentBook, which fetches up to 20
 * chapters near the recent chapter and picks a start index, then checkChargeAndPlay runs the
 * charge query before playing and opening PlayFragment. The pending chapter fetch is cancelled
 * when the view is destroyed.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.constants.Constants;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.adapter.BookListAdapter;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;

import com.zenrevik.tskit.download.IPredicate;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.mgr.cloud.RecentMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.ListenerWrapper;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.RecentBean;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.open.param.NearOfTheChapterParam;
import com.zenrevik.tskit.service.PlayDelegate;
import com.zenrevik.tskit.utils.ChargeUtil;
import com.zenrevik.tskit.utils.ListUtils;
import com.zenrevik.tskit.verify.AbstractChargeBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：最近播放-n 个有声书的集合
 */

public class RecentBookFragment extends MyDetailFragment {
    /**
     * Built in createAdapter; removeRecent and refreshRecent push recentBeans into it with
     * setItems.
     */
    private BookListAdapter<RecentBean> adapter;
    /**
     * Replaced by whatever getRecent returns on each refreshRecent; removeRecent edits it in
     * place.
     */
    List<RecentBean> recentBeans = new ArrayList<>();
    /**
     * Handle of the latest chapter fetch started by playRecentBook, kept so onDestroyView can
     * cancel it.
     */
    private ListenerWrapper<List<ChapterBean>> chapterFetch;

    @Override
    protected BookListAdapter createAdapter() {
        adapter = new BookListAdapter<>(getContext(), typeCode);
        adapter.setOnItemDeleteListener(new BookListAdapter.OnItemDeleteListener() {
            @Override
            public void onItemDelete(BookListAdapter adapter, BookBean book) {
                // The dialog is dismissed on either button; only the positive button deletes
                // anything.
                DialogUtils.showConfirmDialog(getContext(),"", " 从“最近播放”中删除所选内容","确定", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(which == DialogInterface.BUTTON_POSITIVE){
                            // With no book playing, the chosen book is removed by id.
                            if (book==null){
                                return;
                            }
                            final BookBean bookBean=KwTsApi.getPlayHelper().getCurBook();
                            if (bookBean==null){
                                RecentMgr.getInstance().deleteRecentById(book.mBookId,null);
                                removeRecent(false,book);
                                return;
                            }
                            // Deleting the playing book drops the first entry and sets
                            // Constants.enabled, so later refreshes keep hiding it. Any other book
                            // is handed to deleteRecentById and removed from the local list by id.
                            if (bookBean.mBookId==book.mBookId){
                                removeRecent(true,null);
                            }else {
                                RecentMgr.getInstance().deleteRecentById(book.mBookId,null);
                                removeRecent(false,book);
                            }

                        }


                    }
                });
            }

        });
        adapter.setItemClickListener(new BookListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(BookListAdapter adapter, int id, int position) {
                // The outer field is named explicitly because the callback's adapter parameter
                // shadows it.
                RecentBean recent = RecentBookFragment.this.adapter.getItem(position);
                playRecentBook(recent, id, playSource);

            }
        });
        return adapter;
    }

    /**
     * With isDeltePlay true it removes index 0 without checking ids and sets Constants.enabled;
     * otherwise it removes the first entry whose mBookId equals bookBean's. Afterwards it shows
     * either the list or the empty state.
     */
    private void removeRecent(boolean isDeltePlay,BookBean bookBean) {
        if (isDeltePlay){
            recentBeans.remove(0);
            Constants.enabled=true;
            adapter.setItems(recentBeans);
        }else {
            int idx = ListUtils.indexOfFirst(recentBeans, new IPredicate<RecentBean>() {
                @Override
                public boolean test(RecentBean recent) {
                    return bookBean.mBookId == recent.mBookId;
                }
            });
            // No matching id leaves the list unchanged.
            if (idx >= 0) {
                recentBeans.remove(idx);
            }
        }
        if(recentBeans !=null&&recentBeans.size()>0){
            stateUtils.hideState();
        }else {
            // An empty list also disables the batch-operation entry; this method never re-enables
            // it, so only refreshRecent does.
            selectDownLayout.setClickable(false);
            stateUtils.showEmptyState(getString(R.string.nodata_recent_tip));
        }
        adapter.setItems(recentBeans);

    }

    /**
     * Rebuilds the list from the recent manager; called on every resume.
     */
    private void refreshRecent(){
        recentBeans = KwTsApi.getRecentMgr().getRecent();
        final BookBean bookBean=KwTsApi.getPlayHelper().getCurBook();
        // With no book playing, the predicate is false for every entry, so nothing is hidden even
        // when the flag is set.
        if (Constants.enabled){
            int idx = ListUtils.indexOfFirst(recentBeans, new IPredicate<RecentBean>() {
                @Override
                public boolean test(RecentBean recent) {
                    return bookBean != null && bookBean.mBookId == recent.mBookId;
                }
            });
            if (idx>=0){
                recentBeans.remove(idx);
            }

        }
        if(recentBeans !=null&&recentBeans.size()>0){
            // Batch operations only make sense with entries, so the entry is clickable only here.
            selectDownLayout.setClickable(true);
            stateUtils.hideState();
        }else {
            selectDownLayout.setClickable(false);
            stateUtils.showEmptyState(getString(R.string.nodata_recent_tip));
        }
        adapter.setItems(recentBeans);
    }
    /**
     * Shows loading, then asks for 20 chapters near recent.mRid sorted by index with continue "0".
     * id is the tapped chapter slot passed on from the adapter's click.
     */
    public void playRecentBook(final RecentBean recent, final int id, final PlaySourceType sourceType) {
        showLoading();
        final NearOfTheChapterParam queryParam = new HttpParam.NearOfTheChapterBuilder().setRid(recent.mRid+"").setFetchCount(20)
                .setSortByType(NearOfTheChapterParam.SORT_TYPE_INDEX).setContinue("0").build();
        chapterFetch = KwTsApi.fetchNearOfTheChapter(queryParam, new KwTsApi.OnFetchCallback<List<ChapterBean>>() {
            @Override
            public void onFetched(ResultInfo result, @Nullable List<ChapterBean> list) {
                // Only code 1000 counts as success; any other code hides loading and shows a
                // failure toast.
                if (result.code == 1000) {
                    if (list == null || list.size() == 0) {
                        stateUtils.hideState();
                        ToastUtils.showToast("该书籍已下架");
                        return;
                    }
                    // id is capped at the list's last index; for example id 35 in a list of 20
                    // gives 19. If that slot is not the recent chapter, the first chapter with the
                    // same mRid wins. With no match, the capped index stays.
                    int idx = id < list.size() ? id : list.size() - 1;
                    if (recent.mRid != list.get(idx).mRid) {
                        for (int i = 0; i < list.size(); i++) {
                            if (recent.mRid == list.get(i).mRid) {
                                idx = i;
                                break;
                            }
                        }
                    }
                    // The chapter still playing is logged with its progress and the new source
                    // before playback switches.
                    ChapterBean chapterBean = null;
                    chapterBean=KwTsApi.getPlayHelper().getCurChapter();
                    // The source gets the recent book's name as a sub-label for the play log.
                    PlaySourceType playSourceType = new PlaySourceType(sourceType).addSubLabel(recent.mName);
                    if (chapterBean != null) {
                        ServiceLogUtils.logPlay(chapterBean, KwTsApi.getPlayHelper().getProgress(),
                                JumpUtils.toSourceString(playSourceType));
                    }
                    // idx is copied to a final local before it is passed on.
                    final int finalIdx = idx;
                    final List<ChapterBean> finalList = list;
                    checkChargeAndPlay(recent, finalList, finalIdx);

                } else {
                    stateUtils.hideState();
                    ToastUtils.showToast("获取章节列表失败");
                }
            }
        }, null);

    }

    /**
     * Runs the charge check on the fetched list before playing. execute is the network-failure
     * path and shows a toast, onError only hides loading, and onChaptersUpdated does nothing.
     * onChaptersLoaded is the only path that plays and opens PlayFragment.
     */
    public void checkChargeAndPlay(final RecentBean recent, List<ChapterBean> list, final int idx) {
        ChargeUtil.chargeForQueryDownload(new AbstractChargeBean(recent, list) {
            @Override
            public void execute() {
                Log.e("PayTrace", "netFailed");
                stateUtils.hideState();
                ToastUtils.showToast("获取章节付费信息失败");
            }

            @Override
            public void onError(PlayDelegate.ErrorCode errorCode) {
                stateUtils.hideState();
            }

            @Override
            public void onChaptersLoaded(List<ChapterBean> chapterBeans) {
                Log.e("PayTrace", "resueme");
                stateUtils.hideState();
                // Plays the chapters handed back by the charge step, not the fetched list, from
                // idx at the saved progress.
                KwTsApi.getPlayHelper().playBook(recent, chapterBeans, idx, recent.mProgress);
                Bundle extraBundle = new Bundle();
                // The play page receives the fragment's playSource field, not the sourceType
                // passed to playRecentBook.
                extraBundle.putSerializable("key_source", playSource);
                // 进入播放页
                ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(PlaySourceType.PLAY_PAGE));
                KwFragmentController.getInstance()
                        .showFragment(PlayFragment.class.getName(), PlayFragment.class, extraBundle);

            }

            @Override
            public void onChaptersUpdated(List<ChapterBean> chapterBeans) {

            }
        }, false);
    }

    /**
     * Safe to call when no fetch was ever started.
     */
    public void cancelChapterFetch() {
        if (chapterFetch != null) {
            chapterFetch.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops a late fetch callback from touching views that are gone.
        cancelChapterFetch();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Refreshing on every resume picks up books played elsewhere since the last visit.
        refreshRecent();

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecentBatchOperationFragment.openFragment("RecentBatchOperationFragment", RecentBatchOperationFragment.class, 6);

            }
        });
        // A freshly created view shows the playing book again until it is deleted once more.
        Constants.enabled=false;
    }
}
