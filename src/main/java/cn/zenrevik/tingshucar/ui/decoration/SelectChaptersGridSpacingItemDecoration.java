/*
 * Puts equal spacing on the left, right and bottom of every chapter item. Top spacing is added
 * only to items at or after headerCount, so the leading header items sit flush against the top.
 */
package cn.zenrevik.tingshucar.ui.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SelectChaptersGridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int headerCount;
    private int spacing;
    private boolean includeEdge;

    public SelectChaptersGridSpacingItemDecoration(int headerCount, int spacing, boolean includeEdge) {
        this.headerCount=headerCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }


    @Override

    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);


        // For example, with headerCount 1, position 0 gets no top offset, while position 1 and
        // every later position do.
        if (position>=headerCount){
            outRect.top = spacing;
        }
        outRect.bottom = spacing;
        outRect.left = spacing;
        outRect.right = spacing;



    }


}
