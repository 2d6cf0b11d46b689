/*
 * Spaces recommendation items, giving the first two positions a doubled left edge. Top and bottom
 * gaps alternate by position parity: even positions get the large gap above and odd positions get
 * it below.
 */
package cn.zenrevik.tingshucar.ui.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.zenrevik.tingshucar.R;

import com.zenrevik.tskit.App;

public class RecommendItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Both spacings are read from dimension resources once, when the decoration is created, and
     * are truncated to whole pixels.
     */
    private int smallSpacing =(int)App.getContext().getResources().getDimension(R.dimen.x15);
    private int largeSpacing =(int)App.getContext().getResources().getDimension(R.dimen.x34);



    @Override

    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);


        if (position==0||position==1){

            outRect.left = smallSpacing*2 ;

        }else {
            outRect.left = smallSpacing;

        }

        outRect.right = smallSpacing;
        if(position%2==0){
            outRect.top = largeSpacing;
            outRect.bottom = smallSpacing;
        }else {
            outRect.top= smallSpacing;
            outRect.bottom= largeSpacing;

        }
    }


}
