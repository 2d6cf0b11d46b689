/*
 * Gathers the app's shared constants in one static class: string keys for saved preferences and
 * analytics events, Chinese text shown to the user, integer codes for navigation, loading and
 * format states, and a few mutable static fields that act as process-wide state. Fields declared
 * without final, such as FLITER_EXPIRE_TIME, VIP_TIMESTAMP, RID, IP_AUTHORIZED, SLEEP_MODE and the
 * filter fields, can be reassigned by any caller, and every reader then sees the new value until
 * the process ends. The one method, getSourceById, turns the main-screen jump codes and two entry
 * ids into source labels.
 */
package com.zenrevik.tskit.open.constants;

import java.util.HashSet;

/**
 * Has only static members, so callers use it without making an instance; each integer code is only
 * meaningful inside its own group, since values such as 1 are reused across groups.
 */
public class Constants {
    /**
     * Not final, so code elsewhere may overwrite it at runtime; the identifier is referenced by
     * its exact spelling, so a rename must update every caller.
     */
    public static long FLITER_EXPIRE_TIME = 576000L;
    public static final String ERRORMASSAGE = "纠错信息";
    public static final String OPEN_DIALOG = "打开设置窗口";
    // 获取快捷方式图片
    public static final String GET_SHORTCUT_IMG_DATE = "get_shortcut_img_date";
    // 快捷方式Activity到MainFrame 类别ID
    public static final String SHORTCUT_BOOK = "shortcut_book";
    // 创建快捷方式
    public static final String CREATED_SHORCUT = "created_shortcut";
    // 拓展常量
    public static String SURVEY_TITLE_UMKEY = "Survey_Name";
    /**
     * These keys are not final, so they can be replaced at runtime, and code that reads one sees
     * whatever value was last assigned.
     */
    public static String OPEN_DETAIL = "open_detail";
    public static String SUCCESS = "success";
    public static String PUSH_MESSAGE = "push_message";
    public static String PUSH_TIME = "push_time";
    public static String UPDATE_TIME = "update_time";

    public static final String PUSH_FAIL = "推送失败";
    /**
     * The name says success but the value is "pop_msg"; callers match on the string value, so that
     * value is what counts.
     */
    public static final String PUSH_SUCCESS = "pop_msg";
    public static final String PUSH_OPEN_MSG = "open_msg";
    public static final String PUSH_NO_CHOOSE = "取消推送";
    public static final String PUSH_CHOOSE = "选择推送";
    public static final String START_TIME_SETTING_EVENT = "StartTimeSettingEvent";// 设置跳过广告片段事件
    public static final String SETTED_START_TIME = "成功设置跳过广告片长";// 设置跳过广告片段事件Key
    public static final String SETTED_END_TIME = "成功设置跳过广告片尾片长";// 设置跳过广告片段事件Key

    public static final String PUSH_EXP_UPDATE = "exp_update";
    public static final String PUSH_EXP_POPUP = "exp_popup";
    public static final String PUSH_EXP_SLEEP = "exp_sleep";
    public static final String PUSH_EXP_UNKNOWN = "exp_unknown";

    public final static String RADIO_HISTORY_TITLE = "最近收听";
    public final static String RADIO_FAVORITE_TITLE = "我的收藏";
    /**
     * The value 1003 lies among the 1000 and 1004 entry ids, and getSourceById has no case for it,
     * so passing it there yields "other".
     */
    public final static int RADIO_APPOINTMENT = 1003;

