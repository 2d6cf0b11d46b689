/*
 * Spaces grid items so the last column gets double spacing on its right and none on its left, and
 * the first column gets the mirror of that. Middle columns get single spacing on both sides, with
 * fixed vertical spacing above and below every item. The column is taken from the item position
 * modulo the span count resolved from the layout manager on each call.
 */
package cn.zenrevik.tingshucar.ui.decoration;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int verticalSpacing;

    public SpaceItemDecoration(int spacing, int verticalSpacing) {
        this.spacing = spacing;
        this.verticalSpacing = verticalSpacing;
    }

    private int resolveSpanCount(RecyclerView parent) {
        int spanCount = 0;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof LinearLayoutManager) {
            spanCount = layoutManager.getItemCount();
        }
        return spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        outRect.top = verticalSpacing;
        outRect.bottom = verticalSpacing;
        int spanCount = resolveSpanCount(parent);
        // The last column is checked first, so with span 1 every item lands here. With span 3,
        // positions 0, 1 and 2 are first, middle and last.
        if ((itemPosition + 1) % spanCount == 0) {
            outRect.right = spacing * 2;
            outRect.left = 0;
        } else if (itemPosition % spanCount == 0) {
            outRect.right = 0;
            outRect.left = spacing * 2;
        } else {
            outRect.left = spacing;
            outRect.right = spacing;
        }
    }
}
