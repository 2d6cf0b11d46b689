/*
 * An empty Serializable base that lets the result beans share one common supertype.
 */
package com.zenrevik.tskit.open.bean;

import java.io.Serializable;

public class ExtraBean implements Serializable {
}
