/*
 * Loads the billboard list and builds a tabbed pager with one ranking page per billboard, reusing
 * any pages the child fragment manager has already restored. Once the view exists, loadData
 * fetches the list, and a non-empty result drives updatePages and then the tab indicator refresh.
 * Page show and hide calls from the parent go to the currently selected child, and a swipe shows
 * the new child and hides the previous one. recordEnterLog sets startTime, tagName and pageSource,
 * which recordExitLog later reads, so an exit log measures time from the latest show.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.adapter.FragmentPageAdapter;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.ListenerWrapper;
import com.zenrevik.tskit.open.bean.BillboardBean;
import com.zenrevik.tskit.open.bean.BillboardListInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 车载版首页-排行榜
 */
public class MainRankingFragment extends ViewPagerTabFragment {
    /**
     * Null until the first non-empty fetch; index i gives both the tab title and the page at index
     * i of pageFragments.
     */
    private List<BillboardBean> billboards;
    private FragmentPageAdapter pageAdapter;
    /**
     * Shared with the adapter through createAdapter, so new pages appended here show up once
     * setFragments is called again.
     */
    private List<BaseKuwoFragment> pageFragments = new ArrayList<>();
    /**
     * Static, so every instance shares this value and it outlives the fragment's view;
     * onPageSelected compares against it, and updatePages restores the pager to it.
     */
    private static int lastSelectedIndex = 0;
    /**
     * Held so onDestroyView can cancel a fetch that is still pending.
     */
    private ListenerWrapper billboardRequest;

    protected long startTime;
    private PlaySourceType playSource = null;
    protected String tagName = null;

    /**
     * Returns the id of the first tag named "热门", else the first tag's id, else -1 when there are
     * no tags; e.g. tags [A:5, 热门:9] give 9, and [A:5, B:7] give 5.
     */
    private int findHotTagId(BillboardBean billboardBean) {
        if (null != billboardBean && billboardBean.getTags() != null && billboardBean.getTags().size() > 0) {
            int id = -1;
            for (int i = 0; i < billboardBean.getTags().size(); i++) {
                if (billboardBean.getTags().get(i).name.equals("热门")) {
                    id = billboardBean.getTags().get(i).id;
                    break;
                }
            }
            if (id == -1) {
                id = billboardBean.getTags().get(0).id;
            }

            return id;
        }

        return -1;
    }

    private void updatePages() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // After recreation the child manager already holds the pages, so they are adopted in
        // manager order, but only while the local list is still empty, which avoids adding them
        // twice.
        if (!fragments.isEmpty() && pageFragments.isEmpty()) {
            for (Fragment fragment : fragments) {
                pageFragments.add((BaseOnlineFragment) fragment);
            }
        }

        if (billboards != null && billboards.size() > 0) {
            // Only billboards beyond the existing page count get new pages: 5 billboards and 2
            // pages create pages for indexes 2, 3 and 4; if there are fewer billboards than pages,
            // differ is negative and the loop does nothing.
            int differ = billboards.size() - pageFragments.size();
            int fragmentSize = pageFragments.size();
            for (int i = 0; i < differ; ++i) {
                Bundle bundle = new Bundle();
                // Each page's play source carries the billboard name as a sub-label, passed under
                // "key_source".
                bundle.putSerializable("key_source", new PlaySourceType(PlaySourceType.RANKING).addSubLabel(billboards.get(i + fragmentSize).getName()));
                RankingPayFragment rankingFragment = new RankingPayFragment();
                rankingFragment.setSavedArgs(bundle);
                rankingFragment.setTabInfo(billboards.get(i + fragmentSize).getId(), findHotTagId(billboards.get(i + fragmentSize)));

                pageFragments.add(rankingFragment);
            }
            pageAdapter.setFragments(pageFragments);
        }

