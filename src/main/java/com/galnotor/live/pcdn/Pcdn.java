/*
 * Wraps a native library in static methods that check LOADED first and swallow any Throwable,
 * returning fallbacks such as null, false, 0, -1, "{}" or an empty array. The one-time load runs
 * only through available() or loadError(); until then LOADED stays false and the guarded wrappers
 * return their fallbacks. init, setDeviceHw, setAppVersion and syncServerTime push settings into
 * the native side. Playback URLs are routed through a local proxy on the port the native side
 * reports. The P2P address sent to that side is cached for thirty seconds and cleared when the
 * network or DNS provider changes.
 */
package com.galnotor.live.pcdn;

import android.os.SystemClock;

import app.tasks.StreamUrls;

import com.galnotor.live.App;
import com.galnotor.live.UiSettings;
import com.galnotor.live.util.SoRelease;

import net.IpUtil;

import java.net.URLEncoder;
import java.util.Map;

public final class Pcdn {
    /**
     * Set only inside ensureLoaded; volatile so that other threads see the result once the
     * synchronized load has finished.
     */
    private static volatile boolean LOADED = false;
    private static volatile boolean apiBaseSet = false;
    /**
     * Last "ip:port" passed to setP2pAddrs0, paired with its elapsedRealtime stamp in sPushedAt;
     * null and 0 mean nothing is cached.
     */
    private static volatile String sPushedAddr = null;
    private static volatile long sPushedAt = 0L;
    private static final long ADDR_CACHE_TTL_MS = 30_000L;
    /**
     * Clamped to 0..2 by setP2pNetMode; while it is 0, prepareP2pNetworkAddrs pushes nothing.
     */
    private static volatile int sNetMode = 0;

    private Pcdn() {}

    private static volatile boolean loadTried = false;
    private static volatile Throwable LOAD_ERROR;

    /**
     * Double-checked locking: the unsynchronized read skips the lock after the first attempt.
     * loadTried is set before loading, so a failed load is never retried, and a call made before
     * App.instance exists records that failure for good. A link error from the "tvcore" load is
     * ignored, while failure to load "aliiptv" leaves LOADED false and stores the error for
     * loadError.
     */
    private static void ensureLoaded() {
        if (loadTried) return;
        synchronized (Pcdn.class) {
            if (loadTried) return;
            loadTried = true;
            try {
                App app = App.instance;
                if (app == null) throw new UnsatisfiedLinkError("SoRelease: Application not ready");
                try { SoRelease.load(app, "tvcore"); } catch (UnsatisfiedLinkError ignore) { }
                SoRelease.load(app, "aliiptv");
                LOADED = true;
            } catch (Throwable t) { LOADED = false; LOAD_ERROR = t; }
        }
    }

    public static boolean available() { ensureLoaded(); return LOADED; }
    public static Throwable loadError() { ensureLoaded(); return LOAD_ERROR; }

    /**
     * Does nothing until the library is loaded. apiBaseSet records whether the trimmed base is
     * non-empty ("  " gives false) and is set before the native calls, so hasApiBase reflects the
     * argument even if they throw. The signing key goes in its own try, so its failure does not
     * stop nativeInit; setQrLogin is skipped when nativeInit throws.
     */
    public static void init(String apiBase, String iconSignPub, String iconSignPriv) {
        if (!LOADED) return;
        String base = apiBase == null ? "" : apiBase.trim();
        apiBaseSet = base.length() > 0;
        String iconSign = iconSignPriv == null ? "" : iconSignPriv;
        try {
            nativeSetIconSignBase(iconSign);
        } catch (Throwable ignore) {
        }
        try {
            nativeInit(base);
            setQrLogin(iconSignPub == null ? "" : iconSignPub);
        } catch (Throwable ignore) {
        }
    }

    public static boolean hasApiBase() {
        return apiBaseSet;
    }

    public static void installCrashHandler(String dir) {
        if (!LOADED || dir == null || dir.isEmpty()) return;
        String env = "v1.0.2 (2) release";
        try {
            installCrashHandler0(dir, env);
        } catch (Throwable ignore) {
        }
    }

    public static void setDeviceHw(String brand, String model, String board, String serialNo) {
        if (!LOADED) return;
        try {
            nativeSetDeviceHw(brand == null ? "" : brand,
                              model == null ? "" : model,
                              board == null ? "" : board,
                              serialNo == null ? "" : serialNo);
        } catch (Throwable ignore) {
        }
    }

