package com.zenrevik.tskit.core.messagemgr;

/**
 * 该文件的功能是:<br>
 * 1. 所有观察者的接口最顶层接口<br>
 * 2. 仅用于识别所有消息类型都是观察者<br>
 */
public interface IObserverBase {
}
