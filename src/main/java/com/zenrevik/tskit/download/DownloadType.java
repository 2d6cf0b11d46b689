/*
 * Gives the two download kinds their bit codes, 1 and 2, which DLoadType masks are tested against.
 */
package com.zenrevik.tskit.download;

/** 下载类型 */
public enum DownloadType {

	/** 缓存 */
	CACHE((byte) 1), 
	
	/** 下载 */
	DOWNLOAD((byte) 2);
	
	private final byte code;
	
	private DownloadType(byte code) { 
		this.code = code; 
	}
	
	public byte getCode() { 
		return code; 
	}
}
