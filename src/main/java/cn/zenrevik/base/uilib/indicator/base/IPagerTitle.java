package cn.zenrevik.base.uilib.indicator.base;

/**
 * A tab title; the container tells it when its page becomes or stops being the current one.
 */
public interface IPagerTitle {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);
}
