/*
 * Shows content categories as pager tabs, one ClassifyListFragment child per category. Categories
 * come from saved instance state or, when none are held, from KwTsApi.fetchClassifyData; either
 * path rebuilds the children through setupPages. Page visibility is forwarded to the selected
 * child, both when the parent page is shown or hidden and when the selected tab changes. The
 * parent also records its own visit start and stay duration through ServiceLogUtils.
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
import com.zenrevik.tskit.open.bean.ClassifyInfo;

import java.util.ArrayList;
import java.util.List;

public class MainClasstifyFragment extends ViewPagerTabFragment {
    private FragmentPageAdapter pageAdapter;
    private List<BaseKuwoFragment> fragments = new ArrayList<>();
    private List<ClassifyInfo> classifyList;
    /**
     * Static, so the remembered selected tab is shared by every instance of this class.
     */
    private static int currentPosition;

    /**
     * Old child fragments are removed from the child manager before rebuilding, so earlier pages
     * do not stay attached. pageAdapter must already exist; with no categories the current
     * fragment list is passed on unchanged.
     */
    private void setupPages() {
        if (classifyList != null && classifyList.size() > 0) {
            KwFragmentController.removeAllFragments(getChildFragmentManager());
            fragments.clear();
            for (int i = 0; i < classifyList.size(); i++) {
                ClassifyListFragment fragment = new ClassifyListFragment();
                Bundle savedArgs = new Bundle();
                PlaySourceType type = new PlaySourceType(PlaySourceType.CATEGORY)
                        .addSubLabel(classifyList.get(i).name);
                // Each child receives its category and a source type whose sub-label is the
                // category name; that source's path string also becomes the child's page tag.
                savedArgs.putSerializable("key_source", type);
                savedArgs.putSerializable("classfyInfo", classifyList.get(i));
                fragment.setPageTag(type.toPathString(true));
                fragment.setSavedArgs(savedArgs);
                fragments.add(fragment);
            }
        }
        pageAdapter.setFragments(fragments);
    }


    @Override
    protected void loadData() {
        // Categories already loaded or restored from saved state skip the network request.
        if (this.classifyList != null && this.classifyList.size() > 0) {
            return;
        }
        showLoading();
        KwTsApi.fetchClassifyData(new KwTsApi.OnFetchCallback<List<ClassifyInfo>>() {
            @Override
            public void onFetched(ResultInfo info, @Nullable List<ClassifyInfo> classifyList) {
                if (classifyList != null && classifyList.size() > 0) {
                    hideState();
                    MainClasstifyFragment.this.classifyList = classifyList;
                    setupPages();
                    refreshIndicator();
                } else {
                    if (info != null) {
                        handleLoadError(info.code);
                    } else {
                        // A missing result info is reported with the fixed code 1002.
                        handleLoadError(1002);
                    }
                }
            }
        }, null);
    }

    @Override
    public void onPageShow() {
        // Timing starts before the early return, so it is recorded even when there are no tabs
        // yet.
        this.reportPageStart();
        if (this.viewPager != null) {
            int pos = this.viewPager.getCurrentItem();
            if (fragments.size() == 0) return;
            // The pager's current index is used directly as an index into fragments, so the
            // adapter must be holding this same list.
            fragments.get(pos).onPageShow();
        }
    }

    @Override
    protected CharSequence getTabTitle(int position) {
        // Falls back to the superclass title when the position is beyond the category list or the
        // entry or its name is null.
        if (this.classifyList != null && this.classifyList.size() > 0) {
            if (this.classifyList.size() > position) {
                if (this.classifyList.get(position) != null && classifyList.get(position).name != null) {
                    return classifyList.get(position).name;
                }
            }
        }
        return super.getTabTitle(position);
    }

    @Override
    public void onPageHide() {
        this.reportPageEnd();
        if (this.viewPager != null) {
            int pos = this.viewPager.getCurrentItem();
            if (fragments.size() == 0) return;
            // Mirrors onPageShow: ends the parent's timing, then hides only the selected child.
            fragments.get(pos).onPageHide();
        }
    }

    @Override
    protected PagerAdapter createAdapter() {
        if (pageAdapter == null) {
            pageAdapter = new FragmentPageAdapter(getChildFragmentManager(), fragments) {
                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Stores the page's extras under a position key (position 2 gives "pos2")
                    // instead of delegating to the superclass.
                    BaseKuwoFragment fragment = (BaseKuwoFragment) object;
                    Bundle args = fragment.getExtras();
                    if (args != null) {
                        String posKey = "pos" + position;
                        this.stateBundles.put(posKey, args);
                    }
                }
            };
        }
        return pageAdapter;
    }

    @Override
    protected SimplePagerTitleView createTitleView() {
        SimplePagerTitleView titleView = new SimplePagerTitleView(getContext()) {
            @Override
            public void onDeselected(int index, int totalCount) {
                super.onDeselected(index, totalCount);
                // Selected state drives the classtify_tab_selector background; the normal and
                // selected text colors are the same, so that background is what marks the selected
                // tab.
                setSelected(false);
            }

            @Override
            public void onSelected(int index, int totalCount) {
                super.onSelected(index, totalCount);
                setSelected(true);
            }
        };
        titleView.setNormalColor(R.color.text_color);
        titleView.setSelectedColor(R.color.text_color);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_5x));
        titleView.setBackgroundResource(R.drawable.classtify_tab_selector);
        int padding = getResources().getDimensionPixelOffset(R.dimen.x18);
        titleView.setPadding(padding, 0, padding, 0);
        return titleView;
    }

    protected long startTime;
    protected String sourceTag=null;
    /**
     * Records the category page as current and stores the start time that reportPageEnd subtracts
     * from.
     */
    protected void reportPageStart(){
        //页面名称
        sourceTag = PlaySourceType.CATEGORY.getLabel();
        //页面来源
        pageSource = JumpUtils.toSourceString(PlaySourceType.CATEGORY);
        //上报埋点操作
        ServiceLogUtils.logBuryOperation(pageSource);
        //当前页面已经置为某页面
        ServiceLogUtils.saveCurrentPage(pageSource);
        //记录展示页面时间点
        startTime = SystemClock.elapsedRealtime();
        ServiceLogUtils.savePageShowTime(startTime);
    }
    /**
     * Logged under the category label set in reportPageStart, so reportPageStart must run first.
     */
    protected void reportPageEnd(){
        //上报与停留时长
        ServiceLogUtils.logPage(sourceTag, SystemClock.elapsedRealtime() - startTime, pageSource);
        //当前页面置空
        ServiceLogUtils.saveCurrentPage(null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Categories are saved as COUNT plus one entry per index: three categories give COUNT 3
        // and keys bean0, bean1 and bean2.
        outState.putString("key_tag_name", sourceTag);
        if (this.classifyList != null) {
            outState.putInt("COUNT", this.classifyList.size());
            for (int i = 0; i < this.classifyList.size(); i++) {
                outState.putSerializable("bean" + i, this.classifyList.get(i));
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // A count of 0 or a missing key leaves classifyList as it is, so loadData fetches
            // again.
            int count = savedInstanceState.getInt("COUNT", 0);
            if (count > 0) {
                ClassifyInfo info;
                this.classifyList = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    info = (ClassifyInfo) savedInstanceState.getSerializable("bean" + i);
                    classifyList.add(info);
                }
            }
        }
        Bundle args = this.resolveArgs(savedInstanceState);
        if (args == null) args = new Bundle();
        // key_mode is always set to true in this page's arguments, whether they came from saved
        // state or were newly created.
        args.putBoolean("key_mode", true);
        this.setSavedArgs(args);
        setupPages();
        super.onViewCreated(view, savedInstanceState);
        // Runs after setupPages, so restored categories already have their pages and the fetch is
        // skipped.
        loadData();

        currentPosition = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On a real tab change, the new child is shown first and then the previous one is
                // hidden.
                if (currentPosition != position) {
                    fragments.get(position).onPageShow();
                    fragments.get(currentPosition).onPageHide();
                }
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setCurrentItem(0);
    }
}
