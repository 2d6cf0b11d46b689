/*
 * Shows the finished chapters of one book and plays them when a row is tapped. onViewCreated reads
 * the book and source type from the "bookbean" and "key_source" arguments, sets up the list and
 * attaches the download observer. loadDownloads then fetches the book's finished tasks, fills the
 * adapter and installs the click handler. The observer calls loadDownloads again after any delete
 * or data-change report, and loadDownloads pops the fragment when the list comes back empty, so
 * deleting the last chapter closes the page. The observer is attached in onViewCreated and
 * detached in onDestroyView, and onSaveInstanceState writes back the same two keys that
 * onViewCreated reads.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.view.CommonScrollBar;
import cn.zenrevik.base.view.RecyclerViewWrapper;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.DownloadDetailAdapter;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IDownloadObserver;
import com.zenrevik.tskit.download.DirBean;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.download.DownloadState;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.ChapterBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener so the back, download-more and select buttons share the single switch
 * in onClick.
 */
public class DownLoadDetailFragment extends BaseKuwoFragment implements View.OnClickListener {
    private RecyclerViewWrapper recyclerView;
    /**
     * The book whose chapters are listed. It is set from the arguments in onViewCreated and
     * dereferenced by loadDownloads, the observer and onClick, so it must be non-null before any
     * of them run.
     */
    private DirBean bookBean;
    /**
     * Shows the finished-chapter count, rebuilt from the list size on each loadDownloads.
     */
    private TextView downloadCountView;
    /**
     * Created once in onViewCreated and reused by every loadDownloads call, which re-attaches it
     * to the list and replaces its data.
     */
    private DownloadDetailAdapter adapter;

    public DownLoadDetailFragment() {
        setTopLayoutRes(R.layout.layout_list_detail_title_top);
        setContentLayoutRes(R.layout.fragment_downloaddetail);
    }

