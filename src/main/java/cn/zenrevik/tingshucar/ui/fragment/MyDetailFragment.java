/*
 * Shows one of the user's lists, such as recent plays, subscriptions, purchases or orders, under a
 * back-button header. openFragment packs a type code and play source into a bundle and opens the
 * page through KwFragmentController. onViewCreated reads them back through resolveArgs, wires both
 * the back button and title to pop the page, sets up a vertical divided list with a scroll bar and
 * the adapter from createAdapter, and picks a title from the type code. Page time is logged from
 * the resumeTimeMs stamp taken in onFragmentResume to onFragmentPause.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import cn.zenrevik.base.servicelevel.ServiceLogUtils;
import cn.zenrevik.base.view.CommonScrollBar;
import cn.zenrevik.base.view.RecyclerViewWrapper;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.kwcarplay.mod.PlaySourceType;
import cn.zenrevik.tingshucar.ui.JumpUtils;
import cn.zenrevik.tingshucar.ui.adapter.BookListAdapter;

import com.zenrevik.tskit.log.LogMgr;

/**
 * 最近播放/我的专辑公共页
 */
public class MyDetailFragment<T> extends BaseOnlineFragment {

    private static final String logTag = "MyDetailFragment";

    private RecyclerViewWrapper contentList;

    /**
     * Read from "typeInt"; the switch in onViewCreated handles 6, 3, 4 and 11 and leaves the title
     * unset for any other value.
     */
    protected int typeCode;
    /**
     * Visible only for type 6; types 3, 4 and 11 make it invisible.
     */
    public View selectDownLayout;
    private TextView titleView;
    PlaySourceType playSource = null;

    public MyDetailFragment() {
        setTopLayoutRes(R.layout.layout_list_detail_title_top);
        setContentLayoutRes(R.layout.layout_list_my_content);
    }


    /**
     * Stores the type under "typeInt" and the source under "key_source", the keys onViewCreated
     * and onSaveInstanceState use.
     */
    public static void openFragment(String tagClass, Class<? extends BaseKuwoFragment> cls, int typeCode, PlaySourceType playSource) {
        Bundle bundle = new Bundle();
        bundle.putInt("typeInt", typeCode);
        bundle.putSerializable("key_source", playSource);
        KwFragmentController fc = KwFragmentController.getInstance();
        fc.showFragment(tagClass, cls, bundle);
    }

    /**
     * Returns null here, so the list gets no adapter unless a subclass overrides this with its own
     * BookListAdapter.
     */
    protected BookListAdapter<T> createAdapter() {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
        // Logs time since the last onFragmentResume, with the play source from the arguments.
        ServiceLogUtils.logPage(pageName,
                SystemClock.elapsedRealtime() - resumeTimeMs,
                JumpUtils.toSourceString(playSource));
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Stamped after super so the timer starts from this resume.
        resumeTimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the same two keys openFragment writes, so resolveArgs can restore them after
        // recreation.
        bundle.putInt("typeInt", typeCode);
        bundle.putSerializable("key_source", playSource);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        // With no arguments the view is left unwired: no click handlers, adapter or title.
        Bundle extras = resolveArgs(bundle);
        if (extras == null) {
            LogMgr.d(logTag, "onViewCreated bundle is null");
            return;
        }
        typeCode = extras.getInt("typeInt");
        playSource = (PlaySourceType) extras.getSerializable("key_source");

        ContextCompat.getColor(getContext(), R.color.text_color_down);
        selectDownLayout = view.findViewById(R.id.linear_selcet_down);

        TextView backBtn = (TextView) view.findViewById(R.id.iv_back);
        TextView title = (TextView) view.findViewById(R.id.tv_back_name);
        backBtn.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.top_back_icon_color));
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KwFragmentController.getInstance().popFragment();
                }
            });
        }
        if (title != null) {
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    KwFragmentController.getInstance().popFragment();
                }
            });
        }

        getResources().getDimension(R.dimen.x40);
        getResources().getDimension(R.dimen.x1);

        // The wrapper is bound to the scroll bar before the layout manager and adapter are set.
        contentList = (RecyclerViewWrapper) view.findViewById(R.id.rv_content);
        contentList.bindScrollBar((CommonScrollBar) view.findViewById(R.id.scroll_Bar));
        contentList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        DividerItemDecoration divider = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);

        Drawable dividerDrawable = getResources().getDrawable(R.drawable.play_list_item_divider);
        divider.setDrawable(dividerDrawable);
        contentList.addItemDecoration(divider);
        contentList.setAdapter(createAdapter());

        titleView = (TextView) view.findViewById(R.id.tv_title_name);
        titleView.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.text_color));
        View orderLl = view.findViewById(R.id.linear_order);
        orderLl.setVisibility(View.GONE);
        View selectLl = view.findViewById(R.id.linear_selcet);
        selectLl.setVisibility(View.GONE);

        // Maps type codes to titles: 6 recent plays, 3 subscriptions, 4 purchases, 11 orders;
        // every case but 6 also hides selectDownLayout.
        switch (typeCode) {
            case 6:
                titleView.setText("最近播放");
                break;
            case 3:
                selectDownLayout.setVisibility(View.INVISIBLE);
                titleView.setText("我的订阅");
                break;
            case 4:
                selectDownLayout.setVisibility(View.INVISIBLE);
                titleView.setText("我的已购");
                break;
            case 11:
                selectDownLayout.setVisibility(View.INVISIBLE);
                titleView.setText("我的订单");
                break;
            default:
                break;
        }
    }


}
