package com.zenrevik.tskit.download;

/** 下载事件 */
public enum DownloadEvent {
	
	/** 下载状态改变 */
	STATE_CHANGED,
	
	/** 下载进度 */
	PROGRESS_REPORT, 
	
	/** 下载文件总长度 */
	FILELENGTH_REPORT,
	
	/** 下载出错 */
	ERROR
}