    public final static String AUTHOR = "作者：";
    public final static String BOFANG = "播放：";
    public final static String RENQI = "人气：";
    public final static String SHANGCHUAN = "上传：";
    public final static String JI = "集";
    public final static String FEN = "分";
    public final static String GONE = "共";
    public final static String GE = "个";
    public final static String SHOU = "首";
    public final static String JISHU = "集数：";
    public final static String BOOKSTATE = "状态：";
    /**
     * Starts with two full-width spaces, which indent the label when it is shown in Chinese text.
     */
    public final static String JIANJIE = "　　简介：";
    public final static String ZHUBO = "主播：";
    public final static String UNKNWON_BOOK = "无名";
    public final static String UNKNWON_ARTIST = "佚名";
    public static final int SPACE_LIMIT = 15;// 空间使用率上限
    public static final int AVIALABLE_MIN_SPACE = 10;// 可用空间下限--单位：M
    public static final String DOWNLOAD = "Download";
    public static long VIP_TIMESTAMP = 0;// 是否为vip，0为否
    /**
     * Mutable and shared, so it only holds the last value assigned anywhere in the process.
     */
    public static int RID = 0;// 本次播放的bookRid
    public static final String SEARCH = "HotSearch";
    public static final String SEARCHRESULT = "SearchResult";
    public static final String DISCLAIMER_TITLE = "免责声明";
    public static final String RIGHT_NOTICE = "权利通知";
    public static final String RIGHT_REBAL = "反通知";
    public static final String USE_PROTOCOL = "使用协议";

    public static final String TITLEERROR = "title_error";
    public static final String OTHERQUESTION = "other";
    public static final String NOCHOOSESEND = "no_choose";
    /**
     * The value 1 is also used by BUNDLE_APP, TYPE_CACHE and CHAPTER_LOAD, so code must know which
     * group a 1 belongs to before reading it as a push-message book.
     */
    public static final int PUSH_MSG_BOOK = 1;
    public static final int SDK_MSG_BOOK = 18;

    public final static int NOVEL_FROM_ID = 1004;

    // 主Activity的跳转类型
    public static final int BUNDLE_APP = 1;
    /**
     * Codes 1 to 9 in this group match the literal case labels in getSourceById; because the
     * switch uses literals and not these names, renumbering a constant here does not change what
     * the method returns, and a new code without its own case maps to "other".
     */
    public static final int LAUCHER = 2;
    public static final int CATEGORY_FOCUS = 3;
    public static final int BOOK_PLAYLIST = 4;
    public static final int NEW_BOOK = 5;
    public static final int CATEGORY_ADV_TEXT = 6;
    public static final int BOOK_MENU = 7;
    public static final int NOVEL_CATEGORY = 8;
    public static final int BOOK_PLAYLIST_POSITION = 9;

    /**
     * A charset name in the form that Java's String and stream APIs accept.
     */
    public static final String ENCODING = "UTF-8";
    public static final String KEY = "<REQUEST_KEY>";

    public static final int TYPE_CACHE = 1;
    public static final int TYPE_NETWORK = 2;

    // 章节状态
    public static final int CHAPTER_NOR = 0;
    public static final int CHAPTER_LOAD = 1;
    public static final int CHAPTER_FINISH = 2;

    public static final String CATEGORY = "Category";
    public static final String DOWNLOAD_EVENTID = "DownloadSrc";
    public static final String SEARCH_RESULT_EVENTID = "SearchResultSort";

    public static final String DOWNLOAD_TITLE = "我的下载";
    public static final String DOWNLOAD_DOING_TITLE = "正在下载";
    public static final String FAVORITE_TITLE = "我的订阅";
    public static final String HISTORY_TITLE = "播放历史";
    public static final String APPOINTMENT_TITLE = "我的预约";
    public static final String HOT_PLAY = "附近热播";

