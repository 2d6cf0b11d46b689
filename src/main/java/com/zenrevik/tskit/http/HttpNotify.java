/*
 * Implements every IHttpNotify callback as a no-op, so a subclass can override only the ones it
 * needs.
 */
package com.zenrevik.tskit.http;

public class HttpNotify implements IHttpNotify {

	@Override
	public void onFailure(HttpSession session, HttpResult result) {

	}

	@Override
	public void onResponse(HttpSession session, int state, HttpResult result) {

	}

	@Override
	public void onSuccess(HttpSession session, HttpResult result) {

	}

	@Override
	public void onProgress(HttpSession session, int total, int current,
			byte[] buf, int size) {

	}
}
