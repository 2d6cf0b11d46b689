/*
 * Marker interface with no members.
 */
package cn.zenrevik.base.view.seekbar;

public interface IndicatorType {
}
