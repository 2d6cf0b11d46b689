/*
 * Serializable permission entry whose numeric fields default to -1 as unset; only priority is
 * exposed, and it drives ordering.
 */
package com.zenrevik.tskit.verify;

import java.io.Serializable;

public class AuthInfo implements Serializable, Comparable {

    private String type;

    private int priority = -1;

    private int limit = -1;

    private double ratio = -1;

    private double price = -1;

    private String sid;

    public int getPriority() {
        return priority;
    }

    /**
     * Returns other minus this, so sorting puts higher priority first: for this 1 and other 3 it
     * gives 2, placing this after.
     */
    public int comparePriority(final AuthInfo otherAuth) {
        return otherAuth.getPriority() - getPriority();
    }

    @Override
    public int compareTo(Object o) {
        return comparePriority((AuthInfo) o);
    }

    @Override
    public String toString() {
        return "{" + type + ":" + priority + ":" + sid + "}";
    }
}
