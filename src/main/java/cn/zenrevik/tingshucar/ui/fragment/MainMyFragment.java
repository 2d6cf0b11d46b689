/*
 * Builds the "my" menu page as a grid of fixed local entries and routes each tap, by the entry's
 * type id, to a sub-page, a login or logout dialog, cache clearing, the preference picker or app
 * exit. On portrait devices the grid has three vertical columns; otherwise it has two rows that
 * scroll sideways with a scrollbar. A user-info observer is attached in onCreate and detached in
 * onDestroy, and it only redraws the adapter when the user or login status changes. The adapter is
 * built in onViewCreated, so observer callbacks that arrive before then are skipped by the null
 * checks. Showing the page sets the MINE play source, and hiding it reports how long the page
 * stayed on screen.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import cn.zenrevik.base.App;
import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.SearchHistoryUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.LoginPresenter;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.KuwoLocalAdapter;
import cn.zenrevik.tingshucar.ui.decoration.GridSpacingItemDecoration;
import cn.zenrevik.tingshucar.ui.decoration.MyItemDecoration;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;
import cn.zenrevik.tingshucar.ui.listener.OnRecyclerViewScrollListener;

import com.bumptech.glide.Glide;
import com.zenrevik.tskit.cache.CacheMgr;
import com.zenrevik.tskit.concurrent.KwThreadPool;
import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IUserInfoMgrObserver;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.param.CarRecommendParam;
import com.zenrevik.tskit.open.param.HttpParam;
import com.zenrevik.tskit.utils.DirUtils;
import com.zenrevik.tskit.utils.UrlManagerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * describe: 主菜单-我的
 * MainMyFragment
 */
public class MainMyFragment extends LazyLoadFragment {

    /**
     * Only set in the horizontal layout; it stays null in portrait, where the scrollbar is hidden.
     */
    private OnRecyclerViewScrollListener mScrollListener;
    private SeekBar mScrollBar;

    /**
     * The content layout is chosen in the constructor, so it is already fixed when the view is
     * created.
     */
    public MainMyFragment() {
        setContentLayoutRes(R.layout.layout_content);
    }

    /**
     * Null until onViewCreated runs. The user-info observer checks for null before redrawing.
     */
    public KuwoLocalAdapter adapter = null;

    @Override
    public void onPageShow() {
        // Marks MINE as the current play source each time this page becomes visible.
        applySourceType(PlaySourceType.MINE);
    }

    @Override
    public void onPageHide() {
        // Reports how long the page stayed on screen each time it is hidden.
        reportStayDuration();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration covers the fragment's whole lifetime, not just its view's, and pairs with
        // the detach in onDestroy. Without that detach, the manager would keep calling into a dead
        // fragment.
        MessageManager.getInstance().attachMessage(MessageID.OBSERVER_USERINFO, userInfoObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MessageManager.getInstance().detachMessage(MessageID.OBSERVER_USERINFO, userInfoObserver);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One bundle is shared by every click from this view. The download entry puts key_source
        // into it, so a later tap on "about" passes that same key along too.
        final Bundle bundle = new Bundle();

        RecyclerView recyclerView = view.findViewById(R.id.rv_content);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mScrollBar = view.findViewById(R.id.horizontal_scrollbar);
        GridLayoutManager layoutManager = null;
        // Portrait uses three vertical columns with 30/30 spacing and no scrollbar. Otherwise the
        // grid has two rows scrolling horizontally, and the scroll listener moves the seek bar to
        // match.
        if (DeviceUtils.isVertical()) {
            layoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false);
            MyItemDecoration decoration = new MyItemDecoration(30, 30);
            recyclerView.addItemDecoration(decoration);
            mScrollBar.setVisibility(View.GONE);
        } else {
            layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false);
            GridSpacingItemDecoration itemDecoration = new GridSpacingItemDecoration(2, getResources().getDimensionPixelOffset(R.dimen.x20));
            recyclerView.addItemDecoration(itemDecoration);
            mScrollBar.setVisibility(View.VISIBLE);
            mScrollListener = new OnRecyclerViewScrollListener(mScrollBar);
            recyclerView.addOnScrollListener(mScrollListener);
        }
        recyclerView.setLayoutManager(layoutManager);

        adapter = new KuwoLocalAdapter(getContext());
        adapter.setLayoutId(R.layout.fragmen_mine);
        recyclerView.setAdapter(adapter);

        // The lambda's adapter parameter shadows the field. The shared bundle is passed along with
        // it.
        adapter.setOnItemClickListener((BaseKuwoAdapter adapter, int position) -> onMenuItemClick(bundle, adapter, position));

