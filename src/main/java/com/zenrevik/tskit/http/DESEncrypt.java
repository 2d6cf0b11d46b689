/*
 * Declares an empty class with no fields or methods.
 */
package com.zenrevik.tskit.http;

public class DESEncrypt {
}
