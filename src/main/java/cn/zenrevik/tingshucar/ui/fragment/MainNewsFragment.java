/*
 * Shows news as pager tabs, one NewsClassifyListFragment per category fetched from the server.
 * loadData fetches the categories once, skipping the fetch when they are already present.
 * setupPages then rebuilds the child fragments, and refreshIndicator updates the tabs, whose
 * titles come from the category names. Categories are saved to instance state as numbered entries
 * and restored in onViewCreated, so a recreated view rebuilds its pages without fetching again.
 * Showing, hiding and selecting pages forward onPageShow and onPageHide to the current child, and
 * the page's own show/hide also records timing statistics.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.uilib.indicator.ui.simple.SimplePagerTitleView;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.adapter.FragmentPageAdapter;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.NewsClassifyBean;
import com.zenrevik.tskit.open.bean.NewsClassifyListInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * describe: 主页---新闻
 */
public class MainNewsFragment extends ViewPagerTabFragment {

    /**
     * Set in startStatistics and subtracted in stopStatistics to get the time shown.
     */
    protected long startTime;

    protected String tagName = null;
    private FragmentPageAdapter pagerAdapter;
    /**
     * The same list instance is handed to the pager adapter. setupPages clears and refills it
     * rather than replacing it.
     */
    private List<BaseKuwoFragment> fragments;
    private List<NewsClassifyBean> classifyBeans;

    public MainNewsFragment() {
        fragments = new ArrayList<>();
    }

    @Override
    protected void loadData() {
        // Categories already fetched or restored from saved state mean there is nothing to load.
        if (classifyBeans != null && classifyBeans.size() > 0) {
            return;
        }
        showLoading();

        KwTsApi.fetchNewsClassify(new KwTsApi.OnFetchCallback<NewsClassifyListInfo>() {
            @Override
            public void onFetched(ResultInfo info, @Nullable NewsClassifyListInfo newsClassifys) {
                if (newsClassifys != null && newsClassifys.getTotal() > 0) {
                    hideState();
                    classifyBeans = newsClassifys.getNewsClassifyBeans();
                    setupPages();
                    refreshIndicator();
                } else {
                    if (info != null) {
                        // Uses the result's error code, or the fixed code 1002 when no result info
                        // came back.
                        handleLoadError(info.code);
                    } else {
                        handleLoadError(1002);
                    }
                }
            }
        }, null);
    }

    /**
     * Static, so it is shared by all instances. onViewCreated resets it to 0 along with the pager.
     */
    private static int currentPosition = 0;

    private void setupPages() {
        if (classifyBeans != null && classifyBeans.size() > 0) {
            //先移除所有的子fragment
            KwFragmentController.removeAllFragments(this.getChildFragmentManager());
            fragments.clear();
            for (int i = 0; i < classifyBeans.size(); i++) {

                final NewsClassifyListFragment fragment = new NewsClassifyListFragment();

                Bundle bundle = new Bundle();
                // Each page's source is NEWS plus the category name, and its path string becomes
                // the page tag.
                PlaySourceType sourceType = new PlaySourceType(PlaySourceType.NEWS).addSubLabel(classifyBeans.get(i).mName);
                bundle.putSerializable("key_source", sourceType);
                bundle.putSerializable("newsClassify", classifyBeans.get(i));
                fragment.setPageTag(sourceType.toPathString(true));
                fragment.setSavedArgs(bundle);

                fragments.add(fragment);

            }

        }
        // Runs even when there are no categories, handing the adapter the current (possibly empty)
        // list. pagerAdapter must already exist from createAdapter.
        pagerAdapter.setFragments(fragments);
    }

    @Override
    public void onPageShow() {
        startStatistics();
        if (viewPager != null) {
            int position = viewPager.getCurrentItem();
            // The list is empty until categories arrive, and this check keeps get from failing
            // then.
            if (fragments.size() != 0) {
                fragments.get(position).onPageShow();
            }
        }
    }

    @Override
    protected CharSequence getTabTitle(int index) {
        // Falls back to the base title when the index is beyond the categories or the entry or its
        // name is null.
        return classifyBeans != null && classifyBeans.size() > 0 && classifyBeans.size() > index
                && classifyBeans.get(index) != null && classifyBeans.get(index).mName != null
                ? classifyBeans.get(index).mName // 名字
                : super.getTabTitle(index);
    }

