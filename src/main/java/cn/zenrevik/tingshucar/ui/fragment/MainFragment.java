/*
 * Builds a five-page home screen in a ViewPager under a row of title tabs. Tab clicks and page
 * swipes both end in selectTab, which restyles the tabs and tells the child pages when they are
 * shown or hidden. onViewCreated wires the top-bar buttons, restores the saved page position,
 * builds the pager and only then builds the tab list, whose order must match the page list because
 * a Tab's index is also the page index. Child pages are reused from the child fragment manager
 * when it already holds them, and created fresh otherwise. Top-bar buttons open search, recent
 * plays or downloads, or send the task to the background.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zenrevik.base.image.Utils;
import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.uilib.IconFontTextView;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.MultiOperationUtil;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.adapter.FragmentPageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 */
public class MainFragment extends BaseKuwoFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, RootFragmentInterface {

    /**
     * Assigned in onViewCreated before setupPager, which configures it.
     */
    private ViewPager viewPager;
    /**
     * Pages in tab order: 0 recommend, 1 ranking, 2 news, 3 category, 4 mine; a position here, a
     * Tab index and a pager position all mean the same page.
     */
    private List<BaseKuwoFragment> fragments = new ArrayList<>();
    private FragmentPageAdapter pageAdapter;
    /**
     * Filled in onViewCreated after setupPager, in the same order as fragments.
     */
    private ArrayList<Tab> tabs = new ArrayList<Tab>();
    /**
     * Static, so it is shared by every instance and outlives the view; selectTab reads it as the
     * previously shown page that must be hidden.
     */
    private static int currentTab = 0;
    /**
     * Captured from a tab's initial style in onViewCreated so unhighlightTab can restore it.
     */
    private Typeface normalTypeface;
    private float normalTextSize;

    /**
     * -1 means nothing was restored; setupPager turns -1 into page 0.
     */
    private int pendingIndex = -1; // 当前页位置，可从保存的状态恢复

    /**
     * Binds one title TextView to one pager position; title holds that page's tag.
     */
    static class Tab {
        public int index; // 第几个tab，也是fragment下标位置
        public TextView view;
        public String title;

        public Tab(int index, TextView view, String name) {
            this.index = index;
            this.view = view;
            this.title = name;
        }
    }


    /**
     * Fills fragments first, then attaches the adapter, so the adapter sees the final page list.
     */
    private void setupPager() {

        // 获取子fragment
        fragments.clear();
        // After recreation the child manager already holds the restored pages; reusing them avoids
        // adding a second set, and their order comes from the manager's list.
        List<Fragment> list = this.getChildFragmentManager().getFragments();
        if (list.size() > 0) {
            for (Fragment f : list) {
                if (f instanceof BaseKuwoFragment) {
                    fragments.add((BaseKuwoFragment) f);
                }
            }
        }

        // add subfragments
        if (fragments.size() == 0) {
            // No existing pages: create all five in fixed tab order, each with an empty Bundle as
            // saved args and a page tag from its PlaySourceType path, which later becomes its Tab
            // title.
            Bundle bundle;
            MainRecommendFragment recommendFmt;
            PlaySourceType source;
            bundle = new Bundle();
            source = new PlaySourceType(PlaySourceType.RECOMMEND);
            recommendFmt = new MainRecommendFragment();
            recommendFmt.setSavedArgs(bundle);
            recommendFmt.setPageTag(source.toPathString(true));
            fragments.add(recommendFmt);

            bundle = new Bundle();
            source = new PlaySourceType(PlaySourceType.RANKING);
            MainRankingFragment rankingFmt = new MainRankingFragment();
            rankingFmt.setSavedArgs(bundle);
            rankingFmt.setPageTag(source.toPathString(true));
            fragments.add(rankingFmt);

            bundle = new Bundle();
            source = new PlaySourceType(PlaySourceType.NEWS);
            MainNewsFragment newsFmt = new MainNewsFragment();
            newsFmt.setSavedArgs(bundle);
            newsFmt.setPageTag(source.toPathString(true));
            fragments.add(newsFmt);

            bundle = new Bundle();
            source = new PlaySourceType(PlaySourceType.CATEGORY);
            MainClasstifyFragment categoryFmt = new MainClasstifyFragment();
            categoryFmt.setSavedArgs(bundle);
            categoryFmt.setPageTag(source.toPathString(true));
            fragments.add(categoryFmt);

            bundle = new Bundle();
            source = new PlaySourceType(PlaySourceType.MINE);
            MainMyFragment myFmt = new MainMyFragment();
            myFmt.setSavedArgs(bundle);
            myFmt.setPageTag(source.toPathString(true));
            fragments.add(myFmt);
        }

        // destroyItem is overridden without calling super; it only stores the page's extras in
        // stateBundles under "pos" plus the position, e.g. "pos2" for the news page.
        pageAdapter = new FragmentPageAdapter(getChildFragmentManager(), fragments) {
            @Override
            public void destroyItem(ViewGroup container, int position, Object obj) {
                // 取到子fragment的参数
                BaseKuwoFragment f = (BaseKuwoFragment) obj;
                Bundle result = f.getExtras();
                if (result != null) {
                    String key = "pos" + position;
                    stateBundles.put(key, result);
                }
            }

        };


        // A limit equal to the page count (5) keeps every page in memory while switching.
        viewPager.setOffscreenPageLimit(fragments.size()); // 缓存页面数
        viewPager.setAdapter(pageAdapter);
        // Routes swipes through onPageSelected into selectTab.
        viewPager.addOnPageChangeListener(this);
        if (pendingIndex == -1) pendingIndex = 0;
        // Runs while tabs is still empty, so any onPageSelected fired here is dropped by
        // selectTab's bounds check.
        viewPager.setCurrentItem(pendingIndex);
    }

