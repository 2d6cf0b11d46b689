/*
 * Shows the downloaded book directories as a multi-select list and deletes the chosen ones after a
 * confirmation. onViewCreated hides the play controller, reads type from the arguments, builds the
 * views and then calls loadData, which fills items from the downloader and attaches the adapter
 * and the row click handler. items holds one row per directory with its own selected flag, and
 * selectedIds holds the book ids of the selected rows. Every toggle path changes both, then calls
 * updateSelectionState and notifyDataSetChanged, so the counter, the delete button and the
 * select-all icon stay in step.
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
import cn.zenrevik.tingshucar.ui.adapter.SelectDownloadAdapter;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;

import com.zenrevik.tskit.download.DirBean;
import com.zenrevik.tskit.download.ITSDownloadMgr;
import com.zenrevik.tskit.open.KwTsApi;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选下载列表
 */
public class SelectDownLoadFragment extends BaseKuwoFragment implements FullScreenFragmentInterface {

    /**
     * Layouts are chosen in the constructor, ahead of onViewCreated, whose initViews looks up
     * views by id in the resulting hierarchy.
     */
    public SelectDownLoadFragment() {
        setTopLayoutRes(R.layout.layout_list_detail_title_top);
        setContentLayoutRes(R.layout.layout_batch_operation);
    }

    private RecyclerViewWrapper recyclerView = null;

    private SelectDownloadAdapter adapter;
    /**
     * Rows of the list, one per download directory; the adapter is given this same list, so
     * loadData clears and refills it in place.
     */
    private List<SelectDownloadAdapter.SelectDonwloadItem> items = new ArrayList<>();
    /**
     * Book ids of the selected rows, kept parallel to the selected flags in items; its size drives
     * the counter and whether delete is enabled.
     */
    private List<Long> selectedIds = new ArrayList<>();

    private ImageView selectAllView;
    private TextView selectAllTextView;
    private TextView percentView;
    private TextView deleteButton;

    private TextView titleView;
    private TextView backView;

    /**
     * List mode read from the arguments; loadData builds rows only for 0, and onSaveInstanceState
     * stores it.
     */
    private int type;

    /**
     * Recomputes the footer from the two list sizes. Example: 2 of 5 rows selected gives "已选2/5",
     * an enabled delete button and an unselected select-all icon; 5 of 5 marks the icon selected.
     */
    private void updateSelectionState() {
        long arraySize = selectedIds.size();
        long pnum = items.size();

        String selectPercent = arraySize + "/" + pnum;
        percentView.setText("已选" + selectPercent);


        // Delete stays disabled while nothing is selected.
        if (arraySize <= 0) {
            deleteButton.setEnabled(false);
        } else {
            deleteButton.setEnabled(true);
        }

        // The select-all icon's selected flag mirrors whether every row is chosen; clickListener
        // reads it to pick between selectAll and deselectAll.
        if (arraySize == pnum) {
            selectAllView.setSelected(true);
        } else {
            selectAllView.setSelected(false);
        }
    }

