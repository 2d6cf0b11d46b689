package cn.zenrevik.base.uilib.indicator.base;

/**
 * The mark drawn under the titles; an implementation that is a View is laid over the title row.
 */
public interface IPagerIndicator {
}
