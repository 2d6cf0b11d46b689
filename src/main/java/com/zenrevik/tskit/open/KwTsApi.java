/*
 * Static entry point that forwards each call to a single IKwTsApi implementation held in a static
 * field. init() must run on the main thread before anything else; it fills that field from
 * KwTsApiImp.getInstance(), and a call from any other thread only logs an error and leaves the
 * field null. Most request methods first check the field through invalidApi(), log the call at
 * debug level, then pass the caller's parameter object, callback and RequestStrategy through
 * unchanged; before init() they return null instead. Several others delegate without that check,
 * so they need init() to have succeeded first.
 */
package com.zenrevik.tskit.open;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.download.ITSDownloadMgr;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.mgr.cloud.IRecentMgr;
import com.zenrevik.tskit.mgr.subscribe.ISubscribeMgr;
import com.zenrevik.tskit.open.bean.ArtistBookInfo;
import com.zenrevik.tskit.open.bean.BillboardInfo;
import com.zenrevik.tskit.open.bean.BillboardListInfo;
import com.zenrevik.tskit.open.bean.BookBean;
import com.zenrevik.tskit.open.bean.BookIdsInfo;
import com.zenrevik.tskit.open.bean.BookPayInfo;
import com.zenrevik.tskit.open.bean.BoughtBookInfo;
import com.zenrevik.tskit.open.bean.ChapterBean;
import com.zenrevik.tskit.open.bean.ChapterListInfo;
import com.zenrevik.tskit.open.bean.ChargeInfo;
import com.zenrevik.tskit.open.bean.ClassifyInfo;
import com.zenrevik.tskit.open.bean.FilterBean;
import com.zenrevik.tskit.open.bean.HobbyInfo;
import com.zenrevik.tskit.open.bean.NewsClassifyListInfo;
import com.zenrevik.tskit.open.bean.OrderInfo;
import com.zenrevik.tskit.open.bean.QrCodeResultInfo;
import com.zenrevik.tskit.open.bean.RankInfo;
import com.zenrevik.tskit.open.bean.RecommendInfo;
import com.zenrevik.tskit.open.bean.SearchArtistInfo;
import com.zenrevik.tskit.open.bean.SearchBookInfo;
import com.zenrevik.tskit.open.bean.SearchTipBean;
import com.zenrevik.tskit.open.bean.SearchWordsInfo;
import com.zenrevik.tskit.open.bean.SubscribeListInfo;
import com.zenrevik.tskit.open.bean.UpdateInfo;
import com.zenrevik.tskit.open.bean.UserInfo;
import com.zenrevik.tskit.open.bean.VipInfo;
import com.zenrevik.tskit.open.param.ArtistBookParam;
import com.zenrevik.tskit.open.param.BillboardParam;
import com.zenrevik.tskit.open.param.BookInfoParam;
import com.zenrevik.tskit.open.param.BooksByFilterParam;
import com.zenrevik.tskit.open.param.BoughtChapterIdParam;
import com.zenrevik.tskit.open.param.BoughtListParam;
import com.zenrevik.tskit.open.param.CarRecommendParam;
import com.zenrevik.tskit.open.param.ChapterListByIdsParam;
import com.zenrevik.tskit.open.param.ChapterListParam;
import com.zenrevik.tskit.open.param.ChargeInfoParam;
import com.zenrevik.tskit.open.param.CheckQrCodeLoginParam;
import com.zenrevik.tskit.open.param.FilterParam;
import com.zenrevik.tskit.open.param.GetQRImgParam;
import com.zenrevik.tskit.open.param.IsSubscribeParam;
import com.zenrevik.tskit.open.param.LoginByPassWordParam;
import com.zenrevik.tskit.open.param.LoginByVerifyCodeParam;
import com.zenrevik.tskit.open.param.NearOfTheChapterParam;
import com.zenrevik.tskit.open.param.OrderInfoParam;
import com.zenrevik.tskit.open.param.RankParam;
import com.zenrevik.tskit.open.param.RequestStrategy;
import com.zenrevik.tskit.open.param.SearchHotWordParam;
import com.zenrevik.tskit.open.param.SearchTipParam;
import com.zenrevik.tskit.open.param.SearchedWordParam;
import com.zenrevik.tskit.open.param.SubscribeListParam;
import com.zenrevik.tskit.open.param.SubscribeParam;
import com.zenrevik.tskit.open.param.VerifyCodeParam;
import com.zenrevik.tskit.open.param.VipInfoParam;
import com.zenrevik.tskit.playcontrol.IPlayControl;
import com.zenrevik.tskit.utils.UrlManagerUtils;
import com.zenrevik.tskit.utils.skip.ISkipTimeControl;