    // 播放来源
    public static final String PL_SRC_CANCEL_FAVLIST = "取消订阅";
    public static final String PL_SRC_CATEGORY = "分类";
    public static final String PL_SRC_CURPLAY = "播放页";
    public static final String PL_SRC_FAVLIST = "订阅";
    public static final String PL_SRC_HISTORY = "历史";
    public static final String PL_SRC_HOME_EXP_BOOKMENU = "听单更多";
    public static final String PL_SRC_HOME_EXP_BOOKMENU_ITEM = "听单分类书籍";
    public static final String PL_SRC_HOME_EXP_CAT = "首页子分类";
    public static final String PL_SRC_HOME_EXP_FOCUS_IMG = "首页焦点图";
    public static final String PL_SRC_HOME_EXP_ITEM = "首页书籍";
    public static final String PL_SRC_HOME_EXP_NEWBOOK = "新书上架更多";
    public static final String PL_SRC_HOME_EXP_NEWBOOK_CAT = "新书上架子分类";
    public static final String PL_SRC_HOME_EXP_NEWBOOK_ITEM = "新书上架分类书籍";
    public static final String PL_SRC_HOME_EXP_RECOMMEND = "编辑推选更多";
    public static final String PL_SRC_HOME_EXP_TAG = "首页标签";
    public static final String PL_SRC_HOME_HEADER_CAT = "首页分类";
    public static final String PL_SRC_HOME_REC = "精选首页";
    public static final String PL_SRC_LOCAL = "本地";
    public static final String PL_SRC_MINE = "我的";
    public static final String PL_SRC_MUSIC_HOME_REC = "音乐首页";
    public static final String PL_SRC_NOVEL_HOME_REC = "小说首页";
    public static final String PL_SRC_PLAYLIST = "播放列表";
    public static final String PL_SRC_PUSH = "推送";
    public static final String PL_SRC_RADIO = "广播";
    public static final String PL_SRC_RADIO_HOME = "广播首页";
    public static final String PL_SRC_RADIO_SECOND = "广播二级页面";
    public static final String PL_SRC_RELATE = "相关";
    public static final String PL_SRC_SDK = "单行本导入";
    public static final String PL_SRC_SEARCH = "搜索";
    public static final String PL_SRC_WELCOME = "欢迎页面";

    public static final int SA_APPOINTMENT = 2305;
    public static final int SA_ACTIVE = 2306;
    public static final int SA_RANK = 2307;
    public static final int SA_MSG_APPOINTMENT = 2337;

    /**
     * The event names on the right are the literal strings sent, so renaming a value splits the
     * event data into two names.
     */
    public static final String UMENGEVENT_LIST_FAIL = "Request_List"; // 列表请求就败
    public static final String UMENGEVENT_ANTI_FAIL = "Request_Anti"; // 反盗链失败
    public static final String UMENGEVENT_HOST_TEST = "CurPosition_Duration"; // 盗链实验名称
    public static final String UMENGEVENT_PLAY = "Play";// 播放
    public static final String UMENGEVENT_DOWNLOAD = "Download";// 下载
    public static final String UMENGEVENT_SA_DOWNLOAD = "SADownload";
    public static final String UMENGEVENT_APP_DOWNLOAD = "AppDownload";// app下载

    public static final String UMENGEVENT_HEADSET_COUNT = "HeadsetCount";// 耳机
    public static final String UMENGEVENT_PLAY_LOCAL_COUNT = "PlayLocalCount";
    public static final String ImageLoader_Cache_Path = "/Android/data/cn.zenrevik.tingshu/cache/uil-images";

    public static final String HAS_KOUBO = "has_koubo";// 已存在扣波记录

