/*
 * Lists the message receiver categories, one constant per observer kind; the first constant sits
 * at ordinal 0 as a reserved slot, so real categories start at 1.
 */
package com.zenrevik.tskit.core.messagemgr;

/**
 * 描述：消息接受者标记
 */

public enum MessageID {

    OBSERVER_ID_RESERVE,       // 0  保留值

    OBSERVER_APP,              // 1  APP相关
    OBSERVER_PLAYCONTROL,
    OBSERVER_WEB_JS_CALLBACK,
    OBSERVER_CONF,
    OBSERVER_LOGSENDER,
    OBSERVER_USERINFO,
    OBSERVER_LIST,
    OBSERVER_PAY,
    OBSERVER_PAYSUCCESS,
    OBSERVER_GETBOUGHTCHAPTERS,
    OBSERVER_PLAYER,
    OBSERVER_TS_DOWNLOAD,
    OBSERVER_PLAYLIST,
    OBSERVER_TINGSHUCONTROL,
    OBSERVER_SUBSCRIBE,


    OBSERVER_AUDIOAD_ICON,     // 音频广告icon
}
