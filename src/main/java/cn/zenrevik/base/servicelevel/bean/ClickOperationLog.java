/*
 * Builds the click log line: the shared OnlineLog fields, then PSRC, ID, NAME, DIGEST and
 * LOCATION, wrapped in logPrefix and logSuffix. Callers fill the record through its setters before
 * calling toLogString.
 */
package cn.zenrevik.base.servicelevel.bean;

/**
 * Click record. id, name, location and psrc keep their defaults (0 or "null") unless set first.
 */
public class ClickOperationLog extends OnlineLog {
    private String psrc;
    private long id;
    private String name;
    private int location;

    @Override
    public String getLogTag() {
        return "TS_CLICK_LOG";
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public void setPsrc(String psrc) {
        this.psrc = psrc;
    }

    @Override
    public String toLogString() {
        // DIGEST is always written as the constant 13 and does not come from any field, so no
        // setter changes it.
        return new StringBuilder(logPrefix).append(super.toLogString()).append("|PSRC:")
                .append(psrc).append("|ID:").append(id).append("|NAME:").append(name)
                .append("|DIGEST:").append(13).append("|LOCATION:").append(location)
                .append(logSuffix).toString();
    }


    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