    /**
     * Preference values are the stored keys, so changing a value leaves earlier saved settings
     * under the old key, where they are no longer read; not all keys share the sp_ prefix, for
     * example "save_dir".
     */
    public static final String SP_AUTO_NEXT_PLAY = "sp_auto_next_play";// 自动连续播放
    public static final String SP_NIGHT_MODEL = "sp_night_model";// 夜间模式
    public static final String SP_SHOW_GUIDE = "sp_show_guide";// 是否显示引导页面
    public static final String SP_SCREEN_LOCK = "sp_screen_lock";// 屏幕锁
    public static final String SP_HEADPHONE_OUT_PAUSE = "sp_headphone_pause"; // 拔出耳机时候，停止播放
    public static final String SP_BUBBLE_SERVICE_CONTROL = "sp_buble_control"; // 悬浮时候播放service开关
    public static final String SP_BUBBLE_Y = "sp_bubble_y"; // 悬浮球最后移动到位置
    public static final String SP_BUBBLE_X = "sp_bubble_x"; // 悬浮球最后移动到位置
    public static final String SP_HEADPHONE_CONTROL = "sp_headphone_control"; // 控制播放
    public static final String SP_PUSH_UM_CONTROL = "sp_push_message_control"; // 控制播放的推送
    public static final String SP_PUSH_SERVICE_CONTROL = "sp_push_service_control"; // 控制播放
    public static final String SP_USER_DOWNLOAD_PATH = "save_dir"; // 下载路径
    public static final String SP_DELETE_DOWNLOAD_WITH_FILE = "sp_del_download_with_file";// 删除下载时更新下载数据库
    public static final String SP_SUPPORT_FORMAT = "sp_support_format"; // 支持歌曲格式
    public static final String SP_SUPPORT_BITRATE = "sp_support_bitrate"; // 支持歌曲码率
    public static final String SP_SUPPORT_MEDIA = "sp_support_media"; // 支持播放类型
    public static final String SP_IP_AUTHORIZED = "sp_ip_authorized"; // 网络连接被劫持
    public static final String SP_IP_CLIENT_IP = "sp_ip_client_ip"; // 网络连接被劫持
    public static final String SP_IP_DOMAIN = "sp_ip_domain"; // 网络连接被劫持
    public static final String SP_LATEST_UPDATE_TIME = "sp_latest_update_time"; // 最新更新时间
    public static final String SP_HAS_POST_PHONENUM = "sp_has_post_phonenum"; // 已经上传手机号码
    public static final String SP_UMENG_POST_PHONENUM = "sp_umeng_post_phonenum"; // 手机号码来之友盟
    public static final String SP_HAS_SHOW_EARPHONE = "has_show_earphone_new"; // 有线耳机提示框是否显示过
    public static final String SOUNDPOOR = "sound_poor";
    public static final String VOICESMALL = "voice_small";
    public static final String CAT_SAVE_TIME = "cat_save_time";

    // 支持的音频格式
    public static final int SUPPORT_AAC = 0x08000001;
    public static final int SUPPORT_MP3 = 0x08000002;
    public static final int SUPPORT_WMA = 0x08000003;
    public static final int SUPPORT_NONE = 0x08000004;

    /**
     * The launcher broadcast action for adding a home-screen shortcut; the "duplicate" extra below
     * tells the launcher whether a second copy may be made.
     */
    public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    public static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";
    /**
     * Starts as true, and the two strings below start empty and not null, so string methods can be
     * called on them before anything is assigned.
     */
    public static boolean IP_AUTHORIZED = true;
    public static String IP_CLIENT_IP = "";
    public static String IP_DOMAIN = "";

    /**
     * Each push setting has two keys, a lower-case one and an upper-case one; the defaults below
     * are used as plain fields and are not final, so they can be changed at runtime.
     */
    public static String PUSH_IP_KEY = "push_ip_key";
    public static String PUSH_IP_UMENG_KEY = "PUSH_SERVER_IP";

    public static String PUSH_PORT_KEY = "push_port_key";
    public static String PUSH_PORT_UMENG_KEY = "PUSH_SERVER_PORT";
    public static String DEFAULT_PUSH_SERVER_IP = "203.0.113.39";
    public static int DEFAULT_PUSH_SERVER_PORT = 32578;// 默认端口
    public static final String UEMNG_ALBUM_PALYER = "album_player";
    public static final String UMENG_PLAYLIST = "playerlist";

    public static final String UMENG_ALBUM_CUR = "album_cur";

