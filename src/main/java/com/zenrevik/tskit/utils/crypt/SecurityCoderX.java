/*
 * Declares a class with no members declared in its body.
 */
package com.zenrevik.tskit.utils.crypt;

public class SecurityCoderX {
}