        // Items are filled only after the adapter is attached, so the grid shows them on first
        // layout.
        loadMenuItems();
    }

    private IUserInfoMgrObserver userInfoObserver = new IUserInfoMgrObserver() {

        @Override
        public void onUserChanged(int errorCode) {
            if (adapter != null) adapter.notifyDataSetChanged();
        }

        @Override
        public void onUserStatusChanged(int opType, boolean success) {
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    };


    /**
     * This dispatches on the type id set in loadMenuItems, not on position, so reordering the menu
     * needs no change here. Unknown types do nothing. Subscription, purchased and order need a
     * login; without one, the login dialog is shown instead.
     */
    private void onMenuItemClick(Bundle bundle, BaseKuwoAdapter adapter, int position) {
        // The type comes from the item at the tapped position. For example, position 3 holds the
        // item created with type 3 (fourth in loadMenuItems), so it opens the subscriptions page.
        switch (((KuwoLocalAdapter) adapter).getLocalItem(position).getType()) {
            case 3: // 我的订阅
                if (LoginPresenter.isLoggedIn()) {
                    // The source path is a fresh MINE copy plus the subscription sub-type. It is
                    // logged as a bury point, then NormalBookFragment opens with type 3.
                    PlaySourceType subscribeSource = new PlaySourceType(PlaySourceType.MINE).addSubType(PlaySourceType.MY_SUBSCRIPTION);
                    Log.e("kwtest", "subscrib source = " + JumpUtils.toSourceString(subscribeSource));
                    ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(subscribeSource));
                    MyDetailFragment.openFragment(NormalBookFragment.class.getName(), NormalBookFragment.class, 3, subscribeSource);
                } else {
                    DialogUtils.showLoginDialog(getContext());
                }
                break;
            case 4: // 我的已购
                if (LoginPresenter.isLoggedIn()) {
                    PlaySourceType boughtSource = new PlaySourceType(PlaySourceType.MINE).addSubType(PlaySourceType.MY_PURCHASED);
                    ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(boughtSource));
                    MyDetailFragment.openFragment(NormalBookFragment.class.getName(), NormalBookFragment.class, 4, boughtSource);
                } else {
                    DialogUtils.showLoginDialog(getContext());
                }
                break;
            case 11: // 我的订单
                if (LoginPresenter.isLoggedIn()) {
                    PlaySourceType orderSource = new PlaySourceType(PlaySourceType.MINE).addSubType(PlaySourceType.MY_ORDER);
                    ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(orderSource));
                    MyDetailFragment.openFragment(OrderListFragment.class.getName(), OrderListFragment.class, 11, orderSource);
                } else {
                    DialogUtils.showLoginDialog(getContext());
                }
                break;
            case 5: // 下载
                PlaySourceType downloadSource = new PlaySourceType(PlaySourceType.MINE).addSubType(PlaySourceType.DOWNLOAD_MINE);
                // Download is the only entry that opens its page through KwFragmentController with
                // the source stored in the shared bundle.
                bundle.putSerializable("key_source", downloadSource);
                ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(downloadSource));
                KwFragmentController.getInstance().showFragment("MyDownLoadFragment", MyDownLoadFragment.class, bundle);
                break;
            case 6: // 最近播放
                PlaySourceType recentSource = new PlaySourceType(PlaySourceType.MINE).addSubType(PlaySourceType.RECENT_PLAY_MINE);
                ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(recentSource));
                MyDetailFragment.openFragment(RecentBookFragment.class.getName(), RecentBookFragment.class, 6, recentSource);
                break;
            case 7: // 清除缓存
                // clearAllCache handles both buttons; it checks for the positive one itself.
                DialogUtils.showConfirmDialog(getContext(), "", "此操作您将会清空搜索历史，歌词缓存，图片缓存，试听缓存！", "清除", "取消", this::clearAllCache);
                break;
            case 8: // 关于我们
                KwFragmentController.getInstance().showFragment(CheckUpdateFragment.class.getName(), CheckUpdateFragment.class, bundle);
                break;
            case 9: // 退出
                // The exit bury point is logged before the app exits, since nothing runs after
                // exitApp.
                ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(PlaySourceType.MINE.addSubType(PlaySourceType.EXIT)));
                App.getInstance().exitApp();
                break;
            case 1: // 登录
                if (LoginPresenter.isLoggedIn()) {
                    // Whichever button is pressed, loadMenuItems rebuilds the list afterwards.
                    // Logout happens only on the positive button.
                    DialogUtils.showConfirmDialog(getContext(), "", "是否确定退出登录？", "确定", "取消", (dialog1, which) -> {
                        dialog1.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            LoginPresenter.logout();
                        }
                        loadMenuItems();
                    });
                } else {
                    DialogUtils.showLoginDialog(getContext());
                }
                break;
            case 2: // 下载手机版
                DialogUtils.downloadDialog(getContext());
                break;
            case 10: // 会员中心
                ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(new PlaySourceType(PlaySourceType.MINE).addSubType(PlaySourceType.VIP_CENTER)));
                VipCenterFragment.start(VipCenterFragment.class.getName(), VipCenterFragment.class, 10);
                break;
            case 12: // 内容偏好
                // The fetched categories go straight to showHobbyDialog, which does nothing when
                // the list is empty.
                KwTsApi.fetchHobbyListData((info, hobbyCategories) -> {
                    showHobbyDialog(info, hobbyCategories);
                }, null);
                break;
        }
    }


    /**
     * 显示兴趣选择框
     */
    private void showHobbyDialog(ResultInfo info, List hobbyCategories) {
        // A null or empty category list shows no dialog.
        if (hobbyCategories != null && hobbyCategories.size() > 0) {

            DialogUtils.showSelectHobbyDialog(getContext(), hobbyCategories, new DialogUtils.onShowSelectHobbys() {

                @Override
                public void onClick(String result) {
                    // The selection string from the dialog is sent to the server, and a returned
                    // "1" counts as success.
                    KwTsApi.setHobbyInfo(result, new KwTsApi.OnFetchCallback<String>() {
                        @Override
                        public void onFetched(ResultInfo info, @Nullable String result) {
                            if ("1".equals(result)) {
                                // On success the guide is marked as shown. The cached
                                // recommendation page (notrace "0", page 0, size 100) is then
                                // removed from QUKU_CACHE, so the next load fetches results for
                                // the new preferences. The cache key is the URL built from these
                                // same values, so they must match the loader's exactly for the
                                // entry to be found.
                                ConfMgr.putBoolean("", "showed_guide", true, false);
                                ToastUtils.showToast("设置个人喜好成功");
                                LogMgr.logInfo("","setHobbyInfo: 设置个人喜好成功");
                                CarRecommendParam carRecommendParam = new HttpParam.CarRecommendBuilder()
                                        .setNotrace("0")
                                        .setPageNum(0)
                                        .setPageSize(100).build();
                                String url = UrlManagerUtils.buildUrl(carRecommendParam);
                                CacheMgr.getInstance().remove("QUKU_CACHE", url);
                            } else {
                                LogMgr.logInfo("","setHobbyInfo: 设置个人喜好失败");
                            }
                        }
                    }, null);
                }
            });
        }
    }

    /**
     * The order of this list is the grid order. Clicks are dispatched by the type ids given here,
     * so entries can be reordered freely.
     */
    private void loadMenuItems() {
        List<KuwoLocalAdapter.KuwoLocalItem> menuItems = new ArrayList<>();
        menuItems.add(KuwoLocalAdapter.KuwoLocalItem.create(1, "登录"));
        menuItems.add(KuwoLocalAdapter.KuwoLocalItem.create(2, "下载手机版"));
        menuItems.add(KuwoLocalAdapter.KuwoLocalItem.create(10, "会员中心"));
        menuItems.add(KuwoLocalAdapter.KuwoLocalItem.create(3, "我的订阅"));
        menuItems.add(KuwoLocalAdapter.KuwoLocalItem.create(11, "我的订单"));
        menuItems.add(KuwoLocalAdapter.KuwoLocalItem.create(4, "我的已购"));
        menuItems.add(KuwoLocalAdapter.KuwoLocalItem.create(5, "下载"));
        menuItems.add(KuwoLocalAdapter.KuwoLocalItem.create(6, "最近播放"));
        menuItems.add(KuwoLocalAdapter.KuwoLocalItem.create(7, "清除缓存"));
        menuItems.add(KuwoLocalAdapter.KuwoLocalItem.create(12, "内容偏好"));
        menuItems.add(KuwoLocalAdapter.KuwoLocalItem.create(8, "关于我们"));
        menuItems.add(KuwoLocalAdapter.KuwoLocalItem.create(9, "退出"));
        adapter.setItems(menuItems);
    }

    /**
     * The dialog is dismissed on either button, but caches are cleared only on the positive one.
     */
    private void clearAllCache(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {

            ToastUtils.showToast("正在清除");
            // The clearing runs on the thread pool, off the UI thread. This matters because
            // Glide's clearDiskCache must not run on the main thread. The "done" toast appears
            // only after every step has finished.
            KwThreadPool.execute(KwThreadPool.JobType.IMMEDIATELY, new MessageManager.Runner() {
                @Override
                public void call() {
                    CacheMgr.getInstance().clear("ARTISTPIC_CACHE");
                    CacheMgr.getInstance().clear("SMALLPIC_CACHE");
                    CacheMgr.getInstance().clear("MVPIC_CACHE");
                    CacheMgr.getInstance().clear("QUKU_CACHE");
                    CacheMgr.getInstance().clear("LYRICS_CACHE");
                    CacheMgr.getInstance().clear("LYRICS_CACHE");
                    DirUtils.clearDir(7);
                    DirUtils.clearDir(16);
                    SearchHistoryUtils.clean();
                    Glide.get(App.getInstance()).clearDiskCache();
                    ToastUtils.showToast("清除完成");
                }
            });
        }
    }


}
