/*
 * Lets the user pick a book's chapters for download in groups of 20, then starts the download. On
 * view creation it reads the pay info, the id list and the book from the fragment arguments and
 * builds one range label per group. On a worker thread it sorts the ids into groups, keeping only
 * chapters whose pay entry allows download and marking those the downloader already has. The grid
 * adapter and the listeners are then set up on the main thread. Group taps and the select-all box
 * change selectedKeys, which updateSelectedBeans turns into pay entries; confirm fetches their
 * details in batches of 100 and hands the whole list to the downloader.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.base.view.CommonScrollBar;
import cn.zenrevik.base.view.RecyclerViewWrapper;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.DownloadChaptersAdapter;
import cn.zenrevik.tingshucar.ui.decoration.SelectChaptersGridSpacingItemDecoration;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;

import com.zenrevik.tskit.concurrent.KwThreadPool;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.download.DownloadBean;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.BookIdsInfo;
import com.zenrevik.tskit.open.bean.BookPayBean;
import com.zenrevik.tskit.open.bean.BookPayInfo;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.ChapterListInfo;
import com.zenrevik.tskit.open.param.ChapterListByIdsParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DownloadDialogBatchFrag extends Fragment {

    private ProgressDialog progressDialog;
    private BookBean bookBean;
    /**
     * Keys of the groups the user has chosen. A key is the group index as a string, which is also
     * the grid position.
     */
    private List<String> selectedKeys = new ArrayList<>();
    /**
     * Groups with at least one chapter that can still be downloaded. buildGroups fills this on a
     * worker thread before the adapter exists.
     */
    private List<String> selectableKeys = new ArrayList<>();
    /**
     * Keys of groups that hold downloaded chapters. Only used to choose the toast when a group
     * that cannot be selected is tapped.
     */
    private List<String> downloadedKeys = new ArrayList<>();
    private List<String> groupLabels;
    private BookPayInfo bookPayInfo;
    private BookIdsInfo bookIdsInfo;
    /**
     * Group index string to its kept chapters. Ids without download right are left out, so a group
     * can hold fewer than 20 entries or none.
     */
    private Map<String, List<IDData>> groupedIds = new HashMap<>();
    private TextView confirmButton;
    /**
     * Pay entries of the chosen groups that are not yet downloaded. Stays null until the first
     * selection change, which the confirm handler checks for.
     */
    private List<BookPayBean> selectedPayBeans;
    /**
     * Batches still to fetch. They are popped from the top, so the batch pushed last is requested
     * first.
     */
    private Stack<List<BookPayBean>> pendingBatches;
    /**
     * Chapter details gathered across all batches; each enqueueBatches call starts a new list.
     */
    private List<ChapterBean> chapterBeans = new ArrayList<>();

    /**
     * Builds one "start-end" label per group of interval ids, counting from 1. Example with 45 ids
     * and interval 20: the remainder is 5, giving three groups labelled "1-20", "21-40" and
     * "41-45". With 41 ids the last label is just "41", and with no ids there are no labels. Label
     * i lines up with groupedIds key i because both split the same id list by 20.
     */
    private List<String> buildRangeLabels(int interval) {
        int total = bookIdsInfo.getIds().size();
        List<String> labels = new ArrayList<>();
        int remainder = total % interval;
        int groupCount = remainder == 0 ? total / interval : (total / interval) + 1;
        for (int i = 1; i <= groupCount; i++) {
            int startVal = (i - 1) * interval + 1;
            // 最后一组且有余数时，末段值按余数计算
            int endVal = (i == groupCount && remainder > 0 ? startVal + remainder : startVal + interval) - 1;
            String label = startVal == endVal
                    ? String.valueOf(startVal)
                    : startVal + "-" + endVal;
            labels.add(label);
        }
        return labels;
    }


    /**
     * Shows one reused spinner dialog with the given message, or nothing when MainActivity has no
     * instance or is finishing. A touch outside does not cancel it and the cancel listener is
     * empty, so it normally stays up until dismissProgress.
     */
    private void showProgress(String message) {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(message);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        if (MainActivity.getInstance() != null) {

            progressDialog.show();
        }
    }

    /**
     * Does nothing if no dialog was ever created.
     */
    private void dismissProgress() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
    }


    /**
     * Splits selectedPayBeans into batches of 100 and starts fetching. Full batches are pushed in
     * list order and the remainder last, so the remainder is fetched first. Example with 250
     * entries: it pushes 0-99, 100-199 and 200-249, then pops 200-249, 100-199 and 0-99. Because
     * each result is prepended, chapterBeans ends up in selection order. When the count is a
     * multiple of 100, the remainder batch pushed last is empty and is requested first.
     */
    private void enqueueBatches() {

        int total = selectedPayBeans.size();  //下载章节总数
        int batchSize = 100;    // 每批下载数量
        int fullBatchCount = total / batchSize;  //  整数批次数
        pendingBatches = new Stack<>();
        chapterBeans = new ArrayList<>();
        int lastBatchSize = total % batchSize;   //  余数  余数的章节作为最后要下载的批次

        for (int i = 0; i < fullBatchCount; i++) {
            List<BookPayBean> batch = selectedPayBeans.subList(i * batchSize, i * batchSize + batchSize);
            pendingBatches.push(batch);
        } // 剩余部分作为最后一批添加到队列中
        List<BookPayBean> lastBatch = selectedPayBeans.subList(total - lastBatchSize, total);
        pendingBatches.push(lastBatch);
        fetchNextBatch();  // 开始处理批次
    }

    /**
     * 处理下一批次数据 也就是请求章节详情数据
     */
    private void fetchNextBatch() {
        ChapterListByIdsParam param = new ChapterListByIdsParam();
        param.setIds(pendingBatches.pop());
        Log.e("batchDownID", "下载章节数目=" + param.getIds().size());
        //依次根据ID请求章节详情数据
        KwTsApi.fetchChaptersByIds(param, new KwTsApi.OnFetchCallback<ChapterListInfo>() {
            @Override
            public void onFetched(ResultInfo resultInfo, @Nullable ChapterListInfo chapterListInfo) {
               // The spinner closes on failure, or when this response belongs to the last batch
               // (nothing left on the stack).
               if (resultInfo.code != 1000 || pendingBatches.isEmpty()) {
                   dismissProgress();
               }
                if (resultInfo.code != 1000) {
                    ToastUtils.showToast("数据加载失败，请重试");
                    return;
                }
                // Putting each batch in front of the ones fetched before it undoes the reversed
                // pop order. chapterListInfo is read only after the success check.
                chapterBeans.addAll(0, chapterListInfo.getChapterBeans());
                if (!pendingBatches.isEmpty()) {
                    fetchNextBatch();   // 如果队列不为空，继续处理下一批
                } else {
                    // Only after the last batch does the full list reach the downloader, and the
                    // dialog close.
                    KwTsApi.getTsDownloader().downloadChapters(bookBean, chapterBeans);
                    DialogUtils.dismissDialog();
                    ToastUtils.showToast("开始下载");
                }
            }
        }, null);
    }

    /**
     * One chapter in a group: its pay id, and whether the downloader already has a record for it.
     */
    private class IDData {
        public long payId;
        public boolean downloaded;
    }

    /**
     * Rebuilds selectedPayBeans by walking the chosen groups in selectedKeys order. It skips
     * chapters marked downloaded and keeps only pay entries with download right. The count then
     * goes on the confirm button, for example "开始下载(37)". It runs after every selection change, on
     * the main thread.
     */
    public void updateSelectedBeans() {
        selectedPayBeans = new ArrayList<>();
        //（KEY为0的为前20个章节，1-20） 放进下载队列的章节组
        for (String key : selectedKeys) {
            List<IDData> idDataList = groupedIds.get(key);
            for (IDData idData : idDataList) {
                long payId = idData.payId;
                if (!idData.downloaded) { // 未被下载的才放进待下载队列
                    BookPayBean bookPayBean = bookPayInfo.getBookPayBeans().get(payId);
                    if (bookPayBean != null && bookPayBean.getDownRight()) {
                        // 能够下载的，下载
                        selectedPayBeans.add(bookPayBean);
                    } else {
                        // 必须付费购买，不允许下载
                        idDataList.remove(bookPayBean);
                    }
                }
            }
        }

        if (selectedPayBeans.size() > 0) {
            confirmButton.setText("开始下载(" + selectedPayBeans.size() + ")");
        } else {
            confirmButton.setText("开始下载");
        }
    }

    /**
     * Runs on a worker thread. It walks the ids in order and opens a new group every 20 ids, keyed
     * i/20, even when none of that group's ids is kept. So ids 0-19 go to "0" and ids 20-39 to
     * "1". An id is kept only when it has a pay entry with download right, and is marked
     * downloaded when the downloader has a record for it. Ids without a pay entry are only logged.
     */
    public void buildGroups() {
        List<IDData> idDataList = new ArrayList<>();
        for (int i = 0; i < bookIdsInfo.getIds().size(); i++) {
            if (i % 20 == 0) {
                idDataList = new ArrayList<>();
                groupedIds.put((i / 20) + "", idDataList);
            }
            long payId = bookIdsInfo.getIds().get(i);
            // 对应章节的付费信息
            BookPayBean bookPayBean = bookPayInfo.getBookPayBeans().get(payId);
            if (bookPayBean != null) {
                // 本地下载记录
                DownloadBean downloadBean = KwTsApi.getTsDownloader().getDownloadBean(payId);
                IDData idData = new IDData();
                if (downloadBean == null) {
                    if (bookPayBean.getDownRight()) {
                        // 所有不在下载队列，可以下载,添加到待显示的章节中
                        idData.payId = payId;
                    } else {
                        continue;
                    }
                } else {
                    if (bookPayBean.getDownRight()) {
                        // 已经在下载队列，不允许重复下载，添加到待显示的章节中
                        idData.payId = payId;
                        idData.downloaded = true;
                    } else {
                        continue;
                    }
                }
                idDataList.add(idData);
            } else {
                Log.e("batchDownID", payId + "");
            }
        }

        // A group joins selectableKeys as soon as the scan reaches an entry that is not
        // downloaded. Groups whose entries are all downloaded stay only in downloadedKeys. Empty
        // groups are in neither list, so tapping one shows the pay message. HashMap iteration
        // leaves selectableKeys in no fixed order.
        for (Map.Entry<String, List<IDData>> entry : groupedIds.entrySet()) {
            String key = entry.getKey();
            List<IDData> list = entry.getValue();
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    if (!list.get(i).downloaded) {
                        downloadedKeys.remove(key);
                        selectableKeys.add(key);
                        break;
                    }
                    downloadedKeys.add(key);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the root view's layout params from XML are
        // not applied.
        return inflater.inflate(R.layout.dialog_with_doanload_fragment, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Three columns when DeviceUtils.isVertical() is true, otherwise four.
        int spanCount = DeviceUtils.isVertical() ? 3 : 4;
        RecyclerViewWrapper recyclerView = view.findViewById(R.id.rv_title_bar);
        SelectChaptersGridSpacingItemDecoration itemDecoration = new SelectChaptersGridSpacingItemDecoration(spanCount,
                getResources().getDimensionPixelSize(R.dimen.x10), true);
        GridLayoutManager layoutManager = new GridLayoutManager(MainActivity.getInstance(), spanCount, GridLayoutManager.VERTICAL, false);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        Bundle bundle = getArguments();
        // The arguments must hold all three entries; bookIdsInfo is needed right away by
        // buildRangeLabels.
        bookPayInfo = (BookPayInfo) bundle.getSerializable("bookPayInfo");
        bookIdsInfo = (BookIdsInfo) bundle.getSerializable("bookIdsInfo");
        bookBean = bundle.getParcelable("bookBean");
        groupLabels = buildRangeLabels(20);
        CheckBox checkBox = view.findViewById(R.id.checkbox);
        // Grouping reads the downloader's records off the main thread. The adapter and both
        // listeners are created only after it finishes, so the lists they read are complete.
        KwThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                buildGroups();
                MessageManager.getInstance().runOnMainThread(new MessageManager.Runner() {
                    @Override
                    public void call() {
                        DownloadChaptersAdapter adapter = new DownloadChaptersAdapter(MainActivity.getInstance(), groupLabels, selectableKeys);
                        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(BaseKuwoAdapter baseAdapter, int position) {
                                String key = position + "";

                                if (selectableKeys.contains(key)) { // 仅可选的章节组允许选中
                                    // Deselecting a group unchecks select-all. Its listener then
                                    // sees unequal sizes and returns, so the other chosen groups
                                    // stay chosen.
                                    if (selectedKeys.contains(key)) {
                                        selectedKeys.remove(key);
                                        checkBox.setChecked(false);
                                    } else {
                                        selectedKeys.add(key);
                                    }
                                    adapter.updateSelectedItem("" + position, selectedKeys);
                                    updateSelectedBeans();
                                    // Checking the box after the last group is picked fires its
                                    // listener. The listener returns early because everything is
                                    // already selected.
                                    if (selectedKeys.size() == selectableKeys.size()) {
                                        checkBox.setChecked(true);
                                    } else if (checkBox.isChecked()) {
                                        checkBox.setChecked(false);
                                    }
                                } else {
                                    // Groups with downloaded chapters get one message. Empty
                                    // groups, which had no downloadable chapter, get the pay
                                    // message.
                                    String message = downloadedKeys.contains(key) ? "已经下载这些章节，请选择其他章节" : "这些章节下载需付费或者合作方要求无法下载";
                                    ToastUtils.showToast(message);
                                }
                            }
                        });
                        recyclerView.setAdapter(adapter);
                        recyclerView.bindScrollBar((CommonScrollBar) view.findViewById(R.id.scrollBar));
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                // Checking selects every selectable group unless all are already
                                // chosen. Unchecking clears the selection only when everything was
                                // selected, so an uncheck caused by deselecting one group keeps
                                // the rest.
                                if (isChecked) {
                                    if (selectedKeys.size() == selectableKeys.size()) {
                                        return;
                                    } else {
                                        selectedKeys.clear();
                                        selectedKeys.addAll(selectableKeys);
                                    }
                                } else if (selectedKeys.size() == selectableKeys.size()) {
                                    selectedKeys.clear();
                                } else {
                                    return;
                                }
                                adapter.setSelectedChapters(isChecked, selectedKeys);
                                updateSelectedBeans();
                            }
                        });
                    }
                });
            }
        });

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_nagetive:
                        DialogUtils.dismissDialog();
                        break;
                    case R.id.btn_positive:
                        // selectedPayBeans is null until a selection was made. It is empty when
                        // the chosen groups had nothing left to download.
                        if (selectedPayBeans == null || selectedPayBeans.isEmpty()) {
                            ToastUtils.showToast("请选择下载章节");
                        } else {
                            // The spinner is shown before the first request; fetchNextBatch closes
                            // it when the last batch answers or a request fails.
                            showProgress("请稍后");
                            enqueueBatches();
                        }
                        break;
                }
            }
        };
        confirmButton = view.findViewById(R.id.btn_positive);
        confirmButton.setOnClickListener(click);
        view.findViewById(R.id.btn_nagetive).setOnClickListener(click);
    }
}