    // 切换Tab
    private void selectTab(int index, boolean switchPage) {

        // Ignores out-of-range indices, including every call made before the tabs exist.
        if (index < 0 || index >= tabs.size()) return;

        for (int i = 0; i < tabs.size(); ++i) {
            Tab tab = tabs.get(i);
            if (i == index) {
                // Show and hide fire only when the page really changes; e.g. currentTab 1, index 3
                // shows page 3, hides page 1, then currentTab becomes 3. Reselecting the current
                // tab fires neither.
                if (currentTab != index) {
                    fragments.get(i).onPageShow();
                    fragments.get(currentTab).onPageHide();
                }
                currentTab = index;
                highlightTab(tab);
            } else unhighlightTab(tab);
        }

        // 切换页
        if (viewPager != null && switchPage) {
            // A click passes true and this call triggers onPageSelected, which calls selectTab
            // again; currentTab already equals index then, so no show or hide fires twice.
            viewPager.setCurrentItem(index);
        }
    }

    // 高亮Tab
    private void highlightTab(Tab tab) {
        // Selected style: theme text color, larger text size, bold and an underline drawable.
        if (tab == null || tab.view == null) return;
        tab.view.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
        tab.view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_7x));
        tab.view.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        Utils.setBottomDrawable(tab.view, R.drawable.top_navi_line);
    }

    // 恢复Tab样式
    private void unhighlightTab(Tab tab) {
        // Restores the color, size and typeface captured in onViewCreated and drops the underline.
        if (tab == null || tab.view == null) return;
        tab.view.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_main_title));
        tab.view.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        tab.view.setTypeface(normalTypeface);
        Utils.setBottomDrawable(tab.view, -1);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        // The pager already moved, so only tab state and page callbacks are updated.
        selectTab(arg0, false);
    }

    // 按钮点击回调
    @Override
    public void onClick(View v) {

        // Clicks are ignored whenever MultiOperationUtil.CanExcute refuses the "MainFragment" key.
        if (!MultiOperationUtil.CanExcute("MainFragment")) {
            return;
        }

        Bundle bundle;
        PlaySourceType source;

        switch (v.getId()) {
            // 搜索
            case R.id.iv_search:
                bundle = new Bundle();
                source = new PlaySourceType(PlaySourceType.SEARCH);
                // The search page receives its origin under "key_source".
                bundle.putSerializable("key_source", source);
                JumpUtils.openSearch(bundle);
                break;
            // 推荐
            case R.id.tv_main_title_recomment:
                // The tab ids map to indices 0 to 4, matching the page order.
                selectTab(0, true);
                break;
            // 排行
            case R.id.tv_main_title_ranking:
                selectTab(1, true);
                break;
            // 有声资讯
            case R.id.tv_main_title_news:
                selectTab(2, true);
                break;
            // 分类
            case R.id.tv_main_title_classify:
                selectTab(3, true);
                break;
            // 我的
            case R.id.tv_main_title_my:
                selectTab(4, true);
                break;

            //首页按钮
            case R.id.tv_top_home:
                // Moves the whole task to the background instead of finishing the activity.
                getActivity().moveTaskToBack(true);
                break;
            case R.id.tv_top_history:
                source = new PlaySourceType(PlaySourceType.RECENT_PLAY_OTHER);
                // Opens the recent-plays page with its source, then logs the source string.
                MyDetailFragment.openFragment(RecentBookFragment.class.getName(), RecentBookFragment.class, 6, source);
                ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(source));
                break;
            case R.id.tv_top_download:
                source = new PlaySourceType(PlaySourceType.DOWNLOAD_OTHER);

                Bundle data = new Bundle();
                data.putSerializable("key_source", source);
                // The downloads page gets its source under "key_source", as search does.
                KwFragmentController.getInstance().showFragment("MyDownLoadFragment", MyDownLoadFragment.class, data);
                ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(source));
                break;
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Forwards visibility only while this fragment is visible to the user, and only to the
        // current page; the size check skips an empty page list.
        if (getUserVisibleHint()) {
            int index = viewPager.getCurrentItem();
            if (fragments.size() != 0) {
                fragments.get(index).onPageShow();
            }
        }
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Mirrors onFragmentResume by hiding the current page.
        if (getUserVisibleHint()) {
            int index = viewPager.getCurrentItem();
            fragments.get(index).onPageHide();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait uses the vertical top bar with its own dimension; landscape uses the default
        // one.
        if (DeviceUtils.isVertical()) {
            setTopConfig(R.layout.layout_root_top_vertical, R.dimen.y180);
        } else {
            setTopLayoutRes(R.layout.layout_root_top);
        }

        setContentLayoutRes(R.layout.fragment_main);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.iv_search).setOnClickListener(this);
        view.findViewById(R.id.tv_top_home).setOnClickListener(this);
        viewPager = (ViewPager) view.findViewById(R.id.vp_content);
        IconFontTextView mTvHead = (IconFontTextView) view.findViewById(R.id.tv_top_history);
        mTvHead.setOnClickListener(this);
        view.findViewById(R.id.tv_top_download).setOnClickListener(this);

        // 恢复位置
        if (savedInstanceState != null) {
            // Falls back to -1 when "CurrentIndex" is absent.
            pendingIndex = savedInstanceState.getInt("CurrentIndex", -1);
        }

        // 加载内容
        tabs.clear();
        // tabs was cleared just above, so a recreated view does not append duplicate tabs.
        setupPager();

        TextView tv;

        tv = (TextView) view.findViewById(R.id.tv_main_title_recomment);
        tv.setOnClickListener(this);
        // fragments.get(0) to get(4) require setupPager to have produced at least five pages.
        tabs.add(new Tab(0, tv, fragments.get(0).getPageTag()));

        tv = (TextView) view.findViewById(R.id.tv_main_title_ranking);
        tv.setOnClickListener(this);
        tabs.add(new Tab(1, tv, fragments.get(1).getPageTag()));

        tv = (TextView) view.findViewById(R.id.tv_main_title_news);
        tv.setOnClickListener(this);
        tabs.add(new Tab(2, tv, fragments.get(2).getPageTag()));

        tv = (TextView) view.findViewById(R.id.tv_main_title_classify);
        tv.setOnClickListener(this);
        tabs.add(new Tab(3, tv, fragments.get(3).getPageTag()));

        tv = (TextView) view.findViewById(R.id.tv_main_title_my);
        tv.setOnClickListener(this);
        tabs.add(new Tab(4, tv, fragments.get(4).getPageTag()));

        // Taken from the last tab before selectTab restyles anything, so it reflects the
        // unselected look.
        normalTypeface = tv.getTypeface(); // 记住正常的字体
        normalTextSize = tv.getTextSize(); // 记住正常的字号


        // Resetting the static value to 0 makes selectTab(0, false) only apply styles, with no
        // show or hide callbacks.
        currentTab = 0;
        selectTab(0, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves pendingIndex, which onViewCreated reads back under the same key.
        outState.putInt("CurrentIndex", pendingIndex);
    }

}
