/*
 * Lets the user pick entries from the recent-play list and delete them, several at once or one row
 * at a time, each after a confirm dialog. Three lists are kept in step: allBeans holds the loaded
 * entries, items wraps each of them in the same order with a selected flag for the adapter, and
 * selectedBeans holds the chosen subset. refreshList rebuilds all three from the recent manager,
 * resets the selection, refreshes the counter and pops the page once nothing is left. The book
 * that is playing is never passed to RecentMgr for deletion. Instead Constants.enabled is set, and
 * from then on loadRecentBeans leaves that book out.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenrevik.base.view.CommonScrollBar;
import cn.zenrevik.base.view.RecyclerViewWrapper;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.constants.Constants;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.BookListAdapter;
import cn.zenrevik.tingshucar.ui.adapter.RecentBatchOperationAdapter;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;

import com.zenrevik.tskit.download.IPredicate;
import com.zenrevik.tskit.mgr.cloud.RecentMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.RecentBean;
import com.zenrevik.tskit.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近播放的批量操作
 */
public class RecentBatchOperationFragment extends BaseKuwoFragment
        implements FullScreenFragmentInterface {

    private RecentBatchOperationAdapter adapter;
    private RecyclerViewWrapper recyclerView = null;
    private TextView titleText;
    private TextView backView;
    /**
     * Holds the same objects as allBeans, so unselecting removes by object equality; cleared on
     * every refreshList.
     */
    private List<RecentBean> selectedBeans = new ArrayList<RecentBean>(); // 选中的资源
    private List<RecentBean> allBeans = new ArrayList<RecentBean>(); // 所有资源
    /**
     * One wrapper per allBeans entry, in the same order; adapter positions index straight into
     * this list.
     */
    private List<RecentBatchOperationAdapter.BatchOperateListItem> items = new ArrayList<RecentBatchOperationAdapter.BatchOperateListItem>();

    private ImageView selectAllIcon;
    private TextView selectAllText;
    private TextView selectPercentText;
    private TextView deleteButton;

    public RecentBatchOperationFragment() {

        setTopLayoutRes(R.layout.layout_list_detail_title_top);
        setContentLayoutRes(R.layout.layout_batch_operation);
    }

    /**
     * Copies the recent list and, once Constants.enabled is set, drops the book that is playing by
     * matching mBookId. A null recent list leaves allBeans empty, which makes refreshList pop the
     * page.
     */
    private void loadRecentBeans() {
        allBeans.clear();
        List<RecentBean> recent = KwTsApi.getRecentMgr().getRecent();
        if (recent != null) {
            allBeans.addAll(recent);
            BookBean curBoook = KwTsApi.getPlayHelper().getCurrentBook();
            int index = ListUtils.indexOfFirst(allBeans, new IPredicate<RecentBean>() {
                @Override
                public boolean test(RecentBean bean) {
                    return curBoook != null && curBoook.mBookId == bean.mBookId;
                }
            });
            // While Constants.enabled is false, the playing book stays listed and can be selected;
            // deleteRecent still filters it out of the batch.
            if (index >= 0 && Constants.enabled) {
                allBeans.remove(index);
            }
        }
    }

    private void initViews(View view) {
        // Hides the play control while this page is up; onPause brings it back.
        MainActivity.getInstance().playController.setPlayControlVisibility(View.GONE);
        titleText = view.findViewById(R.id.tv_title_name);
        titleText.setText("批量操作");

        backView = view.findViewById(R.id.iv_back);
        // Back, the select-all icon and the select-all text share toolbarClickListener, which
        // tells them apart by view id.
        backView.setOnClickListener(toolbarClickListener);

        recyclerView = view.findViewById(R.id.rv_content);
        recyclerView.bindScrollBar((CommonScrollBar) view.findViewById(R.id.scroll_Bar));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        adapter = new RecentBatchOperationAdapter(getContext(), 6);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.play_list_item_divider));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        selectAllIcon = view.findViewById(R.id.selectAll);
        selectAllIcon.setOnClickListener(toolbarClickListener);
        selectAllText = view.findViewById(R.id.tvSelectAll);
        selectAllText.setOnClickListener(toolbarClickListener);

        adapter.setOnItemDeleteListener(new BookListAdapter.OnItemDeleteListener() {
            @Override
            public void onItemDelete(BookListAdapter adapter, BookBean book) {
                // Confirms before deleting a single row. If no book is current, the row is deleted
                // through RecentMgr.
                DialogUtils.showConfirmDialog(getContext(),
                        "",
                        " 从“最近播放”中删除所选内容",
                        "确定",
                        "取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The current book is read when the user confirms, not
                                        // when the dialog opens, so a track change in between is
                                        // taken into account.
                                        BookBean curBoook = KwTsApi.getPlayHelper().getCurrentBook();
                                        // The playing book is only hidden from the list via
                                        // refreshList(true). Any other book's id goes to
                                        // RecentMgr.deleteRecentById before the reload.
                                        if (curBoook != null && curBoook.mBookId == book.mBookId) {
                                            refreshList(true);//当前为该书的播放数据
                                        } else {
                                            RecentMgr.getInstance().deleteRecentById(book.mBookId, null);
                                            refreshList(false);
                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:

                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

            }
        });

        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int position) {
                // Toggles one row: the wrapper's flag and selectedBeans change together, then the
                // counter and the whole list are redrawn.
                RecentBatchOperationAdapter.BatchOperateListItem batchOperateListItem = items.get(position);
                boolean newSelectState = !batchOperateListItem.isSelected();

                batchOperateListItem.setSelected(newSelectState);
                if (newSelectState) {
                    selectedBeans.add(batchOperateListItem.getRecentBean());
                } else {
                    selectedBeans.remove(batchOperateListItem.getRecentBean());
                }
                updateSelectionState();
                RecentBatchOperationFragment.this.adapter.notifyDataSetChanged();
            }
        });
        selectPercentText = view.findViewById(R.id.selectPercent);
        deleteButton = view.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(deleteClickListener);
        // The ordering and selection rows of the shared batch layout are hidden on this page.
        view.findViewById(R.id.linear_order).setVisibility(View.GONE);
        view.findViewById(R.id.linear_selcet).setVisibility(View.GONE);
        view.findViewById(R.id.linear_selcet_down).setVisibility(View.GONE);
    }

    /**
     * The type argument is not put into the bundle; the fragment opens with an empty bundle.
     */
    public static void openFragment(String tagName, Class<? extends BaseKuwoFragment> clazz, int type) {
        Bundle bundle = new Bundle();
        KwFragmentController.getInstance().showFragment(tagName, clazz, bundle);
    }

    /**
     * Works on a copy from getSelectedBeans, so taking out the playing book does not alter
     * selectedBeans. Example: with A, B and C selected and B playing, B is dropped and
     * Constants.enabled is set. RecentMgr then deletes A and C, and the reload hides B.
     */
    private void deleteRecent(final List<RecentBean> recentBeans) {
        BookBean curBoook = KwTsApi.getPlayHelper().getCurrentBook();
        int index = ListUtils.indexOfFirst(recentBeans, new IPredicate<RecentBean>() {
            @Override
            public boolean test(RecentBean bean) {
                return curBoook != null && curBoook.mBookId == bean.mBookId;
            }
        });
        if (index >= 0) {
            // Set before the reload so loadRecentBeans hides the playing book from now on.
            Constants.enabled = true;
            recentBeans.remove(index);
        }
        RecentMgr.getInstance().deleteRecents(recentBeans, null);
        refreshList(false);
    }


    /**
     * Rebuilds allBeans, items and the adapter, and clears the selection. With needChangeState,
     * the playing book is also removed and Constants.enabled is set. That path is only taken after
     * a single-row delete of the current book, so a current book exists there.
     */
    private void refreshList(boolean needChangeState) {
        items.clear();
        selectedBeans.clear();
        loadRecentBeans();
        BookBean curBoook = KwTsApi.getPlayHelper().getCurrentBook();
        if (needChangeState) {
            int index = ListUtils.indexOfFirst(allBeans, new IPredicate<RecentBean>() {
                @Override
                public boolean test(RecentBean bean) {
                    return curBoook.mBookId == bean.mBookId;
                }
            });
            if (index >= 0) {
                Constants.enabled = true;
                allBeans.remove(index);
            }

        }
        // Wrappers are built in allBeans order, keeping adapter positions aligned with allBeans.
        for (RecentBean recentBean : allBeans) {
            RecentBatchOperationAdapter.BatchOperateListItem listItem = new RecentBatchOperationAdapter.BatchOperateListItem();
            listItem.setRecentBean(recentBean);
            items.add(listItem);
        }

        adapter.setBatchItems(items);

        // 更新选中状态，如选中总数等
        updateSelectionState();
        // When nothing is left, for example after deleting every entry, the page closes itself.
        if (allBeans == null || allBeans.size() <= 0) {
            KwFragmentController.getInstance().popFragment();
        }
    }


    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    KwFragmentController.getInstance().popFragment();
                    break;
                case R.id.selectAll:
                case R.id.tvSelectAll:
                    // The icon's selected state decides the toggle direction; updateSelectionState
                    // keeps it in line with the real selection count.
                    if (selectAllIcon.isSelected()) {
                        selectAllIcon.setSelected(false);
                        deselectAll();
                    } else {
                        selectAllIcon.setSelected(true);
                        selectAll();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_delete: // 删除
                    confirmDelete();
                    break;
            }
        }
    };

    /**
     * The delete button is disabled while nothing is selected, so this dialog normally opens with
     * at least one entry chosen.
     */
    private void confirmDelete() {
        DialogUtils.showConfirmDialog(getContext(),
                "",
                " 从“最近播放”中删除所选内容",
                "确定",
                "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                deleteRecent(getSelectedBeans());
                                // 删除后同样关闭对话框
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Marks every wrapper and copies allBeans into selectedBeans, so the count becomes total/total
     * and the icon ends up selected.
     */
    private void selectAll() {
        for (RecentBatchOperationAdapter.BatchOperateListItem item : items) {
            item.setSelected(true);
        }
        selectedBeans.clear();
        selectedBeans.addAll(allBeans);
        updateSelectionState();
        adapter.notifyDataSetChanged();
    }


    /**
     * Clears every flag and the selection; updateSelectionState then disables the delete button
     * again.
     */
    private void deselectAll() {
        for (RecentBatchOperationAdapter.BatchOperateListItem item : items) {
            item.setSelected(false);
        }
        selectedBeans.clear();
        updateSelectionState();
        adapter.notifyDataSetChanged();
    }


    /**
     * Writes the "已选n/m" counter, enables delete only when n > 0, and selects the all icon when n
     * equals m. Example: 2 of 5 chosen gives 已选2/5, delete enabled and the icon off. An empty list
     * gives 0/0, which counts as all selected while delete stays disabled.
     */
    private void updateSelectionState() {
        long selectedNum = selectedBeans.size();
        long totalNum = allBeans.size();
        String percent = selectedNum + "/" + totalNum;
        selectPercentText.setText("已选" + percent);

        if (selectedNum <= 0) {
            deleteButton.setEnabled(false);
        } else {
            deleteButton.setEnabled(true);
        }

        if (selectedNum == totalNum) {
            selectAllIcon.setSelected(true);
        } else {
            selectAllIcon.setSelected(false);
        }
    }


    /**
     * Returns a new list that is never null; deleteRecent changes it, so selectedBeans itself is
     * left untouched.
     */
    private List<RecentBean> getSelectedBeans() {
        List<RecentBean> items = new ArrayList<>();
        if (selectedBeans == null || selectedBeans.size() == 0) {
            return items;
        }
        for (RecentBean recentBean : selectedBeans) {
            items.add(recentBean);
        }
        return items;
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
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Brings back the play control hidden in initViews and onResume.
        if (MainActivity.getInstance() != null && MainActivity.getInstance().playController != null) {
            MainActivity.getInstance().playController.setPlayControlVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides it again on return, unless this fragment is hidden.
        if (!isHidden() && MainActivity.getInstance() != null && MainActivity.getInstance().playController != null) {
            MainActivity.getInstance().playController.setPlayControlVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must run first, because refreshList writes to the adapter and the counter
        // views it binds.
        initViews(view);
        refreshList(false);
    }
}
