/*
 * Lists either the user's subscribed books or bought books, chosen by typeCode 3 or 4, and reloads
 * the list on every resume. Each load cancels its previous request, shows loading and hands the
 * response to a callback. The callback fills the adapter or, by result code, shows a network,
 * server or empty state. Subscribed items can be removed through a confirmation dialog, after
 * which the list is redrawn from the subscription manager's cache. onDestroyView cancels both
 * pending requests.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.content.DialogInterface;

import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.BookListAdapter;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.mgr.subscribe.ISubscribeMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.ListenerWrapper;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.BoughtBookInfo;
import com.zenrevik.tskit.open.bean.SubscribeListInfo;
import com.zenrevik.tskit.open.param.BoughtListParam;
import com.zenrevik.tskit.open.param.HttpParam;

import java.util.List;

public class NormalBookFragment extends MyDetailFragment {

    private BookListAdapter<BookBean> adapter;

    HttpParam param = null;

    /**
     * Handles of the last subscribe-list and bought-list requests, kept so that a new load or
     * onDestroyView can cancel them.
     */
    ListenerWrapper<SubscribeListInfo> subscribeListener;
    ListenerWrapper<BoughtBookInfo> boughtListener;

    private void onSubscribeListFetched(ResultInfo info, SubscribeListInfo subscribeListInfo) {
        // Loading is hidden only on 1000. 10054 shows the network error, and every other code shows
        // the empty state.
        switch (info.code) {
            case 1000:
                stateUtils.hideState();
                // An empty or null book list on success clears the adapter and shows the empty
                // subscription tip.
                if (subscribeListInfo.getBooks() != null && subscribeListInfo.getBooks().size() != 0) {
                    adapter.setItems(subscribeListInfo.getBooks());
                } else {
                    adapter.setItems(null);
                    stateUtils.showEmptyState(getString(R.string.nodata_subscribe_tip));
                }
                // The cache is replaced even with an empty or null list, so the delete handler
                // later reads the same books this screen shows.
                KwTsApi.getSubscribeMgr().setBooks(subscribeListInfo.getBooks());//加载订阅列表应该刷新一下缓存中的值
                break;
            case 10054:
                stateUtils.showNetworkError();
                break;
            case 1004:
            default:
                stateUtils.showEmptyState(getString(R.string.nodata_subscribe_tip));
                break;
        }
    }

    private void onBoughtListFetched(ResultInfo info, BoughtBookInfo boughtBookInfo) {
        // Unlike the subscription callback, this hides the state for every code before the switch
        // picks what to show.
        stateUtils.hideState();
        switch (info.code) {
            case 1000:
                List<BookBean> books = boughtBookInfo.getBoughtBoooks();
                // This assumes the list is non-null on 1000. When it is empty, the adapter is
                // cleared.
                if (books.size() == 0) {
                    adapter.setItems(null);
                    stateUtils.showEmptyState(getString(R.string.nodata_purchase_tip));
                    return;
                }
                adapter.setItems(books);
                break;
            case 10054:
                stateUtils.showNetworkError();
                break;
            // Codes 1001 and 1004 show a server error here, while in the subscription callback
            // 1004 falls into the empty state.
            case 1001:
            case 1004:
                stateUtils.showServerError();
                break;
            default:
                stateUtils.showEmptyState(getString(R.string.nodata_purchase_tip));
                break;
        }
    }

    private void loadSubscribed() {
        // Cancels the previous request before its handle is overwritten. onFragmentResume calls
        // loadData each time, so loads can overlap.
        if (subscribeListener != null) {
            subscribeListener.cancel();
        }
        // Start 0 with count 10000 asks for the whole list in one page.
        subscribeListener = KwTsApi.fetchSubscribeList(new HttpParam.SubscribeListBuilder()
                .setType("82")
                .setStart(0)
                .setCount(10000)
                .build(), this::onSubscribeListFetched, null);
        showLoading();
    }

    private void loadBought() {
        if (boughtListener != null) {
            boughtListener.cancel();
        }
        param = new HttpParam.BoughtListBuilder()
                .setStart(0)
                .setCount(10000)
                .build();
        boughtListener = KwTsApi.fetchBoughtList((BoughtListParam) param, this::onBoughtListFetched, null);
        showLoading();
    }

    @Override
    protected void loadData() {

        // Any typeCode other than 3 or 4 loads nothing and leaves the shown state as it is.
        switch (typeCode) {
            case 3:
                loadSubscribed();
                break;
            case 4:
                loadBought();
                break;
            default:
                break;
        }

    }

    @Override
    protected BookListAdapter createAdapter() {

        adapter = new BookListAdapter<>(getContext(), typeCode);

        adapter.setOnItemDeleteListener(new BookListAdapter.OnItemDeleteListener() {
            @Override
            public void onItemDelete(BookListAdapter adapter, final BookBean book) {
                DialogUtils.showConfirmDialog(getContext(), "", "从“我的订阅”中删除此专辑", "确定", "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The book is passed back to the subscription manager. On a result,
                            // the adapter reloads from the manager's cached books and the empty
                            // tip appears when that list is empty. On failure, a toast reports
                            // that unsubscribing failed.
                            KwTsApi.getSubscribeMgr().subscribe(book, new ISubscribeMgr.OnSubscriptCallBack() {
                                @Override
                                public void onResult(boolean isSubscript) {
                                    NormalBookFragment.this.adapter.setItems(KwTsApi.getSubscribeMgr().getBooks());
                                    if (KwTsApi.getSubscribeMgr().getBooks().size() == 0) {
                                        stateUtils.showEmptyState(getString(R.string.nodata_subscribe_tip));
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    ToastUtils.showToast("取消订阅失败");
                                }
                            });
                        }
                    }
                });
            }
        });

        adapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, int position) {

                // The parameter named adapter shadows the field, so the field is reached through
                // NormalBookFragment.this to get a typed BookBean item.
                NovelDetailFragment.open(NormalBookFragment.this.adapter.getItem(position),
                        playSource, true);
            }
        });
        return adapter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (boughtListener != null) {
            boughtListener.cancel();
        }
        if (subscribeListener != null) {
            subscribeListener.cancel();
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Reloads on every resume, so returning from a detail page shows current subscriptions and
        // purchases.
        loadData();
    }
}