    /**
     * Only delete and data-change reports act here; progress, state and file-length reports are
     * ignored.
     */
    IDownloadObserver downloadObserver = new IDownloadObserver() {
        @Override
        public void onReport_Progress(DownloadBean task, int percent) {

        }

        @Override
        public void onReport_State(DownloadBean task, DownloadState state) {

        }

        @Override
        public void onReport_Delete(long taskId, long chapterId) {
            KwTsApi.getTsDownloader().getFinishedTasks(bookBean.mBookId);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    KwTsApi.getTsDownloader().getFinishedTasks(bookBean.mBookId);
                }
            }, 2000);
            // Reloads straight away; if the deleted chapter was the last one, loadDownloads pops
            // this fragment.
            loadDownloads();
        }

        @Override
        public void onReport_DataChanged(long taskId) {
            loadDownloads();
        }

        @Override
        public void onReport_FileLength(DownloadBean task, int length) {

        }


    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_TS_DOWNLOAD, downloadObserver);

        // Without arguments the method returns here, leaving the list, count view and adapter
        // unset.
        Bundle args = resolveArgs(savedInstanceState);

        if (args != null) {
            // These keys match the ones DownLoadFinishFragment puts and onSaveInstanceState
            // writes.
            bookBean = args.getParcelable("bookbean");
            sourceType = (PlaySourceType) args.getSerializable("key_source");
        } else {
            return;
        }

        recyclerView = view.findViewById(R.id.recycle_view);
        downloadCountView = view.findViewById(R.id.text_downloadnum);
        recyclerView.bindScrollBar((CommonScrollBar)view.findViewById(R.id.scrollvar));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Horizontal inset from dimension x20, which the second decoration applies to each row's
        // left and right sides. Its top and bottom stay 0, so vertical spacing comes from the
        // divider decoration alone.
        final int padding = (int)getResources().getDimension(R.dimen.x20);
        DividerItemDecoration decoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.play_list_item_divider));
        recyclerView.addItemDecoration(decoration);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.left = padding;
                outRect.right = padding;
                outRect.top = 0;
                outRect.bottom = 0;
            }
        });
        // The order and select controls of the shared title layout are hidden on this page.
        view.findViewById(R.id.linear_order).setVisibility(View.GONE);
        view.findViewById(R.id.linear_selcet).setVisibility(View.GONE);

        TextView tv_name = view.findViewById(R.id.tv_title_name);
        tv_name.setText(bookBean.mName);

        view.findViewById(R.id.iv_back).setOnClickListener(this::onClick);
        view.findViewById(R.id.ll_downloadmore).setOnClickListener(this::onClick);
        view.findViewById(R.id.linear_selcet_down).setOnClickListener(this::onClick);

        adapter = new DownloadDetailAdapter(getActivity());

        loadDownloads();

    }

    /**
     * Queries the book's finished tasks afresh on each call, updates the count, re-attaches the
     * adapter and replaces both its data and its click listener. The listener captures this call's
     * list, so a tapped index always refers to the rows currently shown.
     */
    private void loadDownloads() {
        final List<DownloadBean> downloads = KwTsApi.getTsDownloader().getFinishedTasks(bookBean.mBookId);
        downloadCountView.setText("已下载"+downloads.size()+"集");
        recyclerView.setAdapter(adapter);

        adapter.setData(downloads);
        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int index) {
                // The log source is the page's source type with the book name added as a
                // sub-label.
                final PlaySourceType sourceType1 = new PlaySourceType(sourceType)
                        .addSubLabel(bookBean.mName);
                // Logs the chapter that is playing now, with its position, before the new play
                // call replaces it.
                ChapterBean currentChapter = KwTsApi.getPlayHelper().getCurrentChapter();
                if(currentChapter != null) {
                    ServiceLogUtils.logPlay(currentChapter,  KwTsApi.getPlayHelper().getCurrentPosition(), JumpUtils.toSourceString(sourceType1));
                }
                // Plays the whole downloaded list, converted to chapters, starting at the tapped
                // index and at position 0.
                KwTsApi.getPlayHelper().play(bookBean, convertToChapters(downloads), index , 0);
                DownLoadDetailFragment.this.adapter.notifyDataSetChanged();
                // The play page is opened with BOTTOM_BAR as its source, not with this page's
                // source type.
                PlaySourceType sourceType = PlaySourceType.BOTTOM_BAR;
                Bundle args = new Bundle();
                args.putSerializable("key_source", sourceType);
                JumpUtils.openPlayPage(args);
            }
        });
        // With 0 finished chapters there is nothing to show, so the page closes itself.
        if(downloads == null || downloads.size() == 0) {
            KwFragmentController.getInstance().popFragment();
        }
    }

    /**
     * Copies each task's fields into a new ChapterBean in list order, so chapter i matches row i
     * for the play call's index. The chapter name comes from chapterName, and null or empty input
     * gives an empty list.
     */
    private List<ChapterBean> convertToChapters(List<DownloadBean> tasks) {
        List<ChapterBean> chapters = new ArrayList<>();
        if(tasks != null && tasks.size() > 0) {
            for(int i=0;i<tasks.size();i++) {
                DownloadBean t = tasks.get(i);
                ChapterBean chapterBean = new ChapterBean();
                chapterBean.mRid=t.rid;
                chapterBean.mArtist=t.artist;
                chapterBean.mBitrate=t.bitrate;
                chapterBean.mBookId=t.bookId;
                chapterBean.mBookName=t.bookName;
                chapterBean.mDownloadUrl=t.downloadUrl;
                chapterBean.mDuration=t.duration;
                chapterBean.mIndex=t.index;
                chapterBean.mFilePath=t.filePath;
                chapterBean.mImgUrl=t.imgUrl;
                chapterBean.mResPath=t.resPath;
                chapterBean.mName=t.chapterName;
                chapters.add(chapterBean);
            }
        }
        return chapters;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detached here to pair with the attach in onViewCreated, so no reports reach this page
        // after its views are gone.
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_TS_DOWNLOAD, downloadObserver);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("bookbean", bookBean);
        outState.putSerializable("key_source", sourceType);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();

    }

    /**
     * ll_downloadmore opens the book's detail page through NovelDetailFragment.open.
     * linear_selcet_down opens SelectDownLoadFinishFragment with only the book id, under the key
     * "bookId".
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                KwFragmentController.getInstance().popFragment();
                break;

            case R.id.ll_downloadmore://跳转详情去下载

                NovelDetailFragment.open(bookBean,sourceType,false);

                break;

            case R.id.linear_selcet_down://一键选集

                Bundle args = new Bundle();

                args.putLong("bookId", bookBean.mBookId);

                KwFragmentController.getInstance().showFragment("SelectDownLoadFinishFragment", SelectDownLoadFinishFragment.class, args);

                break;
            default:
                break;
        }

    }
}
