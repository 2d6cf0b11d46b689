/*
 * Mutable flag holder whose public field is read and written directly.
 */
package com.zenrevik.tskit.open.param;

public class RequestStrategy {
    /**
     * 当前请求是否在子线程中执行
     */
    public boolean requestIsBackground = true;
}
