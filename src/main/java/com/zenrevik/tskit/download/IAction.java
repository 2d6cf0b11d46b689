/*
 * Generic hook mapping an item and a target object to an item of the same type.
 */
package com.zenrevik.tskit.download;

public interface IAction<T> {

    T apply(T item, Object target);
}
