package com.zenrevik.tskit.verify;

/**
 * Enums shared by the charge and permission checks.
 */
public class MusicChargeConstant {

    public enum MusicChargeType {
        VIP, // VIP专享
        ALBUM, // 专辑专享
        SONG, // 单曲专享
        FREE, // 免费
        VIP_BUY, // VIP专享，VIP可以购买
        SONG_BUY, // 单曲购买

        ALBUM_BUY, // 专辑购买
        SONG_VIP, // 单曲
        ALBUM_VIP, // 专辑
    }

    /** 音质口径的等级 */
    public enum MusicQualityType {
        F, // 流畅音质
        S, // 超品音质
        H, // 高品音质
        L, // 无损音质
    }

    public enum ActionType {
        PAY, // 单曲购买
        OPEN_VIP, // 开通VIP
        UPGRADE_VIP, // 升级VIP
        RENEW_VIP, // 续费VIP
        DOWNLOAD, // 下载
        ALBUM, // 整张专辑购买
    }

    /**
     * Marks where a charge check started. Most actions come as single and batch pairs.
     */
    public enum MusicChargeEntrance {
        SINGLE_DOWNLOAD, // 单首下载
        BATCH_DOWNLOAD, // 批量下载
        SINGLE_LISTEN, // 单首播放
        BATCH_LISTEN, // 批量播放
        SINGLE_ADD_LIST, // 单首添加歌单
        BATCH_ADD_LIST, // 批量添加歌单
        SINGLE_FAVORITE_MUSIC, // 单次加入我喜欢
        BATCH_COLLECT_LIST, // 批量添加到我喜欢列表
        AUTO_PLAY_CHECK_HAS_CACHE, //启动后续播放检测有缓存
        AUTO_PLAY_CHECK_NO_CACHE, //启动后续播放检测无缓存
        MUSIC_AUTO_DOWNLOAD, //自动下载
        MUSIC_CLICK_DOWNLOAD, // 主动下载
        SINGLE_INTERCUT, // 单首加歌单中
        BATCH_INTERCUT, // 多首加歌单中
        EXPORT,// 导出
        SINGLE_PAY,
        TINGSHU_PAY,
    }

    /**
     * The three kinds match the play, download and export fields of MusicAuthResult.
     */
    public enum AuthType {
        PLAY,
        DOWNLOAD,
        EXPORT
    }

    /**
     * Grouped as play or download, then single or batch, then standalone prompts.
     */
    public enum PopType {
        PLAY_SINGLE_ALBUM, // 播放辅助整张专辑购买
        PLAY_SINGLE_SONG, // 播放单首购买
        PLAY_SINGLE_OPEN_VIP, // 播放开通VIP
        PLAY_SINGLE_UPGRADE_VIP, // 播放升级VIP
        PLAY_SINGLE_RENEW_VIP, // 播放续费VIP

        PLAY_BATCH_BUY, // 播放批量购买
        PLAY_BATCH_OPEN_VIP, // 播放批量开通VIP
        PLAY_BATCH_UPGRADE_VIP, // 播放批量升级VIP
        PLAY_BATCH_RENEW_VIP, // 播放批量续费VIP

        DOWNLOAD_SINGLE_ALBUM, // 下载辅助整张专辑购买
        DOWNLOAD_SINGLE_SONG, // 下载辅助单首购买
        DOWNLOAD_SINGLE_OPEN_VIP, // 下载辅助开通VIP
        DOWNLOAD_SINGLE_UPGRADE_VIP, // 下载辅助升级VIP
        DOWNLOAD_SINGLE_RENEW_VIP, // 下载辅助续费VIP

        DOWNLOAD_BATCH_BUY, // 下载批量购买
        DOWNLOAD_BATCH_OPEN_VIP, // 下载批量开通VIP
        DOWNLOAD_BATCH_UPGRADE_VIP, // 下载批量升级VIP
        DOWNLOAD_BATCH_RENEW_VIP, // 下载批量续费VIP

        ONLY_OPEN_VIP,      // 仅仅开通VIP
        ONLY_UPGRADE_VIP,   // 仅仅升级VIP
        ONLY_RENEW_VIP,     // 仅仅续费VIP
        ONLY_BUY_ALBUM,     // 仅仅购买专辑
        NEW_RENEW_VIP,      // 新的续费VIP
        TWICE_POP,          //两次弹窗
        VIP_TO_MUSICPAY,   // vip弹出，跳转收费购买
        FREE_BE_IS_FREE,   // 免费类的
        FREE_BE_IS_BUYED,  // 已购买的
        FREE_BE_IS_COST, // 单曲购买的

    }

    public enum MusicChargePayLogType {
        SONG, // 单曲
        ALBUM, // 专辑
        VIP // 包月用户
    }
}
