/*
 * Declares the contract for a facade over remote book and audio services: search, book and chapter
 * lookup, rankings, categories and filters, login and account, subscriptions and purchases, VIP
 * data, and the texts and addresses the service provides. Most methods follow one request shape.
 * They take an optional parameter object, a KwTsApi.OnFetchCallback typed by the result (for
 * example UserInfo for the login methods, or a List of ChapterBean for nearby chapters), and a
 * RequestStrategy, and they return a ListenerWrapper. The remaining members return local objects
 * directly rather than through a callback: the current UserInfo and VipInfo, the PlayHelper, the
 * download, shelf and subscription managers, and the interval timing control. A setter and getter
 * pair carries a per-day running-time value as a long.
 */
package com.zenrevik.tskit.open;

import android.graphics.Bitmap;

import com.zenrevik.tskit.download.ITSDownloadMgr;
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
import com.zenrevik.tskit.playcontrol.PlayHelper;
import com.zenrevik.tskit.utils.skip.ISkipTimeControl;

import java.util.List;

/**
 * Package-private, so only types in com.zenrevik.tskit.open can implement or reference it. Callers
 * outside the package reach these operations through whatever public type in this package exposes
 * them. The callback type is nested in KwTsApi, so each signature depends on that class.
 * fetchOrderList is the only method that adds an int argument after the RequestStrategy, so a
 * caller of that method must pass that value as well. The parameterless fetch methods, such as
 * fetchBillboardList, fetchClassifyData and checkUpdate, take only the callback and the strategy.
 * UserInfo, VipInfo and the managers are returned immediately from getters. That is unlike
 * fetchVipInfo and the login methods, which deliver their results through the callback.
 */
interface IKwTsApi {

    /**
     * 按搜索词获取图书结果
     */
    ListenerWrapper fetchSearchedWordForBook(SearchedWordParam param, KwTsApi.OnFetchCallback<SearchBookInfo> callback, RequestStrategy strategy);

    /**
     * 按搜索词获取作者结果
     */
    ListenerWrapper fetchSearchedWordForArtist(SearchedWordParam param, KwTsApi.OnFetchCallback<SearchArtistInfo> callback, RequestStrategy strategy);

    /**
     * 获取热搜词
     */
    ListenerWrapper fetchSearchHotWords(SearchHotWordParam param, KwTsApi.OnFetchCallback<SearchWordsInfo> callback, RequestStrategy strategy);

    /**
     * 获取搜索提示
     */
    ListenerWrapper fetchSearchTip(SearchTipParam param, KwTsApi.OnFetchCallback<List<SearchTipBean>> callback, RequestStrategy strategy);


    /**
     * 获取图书信息
     */
    ListenerWrapper fetchBookInfo(BookInfoParam param, KwTsApi.OnFetchCallback<BookBean> callback, RequestStrategy strategy);

    /**
     * 获取章节信息
     */
    ListenerWrapper fetchChapterList(ChapterListParam param, KwTsApi.OnFetchCallback<ChapterListInfo> callback, RequestStrategy strategy);

    /**
     * 获取推荐信息
     */
    ListenerWrapper fetchCarRecommend(CarRecommendParam param, KwTsApi.OnFetchCallback<List<RecommendInfo>> callback, RequestStrategy strategy);

    /**
     * 获取书籍排行榜信息
     */
    ListenerWrapper fetchBillboard(BillboardParam param, KwTsApi.OnFetchCallback<BillboardInfo> callback, RequestStrategy strategy);

    /**
     * 获取书籍排行榜列表
     */
    ListenerWrapper fetchBillboardList(KwTsApi.OnFetchCallback<BillboardListInfo> callback, RequestStrategy strategy);

    /**
     * 根据章节获取附近章节
     */
    ListenerWrapper fetchNearOfTheChapter(NearOfTheChapterParam param, KwTsApi.OnFetchCallback<List<ChapterBean>> callback, RequestStrategy strategy);

    /**
     * 获取书籍ID信息
     */
    ListenerWrapper fetchBookIds(BookInfoParam param, KwTsApi.OnFetchCallback<BookIdsInfo> callback, RequestStrategy strategy);

    /**
     * 获取兴趣分类信息列表
     */
    ListenerWrapper fetchHobbyListData(KwTsApi.OnFetchCallback<List<HobbyInfo>> callback, RequestStrategy strategy);

    /**
     * 根据筛选条件获取图书列表信息
     */
    ListenerWrapper fetchBooksByFilter(BooksByFilterParam param, KwTsApi.OnFetchCallback<List<BookBean>> callback, RequestStrategy strategy);

    /**
     * 获取图书分类
     */
    ListenerWrapper fetchClassifyData(KwTsApi.OnFetchCallback<List<ClassifyInfo>> callback, RequestStrategy strategy);

    /**
     * 获取筛选条件
     */
    ListenerWrapper fetchFilterData(FilterParam param, KwTsApi.OnFetchCallback<FilterBean> callback, RequestStrategy strategy);

    /**
     * 验证码登录
     */
    ListenerWrapper loginByVerifyCode(LoginByVerifyCodeParam param, KwTsApi.OnFetchCallback<UserInfo> callback, RequestStrategy strategy);

    /**
     * 自动登录
     */
    ListenerWrapper autoLogin(KwTsApi.OnFetchCallback<UserInfo> callback, RequestStrategy strategy);

    /**
     * 登出
     */
    ListenerWrapper logout(KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy);

    /**
     * 请求获取验证码
     */
    ListenerWrapper getVerifyCode(VerifyCodeParam params, KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy);

