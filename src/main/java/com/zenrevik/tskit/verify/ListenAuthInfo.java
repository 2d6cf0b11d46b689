package com.zenrevik.tskit.verify;

/**
 * 试听权限信息
 */
public class ListenAuthInfo extends QualityAuthInfo {

}
