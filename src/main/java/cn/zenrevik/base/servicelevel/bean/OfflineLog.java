package cn.zenrevik.base.servicelevel.bean;

/**
 * A log read back from its offline file: the stored text is sent as it is, and the file name
 * lets the file be deleted once it was sent.
 */
public class OfflineLog extends TsBaseLog {

    private final String fileName;
    private final String content;

    public OfflineLog(String fileName, String content) {
        this.fileName = fileName;
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toLogString() {
        return content;
    }
}