    /**
     * Hides the order and selection rows of the batch layout and wires the title, list, scroll bar
     * and footer to the shared clickListener.
     */
    private void initViews(View view) {
        view.findViewById(R.id.linear_order).setVisibility(View.GONE);
        view.findViewById(R.id.linear_selcet).setVisibility(View.GONE);
        view.findViewById(R.id.linear_selcet_down).setVisibility(View.GONE);
        titleView = (TextView) view.findViewById(R.id.tv_title_name);
        titleView.setText("多选");

        backView = (TextView) view.findViewById(R.id.iv_back);
        backView.setOnClickListener(clickListener);

        recyclerView = (RecyclerViewWrapper) view.findViewById(R.id.rv_content);
        CommonScrollBar scrollBar = (CommonScrollBar) view.findViewById(R.id.scroll_Bar);
        recyclerView.bindScrollBar(scrollBar);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.play_list_item_divider));
        recyclerView.addItemDecoration(itemDecoration);
        // adapter is still null when onViewCreated reaches this line; the list gets its real
        // adapter inside loadData.
        recyclerView.setAdapter(adapter);

        selectAllView = (ImageView) view.findViewById(R.id.selectAll);
        selectAllView.setOnClickListener(clickListener);
        selectAllTextView = (TextView) view.findViewById(R.id.tvSelectAll);
        selectAllTextView.setOnClickListener(clickListener);

        percentView = (TextView) view.findViewById(R.id.selectPercent);
        deleteButton = (TextView) view.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(clickListener);
    }

    /**
     * For type 0, builds one SelectDonwloadItem per DirBean from the downloader's directory list,
     * then installs the toggle listener on the adapter.
     */
    private void loadData(int type) {
        if (type == 0) {
            List<DirBean> list = KwTsApi.getTsDownloader().getDirs();
            adapter = new SelectDownloadAdapter(getContext());
            items.clear();
            // updateSelectionState runs only when the directory list is non-empty; with no
            // directories the footer keeps its initial text.
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    SelectDownloadAdapter.SelectDonwloadItem item = new SelectDownloadAdapter.SelectDonwloadItem();
                    item.setDir(list.get(i));
                    items.add(item);
                    // setItems and setAdapter run on every pass, so after the last pass the
                    // adapter holds the full list.
                    adapter.setItems(items);
                    recyclerView.setAdapter(adapter);
                }

                updateSelectionState();
            }
        }

        // The listener reads items by adapter position, so rows and items must share one order.
        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int position) {
                SelectDownloadAdapter.SelectDonwloadItem item = items.get(position);
                boolean newStatus;
                // Deselecting removes the row's book id from selectedIds; selecting appends it.
                // Example: ids [7, 9], tapping the selected row for book 9 leaves [7].
                if (item.isSelected()) {
                    newStatus = false;
                    for (int i = 0; i < selectedIds.size(); i++) {
                        if (item.getDir().mBookId == selectedIds.get(i)) {
                            selectedIds.remove(i);
                        }
                    }

                } else {
                    newStatus = true;
                    selectedIds.add(item.getDir().mBookId);
                }
                // Flag, counter and list redraw are updated after the id list so all three agree.
                item.setSelected(newStatus);
                updateSelectionState();
                SelectDownLoadFragment.this.adapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * Gives the play controller back when leaving. It is hidden in onViewCreated and onResume while
     * this screen is shown.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (MainActivity.getInstance() != null && MainActivity.getInstance().playController != null) {
            MainActivity.getInstance().playController.setPlayControlVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden() && MainActivity.getInstance() != null && MainActivity.getInstance().playController != null) {
            MainActivity.getInstance().playController.setPlayControlVisibility(View.GONE);
        }
    }

    /**
     * Stores type under the same "type" key that onViewCreated reads from the bundle returned by
     * resolveArgs.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("type", type);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (MainActivity.getInstance() != null && MainActivity.getInstance().playController != null) {
            MainActivity.getInstance().playController.setPlayControlVisibility(View.GONE);
        }
        // Arguments are resolved before initViews and loadData, since loadData branches on type.
        Bundle args = resolveArgs(savedInstanceState);
        if (args != null) {
            type = args.getInt("type");
        }
        initViews(view);
        loadData(type);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Icon and text share one select-all toggle; the icon's selected flag is flipped
            // first, then the rows are updated to match.
            switch (v.getId()) {
                case R.id.tvSelectAll:
                case R.id.selectAll:
                    if (selectAllView.isSelected()) {
                        selectAllView.setSelected(false);
                        deselectAll();
                    } else {
                        selectAllView.setSelected(true);
                        selectAll();
                    }
                    break;
                case R.id.btn_delete:
                    deleteSelected();

                    break;
                case R.id.iv_back:
                    // Back leaves the screen without touching any selection.
                    KwFragmentController.getInstance().popFragment();

                    break;
            }
        }
    };

    /**
     * Asks for confirmation; on the positive button each selected id goes to removeDownload and
     * the screen is closed, any other button just closes the dialog.
     */
    private void deleteSelected() {

        DialogUtils.showConfirmDialog(getContext(), "", "是否删除书籍？", "确定", "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // An empty selection only shows a toast and keeps the screen open.
                    if (selectedIds != null && selectedIds.size() > 0) {
                        ITSDownloadMgr downloadMgr = KwTsApi.getTsDownloader();
                        for (int i = 0; i < selectedIds.size(); i++) {
                            downloadMgr.removeDownload(selectedIds.get(i));
                        }

                        KwFragmentController.getInstance().popFragment();
                    } else {
                        ToastUtils.showToast("请选择删除书籍");
                    }
                }
            }

        });
    }


    /**
     * Clears first so ids are not duplicated, then marks every row and records each book id; with
     * 3 rows selectedIds ends holding exactly those 3 ids.
     */
    private void selectAll() {
        selectedIds.clear();
        for (SelectDownloadAdapter.SelectDonwloadItem item : items) {
            item.setSelected(true);
            selectedIds.add(item.getDir().mBookId);
        }
        updateSelectionState();
        adapter.notifyDataSetChanged();
    }

    /**
     * Unmarks every row and empties selectedIds, leaving the counter at 0 and delete disabled.
     */
    private void deselectAll() {
        for (SelectDownloadAdapter.SelectDonwloadItem item : items) {
            item.setSelected(false);
        }
        selectedIds.clear();
        updateSelectionState();
        adapter.notifyDataSetChanged();
    }
}
