package com.zenrevik.tskit.download;

/**
 * Single-method interface, so it can be given as a lambda.
 */
public interface IPredicate<T> {
    /**
     * 判定条件
     *
     * @param item 对象
     * @return 符合条件返回true
     */
    boolean test(T item);
}
