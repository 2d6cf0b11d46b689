/*
 * Builds the app-start log line by appending an STYPE field holding sType to the shared OnlineLog
 * fields, all wrapped in logPrefix and logSuffix.
 */
package cn.zenrevik.base.servicelevel.bean;

public class AppStartLog extends OnlineLog {

    public int sType;

    @Override
    public String getLogTag() {
        return "TS_AppStart";
    }

    public void setSType(int sType) {
        this.sType = sType;
    }

    @Override
    public String toLogString() {
        return new StringBuilder(logPrefix).append(super.toLogString()).append("|STYPE:")
                .append(sType).append(logSuffix).toString();
    }
}
