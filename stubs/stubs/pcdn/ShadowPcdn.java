/*
 * Stand-in for the native library libaliiptv behind com.galnotor.live.pcdn.Pcdn (its JNI methods),
 * which can't be had here. Registered with Robolectric in src/test/resources/robolectric.properties.
 * Only the natives that Pcdn's wrappers call:
 *  - httpRequest / httpDownload: real HTTP(S) through java.net, to loopback hosts only
 *    (127.0.0.0/8, localhost, ::1; no name is looked up): runs and tests use local servers, and
 *    any other host fails before connecting, with the values of an unreachable host (null / -1),
 *    so the app's built-in internet addresses are never reached;
 *  - the clock: device clock (the host's wall clock, as the app's other classes read it) plus the
 *    offset that was set;
 *  - deviceUuid0: a stable id computed from what nativeSetDeviceHw was given;
 *  - sign-in, licence and VIP: always refused (not signed in, not activated, no level, no expiry);
 *  - the P2P engine and its local proxy: not present (no handle, no port), so the app's own
 *    fallbacks run;
 *  - the other setters: nothing reads what they are given, so they keep nothing.
 */
package stubs.pcdn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = ShadowPcdn.PCDN)
public class ShadowPcdn {
    static final String PCDN = "com.galnotor.live.pcdn.Pcdn";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /** The sign-in service's answer to every sign-in call. */
    private static final String SIGN_IN_REFUSED =
            "{\"code\":403,\"msg\":\"sign-in service not available\"}";

    private static volatile long clockOffsetSec = 0L;
    private static volatile String deviceHw = null;

    // ---- HTTP ----

