package com.galnotor.live.user;

import net.IpUtil;

/**
 * Port and address of the LAN server. The address is built from the device's LAN IPv4 address;
 * it is "" while the server is not running or the device has no LAN address.
 */
public final class LanServerState {
    /** Port the server listens on; 0 while it is not running. */
    static volatile int httpPort;

    private static volatile String qrUrl = "";

    private LanServerState() {}

    public static int getHttpPort() {
        return httpPort;
    }

    /** Re-reads the LAN address, e.g. after the network changed. */
    public static void refresh() {
        int port = httpPort;
        String ip = IpUtil.localIpAddress();
        if (port <= 0 || ip == null || ip.length() == 0 || "0.0.0.0".equals(ip)) {
            qrUrl = "";
        } else {
            qrUrl = "http://" + ip + ":" + port + "/";
        }
    }

    /** The helper page's address as of the last refresh, e.g. "http://192.168.1.20:9188/". */
    public static String getQrUrl() {
        return qrUrl;
    }
}
