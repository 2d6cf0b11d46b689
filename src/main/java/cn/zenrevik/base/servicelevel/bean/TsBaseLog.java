/*
 * Root type of the log records; its only contract is toLogString.
 */
package cn.zenrevik.base.servicelevel.bean;

public abstract class TsBaseLog {

    public abstract String toLogString();

}