    /**
     * The product is computed in int arithmetic and then widened to long: 6*60*60*1000 =
     * 21,600,000, well under the int limit of 2,147,483,647. A span of 25 days (2,160,000,000 ms)
     * would overflow before widening unless one factor is a long literal.
     */
    public static final long SIX_HOURS_MILLS = 6 * 60 * 60 * 1000;
    public static final long THREE_HOURS_MILLS = 3 * 60 * 60 * 1000;
    public static final String SURVEY_URL_DEFAULT = "http://www.sojump.com/jq/3689763.aspx";//调查问卷默认链接
    /**
     * The send types are strings "0" to "5", not ints, so callers compare them with equals.
     */
    public static final String SEND_TYPE_REGISTER = "0";
    public static final String SEND_TYPE_RESET = "1";
    public static final String SEND_TYPE_BIND = "2";
    public static final String SEND_TYPE_UNBIND = "3";
    public static final String SEND_TYPE_MOBILE_LOGIN = "4";
    public static final String SEND_TYPE_RESET_PWD = "5";
    /**
     * LOADING states reuse the hex values of SUPPORT_AAC, SUPPORT_MP3 and SUPPORT_WMA.
     */
    public static final int LIST_NULL = 0x08000001;// LOADING状态 NULL
    public static final int LIST_NONE = 0x08000002;// LOADING状态 NONE
    public static final int LIST_NEW = 0x08000003;// LOADING状态 NEW
    /**
     * MAIN_CAT_ID and HOME_FROM_ID are both 1000, so either one passed to getSourceById returns
     * the focus-image label for the main page.
     */
    public static final int MUCSIC_CAT_ID = 100;// 音乐分类id
    public static final int NOVEL_CAT_ID = 4;// 小说分类id
    public static final int MAIN_CAT_ID = 1000;// 听书首页的分类id
    public static final String CLICK_VOL_BTN_EVENT = "ClickVolBtnEvent";//点击声音按钮
    public static final String NO_DETAIL_SUMMARY_TIP = "详情简介：暂无";
    public static final String DEFAULT_USER_NAME="酷我畅听网友";
    public static final int HOME_FROM_ID = 1000;

    // 分享回调参数
    public static String SHARE_CALLBACK_LIMIT_URL = "http://share.example/book/NewShare.html?id=";
    public static String SHARE_CALLBACK_PAGE_URL = "http://share.example/book/share.html?id=";
    public static String SHARE_MENU_CALLBACK_PAGE_URL = "http://share.example/book/share_menu.html?id=";
    // 分享成功
    public static String SHARE_SUCCESS = "分享成功";
    // 分享失败
    public static String SHARE_FAILED = "分享失败";
    // 取消分享
    public static String SHARE_CANCEL = "分享取消";
    public static String SHARE_LIMIT = "请分享后下载";

    public static final String FLOW_FUNC_SWITCH = "FlowFuncSwitch";// 流量浮窗开关
    public static final String FLOW_SUB_SWITCH="FlowSubSwitch";// 流量开关
    // 版本相关标记
    public static String SP_VERSION_WELCOMOE = "sp_welcome";
    public static String SP_VERSION_GUIDE = "sp_guide_v";
    public static String INTRO_FAV = "intro_fav";
    public static String NEW_FUNCTION = "new_function";
    public static String APP_VERSION = "app_version";
    // 上次检测更新的时间
    public static String LAST_CHECK_UPDATE_TIME = "last_check_update_time";
    // 上次更新的版本
    public static String LAST_UPDATE_VERSION = "last_update_version";
    // 专辑详情界面是否已经展示过流量悬浮窗
    public static String RADIO_FLOW_DIALOG_SHOW = "radio_flow_dialog_show";
    // 距离上次展示流量悬浮窗已经过去多久时间
    public static String RADIO_FLOW_DIALOG_TIME = "radio_flow_dialog_time";
    // 下载App是否已经展示过流量悬浮窗
    public static String DOWNAPP_FLOW_DIALOG_SHOW = "downapp_flow_dialog_show";
    // 距离上次展示流量悬浮窗已经过去多久时间
    public static String DOWNAPP_FLOW_DIALOG_TIME = "downapp_flow_dialog_time";
    /**
     * Welcome-message codes are 2, 3, 4, 6, 7 and 8; 5 is not used in this group.
     */
    public static final int WELCOME_MSG_BOOK = 2;// 开机听书-专辑
    public static final int WELCOME_MSG_AD = 3;// 开机听书-广告
    public static final int WELCOME_MSG_INNERLINK = 4;// 开机听书-内嵌H5
    public static final int WELCOME_MSG_RADIO = 6;// 开机听书-单条电台
    public static final int WELCOME_MSG_RADIO_LIST = 7;// 开机听书-多条电台
    public static final int WELCOME_AD4 = 8;// 开机听书（4kwts）;

