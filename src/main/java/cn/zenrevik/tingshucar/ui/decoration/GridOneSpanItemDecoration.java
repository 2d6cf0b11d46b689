/*
 * Gives every grid item the same fixed padding whatever its position: double spacing on the left
 * and right, single spacing on the top and bottom.
 */
package cn.zenrevik.tingshucar.ui.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridOneSpanItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;


    public GridOneSpanItemDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;

    }


    @Override

    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Each side adds double spacing, so the horizontal gap between two neighbours totals four
        // times spacing.
        outRect.left = spacing * 2;
        outRect.right = spacing * 2;
        outRect.top = spacing;
        outRect.bottom = spacing;
    }


}
