package net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's LAN address.
 */
public final class IpUtil {
    private IpUtil() {
    }

    /**
     * First IPv4 address of an interface that is up and not loopback, preferring site-local
     * addresses (10/8, 172.16/12, 192.168/16); "0.0.0.0" when there is none.
     */
    public static String localIpAddress() {
        String fallback = null;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()) continue;
                    if (addr.isSiteLocalAddress()) return addr.getHostAddress();
                    if (fallback == null) fallback = addr.getHostAddress();
                }
            }
        } catch (Throwable ignored) {
        }
        return fallback != null ? fallback : "0.0.0.0";
    }
}
