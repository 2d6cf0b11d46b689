/*
 * Sends one log synchronously: its text is encoded with Base64Coder, turned into UTF-8 bytes and
 * posted over HTTP, and the call returns whether the HTTP result reports success. Because it
 * blocks on the network, ServiceLogMgr calls it from its log thread.
 */
package cn.zenrevik.base.servicelevel;

import cn.zenrevik.base.servicelevel.bean.TsBaseLog;

import com.zenrevik.tskit.http.HttpResult;
import com.zenrevik.tskit.http.HttpSession;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.utils.crypt.Base64Coder;

import java.io.UnsupportedEncodingException;

/**
 * 日志发送器
 */
class ServiceLogSender {

    /**
     * 发送日志到服务器
     *
     * @param bean 日志
     * @return true 成功 false 失败
     */
    public static boolean sendLog(TsBaseLog bean) {
        String logContent = bean.toLogString();
        LogMgr.e("kwtest", "logContent:" + logContent);
        String logCopy = Base64Coder.encodeWithKeyAndCharset(logContent, "utf-8", null);
        return postPayload(logCopy);
    }

    private static boolean postPayload(String param) {
        HttpSession httpSession = new HttpSession();
        byte[] payload;
        try {
            payload = param.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            payload = param.getBytes();
        }
        HttpResult httpResult = httpSession.post("http://log.musicapp.example/music.yl", payload);
        LogMgr.e("艾迦号log", "logResult: " + httpResult.url);
        // Only isSuccess decides the result; the response body is not read.
        return httpResult.isSuccess();
    }
}
