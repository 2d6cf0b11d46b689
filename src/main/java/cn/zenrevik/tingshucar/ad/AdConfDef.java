/*
 * Declares an empty configuration class with no fields or methods.
 */
package cn.zenrevik.tingshucar.ad;

public class AdConfDef {
}
