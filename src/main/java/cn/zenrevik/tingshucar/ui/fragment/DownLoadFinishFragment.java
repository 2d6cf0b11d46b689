/*
 * Lists the books that have finished downloads and lets the user open or delete one. onViewCreated
 * reads the source type, builds the list and state view, attaches the download observer and loads
 * the books. Tapping a row opens DownLoadDetailFragment with that book and a copy of the source
 * type. Deleting goes through a confirmation dialog that only asks the downloader to delete the
 * book; the list changes when the observer's delete or data-changed report arrives. The observer
 * is attached in onViewCreated and detached in onDestroyView, which also clears stateUtils.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import cn.zenrevik.base.view.CommonScrollBar;
import cn.zenrevik.base.view.RecyclerViewWrapper;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.StateUtils;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.DownloadFinishAdapter;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IDownloadObserver;
import com.zenrevik.tskit.download.DirBean;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.download.DownloadState;
import com.zenrevik.tskit.open.KwTsApi;

import java.util.List;

public class DownLoadFinishFragment extends BaseKuwoFragment implements StateUtils.OnScreenClickListener, DownloadFinishAdapter.ClickListener {
    private RecyclerViewWrapper recyclerView;
    private DownloadFinishAdapter adapter;
    /**
     * Switches between the empty-state message and the list. It is built from the fragment's view
     * and set to null in onDestroyView.
     */
    private StateUtils stateUtils;

    public DownLoadFinishFragment() {
        setContentLayoutRes(R.layout.fragment_rankpay);
    }

    /**
     * A delete report goes to removeBook and a data-change report triggers a full reload; other
     * reports are ignored.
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
            // The reported task id is passed on as the book id.
            removeBook(taskId);
        }

        @Override
        public void onReport_DataChanged(long taskId) {
            loadFinishedBooks();
        }

        @Override
        public void onReport_FileLength(DownloadBean task, int length) {

        }

    };
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = resolveArgs(savedInstanceState);
        if (args != null) {
            sourceType = (PlaySourceType) args.getSerializable("key_source");
        }

        stateUtils = new StateUtils(view, this);
        recyclerView = view.findViewById(R.id.recycle_view);
        recyclerView.bindScrollBar((CommonScrollBar)view.findViewById(R.id.scrollvar));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DownloadFinishAdapter(getContext(), this::onClick);

        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_TS_DOWNLOAD, downloadObserver);

        loadFinishedBooks();

    }

    /**
     * Re-queries all finished books and re-attaches the adapter. The click listener captures this
     * call's list, so an index maps to it. With no books the adapter's data is left as it was and
     * the empty state is shown over it.
     */
    private void loadFinishedBooks() {

        final List<DirBean> dirs = KwTsApi.getTsDownloader().getFinishedBooks();
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int index) {

                final DirBean dir = dirs.get(index);
                if(dir != null) {
                    // A copy of the page's source type is passed on, not the field itself.
                    final PlaySourceType sourceType1 = new PlaySourceType(sourceType);
                    Bundle args = new Bundle();
                    args.putParcelable("bookbean", dir);
                    args.putSerializable("key_source", sourceType1);
                    // The keys "bookbean" and "key_source" are the ones DownLoadDetailFragment
                    // reads.
                    KwFragmentController.getInstance().showFragment("DownLoadFinishFragment", DownLoadDetailFragment.class, args);

                }
            }
        });

        if(dirs == null || dirs.size() == 0) {
            stateUtils.showEmptyState(getResources().getString(R.string.downloadfinish_empty));
        } else {
            adapter.setData(dirs);
            stateUtils.hideState();
        }
    }

    /**
     * removeAll stays true only when the book no longer appears among the finished books; then
     * just its row is dropped from the adapter. If the book is still listed, the whole list
     * reloads. For example, with books [1, 2] and a report for 1: after a partial delete, 1 is
     * still present and the list reloads; once the list is [2], only row 1 is removed.
     */
    public void removeBook(final long bookId) {
        boolean removeAll = true;
        final List<DirBean> dirs = KwTsApi.getTsDownloader().getFinishedBooks();
        if(dirs == null || dirs.size() == 0) {
            removeAll = true;
            stateUtils.showEmptyState(getResources().getString(R.string.downloadfinish_empty));
        } else {
            for(int i=0;i<dirs.size();i++) {
                final DirBean dir = dirs.get(i);
                if(dir.mBookId == bookId) {
                    removeAll = false;
                }
            }
        }
        if(removeAll){
            adapter.removeBook(bookId);
        }else{
            loadFinishedBooks();
        }
    }

    @Override
    public void onScreenClick() {

    }

    @Override
    public void onClick(final long bookId) {
        // Deletion runs only on the positive button, and the rows update later through the
        // observer.
        DialogUtils.showConfirmDialog(getContext(), "", "是否删除书籍？", "确定", "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    KwTsApi.getTsDownloader().deleteBook(bookId);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_TS_DOWNLOAD, downloadObserver);
        // Drops the reference to the view it was built with, after the observer is detached.
        stateUtils = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the source type is saved; the books are queried again when the view is rebuilt.
        outState.putSerializable("key_source", sourceType);
    }
}
