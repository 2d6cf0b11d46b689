package cn.zenrevik.base.util;

import android.text.TextUtils;

import com.zenrevik.tskit.concurrent.KwThreadPool;
import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.http.HttpSession;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.utils.NetworkStateUtil;
import com.zenrevik.tskit.utils.UrlManagerUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class CopyrightInfo {

    /**
     * 版权信息
     */
    public static String CLIENT_IP = "";
    public static String CLIENT_AREA = "";

    private static boolean HAS_COPYRIGHT = true;
    private static boolean inited = false;

    /**
     * 初始化版权信息，本地IP未变化时使用缓存结果，否则重新检查
     */
    public static void init() {
        // The body runs once per process; inited is set even when the network was down, so a later
        // reconnect does not start a check.
        if (inited) {
            return;
        }
        // Reset first, so when offline the content counts as permitted with an empty IP and area.
        HAS_COPYRIGHT = true;
        CLIENT_IP = "";
        CLIENT_AREA = "";
        if (NetworkStateUtil.isConnected()) {
            String currentIp =  getLocalIP();
            String lastIp = ConfMgr.getString("appconfig", "ipdomain_last_ip", "");
            // The cache is used only when an address was stored before and equals the current one;
            // getLocalIP may return null, which never equals the stored string, so a fresh check
            // runs.
            if (lastIp.equals(currentIp) && !TextUtils.isEmpty(lastIp)) {
                HAS_COPYRIGHT = ConfMgr.getBoolean("appconfig", "ipdomian_has_copyright", true);
                CLIENT_IP = ConfMgr.getString("appconfig", "ipdomian_client_ip", "");
                CLIENT_AREA = ConfMgr.getString("appconfig", "ipdomian_client_area", "");
            } else {
                checkCopyight();
                // The address is stored at once, not when the background job finishes, so the next
                // launch on the same address reads whatever the job managed to persist, or the
                // defaults.
                ConfMgr.setString("appconfig", "ipdomain_last_ip", currentIp, false);
            }

        }
        inited = true;
    }

    private static void checkCopyight() {
        KwThreadPool.execute(KwThreadPool.JobType.NET, new Runnable() {
            @Override
            public void run() {
                /**
                 * 判断ip是否有版权,无版权的情况是会返回
                 * RESULT=0 表示IP无版权
                 * IP=XXX.XXX.XXX.XXX 表示客户端IP
                 * DOMAIN=XXXXXXX 表示IP所在地区
                 */
                String url = UrlManagerUtils.getCopyrightUrl();
                HttpSession httpSession = new HttpSession();
                httpSession.setTimeout(10000);
                // The reply is decoded as GBK after waiting at most ten seconds.
                String body = httpSession.fetchString(url, "GBK");
                if (TextUtils.isEmpty(body)) {
                    return;
                }

                // Lines split on LF or CRLF; a reply with fewer than three lines is ignored and
                // the defaults stay.
                String[] splits = body.split("\\n|\\r\\n");
                if (splits.length < 3) {
                    return;
                }

                for (String split : splits) {
                    if (split.startsWith("RESULT=")) {
                        // Only a result beginning with 0 clears the flag; any other result keeps
                        // HAS_COPYRIGHT true and stores nothing.
                        if (split.startsWith("RESULT=0")) {
                            HAS_COPYRIGHT = false;
                            ConfMgr.setBoolean("appconfig","ipdomian_has_copyright", false, false);
                        }
                    } else if (split.startsWith("IP=")) {
                        // The value is the rest of the line after the prefix, persisted so a later
                        // init on the same address can restore it.
                        CLIENT_IP = split.substring("IP=".length());
                        ConfMgr.setString("appconfig", "ipdomian_client_ip", CLIENT_IP, false);
                    } else if (split.startsWith("DOMAIN=")) {
                        CLIENT_AREA = split.substring("DOMAIN=".length());
                        ConfMgr.setString("appconfig", "ipdomian_client_area", CLIENT_AREA, false);

                    }
                }
                LogMgr.info("版权", "checkCopyight " + "  HAS_COPYRIGHT:" + HAS_COPYRIGHT + " CLIENT_IP:" + CLIENT_IP + " CLIENT_AREA" + CLIENT_AREA);
            }
        });
    }

    /**
     * 获取本地IP函数
     *@return String
     */
    public static String getLocalIP() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order, or null
            // when there is none or the interface list cannot be read.
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface networkInterface = enumeration.nextElement();
                Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
                while (inetAddressEnumeration.hasMoreElements()) {
                    InetAddress inetAddress = inetAddressEnumeration.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }


    public static boolean isOpenCopyRight() {
        // With the remote switch on (its default), content is always allowed; only when it is off
        // does the per-address flag decide.
        boolean openMusic = ConfMgr.getBoolean("appconfig", "KEY_COPYRIGHT_ON", true);
        LogMgr.info("版权", "isOpenCopyRight  " + " copyRightOn:" + openMusic);
        if (!openMusic) {
            return HAS_COPYRIGHT;
        }
        return true;
    }

}
