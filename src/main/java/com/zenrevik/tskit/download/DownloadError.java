package com.zenrevik.tskit.download;

/** 下载错误标示 */
public enum DownloadError {
	/** 网络不可用 */
	NETWORK_DISCONNECTED,
	/** 文件大小未知 */
	UNKOWN_FILE_LENGTH,
	/** 数据流错误 */
	PROTOCOL_ERROR,
	/** 获取URL地址失败 */
	URL_GET_ERROR,
	/** URL地址解析失败 */
	URL_PARSE_ERROR,
	/** 打开网络连接失败 */
	OPEN_CONNECTION_ERROR,
	/** 读取网络数据失败 */
	DOWNLOAD_WEB_ERROR,
	/** 写文件失败 */
	FILE_IO_ERROR,
	/** 打开文件失败 */
	DOWNLOAD_IO_ERROR,
	/** 获取网络流失败 */
	GET_NETSTREAM_ERROR,
	/** 找不到文件 */
	FILE_NOT_FOUND,
	/** 参数错误 */
	PARAM_ERROR,
	/** 磁盘空间不足 */
	NOT_ENOUGH_SPACE,
	/** 网络404错误 */
	NET_ERROR_404,
	/** 达到下载上限 */
	LIMITED,


}
