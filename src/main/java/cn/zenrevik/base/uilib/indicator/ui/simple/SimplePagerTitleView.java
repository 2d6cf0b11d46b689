package cn.zenrevik.base.uilib.indicator.ui.simple;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import cn.zenrevik.base.uilib.indicator.base.IPagerTitle;

/**
 * Tab title text that switches between a normal and a selected text colour.
 */
public class SimplePagerTitleView extends TextView implements IPagerTitle {

    private int normalColor;
    private int selectedColor;

    public SimplePagerTitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine();
    }

    @Override
    public void onSelected(int index, int totalCount) {
        setTextColor(selectedColor);
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        setTextColor(normalColor);
    }

    /**
     * @param colorRes a colour resource id, not a colour value
     */
    public void setNormalColor(int colorRes) {
        normalColor = getResources().getColor(colorRes);
        setTextColor(normalColor);
    }

    /**
     * @param colorRes a colour resource id, not a colour value
     */
    public void setSelectedColor(int colorRes) {
        selectedColor = getResources().getColor(colorRes);
    }
}
