/*
 * Shows one sub-category as a set of sort-order tabs, and lets the user narrow its books with
 * filter labels. loadData fetches the sort and filter groups. On success it shows the filter
 * button and creates one ClassfyDetailFragment page per sort filter in the view pager. The filter
 * dialog shows every group's labels and records one chosen position per group in selectedList.
 * Confirming joins the chosen value ids with "-" and passes them to the current tab's setTypeId.
 * loadState tells the dialog whether the filters are still loading, failed, or ready.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.base.view.RecyclerViewWrapper;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.adapter.FragmentPageAdapter;
import cn.zenrevik.tingshucar.ui.adapter.ScreenConditionsAdapter;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.ListenerWrapper;
import com.zenrevik.tskit.open.bean.ClassifyFilterBean;
import com.zenrevik.tskit.open.bean.FilterBean;
import com.zenrevik.tskit.open.bean.SortFilterBean;
import com.zenrevik.tskit.open.param.HttpParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for both the top-bar views and the labels in the filter dialog.
 */
public class ClassifyContentFragment extends ViewPagerTabFragment implements View.OnClickListener, ScreenConditionsAdapter.OnLableClick {
    private String title;
    private String parentId;//父分类id
    private String childId;//子分类id
    private PlaySourceType sourceType2;
    private LinearLayout screenLayout;
    private ScreenConditionsAdapter screenAdapter;
    private Dialog screenDialog;
    /**
     * Set to one of the three state constants below. showScreenDialog checks it before opening.
     */
    private int loadState;
    private final int loadingState = 1;
    private final int failedState = 2;
    private final int loadedState = 3;
    /**
     * One entry per filter group: -1 means nothing is chosen, and any other value is the position
     * of the tapped label.
     */
    private List<Integer> selectedList = new ArrayList<>();
    private List<BaseKuwoFragment> fragments = new ArrayList<>();
    private ListenerWrapper fetchTask;
    private FragmentPageAdapter pagerAdapter;
    private List<SortFilterBean> sortFilterList = new ArrayList<>();
    private List<ClassifyFilterBean> classifyFilterList = new ArrayList<>();

    public ClassifyContentFragment() {
        setTopLayoutRes(DeviceUtils.isVertical() ? R.layout.layout_ranking_top_vertical : R.layout.layout_ranking_top);
    }

    /**
     * Opens this screen through the fragment controller, passing the title, both category ids and
     * the page source.
     */
    public static void launch(String parentId,String childId, String title,PlaySourceType sourceType1) {
        Bundle bundle = new Bundle();
        bundle.putString("title",title);
        bundle.putString("parentId",parentId);
        bundle.putString("childId",childId);
        bundle.putSerializable("key_source", sourceType1);
        KwFragmentController.getInstance().showFragment(ClassifyContentFragment.class.getSimpleName(), ClassifyContentFragment.class, bundle);
    }


    private void updateFilterVisibility() {
        // The filter button appears only when at least one filter group arrived. Afterwards the
        // pager pages are built.
        screenLayout.setVisibility(classifyFilterList!=null && classifyFilterList.size()!=0 ?View.VISIBLE:View.GONE );
        initViewPager();
    }

    @Override
    protected CharSequence getTabTitle(int position) {
        // Tab titles come from the sort filter names, one per page, in the same order as the pages
        // were created.
        if (sortFilterList!=null && sortFilterList.size() >0) {
            return sortFilterList.get(position).name;
        }
        return super.getTabTitle(position);
    }

