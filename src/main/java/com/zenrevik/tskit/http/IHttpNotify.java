/*
 * Callbacks an HTTP session reports to: progress chunks, response state, success and failure.
 */
package com.zenrevik.tskit.http;

public interface IHttpNotify {
	void onProgress(HttpSession session, int total, int current, byte[] buf,
			int size);

	void onResponse(HttpSession session, int state, HttpResult result);

	void onSuccess(HttpSession session, HttpResult result);

	void onFailure(HttpSession session, HttpResult result);

}
