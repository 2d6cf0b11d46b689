/*
 * Multi-select screen over the downloads of one book, identified by bookId, for deleting the
 * chosen items. onViewCreated attaches a download observer, hides the player controls, reads
 * bookId, then runs initViews before loadDownloads, because loading sets the adapter on
 * recyclerView and refreshSelection writes to the percent, delete and select-all views. Selection
 * is held in two places, each item's selected flag and the selectedIds list of rids, and the
 * toggle, select-all and deselect-all code updates both together. refreshSelection derives the
 * count text, the delete button's enabled state and the select-all state from those counts.
 * Confirmed deletion calls deleteTask for each selected rid and pops the screen; onPause shows the
 * player controls again.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.base.view.CommonScrollBar;
import cn.zenrevik.base.view.RecyclerViewWrapper;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.SelectDownloadFinishAdapter;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;

import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IDownloadObserver;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.download.DownloadState;
import com.zenrevik.tskit.download.ITSDownloadMgr;
import com.zenrevik.tskit.open.KwTsApi;

import java.util.ArrayList;
import java.util.List;

/**
 * 已下载书籍的多选。
 */
public class SelectDownLoadFinishFragment extends BaseKuwoFragment implements FullScreenFragmentInterface {
    private TextView titleView;
    private TextView backButton;
    private TextView selectAllText;
    private TextView percentView;
    private TextView deleteButton;
    private RecyclerViewWrapper recyclerView = null;
    private SelectDownloadFinishAdapter adapter;
    private ImageView selectAllView;
    
    /**
     * One wrapper per DownloadBean, in the order returned, so a click position indexes this list
     * directly.
     */
    private List<SelectDownloadFinishAdapter.SelectDonwloadItem> items = new ArrayList<>();
    /**
     * rid of each selected download. Its size is the selected count shown by refreshSelection, and
     * confirmDelete deletes these ids.
     */
    private List<Long> selectedIds = new ArrayList<>();
    /**
     * Read from the "bookId" argument or saved state. Bundle.getLong gives 0 when the key is
     * absent.
     */
    private long bookId;
    
    public SelectDownLoadFinishFragment() {
        setTopLayoutRes(R.layout.layout_list_detail_title_top);
        setContentLayoutRes(R.layout.layout_batch_operation);
    }

    private void loadDownloads() {
        // A null or empty result leaves items empty and skips the refresh inside the if.
        List<DownloadBean> downloads = KwTsApi.getTsDownloader().getDownloadsByBook(bookId);
        adapter = new SelectDownloadFinishAdapter(getContext());
        items.clear();
        if (downloads != null && downloads.size() > 0) {
            for (int i = 0; i < downloads.size(); i++) {
                SelectDownloadFinishAdapter.SelectDonwloadItem item = new SelectDownloadFinishAdapter.SelectDonwloadItem();
                item.setDownload(downloads.get(i));
                items.add(item);
                adapter.setItems(items);
                recyclerView.setAdapter(adapter);
            }
            refreshSelection();
        }
        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter1, int position) {
                // position indexes items, which keeps the adapter's order.
                SelectDownloadFinishAdapter.SelectDonwloadItem item = items.get(position);
                boolean selected;
                // Deselecting removes the item's rid from selectedIds, and selecting appends it.
                if (item.isSelected()) {
                    selected = false;
                    for (int i = 0; i < selectedIds.size(); i++) {
                        if (item.getDownload().rid == selectedIds.get(i).longValue()) {
                            selectedIds.remove(i);
                        }
                    }
                } else {
                    selectedIds.add(item.getDownload().rid);
                    selected = true;
                }
                item.setSelected(selected);
                refreshSelection();
                // The counts are refreshed first, then the list redraws to show the new check
                // state.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initViews(View view) {
        view.findViewById(R.id.linear_order).setVisibility(View.GONE);
        view.findViewById(R.id.linear_selcet).setVisibility(View.GONE);
        view.findViewById(R.id.linear_selcet_down).setVisibility(View.GONE);
        titleView = (TextView) view.findViewById(R.id.tv_title_name);
        titleView.setText("多选");
        backButton = (TextView) view.findViewById(R.id.iv_back);
        backButton.setOnClickListener(clickListener);
        recyclerView = (RecyclerViewWrapper) view.findViewById(R.id.rv_content);
        CommonScrollBar scrollBar = (CommonScrollBar) view.findViewById(R.id.scroll_Bar);
        recyclerView.bindScrollBar(scrollBar);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        
        final DividerItemDecoration decoration = new DividerItemDecoration(
                view.getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(
                R.drawable.play_list_item_divider));
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);