    /**
     * Both start at -1 each time the process starts; SP_START_MINS has no initializer, so unlike
     * the other string keys it stays null until something assigns it.
     */
    public static int SLEEP_MODE = -1;
    public static int SLEEP_CUSTOM_MINS = -1;
    public static String SP_START_MINS;

    /**
     * A single shared mutable set; FILTER_BOOKTEXT starts as an empty array and not null, so a
     * loop over it runs zero times, and HAS_FILTER starts false.
     */
    public static HashSet<Integer> FILTER_BOOKS = new HashSet<Integer>();
    public static String[] FILTER_BOOKTEXT = new String[0];
    public static boolean HAS_FILTER = false;

    public static String TIP_NO_SDCARD_PLAY = "抱歉，酷我畅听无法正常播放，请检查您的SD卡。";

    public static String TIP_NO_SDCARD_DOWNLOAD = "抱歉，酷我畅听无法正常下载，请检查您的SD卡。";
    public static String TIP_NO_SDCARD_INIT = "抱歉，酷我畅听无法正常启动，请检查您的SD卡。";

    public static String TIP_NO_NETWORD = "还没有联网呢，先听听下载作品吧";
    public static String TIP_CHECK_NETWORK = "网络似乎有点问题，请检查数据连接或wifi设置。";

    public static String TIP_NO_SPACE = "您的剩余空间不足，请清理后再试";
    public static String TIP_NOT_SUPPORT = "非常抱歉, 酷我畅听暂不支持在您的设备上播放";
    public static String TIP_TIMEOUT = "网络不通, 请稍后再试";

    public static String TIP_START_DOWNLOAD = " 开始下载";
    public static String TIP_FINISH_DOWNLOAD = " 下载完成";
    public static String TIP_NO_LOAD_FILE = "下载文件已被删除, 重新开始下载";
    public static String TIP_PLAYED_CHAPTER = "播放到";

    /**
     * Time text in minutes:seconds form, shown before any position is known.
     */
    public static String TIP_INIT_TIME = "00:00";
    public static String TIP_PLAYING_FIRST = "当前歌曲已是列表第一首";
    public static String TIP_PLAYING_END = "当前歌曲已是列表最后一首";
    public static String TIP_PLAYING_NONE = "请选择您要播放的内容";

    public static String TIP_CLEAR_HISTORY = "清空搜索记录";
    public static String TIP_SEARCH_NONETWORK = "没有联网, 暂时不能使用喔~";
    public static String TIP_SEARCH_TIP = "请输入作品或艺术家";

    public static String TIP_NO_SDCARD = "未安装SD卡";

    // 定时
    public static String TIP_CUSTOM_TIME_ILLEGAL_0 = "睡眠时间需大于1分钟";
    public static String TIP_CUSTOM_TIME_ILLEGAL_24 = "睡眠时间需小于24小时";
    /**
     * Used as a prefix and a suffix around a minute count, giving a sentence of the form
     * "<prefix>N<suffix>".
     */
    public static String TIP_CANCEL_SLEEP_BEFORE = "酷我畅听将于";
    public static String TIP_CANCEL_SLEEP_END = "分钟后退出";
    public static String TIP_NIGHT_MODEL = "夜间模式";
    public static String TIP_DAY_MODEL = "日间模式";
    public static String TIP_NO_SUMMARY = "简介详情：暂无~";
    public static String TIP_NOTICE_NET = "请注意您的流量哦~";
    public static String TIP_FOLDER_EXISTS = "此文件夹已存在，命名失败!";
    public static String TIP_CHOSE_FOLDER = "请选择存放的文件夹!";
    public static String TIP_FOLDERNAME_NO_SPACE = "请选择存放的文件夹!";
    public static String TIP_INPUT_FOLDERNAME = "请输入文件夹名称!";
    public static String TIP_CANCEL_SLEEP = "您已取消睡眠设定";

