/*
 * Adds spacing around grid items and gives the first two adapter positions a wider left offset
 * than the rest. That wider offset is spacing*2 until computeFirstColumnOffset is called. After
 * that call it is the fixed value spacing*2+30.
 */
package cn.zenrevik.tingshucar.ui.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    /**
     * 首列左Offset 若不为正数，则首列左Offset = spacing*2
     */
    private int firstColumnOffset=-1;

    public GridSpacingItemDecoration(int spanCount, int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = false;
    }

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    public void computeFirstColumnOffset(int scrollColumnCount) {
        // 参数未使用，偏移固定
        firstColumnOffset =spacing*2+30;
    }

    @Override

    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);


        // Only positions 0 and 1 get the wider left edge. With spacing 10 that edge is 20, or 50
        // once computeFirstColumnOffset has run.
        if (position==0||position==1){

            outRect.left = firstColumnOffset >0? firstColumnOffset : spacing*2;

        }else {
            outRect.left = spacing;
        }
        outRect.right = spacing;
        outRect.top = spacing;
        outRect.bottom = spacing;
    }


}
