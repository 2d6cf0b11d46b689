/*
 * Holds an application name and a vendor name as two plain strings, set together by the
 * constructor and each replaceable later through its setter; either may be null.
 */
package com.zenrevik.tskit.config.basic;

/**
 * 配置文件的基类，保存写在文件头中的应用名与厂商名
 */
public class BaseConfig {

    private String application;
    private String vendor;

    public BaseConfig(String application, String vendor) {
        this.application = application;
        this.vendor = vendor;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
