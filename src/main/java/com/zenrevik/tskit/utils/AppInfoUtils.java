/*
 * Reads another installed package's signing certificates through the PackageManager and turns the
 * first one into a lowercase hex digest. getPackageSignatureHash chains getPackageSignatures into
 * hashSignature and yields null when no signature is found.
 */
package com.zenrevik.tskit.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 应用信息
 *
 */

public class AppInfoUtils {
	/**
	 * 获取指定包的签名Hash
	 * 
	 * @param ctx
	 * @param pkgName
	 * @param algorithm
	 *            摘要算法，如 SHA1、MD5
	 * @return 签名Hash，无签名时返回null
	 */
	public static String getPackageSignatureHash(Context ctx, String pkgName, String algorithm) {
		Signature[] signature = getPackageSignatures(ctx, pkgName);
		// Only the first certificate is hashed, so any further signers do not affect the result.
		if (signature != null && signature.length > 0)
			return hashSignature(signature[0], algorithm);
		return null;
	}
	
	public static String hashSignature(Signature signature, String algorithm) {
		// 签名数据
		byte[] publicKey = signature.toByteArray();
		// Returned unchanged when the digest algorithm is unknown, so callers get this marker text
		// rather than null.
		String result = "error!";

		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance(algorithm);
			if (messageDigest != null) {
				byte[] hex = messageDigest.digest(publicKey);

				StringBuilder sb = new StringBuilder();
				for (byte b : hex) {
					// OR-ing 0x100 forces three hex digits so a leading zero survives: byte 0x0A
					// gives "10a", and substring(1, 3) keeps "0a".
					sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
				}

				result = sb.toString();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 获取签名信息
	 * @param ctx
	 * @param pkgName
	 * @return
	 */
	public static Signature[] getPackageSignatures(Context ctx, String pkgName) {
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			// A package that is not installed ends in the catch and yields null.
			return packageInfo.signatures;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
}
