/*
 * Maps download kinds to bit masks and decodes stored ints back to kinds.
 */
package com.zenrevik.tskit.download;

/**
 * 下载类别（缓存、下载或者既缓存又下载）
 */
public enum DLoadType {
	
	/**
	 * 仅缓存
	 */
	Cache(1),
	/**
	 * 下载
	 */
	Download(2),
	/**
	 * 既缓存又下载
	 */
	CAndD(3);
	
	private int value;
	
	private DLoadType(int value) {
		this.value = value;
	}
	
	public static DLoadType fromValue(int value) {
		if (value == 1) {
			return Cache;
		} else if (value == 2) {
			return Download;
		} else if (value == 3) {
			return CAndD;
		}
		// Unknown values fall back to Download.
		return Download;
	}
	
	public long getValue() {
		return value;
	}
	
	public boolean includes(DownloadType type) {
		byte code = type.getCode();
		// This is a bit test: CAndD includes DOWNLOAD because 3 & 2 == 2, while Cache does not
		// because 1 & 2 == 0.
		return (value & code) == code;
	}
	
}