        // Runs even when no billboards arrived, returning the pager to the last selected tab.
        viewPager.setCurrentItem(lastSelectedIndex);
    }

    private void recordEnterLog() {
        tagName = PlaySourceType.RANKING.getLabel();
        pageSource = JumpUtils.toSourceString(PlaySourceType.RANKING);
        ServiceLogUtils.logBuryOperation(pageSource);
        ServiceLogUtils.saveCurrentPage(pageSource);
        startTime = SystemClock.elapsedRealtime();
        ServiceLogUtils.savePageShowTime(startTime);
    }


    @Override
    protected void loadData() {
        showLoading();
        // Success needs a non-null, non-empty list; otherwise the response's code goes to
        // handleLoadError, or 1002 when there is no ResultInfo at all.
        billboardRequest = KwTsApi.fetchBillboardList(new KwTsApi.OnFetchCallback<BillboardListInfo>() {
                    @Override
                    public void onFetched(ResultInfo resultInfo, @Nullable BillboardListInfo result) {
                        if (result != null && result.getBillboardBeans() != null && result.getBillboardBeans().size() > 0) {
                            hideState();
                            billboards = result.getBillboardBeans();
                            updatePages();
                            refreshIndicator();
                        } else {
                            if (resultInfo != null)
                                handleLoadError(resultInfo.code);
                            else
                                handleLoadError(1002);

                        }
                    }
                }
                , null);
    }


    @Override
    public void onPageShow() {
        // Enter logging runs before the child is notified; any exception, for example a current
        // item beyond the page list, is swallowed.
        try {
            recordEnterLog();

            if (viewPager != null) {
                int position = viewPager.getCurrentItem();
                if (pageFragments.size() != 0)
                    pageFragments.get(position).onPageShow();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected CharSequence getTabTitle(int position) {

        // Falls back to the superclass title whenever the billboard for this position is missing,
        // out of range or unnamed.
        if (billboards == null || 0 == billboards.size() || billboards.size() <= position
                || billboards.get(position) == null || billboards.get(position).getName() == null) {
            return super.getTabTitle(position);
        }

        return billboards.get(position).getName();
    }

    @Override
    public void onPageHide() {
        try {
            recordExitLog();
            if (viewPager != null) {
                int position = viewPager.getCurrentItem();
                if (pageFragments.size() != 0)
                    pageFragments.get(position).onPageHide();
            }
        } catch (Exception e) {
        }
    }


    @Override
    protected PagerAdapter createAdapter() {
        // Built only once, so a recreated pager view gets the same adapter and page list.
        if (pageAdapter == null)
            pageAdapter = new FragmentPageAdapter(getChildFragmentManager(), pageFragments) {

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Rather than only dropping the page, keeps its extras in stateBundles under
                    // "pos" plus the position, e.g. "pos3"; a page with no extras stores nothing.
                    BaseKuwoFragment fragment = (BaseKuwoFragment) object;
                    Bundle bundle = fragment.getExtras();
                    if (bundle != null) {
                        String saveKey = "pos" + position;
                        stateBundles.put(saveKey, bundle);
                        //利用Bundle保存里面的数据
                    }
                }
            };
        return pageAdapter;
    }

    protected void recordExitLog() {
        // Duration is elapsed time since the startTime that recordEnterLog set.
        ServiceLogUtils.logPage(tagName, SystemClock.elapsedRealtime() - startTime, pageSource);
        ServiceLogUtils.saveCurrentPage(null);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(billboardRequest!=null){
            // Stops the billboard fetch so its callback does not act on a view that has been
            // destroyed.
            billboardRequest.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fetch starts before the listener is attached; its result arrives through the
        // callback.
        loadData();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }


            @Override
            public void onPageSelected(int position) {
                Log.e("kuwolog", "lastIndex===" + lastSelectedIndex);

                // From tab 0 to tab 2, page 2 is shown and page 0 hidden; when the selected
                // position equals the stored index, as on first entry, neither call is made.
                if (lastSelectedIndex != position) {//此处注意：第一次进入，不执行
                    //Fragment1显示
                    pageFragments.get(position).onPageShow();
                    //Fragment2隐藏
                    pageFragments.get(lastSelectedIndex).onPageHide();
                }
                lastSelectedIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);//当前页面的左右两个页面都会加载
    }


}
