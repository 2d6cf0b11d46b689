/*
 * Declares an interface that has no methods of its own.
 */
package com.zenrevik.tskit.utils.skip;

public interface ISkipTimeControl {
}
