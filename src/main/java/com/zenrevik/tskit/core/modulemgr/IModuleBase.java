package com.zenrevik.tskit.core.modulemgr;

/**
 * 该文件的功能是:<br>
 * 1. 所有模块的基类<br>
 * 2. 模块初始化与反初始化定义
 */
public interface IModuleBase {

    /**
     * 初始化
     */
    void init();

    /**
     * 反初始化
     */
    void release();

}