        selectAllView = (ImageView) view.findViewById(R.id.selectAll);
        selectAllView.setOnClickListener(clickListener);
        selectAllText = (TextView) view.findViewById(R.id.tvSelectAll);
        selectAllText.setOnClickListener(clickListener);
        percentView = (TextView) view.findViewById(R.id.selectPercent);
        deleteButton = (TextView) view.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(clickListener);
    }

    /**
     * 更新已选比例
     */
    private void refreshSelection() {
        long selectedSize = selectedIds.size();
        long total = items.size();
        String currentSelectedText =  selectedSize + "/" + total;
        // For example, 2 selected of 5 shows "已选2/5", enables delete and clears select-all; 5 of 5
        // marks select-all. With no items, 0 equals 0, so select-all is marked and delete is
        // disabled.
        percentView.setText("已选" + currentSelectedText);
        // 删除数目为0时，不可操作
        if (selectedSize <= 0) {
            deleteButton.setEnabled(false);
        } else {
            deleteButton.setEnabled(true);
        }

        if (selectedSize == total) {
            selectAllView.setSelected(true);
        } else {
            selectAllView.setSelected(false);
        }
    }

    private void confirmDelete(){
        String title = "";
        String message = "是否删除书籍？";
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog closes on either button, and only the positive button deletes.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // 选择删除
                    if (selectedIds != null && selectedIds.size() > 0) {
                        ITSDownloadMgr tsDownloader = KwTsApi.getTsDownloader();
                        for (int i = 0; i < selectedIds.size(); i++) {
                            // Each selected download is deleted by its rid.
                            tsDownloader.deleteTask(selectedIds.get(i).longValue());
                        }
                        // The screen closes after the deletes have been requested.
                        KwFragmentController.getInstance().popFragment();
                    } else {
                        // Reached only if the list is empty when confirmed, since refreshSelection
                        // disables delete at zero selected.
                        ToastUtils.showToast("请选择删除书籍");
                    }
                }
            }
        };
        DialogUtils.showConfirmDialog(getContext(), title, message, "确定", "取消", listener);
    }
    
    /**
     * 全选
     */
    private void selectAll() {
        // Clearing first stops repeated select-all from adding the same rid twice.
        selectedIds.clear();
        for (SelectDownloadFinishAdapter.SelectDonwloadItem item : items) {
            item.setSelected(true);
            selectedIds.add(item.getDownload().rid);
        }
        refreshSelection();
        adapter.notifyDataSetChanged();
    }

    /**
     * 全不选
     */
    private void deselectAll() {
        for (SelectDownloadFinishAdapter.SelectDonwloadItem item : items) {
            item.setSelected(false);
        }
        selectedIds.clear();
        refreshSelection();
        adapter.notifyDataSetChanged();
    }

    
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.iv_back: {
                    KwFragmentController.getInstance().popFragment();
                    break;
                }
                case R.id.selectAll:
                case R.id.tvSelectAll: {
                    // The current state of selectAllView decides the direction, and
                    // refreshSelection keeps that state in step with the counts.
                    if(selectAllView.isSelected()){
                        selectAllView.setSelected(false);
                        deselectAll();
                    }else{
                        selectAllView.setSelected(true);
                         selectAll();
                    }
                    break;
                }
                case R.id.btn_delete:{
                    confirmDelete();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Attached in onViewCreated and detached in onDestroyView through MessageManager under
     * OBSERVER_TS_DOWNLOAD.
     */
    IDownloadObserver downloadObserver = new IDownloadObserver() {
        /*
         * 删除时调用
         * */
        @Override
        public void onReport_Delete(long bid, long rid) {

        }

        @Override
        public void onReport_DataChanged(long bid) {

        }

        @Override
        public void onReport_State(DownloadBean download, DownloadState state) {

        }

        @Override
        public void onReport_Progress(DownloadBean download, int percent) {

        }

        @Override
        public void onReport_FileLength(DownloadBean download, int length) {

        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the attach in onViewCreated, so the observer does not outlive the view.
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_TS_DOWNLOAD,downloadObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Shows the player controls again when this screen stops being in front.
        if(MainActivity.getInstance() != null && MainActivity.getInstance().playController != null)
            MainActivity.getInstance().playController.setPlayControlVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the controls again on resume only while this fragment is not hidden.
        if(!isHidden() && MainActivity.getInstance() != null && MainActivity.getInstance().playController != null)
            MainActivity.getInstance().playController.setPlayControlVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("bookId",bookId);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered before the views are built; onDestroyView removes it.
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_TS_DOWNLOAD,downloadObserver);
        if(MainActivity.getInstance() != null && MainActivity.getInstance().playController != null)
            MainActivity.getInstance().playController.setPlayControlVisibility(View.GONE);
        // Saved state stores bookId under the same key as the arguments.
        Bundle bundle = resolveArgs(savedInstanceState);
        if (bundle != null) {
            bookId = bundle.getLong("bookId");
        }
        // Views must exist first, because loadDownloads sets the adapter on recyclerView and
        // refreshSelection updates the views.
        initViews(view);
        loadDownloads();
    }
}
