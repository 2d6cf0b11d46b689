/*
 * Implements the tskit open API as a single lazily created instance, mostly by sending HTTP
 * requests. Most public methods wrap the caller's callback in a ListenerWrapper and pass an
 * anonymous HttpRunnable to execute. Each HttpRunnable supplies the URL, an optional POST body, a
 * DataParser call and a post step. execute either runs the request on KwThreadPool and delivers
 * the result through the shared Handler, or runs it on the calling thread and delivers it inline,
 * depending on RequestStrategy. HttpRunnable.run decides between a fresh request and the
 * "QUKU_CACHE" entry for the URL, turns each outcome into a ResultInfo code, and stores successful
 * bodies for cacheable request types. The login, logout, QR-check and VIP post steps update the
 * shared user or VIP state before the callback runs; the remaining methods hand out singletons and
 * read or write a stored running time.
 */
package com.zenrevik.tskit.open;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.zenrevik.tskit.cache.CacheMgr;
import com.zenrevik.tskit.concurrent.KwThreadPool;
import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.download.DownAgentImpl;
import com.zenrevik.tskit.download.ITSDownloadMgr;
import com.zenrevik.tskit.http.HttpResult;
import com.zenrevik.tskit.http.HttpSession;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.mgr.cloud.IRecentMgr;
import com.zenrevik.tskit.mgr.cloud.RecentMgr;
import com.zenrevik.tskit.mgr.subscribe.ISubscribeMgr;
import com.zenrevik.tskit.mgr.subscribe.SubscribeMgrImpl;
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
import com.zenrevik.tskit.utils.DataParser;
import com.zenrevik.tskit.utils.NetworkStateUtil;
import com.zenrevik.tskit.utils.StringUtil;
import com.zenrevik.tskit.utils.UrlManagerUtils;
import com.zenrevik.tskit.utils.skip.ISkipTimeControl;
import com.zenrevik.tskit.utils.skip.SkipTimeController;

import java.util.List;

class KwTsApiImp implements IKwTsApi {

    /**
     * Created when the singleton is constructed. A no-argument Handler binds to the Looper of the
     * thread that first calls getInstance, and Android requires that thread to have a Looper.
     * Background requests and setOfflineUserInfo deliver through this Handler.
     */
    private Handler handler = new Handler();

    /**
     * Private, so the only instance is the one InnerInstance builds.
     */
    private KwTsApiImp() {
    }

    /**
     * Holder idiom: the JVM initialises InnerInstance on the first call, under its
     * class-initialisation lock, so the instance is built once and later calls return that same
     * object.
     */
    static KwTsApiImp getInstance() {
        return InnerInstance.kwTsApiImp;
    }

    @Override
    public ISkipTimeControl getSkipTimeControl() {
        return SkipTimeController.getInstance();
    }

    @Override
    public ISubscribeMgr getSubscribeMgr() {
        return SubscribeMgrImpl.getInstance();
    }

