package cn.zenrevik.base.uilib.indicator.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.zenrevik.base.uilib.indicator.ui.simple.SimpleContainer;

/**
 * Tab bar for a ViewPager. It shows a SimpleContainer and passes the pager's page changes to it.
 */
public class KwIndicator extends FrameLayout {

    private SimpleContainer container;

    public KwIndicator(Context context) {
        super(context);
    }

    public KwIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the container shown before. Call bind afterwards so the tabs are built.
     */
    public void setContainer(SimpleContainer container) {
        removeAllViews();
        this.container = container;
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds one tab per page of the pager's adapter and keeps the selected tab on the current page.
     */
    public void bind(ViewPager viewPager) {
        container.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                container.onPageSelected(position);
            }
        });
        container.notifyDataSetChanged();
    }

    /**
     * Rebuilds the tabs after the pages changed.
     */
    public void onDataChanged() {
        if (container != null) {
            container.notifyDataSetChanged();
        }
    }
}
