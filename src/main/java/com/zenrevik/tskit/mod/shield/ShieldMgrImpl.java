package com.zenrevik.tskit.mod.shield;

/**
 * 屏蔽模块的实现。Nothing in the app asks this module for anything beyond its lifecycle, so init
 * and release hold no work.
 */
public class ShieldMgrImpl implements IShieldMgr {

    @Override
    public void init() {
    }

    @Override
    public void release() {
    }
}
