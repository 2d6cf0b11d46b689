/*
 * Classifies client log entries by type name and decides whether each may be sent now. Type
 * strings are parsed into LogType or OldLogType by exact enum name, and empty or unknown names
 * give null. getSendPolicy picks a default policy of 1 or 5 per type, then lets the "appconfig"
 * setting under the upper-cased name override it. isSendAllowedOnNetwork matches that policy
 * against the current network type. Last-attempt and last-success timestamps are stored in the
 * ConfMgr "Log" section. The mark methods write them, and daysSinceLastSend and isClientLogDue
 * read them.
 */
package com.zenrevik.tskit.log;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.utils.NetworkStateUtil;

@SuppressLint("DefaultLocale")
public final class LogDef
{
    private LogDef() {
        super();
    }
    
    /**
     * valueOf is case-sensitive, so "AppStart" parses but "appstart" gives null. The exception
     * from an unknown name is caught and becomes null.
     */
    public static LogType parseLogType(final String s) {
        LogType logType = null;
        if (TextUtils.isEmpty(s)) {
            logType = null;
        }
        else {
            try {
                logType = LogType.valueOf(s);
            }
            catch (Exception ex) {
                logType = null;
            }
        }
        return logType;
    }
    
    /**
     * The action runs from just after "|ACT:" to a terminator. For "T|ACT:play|X" it returns
     * "play". The first "|" after the marker wins wherever it is, so ">" and then "}" are used
     * only when no later "|" exists. For example "|ACT:a>b|c" gives "a>b". With no terminator at
     * all the result is null, and "|ACT:|" gives "".
     */
    public static String extractActionName(final String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        final int index = s.indexOf("|ACT:");
        if (index < 0) {
            return null;
        }
        final int length = index + "|ACT:".length();
        int index2 = s.indexOf("|", length);
        if (index2 < 0) {
            index2 = s.indexOf(">", length);
        }
        if (index2 < 0) {
            index2 = s.indexOf("}", length);
        }
        if (index2 < 0) {
            return null;
        }
        return s.substring(length, index2);
    }
    
    /**
     * Names that do not parse, including differently cased ones, return false.
     */
    public static boolean isImmediateLogType(final String s) {
        final LogType logType = parseLogType(s);
        return logType != null && (logType == LogType.AppStart || logType == LogType.ERROR_LOG || logType == LogType.PLAY || logType == LogType.LISTPAGE || logType == LogType.RECOMMPAGE || logType == LogType.RADIO || logType == LogType.CLOUD || logType == LogType.DLMUSIC || logType == LogType.CACHE || logType == LogType.BIGPIC || logType == LogType.SMALLPIC || logType == LogType.LYRIC || logType == LogType.LIST || logType == LogType.SEARCHPAGE || logType == LogType.REGISTER || logType == LogType.LOGIN || logType == LogType.CRASH);
    }
    
    /**
     * s must not be null, because the comparison is called on it. Case is ignored here, unlike
     * parseLogType.
     */
    public static final boolean isErrorLog(final String s) {
        return s.equalsIgnoreCase(LogType.ERROR_LOG.name());
    }
    
    /**
     * With no stored value the default is now, which gives 0. A send 36 hours ago gives 1.5 days,
     * rounded up to 2.
     */
    public static final int daysSinceLastSend() {
        final long now = System.currentTimeMillis();
        final Long longConfig = ConfMgr.getLong("Log", "last_send_clientlog_time", now);
        return (int)Math.ceil((now - longConfig) / 86400000.0);
    }
    
    public static final boolean isImmediateOldLogType(final String s) {
        final OldLogType oldLogType = parseOldLogType(s);
        return oldLogType != null && (oldLogType == OldLogType.TT_ACTIVATE || oldLogType == OldLogType.TT_SENDCACHEINFO || oldLogType == OldLogType.TT_SEND_AUDIOFX_INFO || oldLogType == OldLogType.TTRES_PUSH_ACT || oldLogType == OldLogType.TT_PLAY_MUSIC || oldLogType == OldLogType.TT_NETWORK);
    }
    