    public static void setAppVersion(String versionCode) {
        if (!LOADED) return;
        try {
            nativeSetAppVersion(versionCode == null ? "" : versionCode);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Non-positive server times are ignored. The offset is whole seconds of server minus local
     * epoch time: a server value of 1000 against a local 990 sends 10 to nativeSetClockOffset.
     */
    public static void syncServerTime(long serverSec) {
        if (!LOADED || serverSec <= 0L) return;
        long offset = serverSec - System.currentTimeMillis() / 1000L;
        try {
            nativeSetClockOffset(offset);
        } catch (Throwable ignore) {
        }
    }

    /**
     * When unloaded, or when the native call throws, the plain system clock is used with no offset
     * applied; nowMs below follows the same rule.
     */
    public static long nowSec() {
        if (!LOADED) {
            return System.currentTimeMillis() / 1000L;
        }
        try {
            return nativeNowSec();
        } catch (Throwable ignore) {
            return System.currentTimeMillis() / 1000L;
        }
    }

    public static long nowMs() {
        if (!LOADED) {
            return System.currentTimeMillis();
        }
        try {
            return nativeNowMs();
        } catch (Throwable ignore) {
            return System.currentTimeMillis();
        }
    }

    public static boolean applyAuth(String session) {
        // A null session returns false without reaching the native side.
        if (!LOADED || session == null) return false;
        try { return importAuth(session); }
        catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Null arguments are sent as empty strings; a null result means the library is unloaded, the
     * call threw, or the native side returned null.
     */
    public static String accountLogin(String phone, String password, String deviceId) {
        if (!LOADED) return null;
        try {
            return login(phone == null ? "" : phone,
                         password == null ? "" : password,
                         deviceId == null ? "" : deviceId);
        } catch (Throwable ignore) {
            return null;
        }
    }

    public static String refresh() {
        if (!LOADED) return null;
        try { return refreshLogin(); }
        catch (Throwable ignore) {
            return null;
        }
    }

    public static String qrLogin() {
        if (!LOADED) return null;
        try { return qrLoginUrl(); }
        catch (Throwable ignore) {
            return null;
        }
    }

    public static void clearAuthToken() {
        if (!LOADED) return;
        try { clearAuth(); }
        catch (Throwable ignore) {
        }
    }

    /**
     * The timeout passes through unchanged; null covers being unloaded, an error or a native null.
     */
    public static String awaitQrLogin(int timeoutSec) {
        if (!LOADED) return null;
        try { return pollQrLogin(timeoutSec); }
        catch (Throwable ignore) {
            return null;
        }
    }

    public static void cancelQrLogin() {
        if (!LOADED) return;
        try { cancelQrLogin0(); }
        catch (Throwable ignore) {
        }
    }

    public static boolean deviceActivate() {
        if (!LOADED) return false;
        try { return deviceActivate0(); }
        catch (Throwable ignore) {
            return false;
        }
    }

    public static String deviceConnectGeoJson() {
        // Null or empty native output becomes "{}", so callers get at least an empty JSON object
        // to parse.
        if (!LOADED) return "{}";
        try {
            String j = deviceConnectGeoJson0();
            return j == null || j.length() == 0 ? "{}" : j;
        } catch (Throwable ignore) {
            return "{}";
        }
    }

    /**
     * -1 marks an unloaded library or a failed call.
     */
    public static int devicePlayLevel() {
        if (!LOADED) return -1;
        try { return devicePlayLevel0(); }
        catch (Throwable ignore) {
            return -1;
        }
    }

    /**
     * 0 is returned both when unloaded and on error, so it cannot be told apart from a native 0;
     * deviceVipExpire behaves the same.
     */
    public static long deviceSvipExpire() {
        if (!LOADED) return 0L;
        try { return deviceSvipExpire0(); }
        catch (Throwable ignore) {
            return 0L;
        }
    }

    public static long deviceVipExpire() {
        if (!LOADED) return 0L;
        try { return deviceVipExpire0(); }
        catch (Throwable ignore) {
            return 0L;
        }
    }

    public static String deviceUuid() {
        if (!LOADED) return null;
        try { return deviceUuid0(); }
        catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Returns true when the library is not loaded but false when the native call throws; otherwise
     * any nonzero native result maps to true.
     */
    public static boolean awaitClosesIdle(int maxSec) {
        if (!LOADED) return true;
        try { return awaitClosesIdle0(maxSec) != 0; }
        catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * The native side returns one newline-separated string: "a\nb" becomes two entries.
     * String.split drops trailing empty strings, so a final newline adds no blank entry.
     */
    public static String[] omxScanDecoders() {
        if (!LOADED) return new String[0];
        try {
            String s = omxScanDecoders0();
            if (s == null || s.length() == 0) return new String[0];
            return s.split("\n");
        } catch (Throwable ignore) {
            return new String[0];
        }
    }

    public static void dnsPlayReset() {
        if (!LOADED) return;
        try { dnsPlayReset0(); }
        catch (Throwable ignore) {
        }
    }

    public static void pauseXfer() {
        if (!LOADED) return;
        try { pauseXfer0(); }
        catch (Throwable ignore) {
        }
    }

    public static void closeMsp2p() {
        if (!LOADED) return;
        try { closeMsp2p0(); }
        catch (Throwable ignore) {
        }
    }

    /**
     * Clearing the cached address makes the next prepareP2pNetworkAddrs read the port and IP again
     * and push them, because a null sPushedAddr never equals the new address.
     */
    public static void invalidateNetworkCache() {
        sPushedAddr = null;
        sPushedAt = 0L;
    }

    /**
     * The cache is cleared first so that the prepare call at the end pushes the new address
     * instead of returning on the cached one. When the library is unloaded, both the native
     * notification and the prepare call do nothing.
     */
    public static void onNetworkChanged() {
        invalidateNetworkCache();
        if (LOADED) {
            try { onNetworkChanged0(); }
            catch (Throwable ignore) { }
        }
        prepareP2pNetworkAddrs();
    }

    public static void prepareP2pNetworkAddrs() {
        if (!LOADED) return;
        if (sNetMode == 0) return;
        try {
            long now = SystemClock.elapsedRealtime();
            if (sPushedAddr != null && now - sPushedAt < ADDR_CACHE_TTL_MS) return;
            int port = sharedLocalPort0();
            String ip = IpUtil.localIpAddress();
            if ("0.0.0.0".equals(ip) || port <= 0) return;
            String addr = ip + ":" + port;
            if (!addr.equals(sPushedAddr)) setP2pAddrs0(addr, "");
            sPushedAddr = addr;
            sPushedAt = now;
        } catch (Throwable ignore) {
        }
    }

    /**
     * The P2P address is refreshed before opening. There is no LOADED check or catch here, so
     * errors from openUrlAsync0, including an unloaded library, propagate to the caller.
     */
    public static int openUrlAsync(String url, int cacheHintMb, Ready cb) {
        prepareP2pNetworkAddrs();
        return openUrlAsync0(url, cacheHintMb, cb);
    }

    /**
     * A null or empty provider is sent as "system". The cached address is cleared first so the
     * next prepare pushes again.
     */
    public static void setDnsProvider(String provider) {
        if (!LOADED) return;
        try {
            invalidateNetworkCache();
            setDnsProvider0(provider == null || provider.length() == 0 ? "system" : provider);
        } catch (Throwable ignore) { }
    }

    public static void setPlayHeaders(String[] uaRefCookie) {
        if (!LOADED) return;
        try { setPlayHeaders0(uaRefCookie); } catch (Throwable ignore) { }
    }

    /**
     * Out-of-range modes such as 3 or -1 become 0. The mode is stored before the LOADED check, so
     * the Java-side gate in prepareP2pNetworkAddrs follows it even when the native call is
     * skipped.
     */
    public static void setP2pNetMode(int mode) {
        if (mode < 0 || mode > 2) mode = 0;
        sNetMode = mode;
        if (!LOADED) return;
        try { setP2pNetMode0(mode); } catch (Throwable ignore) { }
    }

    public static void setP2pTuning(int key, int val) {
        if (!LOADED) return;
        try { setP2pTuning0(key, val); } catch (Throwable ignore) { }
    }

    public static String engineParams() {
        if (!LOADED) return "";
        try { String s = engineParams0(); return s == null ? "" : s; }
        catch (Throwable ignore) { return ""; }
    }

    /**
     * Handles of 0 or below are ignored without any native call.
     */
    public static void close(int handle) {
        if (!LOADED || handle <= 0) return;
        try { closeUrl(handle); }
        catch (Throwable ignore) {
        }
    }

    /**
     * 0 means unloaded or failed; proxyPlayUrl and prepareP2pNetworkAddrs treat a non-positive
     * port as unusable.
     */
    public static int sharedLocalPort() {
        if (!LOADED) return 0;
        try { return sharedLocalPort0(); }
        catch (Throwable ignore) { return 0; }
    }

    public static String openMshdLastLog() {
        if (!LOADED) return null;
        try { return openMshdLastLog0(); }
        catch (Throwable ignore) { return null; }
    }

    public static String proxyPlayUrl(String streamUrl) {
        return proxyPlayUrl(streamUrl, null);
    }

    public static String proxyPlayUrl(String streamUrl, Map<String, String> httpHeaders) {
        if (!LOADED || streamUrl == null || streamUrl.length() == 0) return null;
        try {
            int p = sharedLocalPort0();
            if (p <= 0) return null;
            String u = StreamUrls.normalize(streamUrl);
            if (u.isEmpty()) return null;
            String tea = StreamUrls.extractYspTeaParam(u);
            StringBuilder sb = new StringBuilder(256);
            sb.append("http://127.0.0.1:").append(p).append("/proxy?url=");
            sb.append(URLEncoder.encode(u, "UTF-8"));
            String ua = hdr(httpHeaders, "User-Agent", "user-agent", "ua");
            // With no header value, the user agent comes from UiSettings.userAgentFor for the
            // normalized URL.
            if (ua == null || ua.length() == 0) ua = UiSettings.userAgentFor(u);
            String ref = hdr(httpHeaders, "Referer", "referer");
            if (ua != null && ua.length() > 0) sb.append("&user-agent=").append(URLEncoder.encode(ua, "UTF-8"));
            if (ref != null && ref.length() > 0) sb.append("&referer=").append(URLEncoder.encode(ref, "UTF-8"));
            // Unlike the other parameters, the tea value is appended without URL encoding.
            if (tea != null && tea.length() > 0) sb.append("&ysp-tea=").append(tea);
            return sb.toString();
        } catch (Throwable ignore) {
            // Fall back to the original URL when the proxy URL cannot be built.
            return streamUrl;
        }
    }

    /**
     * Exact-key lookups run first in the order given. If none has a non-empty value, a
     * case-insensitive scan returns the first entry matching any key in map iteration order, so
     * "USER-AGENT" is still found. Entries with null keys or null or empty values are skipped.
     */
    private static String hdr(Map<String, String> h, String... keys) {
        if (h == null || h.isEmpty() || keys == null) return null;
        for (int i = 0; i < keys.length; i++) {
            String v = h.get(keys[i]);
            if (v != null && v.length() > 0) return v;
        }
        for (Map.Entry<String, String> e : h.entrySet()) {
            if (e.getKey() == null || e.getValue() == null || e.getValue().length() == 0) continue;
            for (int i = 0; i < keys.length; i++) if (e.getKey().equalsIgnoreCase(keys[i])) return e.getValue();
        }
        return null;
    }

    private static native boolean importAuth(String session);
    private static native String login(String phone, String password, String deviceId);
    private static native String qrLoginUrl();
    private static native String pollQrLogin(int timeoutSec);
    private static native void cancelQrLogin0();
    private static native String refreshLogin();
    private static native void clearAuth();
    private static native boolean deviceActivate0();
    private static native String deviceConnectGeoJson0();
    private static native int devicePlayLevel0();
    private static native long deviceSvipExpire0();
    private static native long deviceVipExpire0();
    private static native String deviceUuid0();
    private static native int awaitClosesIdle0(int maxSec);
    private static native String omxScanDecoders0();
    private static native void dnsPlayReset0();
    private static native void pauseXfer0();
    private static native void closeMsp2p0();
    private static native int openUrlAsync0(String url, int cacheHintMb, Ready cb);
    private static native void setDnsProvider0(String mode);
    private static native void setDnsRules0(String rulesText);
    private static native void setP2pAddrs0(String ipPort, String httpsIpPort);
    private static native void onNetworkChanged0();
    private static native void setPlayHeaders0(String[] uaRefCookie);
    private static native void setP2pNetMode0(int mode);
    private static native void setP2pTuning0(int key, int val);
    private static native String engineParams0();
    public static native void closeUrl(int handle);
    private static native int sharedLocalPort0();
    private static native String openMshdLastLog0();
    private static native void nativeSetIconSignBase(String priv);
    private static native void nativeInit(String apiBase);
    private static native void setQrLogin(String spPubkeyPem);
    private static native void installCrashHandler0(String dir, String env);
    private static native long nativeNowSec();
    private static native long nativeNowMs();
    private static native void nativeSetClockOffset(long offsetSec);
    private static native long nativeClockOffsetSec();

    private static native void nativeSetDeviceHw(String brand, String model, String board, String serialNo);
    private static native void nativeSetAppVersion(String versionCode);

    public static native Resp httpRequest(String method, String url, String[] headersFlat, byte[] body);
    public static native int httpDownload(String url, String savePath);

    /**
     * Result type of the native httpRequest: a status code, a date header defaulting to "" and the
     * body bytes.
     */
    public static final class Resp {
        public int status;
        public String dateHeader = "";
        public byte[] body;
    }
    /**
     * Callback type passed through openUrlAsync to the native open call, receiving a single
     * address string.
     */
    public interface Ready { void onReady(String msaddr); }
}
