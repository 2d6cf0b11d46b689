/*
 * Runs a JSON request on a network worker thread and delivers results to an ITSNetworkCallBack
 * through MessageManager.asyncRun. request() can answer first from CacheMgr, where entries are
 * keyed by address. It stores each server response whose RetCode is 0 back into the cache. When
 * offline it answers from the cache only. When online it posts onLoading, sends a GET or a POST
 * depending on whether a body is given, and maps every failure to onFail with a message.
 */
package cn.zenrevik.tingshucar.ad;

import com.zenrevik.tskit.cache.CacheMgr;
import com.zenrevik.tskit.concurrent.KwThreadPool;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.http.HttpResult;
import com.zenrevik.tskit.http.HttpSession;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.utils.NetworkStateUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序与服务器交互类
 */
public class RequestUtils {

    /**
     * Base callback that logs failures and ignores loading, so callers only need to implement
     * onSuccess.
     */
    public static abstract class TSNetworkCallBack implements ITSNetworkCallBack {
        @Override
        public void onFail(String errMsg) {
            LogMgr.e("TSNetworkUtils", errMsg);
        }

        @Override
        public void onLoading() {
        }
    }

    public interface ITSNetworkCallBack {
        /**
         * 成功获取数据
         */
        void onSuccess(JSONObject netData) throws JSONException;

        /**
         * 失败
         */
        void onFail(String errMsg);

        /**
         * 正在加载
         */
        void onLoading();
    }

    /**
     * 封装请求，跟服务器交互传递json字符串
     * @param address 地址
     * @param data    请求体,为空时使用GET请求
     * @param callback 结果回调
     * @param needCache  是否先读取缓存
     * @param requestAfterCache 读到缓存后是否仍继续请求网络
     */
    public static void request(final String address, final byte[] data, final ITSNetworkCallBack callback, final boolean needCache, final boolean requestAfterCache) {
        // Callbacks are posted through MessageManager.asyncRun.
        KwThreadPool.execute(KwThreadPool.JobType.NET, new Runnable() {
            @Override
            public void run() {
                try {
                    // 若当前没有网络，则只请求缓存数据;
                    // 若有网络，则根据用户选择判断是否请求缓存数据;
                    boolean isOnlyRequestCache = !NetworkStateUtil.isConnected();
                    // Being offline forces a cache lookup even when needCache is false.
                    if (needCache || isOnlyRequestCache) {
                        // 只要有缓存，先去获取cache,cache获取后马上返回,不能阻塞界面刷新
                        if (isOnlyRequestCache || CacheMgr.getInstance().contains("RequestUtils", address)) {
                            // When offline the lookup skips the contains check. The cache key is
                            // the address alone; the request body is not part of it.
                            byte[] cache = CacheMgr.getInstance().get("RequestUtils", address);
                            if (cache != null) {
                                final String result = new String(cache);
                                final JSONObject json = new JSONObject(result);
                                // optInt returns 0 for a missing RetCode, so cached JSON without
                                // that field counts as success. A non-zero cached RetCode falls
                                // through to the network request, or to the offline failure.
                                if (json.optInt("RetCode") == 0) {
                                    MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
                                        @Override
                                        public void call() {
                                            try {
                                                // An exception thrown by onSuccess is turned into
                                                // onFail, so one answer can reach both methods.
                                                callback.onSuccess(json);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                callback.onFail("cache解析错误");
                                            }
                                        }
                                    });
                                    // When requestAfterCache is set and the network is up, the
                                    // callback gets onSuccess twice: once from the cache and once
                                    // from the server.
                                    if (!requestAfterCache || isOnlyRequestCache) {//已经获取到Cache的数据，本次请求就直接返回
                                        return;
                                    }
                                }

                            }
                        }
                    }

                    // Reached while offline only when no usable cached answer was found.
                    if (isOnlyRequestCache) {//没有网络直接返回
                        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
                            @Override
                            public void call() {
                                callback.onFail("没有网络");
                            }
                        });
                        return;
                    }

                    HttpSession httpSession = new HttpSession();
                    httpSession.setTimeout(15000);
                    MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
                        @Override
                        public void call() {
                            callback.onLoading();
                        }
                    });
                    HttpResult result = null;
                    // A null or empty body selects GET.
                    if (data != null && data.length > 0) {
                        result = httpSession.post(address, data);
                    } else {
                        result = httpSession.get(address);
                    }
                    if (result == null || !result.isSuccess()) {
                        // errMsg carries the result code; for example, a 500 reply gives
                        // 服务器请求错误：500.
                        final String errMsg = result == null ? "result==null" : "" + result.resultCode;
                        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
                            @Override
                            public void call() {
                                callback.onFail("服务器请求错误：" + errMsg);
                            }
                        });
                        return;
                    }
                    final String json = result.getBodyText();
                    if (json == null) {
                        String errMsg = result == null ? "result==null" : "" + result.resultCode;
                        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
                            @Override
                            public void call() {
                                callback.onFail("服务器请求错误：" + errMsg);
                            }
                        });
                        return;
                    }
                    final JSONObject jsonObject = new JSONObject(json);
                    // Only RetCode 0 replies are cached, so an error reply never replaces good
                    // cached data. The raw body text is stored and later parsed again by the cache
                    // branch above.
                    if (jsonObject.optInt("RetCode") == 0) {
                        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
                            @Override
                            public void call() {
                                try {
                                    callback.onSuccess(jsonObject);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callback.onFail("解析错误");
                                }
                            }
                        });
                        // The cache is written after onSuccess is posted, not after it has run.
                        CacheMgr.getInstance().putBytes("RequestUtils", 3600, 1, address, json.getBytes());
                    } else {
                        MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
                            @Override
                            public void call() {
                                callback.onFail("RetCode 不为0：" + json);
                            }
                        });
                    }
                } catch (Exception e1) {
                    // Any exception ends here as onFail with the exception message, including
                    // invalid JSON in the body or in the cache.
                    e1.printStackTrace();
                    final String errMsg = e1.getMessage();
                    MessageManager.getInstance().asyncRun(new MessageManager.Runner() {
                        @Override
                        public void call() {
                            callback.onFail("未知错误：" + errMsg);
                        }
                    });
                }
            }
        });
    }
}