    /**
     * The default of 0 makes the log due when no successful send has been stored. Otherwise it is
     * due once 24 hours (86400000 ms) have passed since the last success.
     */
    public static final boolean isClientLogDue() {
        final Long longConfig = ConfMgr.getLong("Log", "last_send_clientlog_suc_time", 0L);
        return System.currentTimeMillis() - longConfig >= 86400000L;
    }
    
    /**
     * Empty input returns 1 without reading config. The config key is upper-cased, but parsing is
     * not, so "crash" parses to null and gets default 1. Its override is still read from key
     * "CRASH".
     */
    public static final long getSendPolicy(final String str) {
        long n = 1L;
        if (TextUtils.isEmpty(str)) {
            return n;
        }
        final LogType logType = parseLogType(str);
        long longValue;
        if (logType != null) {
            switch (logType) {
                default: {
                    longValue = 1L;
                    break;
                }
                case HSY_PLAY:
                case CRASH:
                case ERROR_LOG:
                case AppStart:
                case HSY_SHARE:
                case HSY_LIST_CLICK:
                case SONG_ERRDATA:
                case DECODER_ERRDATA:
                case HSY_BANNER_CLICK:
                case HSY_PAGE:
                case HSY_PAGE_ERR:
                case HSY_PLAY_ERR:
                case DB_UPDATE4:
                case WIFI_SHARE:
                case SET_RINGTONE:
                case DESK_LRC:
                case WO_PAGE_BOTTOM_AD:
                case WO_PAGE_BANNER_AD:
                case WO_PAGE:
                case WO_VERI_S:
                case WO_VERI_F:
                case WO_SUB_S:
                case WO_SUB_F:
                case WO_UNSUB_S:
                case WO_UNSUB_F:
                case WO_PRE_SUB_S:
                case WO_PRE_SUB_F:
                case WO_UNPRE_SUB_S:
                case WO_UNPRE_SUB_F:
                case WO_NATIVE_ERROR:
                case HSY_DLD:
                case HSY_DLMUSIC_ERR:
                case PLAY_MUSIC:
                case RING_DATA:
                case GAME_HALL:
                case WO_UNICOM:
                case TTRES_DOWNLOAD_INFO:
                case P2P_DOWN_FILE: {
                    longValue = 5L;
                    break;
                }
            }
        }
        else {
            longValue = 1L;
        }
        return ConfMgr.getLong("appconfig", str.toUpperCase(), longValue);
    }
    
    /**
     * Old immediate types are sent on any network, before any policy lookup. A policy outside 1 to
     * 5 returns false.
     */
    public static final boolean isSendAllowedOnNetwork(final String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        if (isImmediateOldLogType(s)) {
            return true;
        }
        final long sendPolicy = getSendPolicy(s);
        if (sendPolicy == 1L) {
            return false;
        }
        // policy: 2 = only 2G, 3 = 2G or 3G, 4 = only WIFI, 5 = any network
        final String upperCase = NetworkStateUtil.getNetworkTypeName().toUpperCase();
        if (sendPolicy == 2L) {
            return upperCase.equals("2G");
        }
        if (sendPolicy == 3L) {
            return upperCase.equals("2G") || upperCase.equals("3G");
        }
        if (sendPolicy == 4L) {
            return upperCase.equals("WIFI");
        }
        return sendPolicy == 5L;
    }
    
    /**
     * Read back by daysSinceLastSend.
     */
    public static final void markSendAttempt() {
        ConfMgr.putLong("Log", "last_send_clientlog_time", System.currentTimeMillis(), false);
    }
    
    /**
     * Read back by isClientLogDue.
     */
    public static final void markSendSuccess() {
        ConfMgr.putLong("Log", "last_send_clientlog_suc_time", System.currentTimeMillis(), false);
    }
    
    /**
     * Same rules as parseLogType: case-sensitive exact name, and null for empty or unknown input.
     */
    public static OldLogType parseOldLogType(final String s) {
        OldLogType oldLogType = null;
        if (TextUtils.isEmpty(s)) {
            oldLogType = null;
        }
        else {
            try {
                oldLogType = OldLogType.valueOf(s);
            }
            catch (Exception ex) {
                oldLogType = null;
            }
        }
        return oldLogType;
    }
    
