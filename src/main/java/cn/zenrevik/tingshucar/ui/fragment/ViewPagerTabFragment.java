/*
 * Base for screens that page content with a ViewPager under a row of tab titles. Subclasses supply
 * the PagerAdapter through createAdapter and may supply titles through getTabTitle; onViewCreated
 * installs the adapter, builds a SimpleContainer whose title views come from createTitleView, and
 * binds the indicator to the pager. viewPager and indicator are assigned only in onViewCreated, so
 * refreshIndicator does nothing before then.
 */
package cn.zenrevik.tingshucar.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;

import cn.zenrevik.base.uilib.indicator.base.IPagerIndicator;
import cn.zenrevik.base.uilib.indicator.base.IPagerTitle;
import cn.zenrevik.base.uilib.indicator.base.KwIndicator;
import cn.zenrevik.base.uilib.indicator.ui.simple.SimpleContainer;
import cn.zenrevik.base.uilib.indicator.ui.simple.SimplePagerTitleView;
import cn.zenrevik.tingshucar.R;

/**
 * 封装 ViewPager + Tab 的基类
 */
public abstract class ViewPagerTabFragment extends BaseOnlineFragment {


    protected ViewPager viewPager;
    protected KwIndicator indicator;

    public ViewPagerTabFragment() {
        setContentLayoutRes(R.layout.fragment_main_classtify);
    }

    /**
     * Called once per onViewCreated; the returned adapter is set on the pager before the indicator
     * is bound to it.
     */
    protected abstract PagerAdapter createAdapter();

    /**
     * Returning null, as here, lets the container's own provideIndicatorTitle choose the title for
     * that position.
     */
    protected CharSequence getTabTitle(int position) {
        return null;
    }


    /**
     * Makes the indicator rebuild its titles after the adapter's data changes; the null check
     * covers calls made before onViewCreated.
     */
    protected void refreshIndicator() {
        if (indicator != null) {
            indicator.onDataChanged();
        }
    }

    /**
     * Each tab gets a fresh view. Normal and selected colours use the same resource, so the
     * visible change on selection comes from the view's selected state, which the overrides set so
     * the classtify_tab_selector background can follow it.
     */
    protected SimplePagerTitleView createTitleView() {
        SimplePagerTitleView titleView = new SimplePagerTitleView(getContext()) {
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
        titleView.setNormalColor(R.color.text_color);
        titleView.setSelectedColor(R.color.text_color);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_5x));
        titleView.setBackgroundResource(R.drawable.classtify_tab_selector);
        int paddingH = getResources().getDimensionPixelOffset(R.dimen.x18);
        int paddingV = getResources().getDimensionPixelOffset(R.dimen.y6);
        titleView.setPadding(paddingH, paddingV, paddingH, paddingV);

        return titleView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(createAdapter());

        indicator = (KwIndicator) view.findViewById(R.id.indicator);

        SimpleContainer container = new SimpleContainer(getContext()) {
            @Override
            public IPagerIndicator getIndicator(Context context) {
                // No indicator shape is supplied; the container gets only title views.
                return null;
            }

            @Override
            public IPagerTitle getTitleView(Context context, int index) {
                // Title text goes through provideIndicatorTitle so the subclass title and its
                // fallback apply to every tab.
                SimplePagerTitleView obj = ViewPagerTabFragment.this.createTitleView();
                obj.setText(provideIndicatorTitle(index));
                return obj;
            }

            @Override
            protected CharSequence provideIndicatorTitle(int position) {
                CharSequence title = ViewPagerTabFragment.this.getTabTitle(position);
                return title != null ? title : super.provideIndicatorTitle(position);
            }
        };
        // "key_mode" set to true switches the container to MODE_SCROLLABLE; otherwise its default
        // mode is kept.
        Bundle args = resolveArgs(savedInstanceState);
        if (args != null) {
            if (args.getBoolean("key_mode", false)) {
                container.setTabMode(SimpleContainer.MODE_SCROLLABLE);
            }
        }
        // Binding comes last, after the pager has its adapter and the indicator has its container.
        indicator.setContainer(container);
        indicator.setVisibility(View.VISIBLE);
        indicator.bind(viewPager);
    }

}
