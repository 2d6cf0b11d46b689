/*
 * Declares a class with no members declared in its body.
 */
package com.zenrevik.tskit.utils.skip;

public class SPValue {
}
