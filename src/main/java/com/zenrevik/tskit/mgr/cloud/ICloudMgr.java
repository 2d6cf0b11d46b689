/*
 * Empty interface implemented by CloudMgr; it declares no methods.
 */
package com.zenrevik.tskit.mgr.cloud;

public interface ICloudMgr {
}
