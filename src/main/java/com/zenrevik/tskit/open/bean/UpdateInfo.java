/*
 * Holds an app update offer: new version, download URL, tip text, force and update flags, and how
 * many times the user cancelled it. It persists to a named ConfMgr section: save writes the
 * version, source and hint keys, and load reads them back, so a load after save restores those
 * three strings. load also reads the cancel count from a key that save never writes. isInvalid
 * rejects an offer missing a version or a URL, and createInstallerName turns the version into an
 * apk file name.
 */
package com.zenrevik.tskit.open.bean;

import android.text.TextUtils;

import com.zenrevik.tskit.config.ConfMgr;
import com.zenrevik.tskit.log.LogMgr;

public class UpdateInfo extends ExtraBean {
    private String newVersion;
    private String downUrl;
    private boolean update;
    private int cancleTimes;
    private boolean force;
    private String tips;


    public String getDownUrl() {
        return this.downUrl;
    }

    public String getNewVersion() {
        return this.newVersion;
    }

    public String getTips() {
        return this.tips;
    }

    public boolean isForce() {
        return this.force;
    }

    public boolean isUpdate() {
        return this.update;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Null fields print as empty text; the cancel count and the force and update flags are
        // left out.
        builder.append("  version=").append(this.newVersion != null ? this.newVersion : "").append(", url=");
        builder.append(this.downUrl != null ? this.downUrl : "").append(", hint=");
        builder.append(this.tips != null ? this.tips : "");
        return builder.toString();
    }

    public boolean isInvalid() {
        // An offer is unusable if either the version or the URL is null or empty; empty tips are
        // still valid.
        return TextUtils.isEmpty(this.newVersion) || TextUtils.isEmpty(this.downUrl);
    }

    public int getCancleTimes() {
        return this.cancleTimes;
    }

    public void setCancleTimes(int cancleTimes) {
        this.cancleTimes = cancleTimes;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String createInstallerName() {
        // The fixed prefix is stripped before it is prepended, so a version that already carries
        // it is not doubled; version "8.1" gives prefix + "8.1.apk", and a null version gives
        // prefix + ".apk".
        String version = this.newVersion == null ? "" : this.newVersion.replace("KuwoTingShu_ar_", "");
        return "KuwoTingShu_ar_" + version + ".apk";
    }

    public boolean save(String confSecName) {
        // A null or empty section name writes nothing and reports failure.
        if (TextUtils.isEmpty(confSecName)) {
            return false;
        } else {
            LogMgr.e("kwTest", "save confSecName: " + confSecName + " newVersion:" + this.newVersion + " downUrl:" + this.downUrl + " tips:" + this.tips);
            // The && short-circuits, so if one write returns false the later keys are not written;
            // cancleTimes, force and update are never saved here.
            return ConfMgr.putString(confSecName, "version", this.newVersion, false) && ConfMgr.putString(confSecName, "source", this.downUrl, false) && ConfMgr.putString(confSecName, "hint", this.tips, false);
        }
    }

    public boolean load(String confSecName) {
        if (TextUtils.isEmpty(confSecName)) {
            // Returns false and leaves every field unchanged when the section name is null or
            // empty.
            return false;
        } else {
            this.newVersion = ConfMgr.getString(confSecName, "version", "");
            this.downUrl = ConfMgr.getString(confSecName, "source", "");
            // The cancel count uses its own key, which is written outside this class and defaults
            // to 0.
            this.cancleTimes = ConfMgr.getInt(confSecName, "upgrade_cancle_click_times", 0);
            this.tips = ConfMgr.getString(confSecName, "hint", "");
            // stored hints keep line breaks as literal "\n"
            this.tips = this.tips.replace("\\n", "\n");
            return true;
        }
    }
}
