package com.zenrevik.tskit.open;

/**
 * Description:各類Listener集合接口
 */
public interface KwApiListener {

}
