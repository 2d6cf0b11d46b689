package cn.zenrevik.base.util.loadview;

import android.content.Context;
import android.util.AttributeSet;

import cn.zenrevik.base.uilib.LoadingView;

/**
 * The LoadingView under the name the play screens use.
 */
public class LoadView extends LoadingView {

    public LoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
