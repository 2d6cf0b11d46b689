/*
 * Fetches orders of types 2 and 1 in parallel and shows them as one list, newest first. loadData
 * resets the shared counter and list, then fires both requests, and each reply goes to
 * handleOrderResult. That method appends successful batches and waits for the second success
 * before parsing creation dates, sorting and handing the list to the adapter. Each listed failure
 * code shows an error or empty state and resets the shared state, and every resume starts a fresh
 * load.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.adapter.BookListAdapter;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.ListenerWrapper;
import com.zenrevik.tskit.open.bean.OrderBean;
import com.zenrevik.tskit.open.bean.OrderInfo;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.open.param.OrderInfoParam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderListFragment extends MyDetailFragment {
    ListenerWrapper<OrderInfo> orderListener;
    /**
     * Holds the type-2 request's listener, because fetching type 1 overwrites orderListener;
     * without it that request could not be cancelled.
     */
    private ListenerWrapper<OrderInfo> firstOrderListener;
    HttpParam orderParam = null;
    private BookListAdapter<OrderBean> orderAdapter;

    private void handleOrderResult(ResultInfo result, OrderInfo orderInfo) {
        int resultCode = result.code;
        switch (resultCode) {
            case 1000:
                List<OrderBean> orderBeans = orderInfo.getOrderBeans();
                // Counts successful replies only, empty batches included; both requests from
                // loadData share this counter, so the list appears on the second success.
                responseCount++;
                if (orderBeans.size() != 0) {
                    orders.addAll(orderBeans);
                }

                // 两种订单类型都返回后再统一展示
                if (responseCount != 2) {
                    return;
                }

                if (orders.size() == 0) {
                    stateUtils.showEmptyState(getString(R.string.nodata_order_list_tip));
                    resetPaging();
                    break;
                }

                // creates[i] is the creation time of orders.get(i); a date that fails to parse
                // becomes the current time and so sorts to the top.
                Long[] creates = new Long[orders.size()];
                for (int i = 0; i < orders.size(); i++) {
                    creates[i] = parseDateToMillis(orders.get(i).getCreateDate());
                }
                sortOrders(creates, orders);

                orderAdapter.setItems(orders);
                stateUtils.hideState();
                resetPaging();
                break;
            case 10054:
                resetPaging();
                stateUtils.showNetworkError();
                break;
            case 1002:
                resetPaging();
                stateUtils.showEmptyState(getString(R.string.nodata_order_list_tip));
                break;
            case 1001:
            case 1003:
            case 1004:
                resetPaging();
                stateUtils.showServerError();
                break;
        }
    }

    private int responseCount = 0;
    private List<OrderBean> orders = new ArrayList<>();

    /**
     * Sorts s[l..r] descending in place with the first element as pivot, repeating every swap in
     * orders so each order keeps its timestamp's index; equal times may swap places. Scanning from
     * the right first leaves a value of at least t where i and j meet, so moving it to l keeps
     * larger values on the left. Example: s = [3, 5, 1], t = 3: j stops at index 1, i reaches 1,
     * and swapping indexes 0 and 1 gives [5, 3, 1].
     */
    private static void quickSortOrders(Long[] s, int l, int r, List<OrderBean> orders) {
        if (l > r) {
            return;
        }
        int i, j;
        long t;
        OrderBean tmpOrder;
        i = l;
        j = r;
        t = s[l]; // 选此区间中的第一个元素作为基准
        while (i < j) {
            //先从右边开始往左找，直到找到比t大的数字
            while (i < j && s[j] <= t) {
                j--;
            }
            //再从左往右边找，直到找到比t小的数字
            while (i < j && s[i] >= t) {
                i++;
            }
            if (i < j) { //交换两个数在数组中的位置
                long swp = s[i];
                s[i] = s[j];
                s[j] = swp;

                tmpOrder = orders.get(i);
                orders.set(i,orders.get(j));
                orders.set(j,tmpOrder);
            }
        }
        // 最终将基准数归位，就是将s[j]和s[l]替换
        long swp = s[i];
        s[i] = s[l]; // 第一个和基准交换
        s[l] = swp;

        tmpOrder = orders.get(i);
        orders.set(i,orders.get(l));
        orders.set(l,tmpOrder);

        quickSortOrders(s, l, i - 1, orders);  //对基准左边的无序区递归调用本函数
        quickSortOrders(s, i + 1, r, orders); //对基准右边的无序区递归调用本函数
    }

    // 按创建时间从新到旧排序，订单列表随之调整
    public static void sortOrders(Long[] s, List<OrderBean> orders) {
        // s must be as long as orders, with s[i] the sort key of orders.get(i).
        if (s.length > 0) {
            quickSortOrders(s, 0, s.length - 1, orders);
        }
    }

    /**
     * Parses with the formatter's default time zone; on any exception the stack trace is printed
     * and the current time is returned.
     */
    private long parseDateToMillis(String dateStr) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        try {
            date = timeFormat.parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    private void fetchOrders(int orderType) {
        orderParam = new HttpParam.OrderInfoBuilder()
                .setUid(KwTsApi.getTsUserInfo().getUserId())
                .setSid(KwTsApi.getTsUserInfo().getSessionId())
                .setStartPos(0)
                .setCount(10000)
                .setOrderType(orderType)
                .build();
        // The returned listener replaces orderListener, so a caller making a second request must
        // save the first listener beforehand, as loadData does.
        orderListener = KwTsApi.fetchOrderInfo((OrderInfoParam) orderParam, (resultInfo, orderInfo) -> handleOrderResult(resultInfo, orderInfo), null, orderType);
        showLoading();
    }

    @Override
    protected void loadData() {
        super.loadData();
        stateUtils.hideState();
        resetPaging();
        fetchOrders(2);
        firstOrderListener = orderListener;
        fetchOrders(1);
    }

    @Override
    protected BookListAdapter<OrderBean> createAdapter() {
        orderAdapter = new BookListAdapter<>(getContext(), typeCode);
        return orderAdapter;
    }

    /**
     * Clears the counter and the accumulated orders so the next pair of replies starts from zero.
     */
    private void resetPaging() {
        responseCount = 0;
        orders.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (orderListener != null) {
            orderListener.cancel();
        }
        if (firstOrderListener != null) {
            firstOrderListener.cancel();
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Every resume reloads both order types from scratch.
        loadData();
    }
}
