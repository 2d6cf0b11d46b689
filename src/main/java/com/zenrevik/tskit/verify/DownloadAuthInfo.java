package com.zenrevik.tskit.verify;

/**
 * 下载权限信息
 */
public class DownloadAuthInfo extends QualityAuthInfo {

}
