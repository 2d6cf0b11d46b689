/*
 * Declares an empty configuration class with no fields or methods.
 */
package com.zenrevik.tskit.config;

public class ConfDef {

}
