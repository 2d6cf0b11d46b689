/*
 * An empty interface with no methods; implementing it adds no behavior.
 */
package cn.zenrevik.tingshucar.ui.fragment;

public interface RootFragmentInterface {
}