import java.util.List;

/**
 * TsKit对外API门面类，供外部调用
 */

public class KwTsApi {

    private static final String TAG = "KwTsApi";
    /**
     * Null until init() succeeds on the main thread, and assigned nowhere else in this class.
     * Methods that skip the invalidApi() check dereference it directly, so calling them before
     * init() throws NullPointerException instead of returning null.
     */
    private static IKwTsApi kwTsApi;

    public interface OnFetchCallback<T> extends KwApiListener {
        void onFetched(ResultInfo result, @Nullable T data);
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    // 公共方法
    //
    /////////////////////////////////////////////////////////////////////////
    /**
     * 初始化方法，TsKit运行前必须要进行初始化，且只能在主线程调用
     */
    public static void init() {
        // Compares the main looper's thread with the calling thread; from a background thread the
        // method logs and returns without assigning kwTsApi, so guarded calls keep returning null
        // and unguarded ones still fail.
        if (App.getApplication().getMainLooper().getThread() != Thread.currentThread()) {
            LogMgr.e(TAG, "can't init in background thread!");
        } else {
            // Calling init() again simply reassigns the field from the same factory method;
            // nothing here resets or tears down an earlier instance.
            kwTsApi = KwTsApiImp.getInstance();
            LogMgr.e(TAG, "init success!");
        }
    }



    /**
     * 内部方法调用前的合法检测
     * @return  KwTsApi是否已初始化
     */
    private static boolean invalidApi() {
        // Returns true when the API is ready and false, after logging, when init() has not
        // succeeded; every guarded method proceeds only on true and otherwise falls through to its
        // null return.
        if (kwTsApi == null) {
            LogMgr.e(TAG, "KwTsApi not initialized");
            return false;
        }
        return true;
    }

    /**
     * Both running-time accessors skip the invalidApi() check, so init() must already have
     * succeeded or the null field is dereferenced.
     */
    public static long getKuwoRunningTime() {
        return kwTsApi.getKuwoRunningTime();
    }

    public static void setKuwoRunningTime(long runningTime) {
        kwTsApi.setKuwoRunningTime(runningTime);
    }



    ///////////////////////////////////////////////////////////////////////////
    //
    // 用户相关接口
    //
    /////////////////////////////////////////////////////////////////////////
    /**
     * 根据账号和密码登录
     * @param param 密码登录参数封装
     * @param callback  登录回调
     * @param strategy  加载数据策略
     */
    public static ListenerWrapper loginByPassWord(LoginByPassWordParam param, OnFetchCallback<UserInfo> callback,
                                    RequestStrategy strategy) {
        // Pattern followed by most request methods below: log at debug level, delegate with the
        // arguments unchanged, and return the implementation's ListenerWrapper. When not
        // initialized the callback is never passed on, so it will not be invoked and the caller
        // receives null instead of a wrapper.
        if (invalidApi()) {
            LogMgr.debug(TAG, "loginByPassWord invoked");
            return kwTsApi.loginByPassWord(param, callback, strategy);

        }

        return null;
    }

    /**
     * 根据验证码登录
     * @param param 验证码登录参数封装
     * @param callback  登录回调
     * @param strategy  加载数据策略
     */
    public static ListenerWrapper loginByVerifyCode(LoginByVerifyCodeParam param, OnFetchCallback<UserInfo> callback,
                                    RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "loginByVerifyCode invoked");
            // Same guarded flow as loginByPassWord; both deliver a UserInfo through the callback,
            // so one handler type serves either login method.
            return kwTsApi.loginByVerifyCode(param, callback, strategy);
        }

