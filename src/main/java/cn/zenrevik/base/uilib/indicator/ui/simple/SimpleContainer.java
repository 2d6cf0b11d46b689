package cn.zenrevik.base.uilib.indicator.ui.simple;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cn.zenrevik.base.uilib.indicator.base.IPagerIndicator;
import cn.zenrevik.base.uilib.indicator.base.IPagerTitle;

/**
 * Row of tab titles, one per page of the bound ViewPager. Subclasses make the title views and the
 * optional indicator; a title click shows its page.
 */
public abstract class SimpleContainer extends FrameLayout {

    /**
     * Titles keep their own width and the row scrolls when they do not fit.
     */
    public static final int MODE_SCROLLABLE = 0;
    /**
     * Titles share the width equally (the default).
     */
    public static final int MODE_FIXED = 1;

    private final HorizontalScrollView scrollView;
    private final LinearLayout titleLayout;
    private ViewPager viewPager;
    private int tabMode = MODE_FIXED;

    public SimpleContainer(Context context) {
        super(context);
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setFillViewport(true);
        titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(titleLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public abstract IPagerIndicator getIndicator(Context context);

    public abstract IPagerTitle getTitleView(Context context, int index);

    /**
     * The adapter's page title, or null without a pager.
     */
    protected CharSequence provideIndicatorTitle(int position) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return null;
        }
        return viewPager.getAdapter().getPageTitle(position);
    }

    /**
     * MODE_SCROLLABLE or MODE_FIXED; takes effect when the titles are next built.
     */
    public void setTabMode(int mode) {
        tabMode = mode;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * Rebuilds the titles (and the indicator) from the pager's adapter and selects the current page.
     */
    public void notifyDataSetChanged() {
        titleLayout.removeAllViews();
        for (int i = getChildCount() - 1; i > 0; i--) {
            removeViewAt(i);
        }
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View title = (View) getTitleView(getContext(), i);
            final int index = i;
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(index);
                }
            });
            LinearLayout.LayoutParams lp = tabMode == MODE_FIXED
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            titleLayout.addView(title, lp);
        }
        IPagerIndicator indicator = getIndicator(getContext());
        if (indicator instanceof View) {
            addView((View) indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (count > 0) {
            onPageSelected(viewPager.getCurrentItem());
        }
    }

    /**
     * Marks the title of the given page as selected and the others as not; in scrollable mode the
     * row scrolls so the selected title is centred where possible.
     */
    public void onPageSelected(int position) {
        int count = titleLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            IPagerTitle title = (IPagerTitle) titleLayout.getChildAt(i);
            if (i == position) {
                title.onSelected(i, count);
            } else {
                title.onDeselected(i, count);
            }
        }
        if (tabMode == MODE_SCROLLABLE && position >= 0 && position < count) {
            final View selected = titleLayout.getChildAt(position);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    int target = selected.getLeft() + selected.getWidth() / 2 - scrollView.getWidth() / 2;
                    scrollView.smoothScrollTo(Math.max(0, target), 0);
                }
            });
        }
    }
}
