package cn.zenrevik.base.servicelevel.bean;

import android.text.TextUtils;

/**
 * Page-visit record, carrying a source and the page time.
 */
public class PageLog extends OnlineLog {

    private long pageTime;

    private String psrc;

    private String fallbackSource; // fallback source

    @Override
    public String getLogTag() {
        return "TS_ST_LOG";
    }

    public void setPsrc(String psrc) {
        this.psrc = psrc;
    }

    @Override
    public String toLogString() {
        // When psrc is empty, the fallback replaces it permanently. Later calls keep the
        // fallback even if it is null.
        if (TextUtils.isEmpty(psrc)) {
            psrc = fallbackSource;
        }
        // pageTime is written exactly as passed to setPageTime, with no unit conversion.
        return new StringBuilder(logPrefix).append(super.toLogString()).append("|PSRC:")
                .append(psrc).append("|PT:").append(pageTime).append(logSuffix).toString();
    }

    public void setPageTime(long pageTime) {
        this.pageTime = pageTime;
    }

    public void setFallbackSource(String fallbackSource) {
        this.fallbackSource = fallbackSource;
    }
}
