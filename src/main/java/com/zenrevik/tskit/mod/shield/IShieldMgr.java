package com.zenrevik.tskit.mod.shield;

import com.zenrevik.tskit.core.modulemgr.IModuleBase;

/**
 * 屏蔽模块，由ModMgr创建并管理其初始化与反初始化
 */
public interface IShieldMgr extends IModuleBase {
}
