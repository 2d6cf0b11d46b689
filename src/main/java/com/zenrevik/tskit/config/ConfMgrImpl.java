/*
 * Configuration store with two tiers: each getter first reads fileConfig, then falls back to
 * Android preferences under a key built by prefsKey. Putters write only to preferences, so a key
 * present in fileConfig keeps overriding whatever was put. The class also listens for a config
 * update over HTTP. Callbacks act only for the session held in pendingSession. A successful body
 * is decoded, parsed into a new FileConfig, swapped in, cached and announced to observers.
 * resetConfigs must run before any getter, because fileConfig starts null.
 */
package com.zenrevik.tskit.config;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.zenrevik.tskit.App;
import com.zenrevik.tskit.cache.CacheCategoryNames;
import com.zenrevik.tskit.cache.CacheMgr;
import com.zenrevik.tskit.concurrent.KwThreadPool;
import com.zenrevik.tskit.config.basic.FileConfig;
import com.zenrevik.tskit.config.basic.PrefsUtils;
import com.zenrevik.tskit.core.messagemgr.MessageID;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.core.observers.IConfigMgrObserver;
import com.zenrevik.tskit.http.HttpResult;
import com.zenrevik.tskit.http.HttpSession;
import com.zenrevik.tskit.http.IHttpNotify;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.utils.crypt.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 配置文件管理器实现
 **/
@SuppressLint("DefaultLocale")
public final class ConfMgrImpl implements IHttpNotify {
    /**
     * A null from fileConfig means the section or item is missing (or the item has no value), and
     * only then are preferences consulted.
     */
    public String getString(String section, String name, String def) {
        String result = fileConfig.getValue(section, name, null);
        if (result != null)
            return result;

        return PrefsUtils.getString(App.getApplication().getApplicationContext(), prefsKey(section, name), def);
    }
    /**
     * The async flag only chooses whether observers are notified; the preference write is issued
     * in this call either way, and true is returned unconditionally.
     */
    public boolean putString(String section, String name, String value, boolean async) {
        PrefsUtils.putString(App.getApplication().getApplicationContext(), prefsKey(section, name), value);
        if (async) {
            notifyConfigChanged(section, name);
        }
        return true;
    }

    /**
     * MessageManager invokes call once per IConfigMgrObserver registered under OBSERVER_CONF,
     * supplying each as ob.
     */
    private void notifyConfigChanged(final String section, final String name) {
        MessageManager.getInstance().notifyObservers(MessageID.OBSERVER_CONF, new MessageManager.Caller<IConfigMgrObserver>() {
            @Override
            public void call() {
                ob.onConfigChanged(section, name);
            }
        });

    }
    /**
     * When fileConfig holds a value that does not parse, def is returned and preferences are not
     * tried. For example "42" gives 42, while "abc" gives def.
     */
    public int getInt(String section, String name, int def) {
        String result = fileConfig.getValue(section, name, null);
        if (result != null) {
            try {
                def = Integer.parseInt(result);
            } catch (Exception e) {
            }
            return def;
        }

        return PrefsUtils.getInt(App.getApplication().getApplicationContext(), prefsKey(section, name), def);
    }

    public boolean putInt(String section, String name, int value, boolean async) {
        PrefsUtils.putInt(App.getApplication().getApplicationContext(), prefsKey(section, name), value);
        if (async) {
            notifyConfigChanged(section, name);
        }
        return true;
    }

    /**
     * Same rules as getInt: an unparsable server value yields def without falling back to
     * preferences.
     */
    public long getLong(String section, String name, long def) {
        String result = fileConfig.getValue(section, name, null);
        if (result != null) {
            try {
                def = Long.parseLong(result);
            } catch (Exception e) {
            }
            return def;
        }

        return PrefsUtils.getLong(App.getApplication().getApplicationContext(), prefsKey(section, name), def);
    }

    public boolean putLong(String section, String name, long value, boolean async) {
        PrefsUtils.putLong(App.getApplication().getApplicationContext(), prefsKey(section, name), value);
        if (async) {
            notifyConfigChanged(section, name);
        }
        return true;
    }

    /**
     * Same rules as getInt, using Float.parseFloat.
     */
    public float getFloat(String section, String name, float def) {
        String result = fileConfig.getValue(section, name, null);
        if (result != null) {
            try {
                def = Float.parseFloat(result);
            } catch (Exception e) {
            }
            return def;
        }

        return PrefsUtils.getFloat(App.getApplication().getApplicationContext(), prefsKey(section, name), def);
    }

    public boolean putFloat(String section, String name, float value, boolean async) {
        PrefsUtils.putFloat(App.getApplication().getApplicationContext(), prefsKey(section, name), value);
        if (async) {
            notifyConfigChanged(section, name);
        }
        return true;
    }

    /**
     * A server value counts as true only if it is "true" (in any case) or "1". Anything else, such
     * as "yes", gives false rather than def.
     */
    public boolean getBoolean(String section, String name, boolean def) {
        String result = fileConfig.getValue(section, name, null);
        if (result != null) {
            String temp = result.toLowerCase();
            return "true".equals(temp) || "1".equals(temp);
        }

        return PrefsUtils.getBoolean(App.getApplication().getApplicationContext(), prefsKey(section, name), def);
    }

    public boolean putBoolean(String section, String name, boolean value, boolean async) {
        PrefsUtils.putBoolean(App.getApplication().getApplicationContext(), prefsKey(section, name), value);
        if (async) {
            notifyConfigChanged(section, name);
        }
        return true;
    }

