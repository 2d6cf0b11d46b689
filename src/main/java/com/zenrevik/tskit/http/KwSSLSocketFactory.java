/*
 * Builds an SSLSocketFactory from an SSLContext that is initialised with null key and trust
 * managers and a fresh SecureRandom. With null managers, the platform's default key material and
 * certificate validation apply.
 */
package com.zenrevik.tskit.http;

import com.zenrevik.tskit.log.LogMgr;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * 初始化 https socket factory
 */
public class KwSSLSocketFactory {

	private static final String TAG = "KwSSLSocketFactory";
	public static SSLSocketFactory createSslSocketFactory() {

		try {
			SSLContext sslContext = SSLContext.getInstance("SSL");
			// 使用系统默认的证书校验
			sslContext.init(null, null, new SecureRandom());
			return sslContext.getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			LogMgr.logError(TAG, "算法错误: " + e);
		} catch (KeyManagementException e) {
			LogMgr.logError(TAG, "算法init错误: " + e);
		}
		// Returns null if the "SSL" protocol is unavailable or init fails, so callers must check
		// for null.
		return null;
	}
}