        return null;
    }

    /**
     * 获取扫码登录的二维码图片
     * @param param 获取二维码图片参数
     * @param callback  二维码图片回调
     * @param strategy  加载数据策略
     */
    public static ListenerWrapper fetchQRCodeImgUrl(GetQRImgParam param, OnFetchCallback<Bitmap> callback,
                                           RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "getQRCodeImgUrl invoked");
            // The public name differs from the delegate (getQRCodeImgUrl), and the callback
            // payload is a Bitmap, so callers receive an image object in onFetched.
            return kwTsApi.getQRCodeImgUrl(param, callback, strategy);
        }

        return null;
    }

    /**
     * 获取二维码登录的token
     * @param callback  token回调
     */
    public static ListenerWrapper fetchQRCodeToken(OnFetchCallback<String> callback,
                                          RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "getQRCodeToken invoked");
            // Takes no parameter object, only the callback and strategy; the token arrives as a
            // String in the callback.
            return kwTsApi.getQRCodeToken(callback, strategy);
        }
        return null;
    }

    /**
     * 扫码登录发起方检查是否登录成功
     * @param param 扫码登录检查结果请求参数
     * @param callback  检查的结果
     */
    public static ListenerWrapper checkQrCodeLogin(CheckQrCodeLoginParam param,
                                          OnFetchCallback<QrCodeResultInfo> callback,
                                          RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "checkQrCodeLogin invoked");
            return kwTsApi.checkQrCodeLogin(param, callback, strategy);
        }
        return null;
    }

    /**
     * 获取验证码
     * @param param 获取验证码参数
     * @param callback  验证码回调
     */
    public static ListenerWrapper fetchVerifyCode(VerifyCodeParam param, OnFetchCallback<String> callback,
                                         RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "getVerifyCode invoked");
            // Forwards to getVerifyCode; the payload handed back is a plain String.
            return kwTsApi.getVerifyCode(param, callback, strategy);
        }

        return null;
    }


    /**
     * 退出登录
     * @param callback  退出登录回调
     * @param strategy  加载数据策略
     */
    public static ListenerWrapper logout(OnFetchCallback<String> callback,
                                RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "logout invoked");
            // Guarded like the login calls; the reply arrives as a String, and this method itself
            // does not touch the cached user read by getTsUserInfo.
            return kwTsApi.logout(callback, strategy);
        }

        return null;
    }

    /**
     * 获取当前登录用户信息
     * @return 当前登录用户信息
     */
    public static UserInfo getTsUserInfo() {
        // Synchronous and unguarded: returns whatever user object the implementation currently
        // holds, with no callback and no null check on kwTsApi.
        return kwTsApi.getTsUserInfo();
    }

    /**
     * 排行榜接口,只能获取免费书籍
     * @param params    排行榜请求数据参数封装
     * @param callback  Http请求结果回调
     */
    public static ListenerWrapper fetchBookRankFreeData(RankParam params, OnFetchCallback<RankInfo> callback,
                                              RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchBookRankFreeData invoked");
            // Free and paid rankings take the same RankParam and deliver the same RankInfo type;
            // they differ only in which implementation method is called.
            return kwTsApi.fetchBookRankFreeData(params, callback, strategy);
        }

        return null;
    }


    /**
     * 排行榜接口,只能获取收费书籍
     * @param params    排行榜请求数据参数封装
     * @param callback  Http请求结果回调
     */
    public static ListenerWrapper fetchBookRankPayData(RankParam params, OnFetchCallback<RankInfo> callback,
                                             RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchBookRankFreeData invoked");
            // Logs the same message text as the free-ranking call, so debug output alone does not
            // tell the two apart.
            return kwTsApi.fetchBookRankPayData(params, callback, strategy);
        }

        return null;
    }

    public static ListenerWrapper fetchHobbyListData(OnFetchCallback<List<HobbyInfo>> callback,
                                           RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchHobbyListData invoked");
            // Needs only a callback and strategy; the hobby entries come back as a List of
            // HobbyInfo.
            return kwTsApi.fetchHobbyListData(callback, strategy);
        }

        return null;
    }

    public static ListenerWrapper checkHobbyInfo(OnFetchCallback<String> callback, RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "checkHobbyInfo invoked");
            return kwTsApi.checkHobbyInfo(callback, strategy);
        }

        return null;
    }

    /**
     * ids is forwarded as a single String with no parsing or validation here.
     */
    public static ListenerWrapper setHobbyInfo(String ids, OnFetchCallback<String> callback,
                                                RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "setHobbyInfo invoked");
            return kwTsApi.setHobbyInfo(ids, callback, strategy);
        }

        return null;
    }

    public static ListenerWrapper fetchCarRecommend(CarRecommendParam params, OnFetchCallback<List<RecommendInfo>> callback,
                                                      RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchCarRecommend invoked");
            // Recommendations arrive as a List of RecommendInfo built from the CarRecommendParam
            // passed in.
            return kwTsApi.fetchCarRecommend(params, callback, strategy);
        }

        return null;
    }


    public static ListenerWrapper getHomeGiftWebAdress(OnFetchCallback<String> callback,
                                             RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "getHomeGiftWebAdress invoked");
            // Despite the get prefix this call is asynchronous: the value arrives as a String in
            // the callback and the return value is only the wrapper.
            return kwTsApi.getHomeGiftWebAdress(callback, strategy);
        }

        return null;
    }


    public static ListenerWrapper fetchBooksByFilter(BooksByFilterParam params, OnFetchCallback<List<BookBean>> callback,
                                        RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchBooksByFilter invoked");
            // Results come back as a List of BookBean; the filter options themselves are fetched
            // separately through fetchFilterData, which delivers a FilterBean.
            return kwTsApi.fetchBooksByFilter(params, callback, strategy);
        }

        return null;
    }


    public static ListenerWrapper fetchNearOfTheChapter(NearOfTheChapterParam params, OnFetchCallback<List<ChapterBean>> callback,
                                                  RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchNearOfTheChapter invoked");
            // Chapters come back as a List of ChapterBean for the chapter described by
            // NearOfTheChapterParam.
            return kwTsApi.fetchNearOfTheChapter(params, callback, strategy);
        }

        return null;
    }

    public static ListenerWrapper fetchClassifyData(OnFetchCallback<List<ClassifyInfo>> callback,
                                          RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchClassifyData invoked");
            return kwTsApi.fetchClassifyData(callback, strategy);
        }

        return null;
    }


    public static ListenerWrapper fetchFilterData(FilterParam params, OnFetchCallback<FilterBean> callback,
                                        RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchFilterData invoked");
            // Guarded like the other catalogue calls; the single FilterBean payload is delivered
            // through the callback.
            return kwTsApi.fetchFilterData(params, callback, strategy);
        }

        return null;
    }
    /**
     * 检查App更新
     * @param callback  版本信息回调
     */
    public static ListenerWrapper checkUpdate(OnFetchCallback<UpdateInfo> callback,
                                RequestStrategy strategy) {
        // Unguarded: before init() this dereferences the null field instead of returning null.
        return kwTsApi.checkUpdate(callback, strategy);
    }

    /**
     * 获取 TS 的下载地址
     * @param callback  TS下载地址回调
     */
    public static ListenerWrapper fetchTsDownloadUrl(OnFetchCallback<String> callback, RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchTsDownloadUrl invoked");
            // The download address is delivered as a String through the callback.
            return kwTsApi.fetchTsDownloadUrl(callback, strategy);
        }

        return null;
    }

    /**
     * 获取专辑的信息
     * @param param    书籍信息请求参数
     * @param callback 网络请求返回数据回调
     */
    public static ListenerWrapper fetchBookInfo(BookInfoParam param, OnFetchCallback<BookBean> callback,
                                      RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchBookInfo invoked");
            // Guarded; fetchBookPayInfo and fetchBookIds accept the same BookInfoParam type but
            // skip the check.
            return kwTsApi.fetchBookInfo(param, callback, strategy);
        }

        return null;
    }

    /**
     * 获取已经购买的书籍
     * @param param    请求参数
     * @param callback 网络请求返回数据回调
     */
    public static ListenerWrapper fetchBoughtList(BoughtListParam param, OnFetchCallback<BoughtBookInfo> callback,
                                         RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchBoughtList invoked");
            // Purchased books arrive wrapped in one BoughtBookInfo object rather than as a bare
            // list.
            return kwTsApi.fetchBoughtList(param, callback, strategy);
        }

        return null;
    }

    /**
     * 查询书籍中已购买的章节id
     * @param param    请求参数
     * @param callback 网络请求返回数据回调
     */
    public static ListenerWrapper fetchBoughtChapterIdByBook(BoughtChapterIdParam param, OnFetchCallback<List<String>> callback,
                                                          RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchBoughtChapterIdByBook invoked");
            // The bought chapter ids come back as a List of String for the book described by the
            // parameter.
            return kwTsApi.fetchBoughtChapterIdByBook(param, callback, strategy);
        }

        return null;
    }


    public static ListenerWrapper fetchOrderInfo(OrderInfoParam param, OnFetchCallback<OrderInfo> callback,
                                        RequestStrategy strategy,int params) {
        // Unguarded and forwarded to fetchOrderList; the extra int argument is passed through
        // unchanged and has no meaning assigned in this class.
        return kwTsApi.fetchOrderList(param, callback, strategy,params);
    }

    public static ListenerWrapper fetchChargeInfo(ChargeInfoParam param, OnFetchCallback<ChargeInfo> callback,
                                        RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchChargeInfo invoked");
            // Guarded like the other request methods; ChargeInfo is the payload type.
            return kwTsApi.fetchChargeInfo(param, callback, strategy);
        }

        return null;
    }

    public static ListenerWrapper fetchVipInfo(VipInfoParam param, OnFetchCallback<VipInfo> callback,
                                        RequestStrategy strategy) {
        // Both VIP methods skip the invalidApi() check; getTsVipInfo is a synchronous read with no
        // callback, like getTsUserInfo.
        return kwTsApi.fetchVipInfo(param, callback, strategy);
    }

    public static VipInfo getTsVipInfo() {
        return kwTsApi.getVipInfo();
    }

    public static ListenerWrapper fetVipHelpMsg(OnFetchCallback<String> callback, RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchProtocolText invoked");
            // Logs the protocol-text message although it delegates to fetVipHelpMsg, so the debug
            // line does not identify this call.
            return kwTsApi.fetVipHelpMsg(callback, strategy);
        }

        return null;
    }

    /**
     * 获取协议的相关信息
     * @param callback  协议内容回调
     */
    public static ListenerWrapper fetchProtocolText(OnFetchCallback<String> callback, RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchProtocolText invoked");
            return kwTsApi.fetchProtocolText(callback, strategy);
        }

        return null;

    }

    /**
     * 获取版权声明的相关信息
     * @param callback  版权声明内容回调
     */
    public static ListenerWrapper fetchCopyrightStatementText(OnFetchCallback<String> callback, RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchProtocolText invoked");
            // Reuses the protocol-text log message while delegating to
            // fetchCopyrightStatementText.
            return kwTsApi.fetchCopyrightStatementText(callback, strategy);
        }

        return null;

    }

    /**
     * 获取用户服务协议的相关信息
     * @param callback  协议内容回调
     */
    public static ListenerWrapper fetchUserServiceText(OnFetchCallback<String> callback, RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchUserServiceText invoked");
            return kwTsApi.fetchUserServiceText(callback, strategy);
        }

        return null;

    }

    /**
     * 获取搜索提示内容
     * @param param    搜索提示请求参数
     * @param callback 搜索提示回调
     */
    public static ListenerWrapper fetchSearchTip(SearchTipParam param, OnFetchCallback<List<SearchTipBean>> callback,
                                        RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchSearchTip invoked");
            // Suggestions come back as a List of SearchTipBean for the query carried by
            // SearchTipParam.
            return kwTsApi.fetchSearchTip(param, callback, strategy);
        }

        return null;
    }

    /**
     * 获取搜索书籍内容
     * @param param    搜索书籍请求参数
     * @param callback 搜索书籍回调
     */
    public static ListenerWrapper fetchSearchedWordForBook(SearchedWordParam param, OnFetchCallback<SearchBookInfo> callback,
                                              RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchSearchedWordForBook invoked");
            // Overwrites the type field on the caller's own param object before delegating; one
            // SearchedWordParam can be shared with fetchSearchedWordForArtist, but it keeps
            // whichever type was set last. The field is only set when initialized.
            param.setType("album");
            return kwTsApi.fetchSearchedWordForBook(param, callback, strategy);
        }

        return null;
    }
    /**
     * 获取搜索专辑歌手
     * @param param    搜索歌手请求参数
     * @param callback 搜索歌手回调
     */
    public static ListenerWrapper fetchSearchedWordForArtist(SearchedWordParam param, OnFetchCallback<SearchArtistInfo> callback,
                                                RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchSearchedWordForArtist invoked");
            // Same in-place mutation as the book search but with the artist type; the reply is
            // delivered as SearchArtistInfo.
            param.setType("artist");
            return kwTsApi.fetchSearchedWordForArtist(param, callback, strategy);
        }

        return null;
    }

    /**
     * 获取搜索热词
     * @param param    搜索热词请求参数
     * @param callback 搜索热词回调
     */
    public static ListenerWrapper fetchSearchHotWords(SearchHotWordParam param, OnFetchCallback<SearchWordsInfo> callback,
                                             RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchSearchHotWords invoked");
            // Guarded; the hot words arrive as one SearchWordsInfo object.
            return kwTsApi.fetchSearchHotWords(param, callback, strategy);
        }

        return null;
    }
    /**
     * 获取歌手书籍
     * @param param    歌手专辑请求参数
     * @param callback 歌手专辑回调
     */
    public static ListenerWrapper fetchArtistBook(ArtistBookParam param, OnFetchCallback<ArtistBookInfo> callback,
                                         RequestStrategy strategy) {
        // Unguarded, unlike the search calls above it, so init() must have succeeded first.
        return kwTsApi.fetchArtistBook(param, callback, strategy);
    }
    /**
     * 获取章节信息
     * @param param    章节信息请求参数
     * @param callback 章节信息回调
     */
    public static ListenerWrapper fetchChapterList(ChapterListParam param, OnFetchCallback<ChapterListInfo> callback,
                                          RequestStrategy strategy) {

        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchChapterList invoked");
            // Guarded, while fetchChaptersByIds below returns the same ChapterListInfo type
            // without the check.
            return kwTsApi.fetchChapterList(param, callback, strategy);
        }

        return null;
    }

    /**
     * 根据章节id获取章节信息
     * @param param    章节信息请求参数
     * @param callback 章节信息回调
     */
    public static ListenerWrapper fetchChaptersByIds(ChapterListByIdsParam param, OnFetchCallback<ChapterListInfo> callback,
                                                         RequestStrategy strategy) {
        // Unguarded; needs init() to have succeeded or the null field is dereferenced.
        return kwTsApi.fetchChaptersByIds(param, callback, strategy);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // 获取额外服务
    //
    /////////////////////////////////////////////////////////////////////////

    /**
     * 播放服务，可以获取播放和控制的相关接口
     * @return 得到播放相关帮助类
     */
    public static IPlayControl getPlayHelper() {
        // The service getters return the implementation's objects directly and none of them checks
        // invalidApi(), so each needs init() first.
        return kwTsApi.getPlayHelper();
    }

    /**
     * 订阅管理器
     * @return 得到订阅管理器实例
     */
    public static ISubscribeMgr getSubscribeMgr() {
        return kwTsApi.getSubscribeMgr();
    }


    public static ListenerWrapper fetchBillboard(BillboardParam BillboardParam,OnFetchCallback<BillboardInfo> callback,
                                         RequestStrategy strategy) {
        // Both billboard calls are unguarded and pass their arguments through unchanged.
        return kwTsApi.fetchBillboard(BillboardParam,callback,strategy);
    }

    public static ListenerWrapper fetchBillboardList(OnFetchCallback<BillboardListInfo> callback,
                                            RequestStrategy strategy) {
        return kwTsApi.fetchBillboardList(callback,strategy);

    }

    /**
     * 退出方法
     */
    public static void exit() {
        // Only marks the app as backgrounded; kwTsApi stays assigned, so calls made after exit()
        // still reach the implementation.
        App.setBackground(true);
    }

    /**
     * 历史播放管理接口
     * @return  得到历史播放接口
     */
    public static IRecentMgr getRecentMgr() {
        return kwTsApi.getRecentMgr();
    }
    /**
     * 跳过时间控制器
     * @return 得到跳过时间相关控制Api
     */
    public static ISkipTimeControl getSkipTimeControl() {
        return kwTsApi.getSkipTimeControl();
    }

    public static ITSDownloadMgr getTsDownloader(){
        return kwTsApi.getTsDownloader();
    }

    public static ListenerWrapper fetchBookPayInfo(BookInfoParam param, OnFetchCallback<BookPayInfo> callback,
                                                     RequestStrategy strategy) {

        // Unguarded, like fetchBookIds below; both reuse BookInfoParam but deliver BookPayInfo and
        // BookIdsInfo respectively.
        return kwTsApi.fetchBookPayInfo(param, callback, strategy);

    }

    public static ListenerWrapper fetchBookIds(BookInfoParam param, OnFetchCallback<BookIdsInfo> callback,
                                                RequestStrategy strategy) {
        return kwTsApi.fetchBookIds(param, callback, strategy);
    }




    public static ListenerWrapper fetchNewsClassify(OnFetchCallback<NewsClassifyListInfo> callback,
                                              RequestStrategy strategy) {
        // Unguarded; takes only the callback and strategy.
        return kwTsApi.fetchNewsClassify(callback,strategy);
    }


    public static ListenerWrapper isSubscribe(IsSubscribeParam params, OnFetchCallback<String> callback,
                                              RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "isSubscribe invoked");
            // Guarded; the subscription state is delivered as a String rather than a boolean.
            return kwTsApi.isSubscribe(params, callback, strategy);
        }

        return null;
    }

    public static ListenerWrapper subscribeOrCancel(SubscribeParam params, OnFetchCallback<String> callback,
                                         RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "subscribeOrCancel invoked");
            // One call covers both subscribing and cancelling, driven by what SubscribeParam
            // carries; the reply is a String.
            return kwTsApi.subscribeOrCancel(params, callback, strategy);
        }

        return null;
    }

    public static ListenerWrapper fetchSubscribeList(SubscribeListParam params, OnFetchCallback<SubscribeListInfo> callback,
                                           RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "fetchSubscribeList invoked");
            // Guarded; the list arrives wrapped in SubscribeListInfo.
            return kwTsApi.fetchSubscribeList(params, callback, strategy);
        }

        return null;
    }

    public static void setTestHost(boolean isTest) {
        // Writes the static host shared through UrlManagerUtils, picking the test host for true
        // and the production host for false. It does not depend on init(), and any code reading
        // that field afterwards sees the new value.
        if (isTest) UrlManagerUtils.host = "http://test.tsapi.example";
        else UrlManagerUtils.host = "http://tsapi.example";
    }

    public static ListenerWrapper autoLogin(OnFetchCallback<UserInfo> callback, RequestStrategy strategy) {
        if (invalidApi()) {
            LogMgr.debug(TAG, "autoLogin invoked");
            // Takes no parameter object; the signed-in user arrives as UserInfo through the
            // callback, like the explicit login methods.
            return kwTsApi.autoLogin(callback, strategy);
        }

        return null;
    }
}
