/*
 * Builds the bury-point operation log line by appending a LOUDO field holding the operation text
 * to the shared OnlineLog fields, wrapped in logPrefix and logSuffix.
 */
package cn.zenrevik.base.servicelevel.bean;

public class BuryOperationLog extends OnlineLog {

    private String operation;

    @Override
    public String getLogTag() {
        return "TS_DD_LOG";
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public String toLogString() {
        return new StringBuilder(logPrefix).append(super.toLogString()).append("|LOUDO:")
                .append(operation).append(logSuffix).toString();
    }


}