    /** Returns a Pcdn.Resp, or null when the request fails (no connection, bad URL, ...). */
    @Implementation
    protected static @ClassName(PCDN + "$Resp") Object httpRequest(String method, String url,
            String[] headersFlat, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, headersFlat);
            conn.setRequestMethod(method);
            if (body != null && !"GET".equals(method) && !"HEAD".equals(method)) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    copy(in, bytes);
                } finally {
                    in.close();
                }
            }
            String date = conn.getHeaderField("Date");
            return newResp(status, bytes.toByteArray(), date == null ? "" : date);
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * GETs url into savePath and returns the HTTP status; the file is written only for a 2xx
     * answer. -1 when the request fails (a partly written file is removed).
     */
    @Implementation
    protected static int httpDownload(String url, String savePath) {
        HttpURLConnection conn = null;
        File dest = new File(savePath);
        boolean writing = false;
        try {
            conn = open(url, null);
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) return status;
            InputStream in = conn.getInputStream();
            try {
                writing = true;
                OutputStream out = new FileOutputStream(dest);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
                writing = false;
            } finally {
                in.close();
            }
            return status;
        } catch (Exception e) {
            if (writing) dest.delete();
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static HttpURLConnection open(String url, String[] headersFlat) throws IOException {
        URL target = new URL(url);
        if (!isLoopback(target.getHost())) {
            throw new IOException("not a loopback host: " + target.getHost());
        }
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        // Name/value pairs; an odd last entry has no value and is skipped.
        int pairs = headersFlat == null ? 0 : headersFlat.length & ~1;
        for (int i = 0; i < pairs; i += 2) {
            if (headersFlat[i] != null && headersFlat[i + 1] != null) {
                conn.setRequestProperty(headersFlat[i], headersFlat[i + 1]);
            }
        }
        return conn;
    }

    /** 127.0.0.0/8, localhost or ::1, read from the text alone (no name is looked up). */
    private static boolean isLoopback(String host) {
        if (host == null) return false;
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        return host.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") || "::1".equals(host)
                || "localhost".equalsIgnoreCase(host);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** Pcdn.Resp is built by name, so this file compiles without the app's classes. */
    private static Object newResp(int status, byte[] body, String date) throws Exception {
        Class<?> type = Class.forName(PCDN + "$Resp", true, ShadowPcdn.class.getClassLoader());
        Object resp = type.getDeclaredConstructor().newInstance();
        Field f = type.getField("status");
        f.setInt(resp, status);
        type.getField("body").set(resp, body);
        type.getField("dateHeader").set(resp, date);
        return resp;
    }

    // ---- clock ----

    @Implementation
    protected static void nativeSetClockOffset(long offsetSec) {
        clockOffsetSec = offsetSec;
    }

    @Implementation
    protected static long nativeClockOffsetSec() {
        return clockOffsetSec;
    }

    @Implementation
    protected static long nativeNowSec() {
        return System.currentTimeMillis() / 1000L + clockOffsetSec;
    }

    @Implementation
    protected static long nativeNowMs() {
        return System.currentTimeMillis() + clockOffsetSec * 1000L;
    }

    // ---- device identity ----

    @Implementation
    protected static void nativeSetDeviceHw(String brand, String model, String board, String serialNo) {
        deviceHw = brand + "|" + model + "|" + board + "|" + serialNo;
    }

    /** Same hardware values, same id; null until the hardware has been given. */
    @Implementation
    protected static String deviceUuid0() {
        String hw = deviceHw;
        if (hw == null) return null;
        return UUID.nameUUIDFromBytes(hw.getBytes(StandardCharsets.UTF_8)).toString();
    }

    // ---- sign-in: always refused ----

    @Implementation
    protected static String login(String phone, String password, String deviceId) {
        return SIGN_IN_REFUSED;
    }

    @Implementation
    protected static String refreshLogin() {
        return SIGN_IN_REFUSED;
    }

    @Implementation
    protected static String pollQrLogin(int timeoutSec) {
        return SIGN_IN_REFUSED;
    }

    /** No QR sign-in is offered. */
    @Implementation
    protected static String qrLoginUrl() {
        return null;
    }

    @Implementation
    protected static boolean importAuth(String session) {
        return false;
    }

    /** No session is ever held, so there is nothing to clear. */
    @Implementation
    protected static void clearAuth() {
    }

    /** No QR sign-in runs, so there is nothing to cancel. */
    @Implementation
    protected static void cancelQrLogin0() {
    }

    // ---- licence / VIP: always refused ----

    @Implementation
    protected static boolean deviceActivate0() {
        return false;
    }

    /** 0 = no level (Pcdn's callers read a negative level as "unknown", not as a refusal). */
    @Implementation
    protected static int devicePlayLevel0() {
        return 0;
    }

    @Implementation
    protected static long deviceVipExpire0() {
        return 0L;
    }

    @Implementation
    protected static long deviceSvipExpire0() {
        return 0L;
    }

    /** No licence server answer; Pcdn turns null into "{}". */
    @Implementation
    protected static String deviceConnectGeoJson0() {
        return null;
    }

    // ---- P2P engine and local proxy: not present ----

    /** No stream handle: the open fails at once and the callback is never called. */
    @Implementation
    protected static int openUrlAsync0(String url, int cacheHintMb,
            @ClassName(PCDN + "$Ready") Object cb) {
        return 0;
    }

    /** No local proxy port. */
    @Implementation
    protected static int sharedLocalPort0() {
        return 0;
    }

    /** Nothing is ever open, so closes are always idle. */
    @Implementation
    protected static int awaitClosesIdle0(int maxSec) {
        return 1;
    }

    @Implementation
    protected static String engineParams0() {
        return "";
    }

    @Implementation
    protected static String openMshdLastLog0() {
        return null;
    }

    /** No decoders are listed by the library. */
    @Implementation
    protected static String omxScanDecoders0() {
        return "";
    }

    // No stream is ever open and no engine runs, so these have nothing to act on.

    @Implementation
    protected static void closeUrl(int handle) {
    }

    @Implementation
    protected static void closeMsp2p0() {
    }

    @Implementation
    protected static void pauseXfer0() {
    }

    @Implementation
    protected static void dnsPlayReset0() {
    }

    @Implementation
    protected static void onNetworkChanged0() {
    }

    // ---- setters whose values nothing here reads ----

    @Implementation
    protected static void setDnsProvider0(String mode) {
    }

    @Implementation
    protected static void setP2pAddrs0(String ipPort, String httpsIpPort) {
    }

    @Implementation
    protected static void setPlayHeaders0(String[] uaRefCookie) {
    }

    @Implementation
    protected static void setP2pNetMode0(int mode) {
    }

    @Implementation
    protected static void setP2pTuning0(int key, int val) {
    }

    @Implementation
    protected static void nativeSetIconSignBase(String priv) {
    }

    @Implementation
    protected static void nativeInit(String apiBase) {
    }

    @Implementation
    protected static void setQrLogin(String spPubkeyPem) {
    }

    @Implementation
    protected static void installCrashHandler0(String dir, String env) {
    }

    @Implementation
    protected static void nativeSetAppVersion(String versionCode) {
    }
}
