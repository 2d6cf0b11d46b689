/*
 * Spaces grid items using gaps derived from the screen height rather than from the constructor
 * arguments, whenever that height minus a top and bottom margin is positive. The constructor fixes
 * both spacings once. getItemOffsets then splits the vertical spacing evenly above and below each
 * item. It picks left or right padding by the item's column, found from its position modulo the
 * span count resolved from the layout manager.
 */
package cn.zenrevik.tingshucar.ui.decoration;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import cn.zenrevik.base.App;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.tingshucar.R;

public class MyItemDecoration extends RecyclerView.ItemDecoration {

    private int horizontalSpacing;//每项左右间距
    private int verticalSpacing;//每项上下间距

    public MyItemDecoration(int horizontalSpacing, int verticalSpacing) {
        // The constructor arguments are used only when this list height is not positive.
        int listHeight = DeviceUtils.HEIGHT - App.getInstance().getResources().getDimensionPixelSize(R.dimen.x18) * 2;
        if (listHeight > 0) {
            int verticalMargin = App.getInstance().getResources().getDimensionPixelSize(R.dimen.x20);
            int trackHeight = App.getInstance().getResources().getDimensionPixelSize(R.dimen.x190);
            // Takes the height of one row when three rows share the list, minus the track height.
            // For example, listHeight 700, margin 20 and track 190 give (700-40)/3-190 = 30, so
            // horizontalSpacing is 15 and verticalSpacing is 15*3/2 = 22 after integer division.
            int temp = (listHeight - verticalMargin * 2) / 3 - trackHeight;
            if (temp > 0) {
                this.horizontalSpacing = temp / 2;
                this.verticalSpacing = this.horizontalSpacing * 3 / 2;
            } else {
                // When the rows cannot fit a track plus a gap, a minimal 2-pixel spacing is used
                // instead of a negative one.
                this.horizontalSpacing = 2;
                this.verticalSpacing = 2;
            }
        } else {
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    private int resolveSpanCount(RecyclerView parent) {
        int spanCount = 0;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof LinearLayoutManager) {
            // For a plain linear list the item count acts as the span count, so only the first
            // item counts as the first column and only the last item as the last column.
            spanCount = layoutManager.getItemCount();
        }
        return spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {

        outRect.top = verticalSpacing / 2;
        outRect.bottom = verticalSpacing / 2;
        // The result is 1 for the first column and 0 for the last. For example, span 3 with
        // positions 0, 1 and 2 gives 1, 2 and 0. With span 1 every item gives 0 and takes the
        // last-column branch.
        int right = (itemPosition + 1) % resolveSpanCount(parent);
        if (right == 0) {
            outRect.right = horizontalSpacing * 3;//最后一列右侧
        } else if (right == 1) {
            outRect.left = horizontalSpacing * 3;//第一列左侧
        } else {
            // Middle columns use verticalSpacing on both sides, not horizontalSpacing.
            outRect.left = verticalSpacing;//中间列左右两侧
            outRect.right = verticalSpacing;
        }
    }
}
