package com.zenrevik.tskit.verify;

/**
 * 校验回调
 */
public interface IVerifyCallback {
}
