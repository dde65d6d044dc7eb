/*
 * Cleans up, classifies and rewrites stream URLs taken from playlists, and decodes downloaded
 * playlist bytes into text. Most helpers first pass input through normalize, so comparisons and
 * prefix checks ignore a leading vod:, anything after the first '|' and a trailing "$name". Player
 * choice is carried as a sys:, soft: or soft_hw: prefix, which protocolPrefixLength detects and
 * the protocol tests strip before matching. Placeholder expansion pulls ports and device
 * identifiers from the app-wide App, Pcdn, LanServerState and AppSession values. decodeBytes picks
 * a charset from a BOM, then by checking for valid UTF-8, and otherwise falls back to GBK-family
 * decoding.
 */
package app.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.galnotor.live.App;
import com.galnotor.live.UiSettings;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.user.LanServerState;
import app.core.AppSession;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class StreamUrls {
    public static final Pattern RTP_UDP_PATTERN = Pattern.compile("(?i)^https?://[^/]+/(?:rtp|udp)/[^/\\s]+:\\d+");

    public static String normalize(String url) {
        if (url == null) {
            return "";
        }

        String text = url.replace("\r", "").trim();
        if (text == null) {
            return "";
        }

        if (text.regionMatches(true, 0, "vod:", 0, 4)) {
            text = text.substring(4).trim();
        }

        int pipe = text.indexOf('|');
        // A '|' or '$' at index 0 is left in place, because the check is > 0.
        if (pipe > 0) {
            text = text.substring(0, pipe).trim();
        }

        int dollar = text.indexOf('$');
        if (dollar > 0) {
            text = text.substring(0, dollar).trim();
        }

        return text;
    }

    public static String stripYsptePrefix(String url) {
        url = normalize(url);
        if (url.regionMatches(true, 0, "ysptea+", 0, 7) ||
                url.regionMatches(true, 0, "ysptea:", 0, 7)) {
            return url.substring(7);
        }

        return url;
    }

    public static String stripSchemePrefix(String url) {
        if (url == null) {
            return "";
        }

        int len = protocolPrefixLength(url);
        if (len < 0) {
            return url;
        }

        String out = url.substring(len);
        if (out.startsWith("//")) {
            out = out.substring(2);
        }

        return out;
    }

    public static String getNameAfterDollar(String url) {
        if (url == null) {
            return "";
        }

        String text = url.replace("\r", "").trim();
        int dollar = text.indexOf('$');
        if (dollar >= 0 && dollar + 1 < text.length()) {
            return text.substring(dollar + 1).trim();
        }

        return "";
    }

    /**
     * Returns the length of a recognised player prefix, matched case-insensitively: 8 for
     * soft_hw:, 4 for sys:, 5 for soft:, and -1 otherwise. getPlayerType and applyPcdnPrefix rely
     * on these exact lengths.
     */
    public static int protocolPrefixLength(String url) {
        if (url == null) {
            return -1;
        }

        if (url.regionMatches(true, 0, "soft_hw:", 0, 8)) {
            return 8;
        }

        if (url.regionMatches(true, 0, "sys:", 0, 4)) {
            return 4;
        }

        if (url.regionMatches(true, 0, "soft:", 0, 5)) {
            return 5;
        }

        return -1;
    }

    /**
     * Maps the prefix length back to a player type: sys: is 0, soft: is 1, soft_hw: is 2, and a
     * missing prefix is -1.
     */
    public static int getPlayerType(String url) {
        int len = protocolPrefixLength(normalize(url));
        if (len == 4) {
            return 0;
        }

        if (len == 8) {
            return 2;
        }

        return len == 5 ? 1 : -1;
    }

    public static String withPlayerPrefix(int type, String url) {
        if (url == null || url.isEmpty() || getPlayerType(url) >= 0) {
            return url;
        }

        String prefix;
        if (type == 0) {
            prefix = "sys:";
        } else if (type == 1) {
            prefix = "soft:";
        } else {
            if (type != 2) {
                return url;
            }

            prefix = "soft_hw:";
        }

        return prefix + url;
    }

    public static boolean isStreamProtocol(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        String lower = stripSchemePrefix(normalize(url)).toLowerCase();
        return lower.startsWith("udp:") ||
                lower.startsWith("rtp:") ||
                lower.startsWith("rtsp:") ||
                lower.startsWith("rtmp:") ||
                lower.startsWith("rtmps:") ||
                lower.startsWith("mshd:") ||
                lower.startsWith("mshds:") ||
                lower.startsWith("dvb:");
    }

    /**
     * Finds a ysp-tea query value in either plain or percent-encoded form. The search runs on a
     * lower-cased copy, but the value is cut from the original so its case is kept.
     */
    public static String extractYspTeaParam(String url) {
        url = normalize(url);
        String lower = url.toLowerCase();
        int i = lower.indexOf("ysp-tea=");
        if (i < 0) {
            i = lower.indexOf("ysp-tea%3d");
        }
        if (i < 0) {
            return null;
        }

        // The character at offset 7 is '=' for "ysp-tea=" (value starts 8 later) or '%' for
        // "ysp-tea%3d" (value starts 10 later). For example, "?ysp-tea=abc&x=1" yields "abc".
        char c = lower.charAt(i + 7);
        int start = c == '=' ? i + 8 : i + 10;
        int end = start;
        while (end < url.length()) {
            c = url.charAt(end);
            if (c == '&' || c == '#') {
                break;
            }

            end++;
        }

        // An empty value, such as "ysp-tea=&x", yields null rather than "".
        return end <= start ? null : url.substring(start, end);
    }

    public static boolean needsProxy(String url) {
        url = stripSchemePrefix(normalize(url));

        if (extractYspTeaParam(url) != null) {
            return true;
        }

        return url.regionMatches(true, 0, "https://", 0, 8) &&
                !isLocalHttpUrl(url);
    }

    public static boolean isLocalHttpUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }

        String lower = stripSchemePrefix(normalize(url)).toLowerCase();
        return lower.startsWith("http://127.0.0.1") ||
                lower.startsWith("http://localhost") ||
                lower.startsWith("https://127.0.0.1") ||
                lower.startsWith("https://localhost");
    }

    /**
     * Counts characters in the CJK Unified Ideographs block and Extension A. text must not be
     * null.
     */
    public static int countChinese(String text) {
        int count = 0;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch >= 0x4E00 && ch <= 0x9FFF) || (ch >= 0x3400 && ch <= 0x4DBF)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Replaces [port], [httpport], [uuid] and [mac] with live values; each token is replaced only
     * when a non-empty value is found.
     */
    public static String expandPlaceholders(String url) {
        url = normalize(url);
        if (url.isEmpty() || url.indexOf('[') < 0) {
            return url;
        }

        if (url.indexOf("[port]") >= 0) {
            // [port] stays in place when Pcdn reports no positive port, and this leads to the
            // empty result below.
            int port = Pcdn.sharedLocalPort();
            if (port > 0) {
                url = url.replace("[port]", Integer.toString(port));
            }
        }

        if (url.indexOf("[httpport]") >= 0) {
            int port = LanServerState.getHttpPort();
            // Falls back to 9188 so that [httpport] is always substituted. In practice, only an
            // unresolved [port] can empty the result.
            if (port <= 0) {
                port = 9188;
            }

            if (port > 0) {
                url = url.replace("[httpport]", Integer.toString(port));
            }
        }

        if (url.indexOf("[uuid]") >= 0) {
            String uuid = "";

            // The device id from App is preferred and Pcdn.deviceUuid is the fallback. The catch
            // makes any failure reading App fall through to that fallback.
            try {
                App app = App.instance;
                if (app != null && app.deviceId != null) {
                    uuid = app.deviceId;
                }
            } catch (Throwable ignored) {
                uuid = "";
            }

            // If neither source yields a value, [uuid] is left as literal text in the URL.
            if (uuid.length() == 0) {
                String pcdnUuid = Pcdn.deviceUuid();
                if (pcdnUuid != null) {
                    uuid = pcdnUuid;
                }
            }

            if (uuid.length() > 0) {
                url = url.replace("[uuid]", uuid);
            }
        }

        if (url.indexOf("[mac]") >= 0) {
            String mac = "";

            try {
                App app = App.instance;
                if (app != null) {
                    mac = app.macAddress;
                    if (mac == null) {
                        mac = "";
                    }
                }
            } catch (Throwable ignored) {
                mac = "";
            }

            // Same order as for [uuid]: App.macAddress first, then AppSession.getDeviceMac, and
            // the token is kept if both are empty.
            if (mac.length() == 0) {
                String deviceMac = AppSession.getDeviceMac();
                if (deviceMac != null) {
                    mac = deviceMac;
                }
            }

            if (mac.length() > 0) {
                url = url.replace("[mac]", mac);
            }
        }

        // Unresolved port placeholders make the URL unusable
        if (url.indexOf("[port]") >= 0 || url.indexOf("[httpport]") >= 0) {
            return "";
        }

        return url;
    }

    public static boolean isMshdUrl(String url) {
        if (url == null) {
            return false;
        }

        url = stripSchemePrefix(normalize(url));
        return url.regionMatches(true, 0, "mshd://", 0, 7) ||
                url.regionMatches(true, 0, "mshds://", 0, 8);
    }

    public static boolean isTvbusUrl(String url) {
        if (url == null) {
            return false;
        }

        url = stripSchemePrefix(normalize(url));
        return url.regionMatches(true, 0, "tvbus://", 0, 8) ||
                url.regionMatches(true, 0, "sop://", 0, 6);
    }

    public static boolean isRtpUdpUrl(String url) {
        url = stripSchemePrefix(normalize(url));
        // find() is used, but the pattern's ^ still anchors the match at the start of the stripped
        // URL.
        return url.length() > 0 && RTP_UDP_PATTERN.matcher(url).find();
    }

    public static boolean isErrorUrl(String url) {
        if (url == null) {
            return false;
        }

        url = normalize(url);
        if (url.isEmpty()) {
            return false;
        }

        // Matches "error" exactly or any "error:..." entry, ignoring case.
        return url.equalsIgnoreCase("error") ||
                url.regionMatches(true, 0, "error:", 0, 6);
    }

    public static ArrayList parseUrlList(String text) {
        ArrayList urls = new ArrayList();
        if (text == null) {
            return urls;
        }

        text = text.replace("\r", "");
        String[] lines = text.split("[\\n#]");
        String pending = null;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i] == null ? "" : lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }

            // A new URL flushes the previous pending one, which therefore has no name.
            if (line.contains("://")) {
                addUrlIfAbsent(pending, urls);
                pending = line;
                continue;
            }

            // A non-URL line following a URL is taken as its name
            if (pending != null) {
                // A URL that already has a "$name" keeps it, and the extra line is dropped.
                if (pending.indexOf('$') < 0) {
                    pending = pending + "$" + line;
                }

                addUrlIfAbsent(pending, urls);
                pending = null;
            }
        }

        // Flushes the last URL when the text ends without a name line. Every add goes through
        // addUrlIfAbsent, so the list is deduplicated and capped at 8.
        addUrlIfAbsent(pending, urls);
        return urls;
    }

    /**
     * Joins non-empty entries with '\n' and no trailing newline. Null entries are skipped.
     */
    public static String joinLines(ArrayList urls) {
        if (urls == null || urls.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < urls.size(); i++) {
            String url = (String) urls.get(i);
            if (url != null && !url.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }

                sb.append(url);
            }
        }

        return sb.toString();
    }

    public static boolean containsNormalized(String url, ArrayList entries) {
        String target = normalize(url);
        if (target.isEmpty()) {
            return true;
        }

        if (entries == null) {
            return false;
        }

        for (int i = 0; i < entries.size(); i++) {
            if (target.equals(normalize((String) entries.get(i)))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Appends the trimmed original text, not the normalized key, so any "$name" suffix is kept.
     * Entries without "://", or starting with javascript: or file:, are rejected.
     */
    public static void addUrlIfAbsent(String url, ArrayList urls) {
        if (url == null) {
            return;
        }

        url = url.trim();
        if (url.isEmpty() || !url.contains("://")) {
            return;
        }

        String lower = url.toLowerCase();
        if (lower.startsWith("javascript:") || lower.startsWith("file:")) {
            return;
        }

        String key = normalize(url);
        if (key.isEmpty()) {
            return;
        }

        for (int i = 0; i < urls.size(); i++) {
            if (key.equals(normalize((String) urls.get(i)))) {
                return;
            }
        }

        // Once the list holds 8 entries, further URLs are dropped without any signal to the
        // caller.
        if (urls.size() < 8) {
            urls.add(url);
        }
    }

    /**
     * Adds soft_hw: only when a context is given, Pcdn is available and the soft-mode setting is
     * 0. When those conditions fail, the original unnormalized url is returned.
     */
    public static String applyPcdnPrefix(Context context, String url) {
        if (context == null || !Pcdn.available() || UiSettings.getSoftMode(context) != 0) {
            return url;
        }

        String text = normalize(url);
        // An already soft_hw:-prefixed URL comes back normalized but otherwise unchanged.
        if (text.isEmpty() || protocolPrefixLength(text) == 8) {
            return text;
        }

        // The mskey: test is case-sensitive, while the ms_spade= test ignores case.
        boolean mskey = text.startsWith("mskey:");
        boolean spade = text.toLowerCase().contains("ms_spade=");
        if (!mskey && !spade) {
            return url;
        }

        return "soft_hw:" + text;
    }

    /**
     * data must be non-null. A UTF-8, UTF-16LE or UTF-16BE byte order mark selects that charset
     * and is removed before decoding.
     */
    public static String decodeBytes(byte[] data) {
        if (data.length == 0) {
            return "";
        }

        byte[] bytes = data;
        String charset = null;
        int bomLength = 0;

        if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf) {
            bomLength = 3;
            charset = "UTF-8";
        } else if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe) {
            bomLength = 2;
            charset = "UTF-16LE";
        } else if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff) {
            bomLength = 2;
            charset = "UTF-16BE";
        }

        if (bomLength != 0) {
            int remaining = data.length - bomLength;
            if (remaining <= 0) {
                bytes = new byte[0];
            } else {
                bytes = new byte[remaining];
                System.arraycopy(data, bomLength, bytes, 0, remaining);
            }
        }

        if (charset != null) {
            String text = null;

            try {
                text = new String(bytes, Charset.forName(charset));
            } catch (Throwable ignored) {
                text = null;
            }

            if (text != null) {
                return text;
            }
        }

        // Walks the bytes as UTF-8 and stops at the first invalid sequence, so index reaches the
        // end only if the whole buffer is well-formed. Lead bytes 194–223, 224–239 and 240–244
        // start 2-, 3- and 4-byte sequences, and each continuation byte must be 128–191.
        int index = 0;
        while (index < bytes.length) {
            int first = bytes[index] & 0xff;
            if (first < 128) {
                index++;
                continue;
            }

            int count;
            if (first >= 194 && first <= 223) {
                count = 1;
            } else if (first >= 224 && first <= 239) {
                count = 2;
            } else {
                if (first < 240 || first > 244) {
                    break;
                }

                count = 3;
            }

            if (index + count >= bytes.length) {
                break;
            }

            boolean valid = true;
            for (int i = 1; i <= count; i++) {
                int next = bytes[index + i] & 0xff;
                if (next < 128 || next > 191) {
                    valid = false;
                    break;
                }
            }

            if (!valid) {
                break;
            }

            // These second-byte limits reject overlong 3- and 4-byte forms, UTF-16 surrogates and
            // code points above U+10FFFF.
            if (first == 224 && (bytes[index + 1] & 0xff) < 160) {
                break;
            }

            if (first == 237 && (bytes[index + 1] & 0xff) > 159) {
                break;
            }

            if (first == 240 && (bytes[index + 1] & 0xff) < 144) {
                break;
            }

            if (first == 244 && (bytes[index + 1] & 0xff) > 143) {
                break;
            }

            index += count + 1;
        }

        // Valid UTF-8 throughout: use it unless a GBK decoding yields far more Chinese characters
        if (index >= bytes.length) {
            String utf8 = null;

            try {
                utf8 = new String(bytes, Charset.forName("UTF-8"));
            } catch (Throwable ignored) {
                utf8 = null;
            }

            if (utf8 != null) {
                String gbkText = decodeGbk(bytes);
                boolean preferGbk = false;
                if (gbkText != null && !TextUtils.isEmpty(utf8)) {
                    int utf8Chinese = countChinese(utf8);
                    int gbkChinese = countChinese(gbkText);
                    // Prefers GBK only when it shows at least 4 CJK characters and more than twice
                    // the UTF-8 count. For example, 5 against 1 switches to GBK, but 5 against 3
                    // stays UTF-8.
                    preferGbk = gbkChinese >= 4 && gbkChinese > utf8Chinese * 2;
                }

                if (!preferGbk) {
                    return utf8;
                }
            }
        }

        String gbk = decodeGbk(bytes);
        if (gbk != null) {
            return gbk;
        }

        // Reached only when no GBK-family charset is supported, so the platform default charset is
        // used.
        return new String(bytes);
    }

    /**
     * Returns text from the first of GB18030, GBK and GB2312 that the runtime supports, or null if
     * none is. Malformed bytes do not make it move on to the next charset.
     */
    public static String decodeGbk(byte[] bytes) {
        String[] encodings = new String[]{"GB18030", "GBK", "GB2312"};
        for (int i = 0; i < encodings.length; i++) {
            String text = null;

            try {
                text = new String(bytes, Charset.forName(encodings[i]));
            } catch (Throwable ignored) {
                text = null;
            }

            if (text != null) {
                return text;
            }
        }

        return null;
    }
}
