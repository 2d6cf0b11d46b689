/*
 * Checks the server for a newer app version, asks the user, downloads the installer through the
 * system DownloadManager and launches the package installer when the download completes.
 * checkUpdate limits fetches to one per three hours using a stored timestamp and a cached
 * UpdateInfo. Background checks also respect a per-version opt-out and a refusal counter, while
 * forced checks answer with a dialog instead of returning silently. The dialogs pass the installer
 * name to DownloadReceiver, which matches the completion broadcast by id, verifies the APK's
 * package and signatures, and starts the installer. A static downloading flag and an optional
 * static listener track the download.
 */
package cn.zenrevik.base.upgrade;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;

import cn.zenrevik.base.App;
import cn.zenrevik.base.util.DeviceUtils;
import cn.zenrevik.base.util.ToastUtils;
import cn.zenrevik.tingshucar.MainActivity;
import cn.zenrevik.tingshucar.R;
import cn.zenrevik.tingshucar.ui.dialog.DialogUtils;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.core.messagemgr.MessageManager;
import com.zenrevik.tskit.http.ResultInfo;
import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.open.KwTsApi;
import com.zenrevik.tskit.open.ListenerWrapper;
import com.zenrevik.tskit.open.bean.UpdateInfo;
import com.zenrevik.tskit.utils.NetworkStateUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@TargetApi(Build.VERSION_CODES.GINGERBREAD) public class UpgradeManagerImpl {
    /**
     * Three hours in milliseconds (10,800,000): the minimum gap after a recorded fetch before
     * checkUpdate contacts the server again.
     */
    private final long checkIntervalMillis = 3 * 60 * 60 * 1000;

    /**
     * Called with true when the user accepts a forced update and with false when a tracked
     * download completes.
     */
    public interface CheckUpdateClickListener {
        void onCheckUpdate(boolean isForce);
    }

    /**
     * Static so DownloadReceiver can clear it. It is true from the moment a download is accepted
     * until the user refuses, the request fails to queue, or the matching completion broadcast
     * arrives.
     */
    private static boolean downloading;
    static CheckUpdateClickListener updateListener;
    /**
     * Cached update details, loaded from the update-prompt config section and replaced by each
     * valid fetched result. The dialogs read the tips and download URL from it when they are shown
     * or clicked.
     */
    private UpdateInfo updateInfo = new UpdateInfo();
    /**
     * Handle of the latest server request, kept so cancelCheck can abort it.
     */
    ListenerWrapper<UpdateInfo> checkTask;
    /**
     * One receiver instance is reused for every download, so its downloadId holds the id of the
     * latest request it queued.
     */
    DownloadReceiver downloadReceiver = new DownloadReceiver();

    public UpgradeManagerImpl() {
    }

    public static void setUpdateListener(CheckUpdateClickListener listener) {
        updateListener = listener;
    }

    /**
     * 通过Uri查找对应的本地文件
     */
    private static File uriToFile(Uri uri, Context context) {
        // For file URIs, the decoded path is looked up in the MediaStore images table. A matching
        // row replaces the path with its stored DATA value; with no row, the decoded path is used
        // as is.
        String path = null;
        if ("file".equals(uri.getScheme())) {
            path = uri.getEncodedPath();
            if (path != null) {
                path = Uri.decode(path);
                ContentResolver cr = context.getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(").append(MediaStore.Images.ImageColumns.DATA).append("=")
                        .append("?").append(")");
                Cursor cur = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID,
                                MediaStore.Images.ImageColumns.DATA},
                        buff.toString(), new String[]{path}, null);
                int index = 0;
                int dataIdx = 0;
                // When several rows match, the loop keeps the id and path of the last one.
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    index = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    dataIdx = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    path = cur.getString(dataIdx);
                }
                cur.close();
                // A found row id only produces a content URI that is printed; the returned File
                // still comes from path.
                if (index != 0) {
                    Uri u = Uri
                            .parse("content://media/external/images/media/" + index);
                    System.out.println("temp uri is :" + u);
                }
            }
            if (path != null) {
                return new File(path);
            }
        } else if ("content".equals(uri.getScheme())) {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null,
                    null);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(columnIndex);
            }
            cursor.close();

            return new File(path);
        }
        return null;
    }

    private void showDownloadPrompt(final String fileName) {
        // Shown one second later on MainActivity. Because it is not cancelable, the back key does
        // not close it and the user must choose a button.
        MessageManager.getInstance().runDelayed(1000, new MessageManager.Runner() {
            @Override
            public void call() {
                DialogUtils.downloadDialog(MainActivity.getInstance(), "更新", updateInfo.getTips(), true, "确定", "取消", new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Ticking the upgrade_check box stores the installed version code as opted
                        // out, so later background checks return early until the installed version
                        // changes.
                        if (buttonView.getId() == R.id.upgrade_check && isChecked) {
                            ConfMgr.setStringValue("upgrade_forbid_tip", "upgrade_forbid_VERSION", DeviceUtils.VERSION_CODE, false);
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) { // 确定更新
                            LogMgr.e("kwTest","download url = " + updateInfo.getDownUrl());
                            downloading = true;
                            // fileName was captured when the prompt was scheduled, while the URL
                            // is read from updateInfo at click time.
                            downloadReceiver.download(updateInfo.getDownUrl(), fileName);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) { // 取消更新
                            downloading = false;
                            // Each refusal raises the stored cancel count by one. checkUpdate
                            // stops background checks when the count equals 3, and launching the
                            // installer resets it to 0.
                            ConfMgr.setIntValue("update-prompt", "upgrade_cancle_click_times", updateInfo.getCancleTimes() + 1, false);
                        }
                    }
                }).setCancelable(false);
            }
        });
    }

    private void showForcedUpdateDialog(final String fileName) {
        // Unlike the background prompt, this one is posted without delay, has no opt-out checkbox
        // and does not count refusals. Accepting tells updateListener first that a forced update
        // began.
        MessageManager.getInstance().run(new MessageManager.Runner() {
            @Override
            public void call() {
                DialogUtils.downloadDialog(MainActivity.getInstance(), "更新", updateInfo.getTips(), false, "确定", "取消", null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == DialogInterface.BUTTON_POSITIVE) { // 确定更新
                            updateListener.onCheckUpdate(true);
                            downloading = true;
                            downloadReceiver.download(updateInfo.getDownUrl(), fileName);
                        } else { // 取消更新
                            // Any button other than the positive one counts as a refusal here.
                            downloading = false;
                        }
                    }
                }).setCancelable(false);
            }
        });
    }

    public static boolean isDownloading() {
        return downloading;
    }

    private void showLatestVersionDialog() {
        // The answer to a forced check when no newer version is known.
        DialogUtils.messageDialog(MainActivity.getInstance(), "检查更新", "您当前使用的是最新版本", "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false);
    }

    /**
     * Compares dot-separated numeric parts from left to right. A negative result means the second
     * argument is newer: "1.9" against "1.10" gives -1; 0 means the same version. An empty first
     * argument or a non-numeric part gives -1; an empty second gives 1.
     */
    public int compareVersion(String oldVersion, String newVersion) {
        if (TextUtils.isEmpty(oldVersion)) {
            return -1;
        }
        if (TextUtils.isEmpty(newVersion)) {
            return 1;
        }

        String[] vals1 = oldVersion.split("\\.");
        String[] vals2 = newVersion.split("\\.");
        for (int i = 0; i < vals1.length && i < vals2.length; ++i) {
            try {
                int oldVersionVal = Integer.parseInt(vals1[i]);
                int newVersionVal = Integer.parseInt(vals2[i]);
                if (oldVersionVal > newVersionVal) {
                    return 1;
                }
                if (oldVersionVal < newVersionVal) {
                    return -1;
                }
            } catch (Exception e) {
                return -1;
            }
        }
        // All shared parts are equal, so the longer argument counts as newer: "1.2" against
        // "1.2.1" gives -1. Equal versions give 0.
        if (vals2.length > vals1.length) {
            return -1;
        } else if (vals1.length > vals2.length) {
            return 1;
        }
        return 0;
    }

    /**
     * Aborts only the latest fetch; a dialog already scheduled or a download already queued is not
     * touched.
     */
    public void cancelCheck() {
        if (checkTask != null) {
            checkTask.cancel();
        }
    }

    /**
     * Synchronized so overlapping callers do not read and write updateInfo, checkTask and the
     * stored timestamp together. The fetch callback is a separate method and is not covered by
     * this lock.
     */
    public synchronized void checkUpdate(final boolean isForce) {
        // A stored time of 0 means no fetch has been recorded, which skips the three-hour throttle
        // below.
        long lastPromptTime = ConfMgr.getLongValue("prompedtimes", "update_last_show_time", 0L);
        updateInfo.load("update-prompt");
        long currentTime = System.currentTimeMillis();
        // Example: a check 2.5 hours after the last recorded fetch is under three hours, so a
        // forced check answers from the cached updateInfo and a background check returns with no
        // network request.
        if (lastPromptTime != 0 && (currentTime - lastPromptTime) < checkIntervalMillis) {
            if (isForce) {
                // Arguments are passed as (new, installed), so 0 or less means the cached version
                // is not newer. A cached "2.0.5" against an installed "2.1" compares 0 < 1 at the
                // second part, gives -1 and shows the latest-version dialog.
                if (updateInfo.isInvalid() || compareVersion(updateInfo.getNewVersion(), DeviceUtils.VERSION_CODE) <= 0) {
                    showLatestVersionDialog();
                } else {
                    showForcedUpdateDialog(updateInfo.createInstallerName());
                }
            }
            return;
        }
        // Background checks respect the user's opt-out for the installed version and stop once the
        // refusal count equals 3; forced checks skip both gates.
        if (!isForce) {
            if (ConfMgr.getStringValue("upgrade_forbid_tip", "upgrade_forbid_VERSION", "").equals(DeviceUtils.VERSION_CODE)) {
                return;
            }
            if (updateInfo.getCancleTimes() == 3) {
                return;
            }
        }

        // When offline, a toast is shown and the stored timestamp stays unchanged, so the next
        // check tries the server again.
        if (!NetworkStateUtil.isConnected()) {
            ToastUtils.showToast("网络异常，请检查网络连接");
            return;
        }

        checkTask = KwTsApi.checkUpdate(new KwTsApi.OnFetchCallback<UpdateInfo>() {
            @Override
            public void onFetched(ResultInfo resultInfo, @Nullable final UpdateInfo info) {
                // Only result code 1000 with a non-null body continues. Otherwise a toast is shown
                // and neither the timestamp nor the cache is written.
                if (resultInfo.code != 1000 || info == null) {
                    ToastUtils.showNormal("服务器异常，请稍后重试", 1);
                    LogMgr.e("kwTest", "获取更新url失败");
                    return;
                }

                // An invalid result is not cached and does not start the three-hour throttle.
                if (info.isInvalid()) {
                    if (isForce) {
                        showLatestVersionDialog();
                    }
                    return;
                }

                // The timestamp and cache are written before the version comparison, so even an
                // up-to-date result blocks fetches for three hours; forced checks in that window
                // reuse this saved info.
                ConfMgr.setLongValue("prompedtimes", "update_last_show_time", System.currentTimeMillis(), false);
                updateInfo = info;
                updateInfo.save("update-prompt");

                // Example: server "3.2.0" against installed "3.1.9" differs at the second part (2
                // > 1) and gives 1. A forced check then opens the immediate dialog, and a
                // background check opens the delayed prompt.
                if (compareVersion(updateInfo.getNewVersion(), DeviceUtils.VERSION_CODE) > 0) {
                    String fileName = updateInfo.createInstallerName();
                    if (isForce) {
                        showForcedUpdateDialog(fileName);
                    } else {
                        showDownloadPrompt(fileName);
                    }
                } else {
                    if (isForce) {
                        // Connectivity is tested again inside the callback before telling the user
                        // the app is current.
                        if (!NetworkStateUtil.isConnected()) {
                            ToastUtils.showNormal("目前没有网络可用", 1);
                        } else {
                            showLatestVersionDialog();
                        }
                    }
                }
            }
        }, null);
    }

    /**
     * Registered by download, it hears DownloadManager completion broadcasts and ignores those for
     * other ids. On a successful download it installs the file, but only after checking the file's
     * package and signatures.
     */
    static class DownloadReceiver extends BroadcastReceiver {

        /**
         * Id returned by enqueue. It is 0 until a request is queued and is compared with the id
         * carried by each completion broadcast.
         */
        protected long downloadId = 0;

        private boolean installApk(String uriStr) {
            if (TextUtils.isEmpty(uriStr)) {
                LogMgr.d("UpgradeManagerImpl", "[DownloadReceiver.installApk] bad params");
                return false;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);

            // NEW_TASK is needed because the installer is started from the application object, not
            // an activity. The grant flags let the installer open the content URI used on newer
            // systems.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri uri = Uri.parse(uriStr.toString());
            // The local URI reported by DownloadManager is mapped back to a File so the package
            // can be inspected before installing.
            File apkFile = uriToFile(uri, App.getInstance().getApplicationContext());
            if (apkFile == null) {
                return false;
            }
            // Installation continues only when the archive has this app's package name and the
            // same signature set as the installed app.
            if (!isSignedAsInstalledApp(App.getInstance().getApplicationContext(), apkFile)) {
                LogMgr.d("UpgradeManagerImpl", "[DownloadReceiver.installApk] package or signature mismatch");
                return false;
            }

            // From Android N, file URIs cannot be handed to another app, so the file is exposed
            // through a FileProvider content URI; older versions keep the original URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(App.getInstance().getApplicationContext(), "cn.zenrevik.tingshucar.fileprovider", apkFile);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            App.getInstance().startActivity(intent);
            // Launching the installer resets the refusal count, so background checks can prompt
            // again later.
            ConfMgr.setIntValue("update-prompt", "upgrade_cancle_click_times", 0, false);
            LogMgr.d("UpgradeManagerImpl", "[DownloadReceiver.installApk] run apk finished");
            return true;
        }

        private static boolean isSignedAsInstalledApp(Context context, File apkFile) {
            try {
                PackageManager pm = context.getPackageManager();
                // Signatures are read from the downloaded archive without installing it. A missing
                // archive, a different package name or an unsigned file fails at once.
                PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
                if (archive == null || !context.getPackageName().equals(archive.packageName)
                        || archive.signatures == null || archive.signatures.length == 0) {
                    return false;
                }
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (installed.signatures == null) {
                    return false;
                }
                // Both arrays become sets, so signature order does not matter; the check passes
                // only when the two sets are equal.
                return new HashSet<Signature>(Arrays.asList(archive.signatures))
                        .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
            } catch (Exception e) {
                // Any exception is logged and gives false, so no installation follows.
                LogMgr.logThrowable("UpgradeManagerImpl", e);
                return false;
            }
        }

        /**
         * Returns false for empty arguments or when the request cannot be queued. The receiver is
         * registered before enqueue so the
         * completion broadcast cannot arrive unheard.
         */
        public boolean download(String url, String fileFullName) {
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileFullName)) {
                LogMgr.d("UpgradeManagerImpl", "[DownloadReceiver.download] bad params");
                return false;
            }
            boolean registered = false;
            try {
                DownloadManager dm = (DownloadManager) App.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
                Uri du = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(du);
                request.setTitle("示例新版");
                // Mobile and Wi-Fi networks and roaming are all allowed. The file is written to
                // the public Downloads directory under fileFullName.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(true);
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // The MIME type is looked up for the apk extension so the system treats the file
                // as an installable package.
                String mimeStr = mimeTypeMap.getMimeTypeFromExtension("apk");
                request.setMimeType(mimeStr);
                request.setVisibleInDownloadsUi(true);
                request.setShowRunningNotification(true);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileFullName);

                IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                Context ctx = App.getInstance();
                // Registered on the application context, so it stays registered until onReceive or
                // the failure path below unregisters it, independent of any activity.
                ctx.registerReceiver(this, filter);
                registered = true;
                downloadId = dm.enqueue(request);
            } catch (Exception e) {
                LogMgr.logThrowable("UpgradeManagerImpl", e);
                // Only a receiver that was actually registered is unregistered, because
                // unregistering an unknown receiver throws.
                if (registered) {
                    App.getInstance().unregisterReceiver(this);
                }
                // Clearing the shared flag makes isDownloading report false after a request that
                // could not be queued.
                downloading = false;
                return false;
            }

            LogMgr.d("UpgradeManagerImpl", "[DownloadReceiver.download] request id = " + downloadId);
            return true;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // A broadcast without an id extra reads as 0. Completions of other downloads are
                // ignored and leave the receiver registered.
                long tmpDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (tmpDownloadId != downloadId) {
                    return;
                }
                downloading = false;
                // Unregistering stops listening once the tracked download has finished, and the
                // listener is then told with false.
                App.getInstance().unregisterReceiver(this);
                downloading = false;
                if (updateListener != null) {
                    updateListener.onCheckUpdate(false);
                }
                LogMgr.logDebug("UpgradeManagerImpl", "[DownloadReceiver.onReceive] download complete");
                // The finished row is queried by id to tell success from failure; if no row is
                // found, handling ends.
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(tmpDownloadId);
                DownloadManager dm = (DownloadManager) App.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor c = dm.query(query);
                if (!c.moveToFirst()) {
                    c.close();
                    return;
                }

                int state = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                LogMgr.logDebug("UpgradeManagerImpl", "download state:" + state);
                if (state == DownloadManager.STATUS_SUCCESSFUL) {
                    // COLUMN_LOCAL_URI holds where the file was stored; installApk converts it
                    // back to a File.
                    String uriStr = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    c.close();
                    installApk(uriStr);
                } else if (state == DownloadManager.STATUS_FAILED) {
                    LogMgr.logDebug("UpgradeManagerImpl", "download apk faild");
                    c.close();
                }
            }
        }
    }
}
