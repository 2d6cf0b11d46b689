/*
 * Validates mainland mobile numbers by regex, and delegates the empty check to the SDK.
 */
package cn.zenrevik.base.util;

import com.zenrevik.tskit.utils.StringUtil;

import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * 中国大陆手机号：11位，1开头，第二位3-9
	 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isMobile(String phone) {
		// Null gives false; matches needs the whole string.
		return phone != null && MOBILE.matcher(phone).matches();
	}

	public static boolean isNotEmpty(String s) {
		return StringUtil.isNotEmpty(s);
	}
}
