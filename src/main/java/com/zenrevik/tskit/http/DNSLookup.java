package com.zenrevik.tskit.http;

import java.net.InetAddress;

/**
 * Resolves a host name to an IP address, so a request can be retried by IP.
 */
public class DNSLookup {

    private static final DNSLookup instance = new DNSLookup();

    public static DNSLookup getInstance() {
        return instance;
    }

    /**
     * Returns null when the host cannot be resolved.
     */
    public IPInfo lookup(String host) {
        try {
            IPInfo info = new IPInfo();
            info.address = InetAddress.getByName(host).getHostAddress();
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    public static class IPInfo {
        public String address;
    }
}
