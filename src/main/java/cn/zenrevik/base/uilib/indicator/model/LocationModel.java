/*
 * Mutable holder for an item's outer bounds and inner content bounds as pixel edges. Width, height
 * and centers come from the outer edges only, and centers use integer division: left 10, right 15
 * gives 12.
 */
package cn.zenrevik.base.uilib.indicator.model;

public class LocationModel {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public int contentLeft;
    public int contentTop;
    public int contentRight;
    public int contentBottom;

    public int getWidth() {
        return (right - left);
    }

    public int getHeight() {
        return (bottom - top);
    }

    public int getContentWidth() {
        return (contentRight - contentLeft);
    }

    public int getContentHeight() {
        return (contentBottom - contentTop);
    }

    public int horizontalCenter() {
        return left + getWidth() / 2;
    }

    public int verticalCenter() {
        return top + getHeight() / 2;
    }
}
