package com.zenrevik.tskit.open.param;

/**
 * 描述：Http请求参数
 */
public interface IHttpParam {

}
