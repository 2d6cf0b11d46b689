package com.zenrevik.tskit.verify;

/**
 * 歌曲权限查询任务接口
 */
public interface TsChargeTaskListener {

    /**
     * 权限查询被取消后的回调
     */
    void onMusicChargeCancel();

    /**
     * 权限查询失败后的回调
     */
    void onMusicChargeFail(TsChargeData data);

    /**
     * 权限查询开始的回调
     */
    void onMusicChargeStart(TsChargeData data, TsChargeTask task);

    /**
     * 权限查询成功后的回调
     */
    void onMusicChargeSuccess(TsChargeData data);
}