    @Override
    public void onPageHide() {
        stopStatistics();

        if (viewPager != null) {
            int position = viewPager.getCurrentItem();
            if (fragments.size() != 0) {
                fragments.get(position).onPageHide();
            }
        }
    }

    @Override
    protected PagerAdapter createAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new FragmentPageAdapter(getChildFragmentManager(), fragments) {

                /*
                移除item的时候记录下状态
                */
                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Saves the page's extras under "pos" plus its index; for example, page 2 is
                    // stored as "pos2".
                    Bundle data = ((BaseKuwoFragment) object).getExtras();
                    if (data != null) {
                        String name = "pos" + position;
                        stateBundles.put(name, data);
                    }
                }
            };
        }
        return pagerAdapter;
    }

    @Override
    protected SimplePagerTitleView createTitleView() {
        // Toggling the selected state lets the tab background selector mark the chosen tab.
        SimplePagerTitleView titleView = new SimplePagerTitleView(this.getContext()) {

            @Override
            public void onDeselected(int index, int totalCount) {
                super.onDeselected(index, totalCount);
                setSelected(false);
            }

            @Override
            public void onSelected(int index, int totalCount) {
                super.onSelected(index, totalCount);
                setSelected(true);
            }

        };

        int padding = getResources().getDimensionPixelOffset(R.dimen.x18);
        titleView.setNormalColor(R.color.text_color);
        titleView.setSelectedColor(R.color.text_color);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_5x));
        titleView.setBackgroundResource(R.drawable.classtify_tab_selector);
        titleView.setPadding(padding, 0, padding, 0);
        return titleView;
    }

    protected void startStatistics() {
        // Saves the page source and a monotonic start time. For example, a start at 5000 ms and a
        // stop at 65000 ms log a duration of 60000 ms.
        tagName = PlaySourceType.NEWS.getLabel();
        pageSource = JumpUtils.toSourceString(PlaySourceType.NEWS);
        ServiceLogUtils.logBuryOperation(pageSource);
        ServiceLogUtils.saveCurrentPage(pageSource);
        startTime = SystemClock.elapsedRealtime();
        ServiceLogUtils.savePageShowTime(startTime);
    }

    protected void stopStatistics() {
        //自定义统计长时按打点
        long endTime = SystemClock.elapsedRealtime();
        ServiceLogUtils.logPage(tagName, endTime - startTime, pageSource);
        ServiceLogUtils.saveCurrentPage(null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Categories are stored as "COUNT" plus "bean0" through "bean(COUNT-1)", and onViewCreated
        // reads them back in the same shape.
        outState.putString("key_tag_name", tagName);
        if (classifyBeans != null) {
            outState.putInt("COUNT", classifyBeans.size());
            for (int i = 0; i < classifyBeans.size(); i++) {
                outState.putSerializable("bean" + i, classifyBeans.get(i));
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // A missing or zero count leaves classifyBeans unset, so loadData will fetch again.
            int count = savedInstanceState.getInt("COUNT", 0);
            if (count > 0) {
                classifyBeans = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    classifyBeans.add((NewsClassifyBean) savedInstanceState.getSerializable("bean" + i));
                }
            }
        }
        Bundle bundle = resolveArgs(savedInstanceState);
        if (bundle == null) bundle = new Bundle();
        // Sets key_mode to true in this fragment's args, creating a new bundle when there were
        // none.
        bundle.putBoolean("key_mode", true);
        setSavedArgs(bundle);
        setupPages();
        super.onViewCreated(view, savedInstanceState);

        // Returns early when categories were restored above.
        loadData();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only a real change is forwarded. Moving from 0 to 2 shows fragments[2] first,
                // then hides fragments[0].
                if (currentPosition != (position)) {
                    fragments.get(position).onPageShow();
                    fragments.get(currentPosition).onPageHide();
                }
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The static position is reset to match the pager, which is placed on the first tab.
        currentPosition = 0;
        viewPager.setCurrentItem(0);
    }

}
