package com.zenrevik.tskit.download;

/** 下载状态 */
public enum DownloadState {
	
	/** 等待下载.. */
	WAITING,
	
	/** 准备中.. */
	PREPARING,
	
	/** 下载完成 */
	COMPLETED,
	
	/** 下载中.. */
	DOWNLODING,
	
	/** 下载失败 */
	FAILED,

	/** 暂停 */
	PAUSE,

	/** 已删除 */
	DELET,

	/** 收费资源未购买的章节 */
	NEEDVIP;

}
