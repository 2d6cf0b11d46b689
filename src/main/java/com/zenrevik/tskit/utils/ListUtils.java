/*
 * Linear searches over a List driven by an IPredicate, where a null predicate accepts the first
 * element.
 */
package com.zenrevik.tskit.utils;

import com.zenrevik.tskit.download.IPredicate;

import java.util.Iterator;
import java.util.List;

public class ListUtils
{

    public ListUtils()
    {
    }

    /**
     * Returns the zero-based position of the first element the predicate accepts, or -1 for a null
     * or empty list or no match.
     */
    public static <T> int indexOfFirst(List<T> list, IPredicate<T> iPredicate) {
        if(list == null || list.size() == 0)
            return -1;
        int i=0;
        Iterator<T> it=list.iterator();
        while(it.hasNext()){
            T next=it.next();
            if(iPredicate!=null?iPredicate.test(next):true)
            {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns the first accepted element or null; a matching null element cannot be told apart
     * from no match.
     */
    public static <T> T findFirst(List<T> list, IPredicate<T> iPredicate) {
        if(list != null && list.size()!=0)
        {
            Iterator<T> it=list.iterator();
            while(it.hasNext()){
                T next=it.next();
                if(iPredicate!=null?iPredicate.test(next):true)
                    return next;
            }
        }
        return null;
    }
}