    /**
     * An empty section returns name unchanged, not lowercased. A section with an empty name gives
     * "". Otherwise both parts are lowercased, for example ("Net","Timeout") gives
     * "net@kuwo@timeout", so keys differing only in case share one preference.
     */
    @SuppressLint("DefaultLocale")
    protected String prefsKey(String section, String name) {
        if (TextUtils.isEmpty(section))
            return name;
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return (section.toLowerCase() + "@kuwo@" + name.toLowerCase());
    }

    /**
     * Both configs become fresh FileConfigs with no sections, so getValue returns null and every
     * getter falls through to preferences until an update is parsed.
     */
    public void resetConfigs() {
        fileConfig = new FileConfig();
        backupConfig = new FileConfig();
    }

    /**
     * Identifies the outstanding update request. It is cleared after the result is reported, so
     * later callbacks for that session are ignored.
     */
    private HttpSession pendingSession = null;

    private FileConfig fileConfig;
    private FileConfig backupConfig;

    @Override
    public void onSuccess(HttpSession session, HttpResult result) {
        // Responses from any other session are dropped without notifying observers.
        if (session != pendingSession)
            return;

        final HttpResult finalResult = result;
        // Parsing runs on the thread pool. pendingSession is cleared only after observers are
        // told, inside the job.
        KwThreadPool.execute(KwThreadPool.JobType.NORMAL, new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                if (finalResult.isSuccess()) {
                    success = parseUpdateResult(finalResult.getBodyText());
                } else {
                    LogMgr.logError("ConfigMgrImpl", String.format("[IHttpNotifyFinish] update finish but failed:  %s", finalResult.url));
                }
                notifyUpdateResult(success);
                pendingSession = null;
            }
        });
    }

    /**
     * The body is Base64 of GBK-encoded text. After decoding, it is re-encoded as UTF-8 because
     * FileConfig.load reads UTF-8. The return value reports whether saving for the cache
     * succeeded, so a config that loads but fails to save is still swapped in while false is
     * returned.
     */
    private boolean parseUpdateResult(String resultCopy) {
        if (TextUtils.isEmpty(resultCopy)) {
            LogMgr.logError("ConfigMgrImpl", "[analysisUpdateResult] emtpy param");
            return false;
        }
        boolean bRet = false;
        ByteArrayInputStream bais = null;
        ByteArrayOutputStream baos = null;
        try {
            String result = new String(Base64Coder.decode(resultCopy), "gbk");
            if (TextUtils.isEmpty(result)) {
                LogMgr.logError("ConfigMgrImpl", "[analysisUpdateResult] emtpy string after decode");
                return false;
            }
            bais = new ByteArrayInputStream(result.getBytes("utf-8"));

            FileConfig config = new FileConfig();
            boolean ret = config.load(bais);
            if (!ret) {
                LogMgr.logError("ConfigMgrImpl", "[analysisUpdateResult] load config failed");
                return false;
            }

            // The swap happens only after a full successful load, so a bad response leaves the
            // previous server config in effect.
            fileConfig = config;
            LogMgr.logDebug("ConfigMgrImpl", String.format("[analysisUpdateResult] load config success, group num = %d",
                    config.getSectionCount()));

            baos = new ByteArrayOutputStream();
            ret = config.save(baos);
            bRet = ret;
            if (ret) {
                // The cached text is the re-serialized config, including the header box written by
                // save, and not the raw response body.
                CacheMgr.getInstance().put("CONFIG_CACHE", CacheCategoryNames.CATEGORY_CONFIG_TYPE.getExpireSeconds(), CacheCategoryNames.CATEGORY_CONFIG_TYPE.getKeepCount(), "app_config_server", baos.toString());

            }

            LogMgr.logDebug("ConfigMgrImpl", "[analysisUpdateResult] save config ret = " + ret);
            return ret;
        } catch (Exception e) {
            // Decode or charset errors land here with bRet still false. If the cache put throws,
            // bRet already holds the save result.
            LogMgr.logThrowable("ConfigMgrImpl", e);
        } finally {
            try {
                if (baos != null)
                    baos.close();
            } catch (Exception t) {
            }
            try {
                if (bais != null)
                    bais.close();
            } catch (Exception e) {
            }
            try {
                if (baos != null)
                    baos.close();
            } catch (Exception e) {
            }
        }
        return bRet;
    }

    /**
     * Observers receive onConfigLoaded with success, on both the success path and the failure
     * path.
     */
    private void notifyUpdateResult(final boolean success) {
        MessageManager.getInstance().notifyObservers(MessageID.OBSERVER_CONF, new MessageManager.Caller<IConfigMgrObserver>() {
            @Override
            public void call() {
                ob.onConfigLoaded(success);
            }
        });

    }

    /**
     * Intermediate HTTP callbacks carry no work here; only onSuccess and onFailure act.
     */
    @Override
    public void onResponse(HttpSession session, int totalSize, HttpResult result) {

    }

    @Override
    public void onProgress(HttpSession session, int totalSize, int donwloadedSize, byte[] data, int pos) {
    }
    /**
     * Unlike onSuccess, this reports on the calling thread rather than through the thread pool.
     */
    @Override
    public void onFailure(HttpSession session, HttpResult result) {
        if (session != pendingSession)
            return;

        LogMgr.logError("ConfigMgrImpl", String.format("[IHttpNotifyFailed] update failed:  %s", result.url));

        notifyUpdateResult(false);

        pendingSession = null;
    }

}
