/*
 * Declares an empty class and an empty nested Listener interface, with no behavior.
 */
package com.zenrevik.tskit.utils;

public final class KwTrigger
{
    public static interface Listener
    {
    }

    public KwTrigger()
    {
    }
}
