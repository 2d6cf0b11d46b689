package com.zenrevik.tskit.mgr.protocol;

import android.support.annotation.Nullable;

import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.open.KwTsApi;

/**
 * Keeps the privacy policy, user service and VIP help texts once fetched, so the pages show them
 * without another request. The fetches answer on the main thread.
 */
public class Protocol {

    /**
     * Handed to the listener when the text was fetched; any other value is the failure message.
     */
    public static final String RESULT_SUCCESS = "success";

    private static final Protocol instance = new Protocol();

    private String protocolText;
    private String userServiceText;
    private String vipHelpMsg;

    public interface OnProtocolRequestListener {
        void onResult(String result);
    }

    public static Protocol getInstance() {
        return instance;
    }

    /**
     * Fetches the three texts ahead of time; nobody is told the result.
     */
    public void fetchAll() {
        fetchProtocolText(null);
        fetchUserService(null);
        fetchVipHelpMsg(null);
    }

    public void fetchProtocolText(final OnProtocolRequestListener listener) {
        KwTsApi.fetchProtocolText(new KwTsApi.OnFetchCallback<String>() {
            @Override
            public void onFetched(ResultInfo result, @Nullable String data) {
                if (isFetched(result, data)) {
                    protocolText = data;
                }
                notifyResult(listener, result, data);
            }
        }, null);
    }

    public void fetchUserService(final OnProtocolRequestListener listener) {
        KwTsApi.fetchUserServiceText(new KwTsApi.OnFetchCallback<String>() {
            @Override
            public void onFetched(ResultInfo result, @Nullable String data) {
                if (isFetched(result, data)) {
                    userServiceText = data;
                }
                notifyResult(listener, result, data);
            }
        }, null);
    }

    public void fetchVipHelpMsg(final OnProtocolRequestListener listener) {
        KwTsApi.fetVipHelpMsg(new KwTsApi.OnFetchCallback<String>() {
            @Override
            public void onFetched(ResultInfo result, @Nullable String data) {
                if (isFetched(result, data)) {
                    vipHelpMsg = data;
                }
                notifyResult(listener, result, data);
            }
        }, null);
    }

    /**
     * Null until the privacy policy has been fetched.
     */
    public String getProtocolText() {
        return protocolText;
    }

    public String getUserServiceText() {
        return userServiceText;
    }

    public String getVipHelpMsg() {
        return vipHelpMsg;
    }

    private static boolean isFetched(ResultInfo result, String data) {
        return result.code == 1000 && data != null;
    }

    private static void notifyResult(OnProtocolRequestListener listener, ResultInfo result, String data) {
        if (listener == null) {
            return;
        }
        if (isFetched(result, data)) {
            listener.onResult(RESULT_SUCCESS);
        } else {
            listener.onResult(result.message == null ? String.valueOf(result.code) : result.message);
        }
    }
}
