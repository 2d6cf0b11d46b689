/*
 * Guide screen where the user picks interest tags from a fetched list, shown ten at a time in a
 * grid. loadData fetches the list once, shows the first ten and preselects tags the server marks
 * as checked; a "change batch" button cycles through pages, and item clicks toggle selection with
 * a cap of 8. Skip marks the guide as shown and opens the main page; finish opens the main page,
 * sends the chosen ids joined by commas, and marks the guide as shown only when the server answers
 * "1". Layout and grid span depend on screen orientation.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.base.view.RecyclerViewWrapper;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.adapter.BaseKuwoAdapter;
import cn.zenrevik.tingshucar.ui.adapter.SelcetHobbysAdapter;
import cn.zenrevik.tingshucar.ui.decoration.SelectChaptersGridSpacingItemDecoration;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.bean.HobbyInfo;

import java.util.ArrayList;
import java.util.List;

public class MainHobbyFragment extends BaseOnlineFragment implements FullScreenFragmentInterface, RootFragmentInterface {

    //换一批按钮
    private LinearLayout hotwordsContainer;
    //选择喜好的Recycler
    private RecyclerViewWrapper hobbyRecycler;
    //跳过按钮
    private TextView btnJump;
    //完成按钮
    private TextView btnFinish;
    //选择喜好的适配器
    private SelcetHobbysAdapter hobbyAdapter;

    //所有的喜好标签
    private List<HobbyInfo> allHobbies = new ArrayList<>();
    //当前一页展示的标签
    private List<HobbyInfo> pageHobbies = new ArrayList<>();
    //选中的喜好标签
    private List<HobbyInfo> selectedHobbies = new ArrayList<>();

    /**
     * Shown when the fetch returns no tags, hidden once tags arrive.
     */
    private TextView emptyTips;
    /**
     * Tapping this area retries the fetch while no tags are loaded.
     */
    private RelativeLayout hobbyLayout;

    //每页展示的标签数
    final int pageSize = 10;
    //当前页
    private int pageIndex = 1;

    public MainHobbyFragment() {
        super();
        // The layout is picked by orientation at construction time, before any view exists.
        int layout = DeviceUtils.isVertical() ? R.layout.layout_hobby_vertical: R.layout.layout_hobby;
        setContentLayoutRes(layout);
    }

    @Override
    public void loadData() {
        // Fetches only once; after tags are loaded, later calls such as the retry tap do nothing.
        if(allHobbies != null && allHobbies.size() > 0) {
            return;
        }
        KwTsApi.fetchHobbyListData(new KwTsApi.OnFetchCallback<List<HobbyInfo>>() {
            @Override
            public void onFetched(ResultInfo resultInfo, @Nullable List<HobbyInfo> hobbyInfos) {
                // Checked again because a load and a retry tap can both be in flight; the first
                // non-empty result wins and later ones are dropped.
                if (allHobbies.size() > 0) return;
                if (hobbyInfos != null && hobbyInfos.size() > 0) {
                    // The list reference is replaced and the first pageSize entries become page
                    // one, matching pageIndex 1.
                    allHobbies = hobbyInfos;
                    for (int i = 0; i < allHobbies.size(); i++) {
                        HobbyInfo hobbyInfo = allHobbies.get(i);
                        // A check value of 1 marks a tag the server already has selected.
                        if (1 == hobbyInfo.getCheck()) {
                            selectedHobbies.add(allHobbies.get(i));
                        }
                        if (pageHobbies.size() < pageSize) {
                            pageHobbies.add(hobbyInfo);
                        }
                    }
                    refreshAdapter();
                    emptyTips.setVisibility(View.GONE);
                } else {
                    emptyTips.setVisibility(View.VISIBLE);
                }
            }
        }, null);
    }

    public void refreshAdapter() {
        // Empty lists skip the adapter call, so its current content stays.
        if (pageHobbies != null && pageHobbies.size() > 0) {
            hobbyAdapter.replaceHobbies(pageHobbies);
        }
        if (selectedHobbies != null && selectedHobbies.size() > 0) {
            hobbyAdapter.setCheckedHobbies(selectedHobbies);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hobbyRecycler = (RecyclerViewWrapper) view.findViewById(R.id.rv_hobby);
        // With 10 tags per page, 2 columns give 5 rows and 5 columns give 2 rows.
        int span = DeviceUtils.isVertical() ? 2 : 5;
        hobbyLayout = (RelativeLayout)view.findViewById(R.id.rl_hobby);
        hobbyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(allHobbies.size() <= 0) {
                    loadData();
                }
            }
        });
        SelectChaptersGridSpacingItemDecoration decoration = new SelectChaptersGridSpacingItemDecoration(span,
                getContext().getResources().getDimensionPixelSize(R.dimen.x15), true);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), span, GridLayoutManager.VERTICAL, false);
        hobbyRecycler.setLayoutManager(mLayoutManager);
        hobbyRecycler.addItemDecoration(decoration);
        hobbyAdapter = new SelcetHobbysAdapter(getContext(), allHobbies);
        hobbyAdapter.setOnItemClickListener(new BaseKuwoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseKuwoAdapter adapter, final int position) {
                // position indexes the visible page, not allHobbies.
                final HobbyInfo hobbyInfo = pageHobbies.get(position);
                //已经选中
                if (selectedHobbies.contains(hobbyInfo)) {
                    //直接取消选中
                    selectedHobbies.remove(hobbyInfo);
                } else {
                    //新增选中限制
                    if (selectedHobbies.size() >= 8) {
                        ToastUtils.showNormal(String.format("个性化定制内容最多%s个", 8), 0);
                        return;
                    }
                    selectedHobbies.add(hobbyInfo);
                }
                hobbyAdapter.setCheckedHobbies(selectedHobbies);
            }
        });
        emptyTips = (TextView) view.findViewById(R.id.tv_nodata_tips);
        hobbyRecycler.setAdapter(hobbyAdapter);

        hotwordsContainer = (LinearLayout) view.findViewById(R.id.ll_chanage_hotwords);
        hotwordsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(allHobbies == null || allHobbies.size() <= 0) {
                    return;
                }
                pageHobbies.clear();
                // Pages are taken from the end backwards: with 25 tags, pageIndex 1 gives start 15
                // (tags 15 to 24, pageIndex 2), then start 5 (tags 5 to 14, pageIndex 3), then
                // start -5, which wraps to tags 0 to 9 and pageIndex 1. A start of exactly 0 also
                // wraps.
                int start = allHobbies.size() - (pageIndex * pageSize);
                if(start >  0) {
                    for(int i = start; i< allHobbies.size(); i++) {
                        if(pageHobbies.size() >= pageSize) {
                            break;
                        }
                        pageHobbies.add(allHobbies.get(i));
                    }
                    pageIndex = pageIndex + 1;
                } else {
                    for(int i = 0;i<pageSize && i < allHobbies.size();i++) {
                        pageHobbies.add(allHobbies.get(i));
                    }
                    pageIndex = 1;
                }
                refreshAdapter();
            }
        });
        btnJump = (TextView) view.findViewById(R.id.btn_jump);
        btnJump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the guide as shown before leaving, so skipping counts as completing it.
                ConfMgr.putBoolean("", "showed_guide", true, false);
                KwFragmentController.getInstance().showFragment(MainFragment.class.getName(), MainFragment.class, null);
                //init app data
                MainActivity.getInstance().initApp();
            }
        });
        btnFinish = (TextView) view.findViewById(R.id.btn_finsh);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation and app init happen before the request, so the result of saving the
                // choices never blocks leaving this screen.
                KwFragmentController.getInstance().showFragment(MainFragment.class.getName(), MainFragment.class, null);
                //init app data
                MainActivity.getInstance().initApp();
                //设置个人喜好
                StringBuilder ids = new StringBuilder();
                // Joins the selected ids with commas, e.g. ids 3, 7 and 12 become "3,7,12".
                for (int i = 0; i < selectedHobbies.size(); i++) {
                    if (i != 0) ids.append(",");
                    HobbyInfo vo = selectedHobbies.get(i);
                    ids.append(vo.getId());
                }
                KwTsApi.setHobbyInfo(ids.toString(), new KwTsApi.OnFetchCallback<String>() {
                    @Override
                    public void onFetched(ResultInfo resultInfo, @Nullable String s) {
                        String result = "";
                        // Only "1" counts as success; only then is the guide flag set and a toast
                        // shown, while a failure is just logged.
                        if ("1".equals(s)) {
                            result = "设置个人喜好成功";
                            ConfMgr.putBoolean("", "showed_guide", true, false);
                            ToastUtils.showToast(result);
                        } else {
                            result = "设置个人喜好失败";
                        }
                        LogMgr.logInfo("MainHobbyFragment",  "setHobbyInfo: " + result);
                    }
                }, null);
            }
        });
        loadData();
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
    }

    /**
     * Nothing beyond the base state is saved, so tag lists and selection are not kept across
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
