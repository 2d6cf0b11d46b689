/*
 * Wraps one CacheMgrImpl behind a shared instance and forwards each call to it while holding this
 * object's monitor, so calls through the same CacheMgr run one at a time.
 */
package com.zenrevik.tskit.cache;

public class CacheMgr {
	private CacheMgrImpl impl;
	private static CacheMgr instance = new CacheMgr();
	public static CacheMgr getInstance() {
		return instance;
	}
	/**
	 * The constructor is public, so another CacheMgr gets its own CacheMgrImpl and its own lock,
	 * and its calls are not serialized with getInstance().
	 */
	public CacheMgr()
	{
		impl = new CacheMgrImpl();
	}
	public synchronized void clear(String category) {
		impl.clear(category);
	}
	public synchronized void put(String category, int expireSeconds, int keepCount, String key, String content) {
		impl.put(category, expireSeconds, keepCount, key, content);
	}
	public synchronized void putBytes(String category, int expireSeconds, int keepCount, String key, byte[] content) {
		impl.putBytes(category, expireSeconds, keepCount, key, content);
	}
	
	public synchronized byte[] get(String category, String key) {
		return impl.get(category, key);
	}
	
	public synchronized boolean contains(String category, String key) {
		return impl.contains(category, key);
	}
	public synchronized void remove(String category, String key) {
		impl.remove(category, key);
	}

}
