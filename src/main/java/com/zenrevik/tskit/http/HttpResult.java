/*
 * Holds the outcome of one HTTP request: status code, success flag, raw body bytes, byte counts,
 * timing and response metadata, plus helpers that decode the body as text.
 */
package com.zenrevik.tskit.http;

import com.zenrevik.tskit.utils.StringCodec;

import java.io.UnsupportedEncodingException;

public class HttpResult {
	public int resultCode = 0;
	public boolean success;
	public byte[] data;
	public long totalBytes;
	public long receivedBytes;

	/**
	 * Both start at construction time, and lastTime begins equal to startTime.
	 */
	public long startTime = System.currentTimeMillis();
	public long lastTime = startTime;
	public long duration = 0;

	public String url = "";
	public String host = "";
	public String contentType = "";
	public String errorMessage = "";
	public String redirectUrl = "";
	public String etag = "";

	public boolean isSuccess() {
		return success;
	}

	public String getBodyText() {
		return decodeBody("UTF-8");
	}

	public String decodeBody(String encoding) {
		// Returns null unless the request succeeded and has a body, and also when decoding throws;
		// getBodyText calls this with UTF-8.
		if (isSuccess() && data != null) {
			StringCodec sc = new StringCodec();
			try {
				return sc.decode(data, encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Throwable e) {
			}
		}
		return null;
	}
}
