/*
 * Has no members, so it holds no state or behavior.
 */
package com.zenrevik.tskit.verify;

public class QualityUtils {
}