    /**
     * 新闻分类
     */
    ListenerWrapper fetchNewsClassify(KwTsApi.OnFetchCallback<NewsClassifyListInfo> callback, RequestStrategy strategy);

    /**
     * 检查是否更新
     */
    ListenerWrapper checkUpdate(KwTsApi.OnFetchCallback<UpdateInfo> callback, RequestStrategy strategy);

    /**
     * 版权声明文本
     */
    ListenerWrapper fetchCopyrightStatementText(KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy);

    /**
     * 协议文本
     */
    ListenerWrapper fetchProtocolText(KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy);

    /**
     * 用户服务文本
     */
    ListenerWrapper fetchUserServiceText(KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy);

    /**
     * 订单
     */
    ListenerWrapper fetchOrderList(OrderInfoParam param, KwTsApi.OnFetchCallback<OrderInfo> callback, RequestStrategy strategy, int ret);

    /**
     * 榜单数据
     */
    ListenerWrapper fetchBookRankFreeData(RankParam params, KwTsApi.OnFetchCallback<RankInfo> callback, RequestStrategy strategy);

    /**
     * 付费榜单数据
     */
    ListenerWrapper fetchBookRankPayData(RankParam params, KwTsApi.OnFetchCallback<RankInfo> callback, RequestStrategy strategy);

    /**
     * 首页礼品页面地址
     */
    ListenerWrapper getHomeGiftWebAdress(KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy);

    /**
     * 获取兴趣标签
     */
    ListenerWrapper checkHobbyInfo(KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy);

    /**
     * 设置兴趣标签
     */
    ListenerWrapper setHobbyInfo(String ids, KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy);

    /**
     * 订阅或取消订阅
     */
    ListenerWrapper subscribeOrCancel(SubscribeParam param, KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy);

    /**
     * 是否订阅
     */
    ListenerWrapper isSubscribe(IsSubscribeParam param, KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy);

    /**
     * 获取图书已购章节id
     */
    ListenerWrapper fetchBoughtChapterIdByBook(BoughtChapterIdParam param, KwTsApi.OnFetchCallback<List<String>> callback, RequestStrategy strategy);

    /**
     * 获取付费信息
     */
    ListenerWrapper fetchChargeInfo(ChargeInfoParam param, KwTsApi.OnFetchCallback<ChargeInfo> callback, RequestStrategy strategy);

    /**
     * 根据ID获取章节信息
     */
    ListenerWrapper fetchChaptersByIds(ChapterListByIdsParam params, KwTsApi.OnFetchCallback<ChapterListInfo> callback, RequestStrategy strategy);

    /**
     * 图书在线支付信息
     */
    ListenerWrapper fetchBookPayInfo(BookInfoParam param, KwTsApi.OnFetchCallback<BookPayInfo> callback, RequestStrategy strategy);

    /**
     * 获取vip信息
     */
    ListenerWrapper fetchVipInfo(VipInfoParam params, KwTsApi.OnFetchCallback<VipInfo> callback, RequestStrategy strategy);

    /**
     * 下载地址
     */
    ListenerWrapper fetchTsDownloadUrl(KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy);

    /**
     * 获取二维码图片
     */
    ListenerWrapper getQRCodeImgUrl(GetQRImgParam params, KwTsApi.OnFetchCallback<Bitmap> callback, RequestStrategy strategy);

    /**
     * 获取二维码token
     */
    ListenerWrapper getQRCodeToken(KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy);

    /**
     * 检查登陆状态
     */
    ListenerWrapper checkQrCodeLogin(CheckQrCodeLoginParam params, KwTsApi.OnFetchCallback<QrCodeResultInfo> callback, RequestStrategy strategy);

    /**
     * 登录接口
     */
    ListenerWrapper loginByPassWord(LoginByPassWordParam param, KwTsApi.OnFetchCallback<UserInfo> callback, RequestStrategy strategy);

    /**
     * 付费订阅的书
     */
    ListenerWrapper fetchBoughtList(BoughtListParam param, KwTsApi.OnFetchCallback<BoughtBookInfo> callback, RequestStrategy strategy);

    /**
     * vip帮助信息
     */
    ListenerWrapper fetVipHelpMsg(KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy);

    /**
     * 获取用户信息
     */
    UserInfo getTsUserInfo();

    /**
     * 获取vip信息
     */
    VipInfo getVipInfo();

    /**
     * 音频播放控制
     */
    PlayHelper getPlayHelper();

    /**
     * 获取订阅列表
     */
    ListenerWrapper fetchSubscribeList(SubscribeListParam param, KwTsApi.OnFetchCallback<SubscribeListInfo> callback, RequestStrategy strategy);

    /**
    * 下载模块
    */
    ITSDownloadMgr getTsDownloader();

    /**
     * 作者图书
     */
    ListenerWrapper fetchArtistBook(ArtistBookParam param, KwTsApi.OnFetchCallback<ArtistBookInfo> callback, RequestStrategy strategy);

    /**
    * 设置App当天开机时长
    */
    void setKuwoRunningTime(long times);

    /**
     * 获取App当天开机时长
     */
    long getKuwoRunningTime();

    /**
     * 获取书架数据操作工具类
     */
    IRecentMgr getRecentMgr();

    /**
     * 获取订阅数据操作工具类
     */
    ISubscribeMgr getSubscribeMgr();

    /*
     * 获取间隔计时控制对象
     */
    ISkipTimeControl getSkipTimeControl();
}