    @Override
    protected PagerAdapter createAdapter() {
        // destroyItem saves the fragment's extras under a key such as "pos2" and does not call the
        // parent's destroyItem.
        pagerAdapter = new FragmentPageAdapter(getChildFragmentManager(), fragments) {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                Bundle state = ((BaseKuwoFragment) object).getExtras();

                if (state != null) {
                    String key = "pos" + position;
                    stateBundles.put(key, state);
                }
            }
        };
        return pagerAdapter;
    }

    @Override
    protected void refreshIndicator() {
        if (indicator != null) {
            indicator.onDataChanged();
        }
    }

    private void initViewPager() {
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        // After a restore, the child fragment manager may already hold pages. They are adopted
        // here so that only the missing pages are created.
        if(!fragmentList.isEmpty() && fragments.isEmpty()){
            for ( Fragment fragment:fragmentList){
                fragments.add((BaseOnlineFragment) fragment);
            }
        }
        Log.e("zhangsan","initViewPager");
        if (sortFilterList!=null ) {
            if( sortFilterList.size() >0) {
                // Creates pages only for sort filters beyond those already held. Example: 4 sort
                // filters and 1 adopted page give 3 new pages, for sort filters 1, 2 and 3.
                int lenght = sortFilterList.size() - fragments.size();
                int defaultFragmentNumber=fragments.size();
                for (int i = 0; i < lenght; i++) {
                    ClassfyDetailFragment fragment = new ClassfyDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("parentId", parentId);
                    bundle.putString("childId", childId);
                    bundle.putString("sortType", sortFilterList.get(i+defaultFragmentNumber).tag);
                    // A new page starts with no filter type. applyFilter sets one later.
                    bundle.putString("typeId", "");
                    // Each page gets its own copy of the source type, which also supplies its page
                    // tag.
                    PlaySourceType copy = new PlaySourceType(sourceType2);
                    bundle.putSerializable("key_source", copy);
                    fragment.setPageTag(copy.toPathString(true));
                    fragment.setSavedArgs(bundle);
                    fragments.add(fragment);
                }
                pagerAdapter.setFragments(fragments);
            }

        }
    }

    @Override
    protected void loadData() {
        loadState = loadingState;
        showLoading();
        fetchTask = KwTsApi.fetchFilterData(new HttpParam.FilterBuilder().setCategoryId(parentId).setClassifyId(childId).build(), new KwTsApi.OnFetchCallback<FilterBean>() {
            @Override
            public void onFetched(ResultInfo info, @Nullable FilterBean data) {
                // Code 1000 marks the filters as loaded. Any other code marks them as failed, so
                // the next tap on the filter button retries.
                if (info.code == 1000) {
                    loadState = loadedState;
                    hideState();
                    sortFilterList = data.sortFilters;
                    classifyFilterList = data.classifyFilters;
                    updateFilterVisibility();
                    refreshIndicator();
                } else {
                    loadState = failedState;
                    handleLoadError(info.code);
                }
            }
        }, null);
    }

    private void showScreenDialog() {
        // While the filters are loading, the tap only shows a toast. After a failure, the tap
        // starts the fetch again instead of opening the dialog.
        if (loadState == loadingState) {
            ToastUtils.showToast("正在加载筛选条件，请稍等");
            return;
        } else if (loadState == failedState) {
            ToastUtils.showToast("加载失败，重新加载");
            loadData();
            return;
        }

        screenDialog = new Dialog(getContext(), R.style.KwDialog);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_screen, null);
        // The dialog size comes from dimension resources and depends on screen orientation.
        int w = 0;
        int h = 0;
        if (DeviceUtils.isVertical()) {
            w = (int) getContext().getResources().getDimension(R.dimen.y700);
            h = (int) getContext().getResources().getDimension(R.dimen.y780);
        } else {
            w = (int) getContext().getResources().getDimension(R.dimen.y980);
            h = (int) getContext().getResources().getDimension(R.dimen.y588);
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(w, h);
        RecyclerViewWrapper recyclerView = view.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        screenAdapter = new ScreenConditionsAdapter(getContext());
        screenAdapter.setOnLableClickListener(this);
        // One slot per filter group: the rows read their slot on bind, and onClick sets it.
        while (classifyFilterList != null && selectedList.size() < classifyFilterList.size()) {
            selectedList.add(-1);
        }
        screenAdapter.setFilters(classifyFilterList,selectedList);
        recyclerView.setAdapter(screenAdapter);
        // The dialog is closed first, then the choices are applied to the current page.
        view.findViewById(R.id.text_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screenDialog.dismiss();
                applyFilter();
            }
        });
        screenDialog.setContentView(view, params);
        screenDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        screenDialog.show();
    }

    private void applyFilter() {
        String sourceType = "";
        int item;
        // Only positions above 0 count, and position p selects value p-1 of its group. Both -1 and
        // 0 add nothing to the filter.
        for (int index = 0; index < selectedList.size(); index++) {
            if (selectedList.get(index) > 0) {
                item = classifyFilterList.get(index).values.get(selectedList.get(index)-1).id;
                if(TextUtils.isEmpty(sourceType)){
                    // Ids are joined with "-". Example: choices [2, -1, 1], where group 0 value 1
                    // has id 7 and group 2 value 0 has id 3, give "7-3".
                    sourceType = sourceType + item;
                }else{
                    sourceType = sourceType +"-"+ item;
                }
            }
        }
        Log.e("kuwolog", "sourceType = :" + sourceType);
        // Only the page currently shown is refiltered. The other tabs keep their own filter type.
        ClassfyDetailFragment f = (ClassfyDetailFragment)fragments.get(viewPager.getCurrentItem());
        f.setTypeId(sourceType);
    }



    /**
     * Tapping the label that is already chosen clears its group to -1. Otherwise the tapped label
     * becomes that group's choice. showScreenDialog has given the list one slot per group.
     */
    @Override
    public void onClick(int type, int pos) {
        Log.e("kuwolog", "type:" + type + "pos:" + pos);
        if (selectedList != null) {
            if (selectedList.size() > type && selectedList.get(type) == pos) {
                selectedList.set(type, -1);
            } else {
                selectedList.set(type, pos);
            }
        }
        // The updated choices are passed back to the adapter so the labels redraw.
        screenAdapter.setFilters(classifyFilterList,selectedList);

    }

    @Override
    public void onClick(View v) {
        // Handles the top bar: back pops this screen, the filter area opens the dialog, and
        // search, download, history and home move elsewhere.
        switch (v.getId()) {
            case R.id.iv_back:// 返回
                KwFragmentController.getInstance().popFragment();
                break;

            case R.id.ll_screen:// 筛选
                showScreenDialog();
                break;

            case R.id.iv_search:// 搜索
                Bundle bundle = new Bundle();
                bundle.putSerializable("key_source", new PlaySourceType(PlaySourceType.SEARCH));
                JumpUtils.openSearch(bundle);
                break;

            case R.id.tv_top_download:
                PlaySourceType sourceType1 = new PlaySourceType(PlaySourceType.DOWNLOAD_OTHER);
                // The operation is logged with the source string before the download list opens.
                ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(sourceType1));
                Bundle bundle2 = new Bundle();
                bundle2.putSerializable("key_source",sourceType1);
                KwFragmentController.getInstance().showFragment(MyDownLoadFragment.class.getSimpleName(), MyDownLoadFragment.class,bundle2);

                break;
            case R.id.tv_top_history:
                PlaySourceType sourceType = new PlaySourceType(PlaySourceType.RECENT_PLAY_OTHER);
                ServiceLogUtils.logBuryOperation(JumpUtils.toSourceString(sourceType));
                MyDetailFragment.openFragment(RecentBookFragment.class.getName(), RecentBookFragment.class,6,sourceType);
                break;
            case R.id.tv_top_home:
                // Sends the whole task to the background without closing this screen.
                getActivity().moveTaskToBack(true);

            default:
                break;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is closed along with the view, and any pending filter fetch is cancelled.
        if (screenDialog != null && screenDialog.isShowing()) {
            screenDialog.dismiss();
        }
        if (fetchTask != null) {
            fetchTask.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("parentId", parentId);
        outState.putString("childId", childId);
        outState.putSerializable("key_source", sourceType2);
        // Saves the chosen label positions so the dialog can show them again after the fragment is
        // recreated.
        outState.putSerializable("selectlist", (Serializable) selectedList);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Seeds five unselected slots. showScreenDialog adds more when there are more filter groups.
        for(int i=0;i<5;i++){
            selectedList.add(i,-1);
        }
        Bundle args = resolveArgs(savedInstanceState);
        if (args != null) {
            title = args.getString("title", "");
            parentId = args.getString("parentId", "");
            childId = args.getString("childId", "");
            sourceType2 = (PlaySourceType) args.getSerializable("key_source");
            // Only when restoring does the saved list replace the five seeded slots.
            if (savedInstanceState != null) {
                selectedList = (List<Integer>) args.getSerializable("selectlist");
            }
        }
        ((TextView)view.findViewById(R.id.text_title)).setText(title);
        screenLayout = (LinearLayout) view.findViewById(R.id.ll_screen);
        screenLayout.setOnClickListener(this);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        if(!DeviceUtils.isVertical()) {
            view.findViewById(R.id.iv_search).setOnClickListener(this);
            view.findViewById(R.id.tv_top_history).setOnClickListener(this);
            view.findViewById(R.id.tv_top_download).setOnClickListener(this);
            view.findViewById(R.id.tv_top_home).setOnClickListener(this);
        }
        // Keeps up to two pages on each side of the current one alive in the pager.
        viewPager.setOffscreenPageLimit(2);
        // The filter fetch runs every time the view is created, restored or not.
        loadData();
    }
}
