/*
 * Integer codes for kinds of list: 2 for network lists and 3 for local lists.
 */
package com.zenrevik.tskit.open.constants;

public class ListType {
    public ListType() {
    }

    public static final int NET_LIST = 2;
    public static final int LOCAL_LIST = 3;
}