    @Override
    public ListenerWrapper getQRCodeImgUrl(final GetQRImgParam httpParam, final KwTsApi.OnFetchCallback<Bitmap> callback, final RequestStrategy strategy) {
        Log.i("\u827e\u8fe6\u53f7", "getQRCodeImgUrl");
        ListenerWrapper<Bitmap> wrapper = new ListenerWrapper<>(callback);
        // getUrl is called only inside run, so httpParam is read when the runnable executes. For
        // background strategies that is later and on a pool thread, and any change made to the
        // param object in the meantime is visible.
        execute(new HttpRunnable<Bitmap>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getQRImgUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                // run checks this right after the HTTP call returns. A true result stops parsing,
                // caching and delivery for the network path.
                return wrapper.get() == null;
            }

            @Override
            public Bitmap parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseBitmap(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, Bitmap data) {
                // Checked again on the delivery thread, because the callback can disappear between
                // the request finishing and the Handler running this post.
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper getQRCodeToken(final KwTsApi.OnFetchCallback<String> callback, final RequestStrategy strategy) {
        ListenerWrapper<String> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<String>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getQRCodeTokenUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public String parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseToken(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, String data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper checkQrCodeLogin(final CheckQrCodeLoginParam httpParam, final KwTsApi.OnFetchCallback<QrCodeResultInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<QrCodeResultInfo> wrapper = new ListenerWrapper<>(callback);
        Log.i("\u827e\u8fe6\u53f7", "checkQrCodeLogin");
        execute(new HttpRunnable<QrCodeResultInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getCheckQrCodeLoginUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public QrCodeResultInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseQrCodeResult(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, QrCodeResultInfo data) {
                // Only code 1000 combined with a status of 1 stores the returned user info as a QR
                // login. Any other status, and any other code, only forwards the parsed result.
                if (resultInfo.code == 1000) {
                    if (data.getStatus() == 1) {
                        // The user info is stored before the callback check, so the login is kept
                        // even when nobody is listening any more, provided run got past its own
                        // listenerIsNull check.
                        KwTsApi.getTsUserInfo().setUserInfo(data.getUserInfo(), UserInfo.LOGIN_TYPE_LOGIN_QR, false);

                    }
                    if (wrapper.get() == null) return;
                    // Both branches hand the caller the parsed QrCodeResultInfo itself, not the
                    // shared user object.
                    wrapper.get().onFetched(resultInfo, data);
                } else {
                    if (wrapper.get() == null) return;
                    wrapper.get().onFetched(resultInfo, data);
                }
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper checkUpdate(final KwTsApi.OnFetchCallback<UpdateInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<UpdateInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<UpdateInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getCheckUpdateUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public UpdateInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseUpdateInfo(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, UpdateInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper getHomeGiftWebAdress(final KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy) {
        ListenerWrapper<String> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<String>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getHomeGiftUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public String parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseUrlField(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, String data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);

        return wrapper;
    }

    @Override
    public ListenerWrapper fetVipHelpMsg(final KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy) {
        ListenerWrapper<String> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<String>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getVipHelpMsgUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public String parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseCommentText(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, String data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchProtocolText(final KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy) {
        ListenerWrapper<String> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<String>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getProtocolUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public String parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseIntroText(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, String data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchUserServiceText(final KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy) {
        ListenerWrapper<String> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<String>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getUserServiceUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public String parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseDescriptionText(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, String data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchCopyrightStatementText(final KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy) {
        ListenerWrapper<String> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<String>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getCopyrightStatementUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public String parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseContentText(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, String data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchSearchHotWords(final SearchHotWordParam httpParam, final KwTsApi.OnFetchCallback<SearchWordsInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<SearchWordsInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<SearchWordsInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getSearchHotWordUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public SearchWordsInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseSearchWords(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, SearchWordsInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchSearchTip(final SearchTipParam tipParam, final KwTsApi.OnFetchCallback<List<SearchTipBean>> callback, RequestStrategy strategy) {
        ListenerWrapper<List<SearchTipBean>> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<List<SearchTipBean>>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getSearchTipUrl(tipParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public List<SearchTipBean> parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseSearchTips(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, List<SearchTipBean> data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchSearchedWordForBook(final SearchedWordParam tipParam, final KwTsApi.OnFetchCallback<SearchBookInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<SearchBookInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<SearchBookInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getSearchedWordUrl(tipParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public SearchBookInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseSearchBooks(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, SearchBookInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchSearchedWordForArtist(final SearchedWordParam tipParam, final KwTsApi.OnFetchCallback<SearchArtistInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<SearchArtistInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<SearchArtistInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getSearchedWordUrl(tipParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public SearchArtistInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseSearchArtists(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, SearchArtistInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }


    @Override
    public ListenerWrapper getVerifyCode(final VerifyCodeParam codeParam, final KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy) {
        ListenerWrapper<String> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<String>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getVerifyCodeUrl(codeParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public String parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.decryptText(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, String data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper loginByVerifyCode(final LoginByVerifyCodeParam codeParam, final KwTsApi.OnFetchCallback<UserInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<UserInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<UserInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getLoginByVerifyCodeUrl(codeParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public UserInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseUserInfo(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, UserInfo data) {
                // A code of 1000 here means both that checkResult passed and that parseUserInfo
                // returned a non-null object, because run only sets 1000 itself when the parse
                // succeeds.
                if (resultInfo.code == 1000) {
                    KwTsApi.getTsUserInfo().setUserInfo(data, UserInfo.LOGIN_TYPE_LOGIN_MOBILE, false);
                    if (wrapper.get() == null) return;
                    // The caller receives KwTsApi.getTsUserInfo(), the shared object that
                    // setUserInfo has just filled, not the freshly parsed data.
                    wrapper.get().onFetched(resultInfo, KwTsApi.getTsUserInfo());
                } else {
                    if (wrapper.get() == null) return;
                    wrapper.get().onFetched(resultInfo, data);
                }
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper loginByPassWord(final LoginByPassWordParam codeParam, final KwTsApi.OnFetchCallback<UserInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<UserInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<UserInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getLoginByPassWordUrl(codeParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public UserInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseLoginUser(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, UserInfo data) {
                if (resultInfo.code == 1000) {
                    // The password comes from the request param rather than the response, so it is
                    // attached to the parsed user before the user is stored.
                    data.setPassword(codeParam.getPassword());
                    KwTsApi.getTsUserInfo().setUserInfo(data, UserInfo.LOGIN_TYPE_LOGIN_BY_NP, false);
                    if (wrapper.get() == null) return;
                    wrapper.get().onFetched(resultInfo, KwTsApi.getTsUserInfo());
                } else {
                    if (wrapper.get() == null) return;
                    wrapper.get().onFetched(resultInfo, data);
                }
            }
        }, strategy);
        return wrapper;
    }


    @Override
    public ListenerWrapper fetchArtistBook(final ArtistBookParam httpParam, final KwTsApi.OnFetchCallback<ArtistBookInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<ArtistBookInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<ArtistBookInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getArtistBookUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public ArtistBookInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseArtistBooks(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, ArtistBookInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchBookInfo(final BookInfoParam httpParam, final KwTsApi.OnFetchCallback<BookBean> callback, RequestStrategy strategy) {
        ListenerWrapper<BookBean> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<BookBean>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getBookInfoUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public BookBean parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseBookDetail(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, BookBean data) {
                // data is null whenever the request or the parse failed, so the id is attached
                // only to a real result.
                if (data != null) {
                    try {
                        // The id is parsed from the request param, for example "12345" becomes
                        // 12345L. A non-numeric id throws and is logged, and mBookId keeps
                        // whatever value the parser gave it.
                        data.mBookId = Long.parseLong(httpParam.getId());
                    } catch (Exception e) {
                        LogMgr.logError("TsRequset", "fetchBookInfo -> post -> Integer.parseInt \u53d1\u751f\u5f02\u5e38");
                    }
                }

                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }


    @Override
    public ListenerWrapper fetchBookIds(final BookInfoParam bookParam, final KwTsApi.OnFetchCallback<BookIdsInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<BookIdsInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<BookIdsInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getBookIdsUrl(bookParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public BookIdsInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseBookIds(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, BookIdsInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchClassifyData(final KwTsApi.OnFetchCallback<List<ClassifyInfo>> callback, RequestStrategy strategy) {
        ListenerWrapper<List<ClassifyInfo>> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<List<ClassifyInfo>>(handler, KwTsApiRequestType.CLASSIFY) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getClassifyUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public List<ClassifyInfo> parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseClassifyList(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, List<ClassifyInfo> data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchBookRankPayData(RankParam rankParam, final KwTsApi.OnFetchCallback<RankInfo> callback, RequestStrategy strategy) {
        rankParam.setType(1);
        return fetchBookRankData(rankParam, callback, strategy);
    }

    @Override
    public ListenerWrapper fetchBookRankFreeData(RankParam rankParam, final KwTsApi.OnFetchCallback<RankInfo> callback, RequestStrategy strategy) {
        rankParam.setType(2);
        return fetchBookRankData(rankParam, callback, strategy);
    }

    @Override
    public ListenerWrapper fetchFilterData(final FilterParam httpParam, final KwTsApi.OnFetchCallback<FilterBean> callback, RequestStrategy strategy) {
        ListenerWrapper<FilterBean> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<FilterBean>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getFilterUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public FilterBean parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseFilter(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, FilterBean data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchBooksByFilter(final BooksByFilterParam httpParam, final KwTsApi.OnFetchCallback<List<BookBean>> callback, RequestStrategy strategy) {
        ListenerWrapper<List<BookBean>> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<List<BookBean>>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getBooksByFilterUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public List<BookBean> parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseBookList(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, List<BookBean> data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }


    @Override
    public ListenerWrapper fetchBoughtList(final BoughtListParam httpParam, final KwTsApi.OnFetchCallback<BoughtBookInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<BoughtBookInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<BoughtBookInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getBoughtListUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public BoughtBookInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseBoughtBooks(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, BoughtBookInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }


    @Override
    public ListenerWrapper fetchBoughtChapterIdByBook(final BoughtChapterIdParam httpParam, final KwTsApi.OnFetchCallback<List<String>> callback, RequestStrategy strategy) {
        ListenerWrapper<List<String>> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<List<String>>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getBoughtChapterIdUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public List<String> parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseSongList(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, List<String> data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchChapterList(final ChapterListParam httpParam, final KwTsApi.OnFetchCallback<ChapterListInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<ChapterListInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<ChapterListInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getChapterListUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public ChapterListInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseChapterList(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, ChapterListInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }


    @Override
    public ListenerWrapper fetchChaptersByIds(final ChapterListByIdsParam httpParam, final KwTsApi.OnFetchCallback<ChapterListInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<ChapterListInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<ChapterListInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getChaptersByIdsUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public ChapterListInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseChapterListByIds(body, resultInfo, httpParam);
            }

            @Override
            public void post(ResultInfo resultInfo, ChapterListInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchBookPayInfo(final BookInfoParam bookParam, final KwTsApi.OnFetchCallback<BookPayInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<BookPayInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<BookPayInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getBookPayInfoUrl(bookParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public BookPayInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseBookPayInfo(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, BookPayInfo data) {
                if (data != null) {
                    // -1 is kept when the id cannot be parsed: "abc" and an out-of-range value
                    // such as "3000000000" both leave -1, while "42" gives 42. The exception is
                    // swallowed without logging.
                    int bookId = -1;
                    try {
                        bookId = Integer.parseInt(bookParam.getId());
                    } catch (Exception e) {
                    }
                    data.setBookId(bookId);
                }
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }


    @Override
    public ListenerWrapper fetchCarRecommend(final CarRecommendParam httpParam, final KwTsApi.OnFetchCallback<List<RecommendInfo>> callback, RequestStrategy strategy) {
        ListenerWrapper<List<RecommendInfo>> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<List<RecommendInfo>>(handler, KwTsApiRequestType.RECOMMEND) {
            @Override
            public String getUrl() {
                // Only a VIP value of exactly 1 selects the VIP recommendation URL; 0, 2 or any
                // other value uses the regular one.
                if (httpParam.getVip() == 1) {
                    return UrlManagerUtils.getCarRecommendVipUrl(httpParam);
                } else {
                    return UrlManagerUtils.getCarRecommendUrl(httpParam);
                }
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public List<RecommendInfo> parse(byte[] body, ResultInfo resultInfo) {

                return DataParser.parseRecommendList(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, List<RecommendInfo> data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchBillboardList(final KwTsApi.OnFetchCallback<BillboardListInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<BillboardListInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<BillboardListInfo>(handler, KwTsApiRequestType.RAKING) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getBillboardListUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public BillboardListInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseBillboardList(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, BillboardListInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchBillboard(final BillboardParam httpParam, final KwTsApi.OnFetchCallback<BillboardInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<BillboardInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<BillboardInfo>(handler, KwTsApiRequestType.RAKING) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getBillboardUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public BillboardInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseBillboardInfo(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, BillboardInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchNearOfTheChapter(final NearOfTheChapterParam httpParam, final KwTsApi.OnFetchCallback<List<ChapterBean>> callback, RequestStrategy strategy) {
        ListenerWrapper<List<ChapterBean>> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<List<ChapterBean>>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getNearOfTheChapterUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public List<ChapterBean> parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseChapterItems(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, List<ChapterBean> data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);

        return wrapper;
    }

    @Override
    public ListenerWrapper fetchChargeInfo(final ChargeInfoParam httpParam, final KwTsApi.OnFetchCallback<ChargeInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<ChargeInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<ChargeInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getChargeInfoUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public ChargeInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseCharge(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, ChargeInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchVipInfo(final VipInfoParam httpParam, final KwTsApi.OnFetchCallback<VipInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<VipInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<VipInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getVipInfoUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public VipInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseVipInfo(body, resultInfo, httpParam);
            }

            @Override
            public void post(ResultInfo resultInfo, VipInfo data) {
                // The shared VIP info is replaced only on code 1000, which run sets only when
                // parseVipInfo returned non-null, so a failed request leaves the stored VIP state
                // as it was.
                if (resultInfo.code == 1000) {
                    KwTsApi.getTsVipInfo().setVipInfo(data);
                }
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper logout(final KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy) {
        ListenerWrapper<String> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<String>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getLogoutUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public String parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseRawText(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, String data) {
                // Both the user and VIP state are cleared before the callback check, so they are
                // reset even when the caller no longer listens. On any failure code both are kept.
                if (resultInfo.code == 1000) {
                    KwTsApi.getTsUserInfo().clear();
                    KwTsApi.getTsVipInfo().clear();
                }
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper checkHobbyInfo(final KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy) {
        ListenerWrapper<String> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<String>(handler, KwTsApiRequestType.CLASSIFY) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getCheckHobbyUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public String parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseCheckHobbyTags(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, String data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchHobbyListData(final KwTsApi.OnFetchCallback<List<HobbyInfo>> callback, RequestStrategy strategy) {
        ListenerWrapper<List<HobbyInfo>> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<List<HobbyInfo>>(handler, KwTsApiRequestType.DEFAULT) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getHobbyListUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public List<HobbyInfo> parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseHobbyList(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, List<HobbyInfo> data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper setHobbyInfo(final String params, final KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy) {
        ListenerWrapper<String> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<String>(handler, KwTsApiRequestType.CLASSIFY) {
            // buildHobbyParams turns the caller's string into the request body. A non-empty result
            // makes run POST it, and an empty or null one falls back to GET.
            @Override
            public String getParams() {
                return UrlManagerUtils.buildHobbyParams(params);
            }

            @Override
            public String getUrl() {
                return UrlManagerUtils.getSetHobbyUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public String parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseSetHobbyResult(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, String data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper isSubscribe(final IsSubscribeParam httpParam, final KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy) {
        ListenerWrapper<String> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<String>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getIsSubscribeUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public String parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseCheckResult(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, String data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchOrderList(final OrderInfoParam httpParam, final KwTsApi.OnFetchCallback<OrderInfo> callback, RequestStrategy strategy, final int rechargeType) {
        ListenerWrapper<OrderInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<OrderInfo>(handler) {

            @Override
            public String getUrl() {
                return UrlManagerUtils.getOrderListUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public OrderInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseOrderInfo(body, resultInfo, rechargeType);
            }

            @Override
            public void post(ResultInfo resultInfo, OrderInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchNewsClassify(final KwTsApi.OnFetchCallback<NewsClassifyListInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<NewsClassifyListInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<NewsClassifyListInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getNewsClassifyUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public NewsClassifyListInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseNewsClassifyList(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, NewsClassifyListInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper subscribeOrCancel(final SubscribeParam subscribeParam, final KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy) {
        ListenerWrapper<String> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<String>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getSubscribeUrl(subscribeParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public String parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseLikeNum(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, String data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchSubscribeList(final SubscribeListParam albumParam, final KwTsApi.OnFetchCallback<SubscribeListInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<SubscribeListInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<SubscribeListInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getSubscribeListUrl(albumParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public SubscribeListInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseSubscribeList(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, SubscribeListInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ListenerWrapper fetchTsDownloadUrl(final KwTsApi.OnFetchCallback<String> callback, RequestStrategy strategy) {
        ListenerWrapper<String> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<String>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getTsDownloadUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public String parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseDownloadUrl(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, String data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    @Override
    public ITSDownloadMgr getTsDownloader() {
        return DownloaderInner.itsDownloadMgr;
    }

    @Override
    public IRecentMgr getRecentMgr() {
        return RecentMgr.getInstance();
    }

    @Override
    public UserInfo getTsUserInfo() {
        return UserInfoInner.userInfo;
    }

    @Override
    public VipInfo getVipInfo() {
        return VipInfoInner.vipInfo;
    }

    /**
     * Shared by the pay and free rank methods, which differ only in the type they set on httpParam
     * beforehand. No request type is passed, so ranks are never written to the cache.
     */
    private ListenerWrapper fetchBookRankData(final RankParam httpParam, final KwTsApi.OnFetchCallback<RankInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<RankInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<RankInfo>(handler) {

            @Override
            public String getUrl() {
                return UrlManagerUtils.getRankUrl(httpParam);
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public RankInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseRankInfo(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, RankInfo data) {
                if (wrapper.get() == null) return;
                wrapper.get().onFetched(resultInfo, data);
            }
        }, strategy);
        return wrapper;
    }

    // Foreground strategies run on the caller's thread and call back directly; otherwise the pool runs it and results go through the handler
    private void execute(final HttpRunnable httpRunnable, RequestStrategy strategy) {
        // A null strategy counts as background, so callers that pass no strategy get pool
        // execution and Handler delivery.
        if (strategy == null || strategy.requestIsBackground) {
            // Overwrites the Handler given to the HttpRunnable constructor, so the strategy alone
            // decides how the result is delivered.
            httpRunnable.setHandler(handler);
            KwThreadPool.execute(httpRunnable);
        } else {
            // With a null Handler, callBackOnUiThread calls post inline. The callback therefore
            // fires on the calling thread before execute returns, which is before the caller
            // receives the wrapper.
            httpRunnable.setHandler(null);
            httpRunnable.run();
        }
    }



    @Override
    public ListenerWrapper autoLogin(final KwTsApi.OnFetchCallback<UserInfo> callback, RequestStrategy strategy) {
        // Connectivity is checked only once, here. If the connection drops after this point, the
        // request goes through execute and run as usual.
        if (!NetworkStateUtil.isConnected()) {
            return setOfflineUserInfo(callback, strategy);
        }
        ListenerWrapper<UserInfo> wrapper = new ListenerWrapper<>(callback);
        execute(new HttpRunnable<UserInfo>(handler) {
            @Override
            public String getUrl() {
                return UrlManagerUtils.getAutoLoginUrl();
            }

            @Override
            public boolean listenerIsNull() {
                return wrapper.get() == null;
            }

            @Override
            public UserInfo parse(byte[] body, ResultInfo resultInfo) {
                return DataParser.parseAccountInfo(body, resultInfo);
            }

            @Override
            public void post(ResultInfo resultInfo, UserInfo data) {
                if (resultInfo.code == 1000) {
                    // This is the only login path that passes true as the third argument to
                    // setUserInfo; the other logins pass false.
                    KwTsApi.getTsUserInfo().setUserInfo(data, UserInfo.LOGIN_TYPE_AUTO_LOGIN, true);
                    if (wrapper.get() == null) return;
                    // Like the other login methods, success hands back the shared user object
                    // rather than the parsed data.
                    wrapper.get().onFetched(resultInfo, KwTsApi.getTsUserInfo());
                } else {
                    if (wrapper.get() == null) return;
                    wrapper.get().onFetched(resultInfo, data);
                }
            }
        }, strategy);
        return wrapper;
    }

    /**
     * Builds a ResultInfo locally without any request, and delivers it the same way execute would
     * for the given strategy.
     */
    private ListenerWrapper setOfflineUserInfo(KwTsApi.OnFetchCallback<UserInfo> callback, RequestStrategy strategy) {
        ListenerWrapper<UserInfo> wrapper = new ListenerWrapper<>(callback);
        final ResultInfo resultInfo = new ResultInfo();
        // setOffLineUserInfo reports whether the offline restore worked. True gives code 1000;
        // false gives 1002, with the reason in the message.
        if (KwTsApi.getTsUserInfo().setOffLineUserInfo()) {
            resultInfo.code = 1000;
            resultInfo.message = "\u8bbe\u7f6e\u79bb\u7ebf\u767b\u5f55\u6210\u529f";
        } else {
            resultInfo.code = 1002;
            resultInfo.message = "sid\u6216uid\u4e3a\u7a7a";
        }

        // This mirrors execute's test, so a null strategy again means Handler delivery on a later
        // loop turn.
        if (strategy == null || strategy.requestIsBackground) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (wrapper.get() == null) return;
                    wrapper.get().onFetched(resultInfo, KwTsApi.getTsUserInfo());
                }
            });
        } else {
            // On the foreground path the callback runs synchronously here, before the wrapper is
            // returned.
            if (wrapper.get() == null) return wrapper;
            wrapper.get().onFetched(resultInfo, KwTsApi.getTsUserInfo());
        }

        return wrapper;
    }


    @Override
    public PlayHelper getPlayHelper() {
        return PlayHelper.getInstance();
    }

    @Override
    public long getKuwoRunningTime() {
        return ConfMgr.getLong("appconfig", "key_kuwo_running_time", -1L);
    }

    @Override
    public void setKuwoRunningTime(long time) {
        // Writes to the same "appconfig" key that getKuwoRunningTime reads.
        ConfMgr.putLong("appconfig", "key_kuwo_running_time", time, false);
    }

    /**
     * Holder for the singleton; the JVM initialises it on the first getInstance call.
     */
    private static class InnerInstance {
        private static KwTsApiImp kwTsApiImp = new KwTsApiImp();
    }

    /**
     * Holder that keeps DownAgentImpl from being created until getTsDownloader is first called.
     */
    private static class DownloaderInner {
        private static ITSDownloadMgr itsDownloadMgr = new DownAgentImpl();

    }

    /**
     * One request's life cycle: build the URL, fetch or read the cache, parse, optionally cache,
     * then deliver. Subclasses provide getUrl, listenerIsNull, parse and post, and may override
     * getParams.
     */
    private static abstract class HttpRunnable<T> implements Runnable {
        /**
         * A null value makes callBackOnUiThread deliver on the thread that runs the runnable;
         * execute always sets this before running.
         */
        private Handler handler;
        /**
         * Null when the one-argument constructor is used; cacheData then never stores the body.
         */
        private KwTsApiRequestType requestType;

        HttpRunnable(Handler handler) {
            this.handler = handler;
        }

        HttpRunnable(Handler handler, KwTsApiRequestType requestType) {
            this.handler = handler;
            this.requestType = requestType;
        }

        @Override
        public void run() {
            // Used only for the debug log of elapsed time on the network path.
            long startTime = System.currentTimeMillis();
            // getUrl is called once, and the same string serves as the cache key for lookup,
            // removal and storage.
            String url = getUrl();


            // Checked before the connectivity test. Together with that test, it decides whether
            // this run makes a request or reads the cache.
            boolean isCacheExist = CacheMgr.getInstance().contains("QUKU_CACHE", url);
            // Online with the cache check passing: drop the entry and refetch; otherwise answer from the cache
            if (NetworkStateUtil.isConnected() && isCacheExist) {


                // The entry is removed before the request is sent. cacheData writes it back only
                // after a successful parse, so a failed refetch leaves no entry for this URL.
                deleteDache(url);

                HttpSession httpSession = new HttpSession();
                // This timeout applies only to this session, which is created afresh for each run.
                httpSession.setTimeout(10000L);
                HttpResult httpResult = null;
                String param = getParams();
                // Only setHobbyInfo overrides getParams. String.getBytes uses the platform default
                // charset to encode the POST body.
                if (StringUtil.isNotEmpty(param)) {
                    httpResult = httpSession.post(url, param.getBytes());
                } else {
                    httpResult = httpSession.get(url);
                }
                // Returning here skips parsing, caching and the post step. State changes that post
                // overrides make, such as storing a login, do not happen either.
                if (listenerIsNull()) return;

                ResultInfo resultInfo = new ResultInfo();
                T resultT = null;

                // When checkResult fails, resultT stays null and the code and message it wrote are
                // delivered as they are.
                if (checkResult(httpResult, resultInfo)) {
                    byte[] body = httpResult.data;
                    // A null or zero-length body counts as an empty reply and gives code 1002
                    // without calling the parser.
                    if (body != null && body.length > 0) {
                        // The parser may write its own code and message into resultInfo; the lines
                        // below only override them on success or when the code is still 1000.
                        resultT = parse(body, resultInfo);
                        if (resultT != null) {
                            resultInfo.code = 1000;
                            resultInfo.message = "\u8bf7\u6c42\u6210\u529f";
                            LogMgr.logError("TsRequset", "fetchBookRankFreeData:");
                            // The raw body bytes are cached, not the parsed object, so a later
                            // cache read parses them again with the same parse method.
                            cacheData(url, body);
                        } else {
                            // This replaces the code only while it still reads 1000; any other
                            // code the parser wrote is kept. For example, a parser that wrote 1005
                            // and returned null is delivered as 1005.
                            if (resultInfo.code == 1000) {
                                resultInfo.message = "\u6570\u636e\u89e3\u6790\u5931\u8d25";
                                resultInfo.code = 1003;
                            }
                        }
                    } else {
                        resultInfo.message = "\u670d\u52a1\u7aef\u672a\u8fd4\u56de\u6570\u636e";
                        resultInfo.code = 1002;
                    }
                }
                // On every failure path resultT is still null, so callbacks receive null data
                // together with the error code.
                callBackOnUiThread(handler, resultInfo, resultT);

                // Logs the difference between two currentTimeMillis readings, in milliseconds; the
                // cache path logs no timing.
                LogMgr.logDebug("TsRequset", "request complete:" + (System.currentTimeMillis() - startTime));
            } else {
                // parseData treats a null return here as a cache miss.
                byte[] bytes = CacheMgr.getInstance().get("QUKU_CACHE", url);
                parseData(bytes, handler);
            }

        }

        /**
         * Removes only this URL's entry from the "QUKU_CACHE" group.
         */
        private void deleteDache(String url) {
            CacheMgr.getInstance().remove("QUKU_CACHE", url);
        }

        /**
         * Unlike the network path, this does not check listenerIsNull first. The post overrides
         * still check the wrapper themselves before they call back.
         */
        private void parseData(byte[] body, Handler handler) {
            ResultInfo resultInfo = new ResultInfo();
            T resultT = null;
            // Only null counts as a miss here. A zero-length array is passed to parse, unlike the
            // network path, which rejects empty bodies before parsing.
            if (body != null) {
                resultT = parse(body, resultInfo);
                if (resultT != null) {
                    resultInfo.code = 1000;
                    resultInfo.message = "\u83b7\u53d6\u7de9\u5b58\u6210\u529f";
                } else {
                    resultInfo.code = 1003;
                    resultInfo.message = "\u83b7\u53d6\u7de9\u5b58\u89e3\u6790\u5931\u8d25";
                }
            } else {
                // A miss is reported as 1002 when the device is online and as 10054 when it is
                // offline, so callers can tell the two apart.
                if (NetworkStateUtil.isConnected()) {
                    resultInfo.code = 1002;
                    resultInfo.message = "\u83b7\u53d6\u7de9\u5b58\u5931\u6557";
                } else {
                    resultInfo.code = 10054;
                    resultInfo.message = "\u65e0\u7f51\u7edc\uff0c\u65e0\u7f13\u5b58";
                }
            }

            callBackOnUiThread(handler, resultInfo, resultT);
        }

        /**
         * Both branches catch exceptions thrown by post, so a failing callback neither escapes
         * onto the pool thread or the Looper nor reaches the synchronous caller of execute.
         */
        private void callBackOnUiThread(Handler handler, final ResultInfo resultInfo, final T finalT) {
            if (handler != null) {
                // Runs post on the Handler's Looper thread on a later loop turn; the final
                // parameters carry the result across threads.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            post(resultInfo, finalT);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogMgr.logError("TsRequset", "post invoke exception");
                        }
                    }
                });
            } else {
                // Synchronous delivery on the executing thread. Here the exception is only logged,
                // without the stack trace printed in the posted branch.
                try {
                    post(resultInfo, finalT);
                } catch (Exception e) {
                    LogMgr.logError("TsRequset", "post invoke exception");
                }
            }
        }

        /**
         * Called by execute just before the runnable runs, and it decides between posted and
         * inline delivery.
         */
        private void setHandler(Handler handler) {
            this.handler = handler;
        }

        private void cacheData(String url, byte[] body) {
            // Both a request type and its isUseCache flag are needed; the lifetime passed to
            // putBytes comes from getCacheHours.
            if (requestType != null && requestType.isUseCache()) {
                CacheMgr.getInstance().putBytes("QUKU_CACHE", 3600, requestType.getCacheHours(), url, body);
            }
        }

        /**
         * Must return the same string for a given request, because it is used as the cache key.
         */
        public abstract String getUrl();

        /**
         * The default null makes run send a GET; return a non-empty string to switch to a POST
         * with that body.
         */
        public String getParams() {
            return null;
        }

        /**
         * Returning true makes run stop after the network call without parsing or delivering.
         */
        public abstract boolean listenerIsNull();

        /**
         * May write its own code and message into resultInfo. Return null on failure so that run
         * can assign an error code.
         */
        public abstract T parse(byte[] body, ResultInfo resultInfo);

        /**
         * Runs on the Handler thread or inline, depending on the strategy; data is null whenever
         * the code is an error.
         */
        public abstract void post(ResultInfo resultInfo, T data);

        /**
         * Returns true only for a non-null result that reports success, leaving resultInfo
         * untouched for the caller. A null result gives 9999. A failing status gives 1001 when the
         * device is online and 10054 when it is not, with the status code in the message either
         * way.
         */
        private boolean checkResult(HttpResult httpResult, ResultInfo resultInfo) {
            int code;
            if (httpResult == null) {
                LogMgr.logError("TsRequset", "httpResult is null");
                code = 9999;
                resultInfo.message = "\u672a\u77e5\u9519\u8bef";
            } else if (!httpResult.isSuccess()) {
                LogMgr.logError("TsRequset", "http status code:" + httpResult.resultCode);
                // Connectivity is checked after the request has finished, so a network that
                // dropped while the request was running shows up as 10054 rather than 1001.
                if (NetworkStateUtil.isConnected()) {
                    code = 1001;
                    resultInfo.message = "http\u8bf7\u6c42\u72b6\u6001\u7801\u9519\u8bef\uff1acode:" + httpResult.resultCode;
                } else {
                    code = 10054;
                    resultInfo.message = "http\u8bf7\u6c42\u72b6\u6001\u7801\u9519\u8bef\uff1acode:" + httpResult.resultCode;
                }
            } else {
                return true;
            }
            resultInfo.code = code;
            return false;
        }
    }

    /**
     * Holder for the shared UserInfo, which the JVM builds on the first access through
     * getTsUserInfo.
     */
    private static class UserInfoInner {
        private static UserInfo userInfo = new UserInfo();
    }


    /**
     * Holder for the shared VipInfo, which the JVM builds on the first access through getVipInfo.
     */
    private static class VipInfoInner {
        private static VipInfo vipInfo = new VipInfo();
    }
}