    /**
     * Constant names must match incoming type strings exactly, because parsing uses valueOf.
     * Renaming a constant changes which strings are recognized and which config key getSendPolicy
     * uses.
     */
    public static enum LogType
    {
        RING_DATA, 
        GAME_HALL, 
        HSY_PAGE(), 
        HSY_PAGE_ERR(), 
        HSY_PLAY(), 
        HSY_DLD(), 
        HSY_SHARE(), 
        HSY_PLAY_ERR(), 
        HSY_DLMUSIC_ERR(), 
        SONG_ERRDATA, 
        DECODER_ERRDATA, 
        AppStart, 
        ERROR_LOG, 
        PLAY, 
        LISTPAGE, 
        RECOMMPAGE, 
        RADIO, 
        CLOUD, 
        DLMUSIC, 
        CACHE, 
        PLAY_MUSIC, 
        TTRES_AS_LINK, 
        TTRES_MUSIC_RESOURCE, 
        TTRES_SINGER_PIC_INFO, 
        BIGPIC, 
        TTRES_START_PIC, 
        SMALLPIC, 
        TTRES_LYRIC_INFO, 
        LYRIC, 
        LIST, 
        SEARCHPAGE, 
        TTRES_SKIN_RANKLIST, 
        TTRES_SKIN, 
        CRASH, 
        TTRES_MV_AS_LINK, 
        TTRES_MV_RESOURCE, 
        TTRES_WELCOME_CONFIG, 
        TTRES_DOWNLOAD_INFO, 
        DB_UPDATE4, 
        TTRES_DOWN_FILE, 
        HSY_BANNER_CLICK, 
        HSY_LIST_CLICK, 
        WIFI_SHARE, 
        SET_RINGTONE, 
        DESK_LRC, 
        REGISTER, 
        LOGIN, 
        P2P_DOWN_FILE, 
        WO_UNICOM, 
        WO_PAGE_BOTTOM_AD, 
        WO_PAGE_BANNER_AD, 
        WO_PAGE, 
        WO_VERI_S, 
        WO_VERI_F, 
        WO_SUB_S, 
        WO_SUB_F, 
        WO_UNSUB_S, 
        WO_UNSUB_F, 
        WO_PRE_SUB_S, 
        WO_PRE_SUB_F, 
        WO_UNPRE_SUB_S, 
        WO_UNPRE_SUB_F, 
        WO_NATIVE_ERROR;
        
        private LogType() {
        }
    }
    
    /**
     * Only TT_ACTIVATE, TT_SENDCACHEINFO, TT_SEND_AUDIOFX_INFO, TTRES_PUSH_ACT, TT_PLAY_MUSIC and
     * TT_NETWORK change sending behaviour, through isImmediateOldLogType.
     */
    enum OldLogType
    {
        TT_STARTUP, 
        TT_DOWN_LYRIC, 
        TT_DOWN_PIC, 
        TT_DOWN_BIG_PIC, 
        TT_DOWN_SONGLIST, 
        TT_CLICK_AD, 
        TT_USER_LOGIN, 
        TT_DOWN_MUSIC, 
        TT_SEARCH_MUSIC, 
        TT_SEARCH_LRC, 
        TT_UPDATE, 
        TT_DOWN_SET, 
        TT_CLOSE, 
        TT_SPEECH_SEARCH, 
        TT_GET_SONGURL, 
        TT_MENU_CLICK, 
        TT_RECO_FP, 
        TT_DOWN_USERLIST, 
        TT_ACT_SWITCH_SONG, 
        TT_AUTHORIZATION, 
        TT_CREATE_AZBB_SHORTCUT, 
        TT_ACTIVATE, 
        TT_SENDCACHEINFO, 
        TT_SEND_AUDIOFX_INFO, 
        TTRES_PUSH_ACT, 
        TT_PLAY_MUSIC, 
        TT_NETWORK;
    }
    
    public static class ResourceResult
    {
    }
}
