/*
 * Declares an empty class; it defines no constants or other members.
 */
package com.zenrevik.tskit.http;

public class HttpResultCodeConstants {
}