    public static String AUDIOFOCUS_REQUEST_FAILED = "音源被占用，请稍后重试";
    public final static int TIME_SPAN_2000 = 2000;
    public final static int TIME_SPAN_1000 = 1000;
    public final static int TIME_SPAN_500 = 500;
    public static final boolean SLEEP_INIT = false;

    // 相应的历史版本号应该标记在这里
    public final static String TINGSHU_OLD_VERSION = "sp_guide_v";

    // kw dns 存到sp里面的key
    public final static String KW_DNS_SERVER_KEY = "kw_dns_server_key";
    // 默认server
    public final static String KW_DNS_SERVER = "203.0.113.13";
    // 解密秘钥
    public final static String DECODESecretKey = "<DECODE_SECRET_KEY>";
    public final static String WANT_BOOK_ACTION = "wantbook";

    // 分享包增加相关来源
    public static String SHARE_CODE_QQ_QZONE = "qzone";// qq空间
    public static String SHARE_CODE_QQ_WEIBO = "qqwb";// qq微博
    public static String SHARE_CODE_QQ_FRIEND = "qqF";// qq好友
    public static String SHARE_CODE_WX_FRIEND = "wxF";// 微信好友
    public static String SHARE_CODE_WX_CIRCLE = "wx";// 微信朋友圈
    public static String SHARE_CODE_SINA = "sina";// 新浪微博
    public static String SHARE_CODE_RENREN = "renn";// 人人网

    public final static String EMIAL_SECRET_KEY="<EMAIL_SECRET_KEY>";//机密
    public final static String TALK_BACK_CATE_UNFOLDER = "分类列表";
    public final static String WIFI_ONLY_KEY = "wifi_only_key";//是否只能在wifi下才能下载

    public static String STARTIMG_LIST_STR = "startimg_json_str";//服务端推送的json串
    public static boolean IS_UPLOADLIST_FRAGMENT=false;//pad搜索的播放列表的type，默认是false就是普通播放列表，如果是true，就是线上播放列表

    /**
     * Ends with an underscore because callers append a suffix to build one preference key per
     * list, so each list keeps its own order flag.
     */
    public static String BOOK_PLAY_LIST_IS_REVERSE="IsReverse_";//播放列表正倒序标识

    /**
     * Maps a source code to a label through one switch and never returns null. Examples: 4 gives
     * "bookplaylist", 9 gives "bookPlayListNativePos" (the only camel-case result), 1000 gives the
     * main focus-image label, 1004 gives the novel focus-image label, and 1003 or 0 gives "other".
     */
    public static String getSourceById(int sourceId){

        switch (sourceId) {
            case 1:
                return "bundleapp";
            case 2:
                return "launcher";
            case 3:
                return "categoryfocus";
            case 4:
                return "bookplaylist";
            case 5:
                return "newbook";
            case 6:
                return "categoryadvtext";
            case 7:
                return "bookmenu";
            case 8:
                return "novelcategory";
            case 9:
                return "bookPlayListNativePos";
            // MAIN_CAT_ID and NOVEL_FROM_ID are compile-time constants, so they can serve as case
            // labels; adding HOME_FROM_ID as a case would not compile, because its value 1000
            // duplicates this label.
            case MAIN_CAT_ID:
                return "精选焦点图";
            case NOVEL_FROM_ID:
                return "小说焦点图";
            // Covers zero, negative numbers and every code not listed, including RADIO_APPOINTMENT
            // and the welcome codes.
            default:
                return "other";
        }
    }
}
