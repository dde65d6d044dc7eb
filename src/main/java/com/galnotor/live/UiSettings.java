/*
 * Holds the app's settings as static helpers over one private SharedPreferences file named
 * "ms_cfg". Many getters fall back to a default when a value is missing or outside its allowed
 * set, and most setters clamp or normalise before an asynchronous apply(). Two settings are also
 * cached in static fields: the hide-builtin flag, and the user-agent text, which parseHostRules
 * splits into a default value and per-host rules that userAgentFor matches by longest domain
 * suffix. The DNS choice is checked against dnsProviders and passed to Pcdn, and the soft mode is
 * forced to 0 when Pcdn is unavailable. Other helpers build the config entry URL from the saved
 * host and entry name, keep EPG sources in the fixed order of epgSources, manage newline-separated
 * URL lists, and expand language codes into comma-separated synonym lists.
 */
package com.galnotor.live;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;

import app.core.AppSession;
import app.plugin.ClockCheck;
import com.galnotor.live.pcdn.Pcdn;
import com.tencent.wemeet.tv.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import locale.Localizer;

/**
 * All members are static, and declaring the class abstract only blocks direct instantiation.
 */
public abstract class UiSettings {

    /**
     * Matches one per-host rule line: an optional leading "*", an optional ".", a host made of
     * letters, digits, dots and hyphens, then "=" and the value. For "*.example.com = MyAgent",
     * group 1 is "example.com" and group 2 is "MyAgent". A line without "=" does not match and
     * goes to the default-value branch of parseHostRules.
     */
    public static final Pattern hostRulePattern = Pattern.compile("^\\*?\\.?([A-Za-z0-9.-]+)\\s*=\\s*(.+)$");

    /**
     * In-memory copy of the hide_builtin preference. isHideBuiltin returns it unchanged when
     * called with a null context, so it holds only the last value read or set in this process.
     */
    public static volatile boolean hideBuiltin = false;
    /**
     * Raw text last passed to parseHostRules. Null means the rules have not been loaded yet, and
     * that is the only condition loadUserAgent checks.
     */
    public static volatile String userAgentText = null;
    /**
     * User agent taken from the first non-blank line that is not a host rule; userAgentFor falls
     * back to it whenever no rule matches.
     */
    public static volatile String globalUserAgent = "";
    /**
     * Flat array of pairs: an even index holds a lowercased domain and the next odd index holds
     * its user agent. The array is replaced as a whole and never edited in place, so a reader that
     * copies the reference sees one consistent set.
     */
    public static volatile String[] hostRules = new String[0];
    public static Boolean cachedFlag;

    /**
     * Allowed dns_provider values; resolveDnsProvider maps any stored value not listed here to
     * "system".
     */
    public static final String[] dnsProviders = new String[]{
        "system", "auto", "aliyun", "114", "tencent",
        "cloudflare", "google",
        "doh-aliyun", "doh-tencent"
    };

    /**
     * EPG source keys in a fixed order. The boolean selection arrays of saveEpgSubSelection and
     * getEpgSubSelection are indexed by this order, and getEpgSubSources returns keys in this
     * order whatever order they were stored in.
     */
    public static final String[] epgSources = new String[]{
        "51zmt", "epgpw", "erw", "51zmt1", "51zmt2",
        "darwin", "e7"
    };
    /**
     * Permitted EPG refresh intervals in hours; getEpgSubTtl and setEpgSubTtl replace any other
     * number with 6.
     */
    public static final int[] epgTtlOptions = new int[]{3, 6, 8, 12, 24};

    /**
     * A missing PackageManager counts as no touchscreen.
     */
    public static boolean hasTouchscreen(Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) return false;
        return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /**
     * Checks run in order and the first hit wins: television UI mode, then the leanback or
     * television feature. Last, a device that reports neither touchscreen nor faketouch is also
     * treated as a TV.
     */
    public static boolean isTvDevice(Context context) {
        // 先看 UI 模式是否为电视
        UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiMode != null && uiMode.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) return false;
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true;
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) return true;
        boolean hasTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
            || pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH);
        return !hasTouch;
    }

    /**
     * Seeds the preference with false the first time, so later contains checks find an explicit
     * value. The value read then refreshes the static hideBuiltin cache.
     */
    public static boolean isHideBuiltin(Context context) {
        if (context == null) return hideBuiltin;
        SharedPreferences sp = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
        if (!sp.contains("hide_builtin")) {
            // 尚未明确设置过
            sp.edit().putBoolean("hide_builtin", false).apply();
        }
        hideBuiltin = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getBoolean("hide_builtin", false);
        return hideBuiltin;
    }

    /**
     * Updates the cache before writing, so a following isHideBuiltin(null) already sees the new
     * value. The hide_builtin_user flag is written only here in this class, which sets a user's
     * choice apart from the false value seeded by isHideBuiltin.
     */
    public static void setHideBuiltin(ContextWrapper context, boolean hide) {
        hideBuiltin = hide;
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("hide_builtin", hide)
            // 标记为用户明确保存过
            .putBoolean("hide_builtin_user", true)
            .apply();
    }

    /**
     * A null configuration is reported as not portrait, and landscape or undefined orientation
     * also returns false.
     */
    public static boolean isPortrait(android.content.res.Configuration c) {
        if (c == null) return false;
        return c.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Lazy one-time load from the stored user_agent text. When App.instance is null it parses an
     * empty string, which still makes userAgentText non-null, so later calls skip loading until
     * setUserAgent or parseHostRules runs again.
     */
    public static void loadUserAgent() {
        if (userAgentText != null) return;
        Context ctx = App.instance;
        String raw = ctx == null
            ? ""
            : ctx.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getString("user_agent", "");
        parseHostRules(raw.trim());
    }

    // 每行 "域名=值" 为按域名的规则，第一条其它非空行作为默认值
    public static synchronized void parseHostRules(String raw) {
        String fallback = "";
        ArrayList<String> rules = new ArrayList<>();
        for (String line : raw.split("\n")) {
            String value = line.trim();
            if (value.isEmpty()) continue;
            Matcher matcher = hostRulePattern.matcher(value);
            if (matcher.matches()) {
                rules.add(matcher.group(1).toLowerCase(Locale.US));
                rules.add(matcher.group(2).trim());
            } else if (fallback.isEmpty()) {
                fallback = value;
            }
        }
        globalUserAgent = fallback;
        hostRules = rules.toArray(new String[0]);
        userAgentText = raw;
    }

    /**
     * Returns the default user agent when there are no rules, url is null, parsing throws, or the
     * URI has no host.
     */
    public static String userAgentFor(String url) {
        loadUserAgent();
        // Copies the volatile reference once, so the loop works on one consistent array even if
        // parseHostRules replaces it meanwhile.
        String[] rules = hostRules;
        if (rules.length == 0 || url == null) return globalUserAgent;
        String host = null;
        try {
            host = Uri.parse(url).getHost();
        } catch (Throwable ignored) {
        }
        if (host == null) return globalUserAgent;
        host = host.toLowerCase(Locale.US);
        String selected = null;
        int matchedLen = -1;
        // 取匹配最长的域名规则
        for (int i = 0; i + 1 < rules.length; i += 2) {
            String domain = rules[i];
            // A rule no longer than the current best is skipped, so when two rules have equal
            // length the earlier one wins.
            if (domain.length() <= matchedLen) continue;
            // A domain matches the host exactly or as a dot-separated suffix, so "example.com"
            // matches "a.example.com" but not "badexample.com". For host "a.video.example.com"
            // with rules for "example.com" and "video.example.com", the 11-character rule is
            // selected first and then replaced by the 17-character one.
            if (host.equals(domain) || host.endsWith("." + domain)) {
                selected = rules[i + 1];
                matchedLen = domain.length();
            }
        }
        return selected == null ? globalUserAgent : selected;
    }

    /**
     * Rebuilds url as scheme, normalized host and an entry file name from pickEntryName. Returns
     * "" for null or blank input, or when AppSession.normalizeHost yields nothing.
     */
    public static String buildBaseUrl(String url) {
        if (url == null) return "";
        url = url.trim();
        if (url.isEmpty()) return "";
        // Trailing slashes are stripped first, so a url ending in "/config.json/" is still
        // recognised by pickEntryName.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        String scheme = "https://";
        if (url.length() >= 7 && url.regionMatches(true, 0, "http://", 0, 7)) {
            scheme = "http://";
        } else if (url.length() >= 8 && url.regionMatches(true, 0, "https://", 0, 8)) {
            scheme = "https://";
        }
        String host = AppSession.normalizeHost(url);
        if (host.isEmpty()) return "";
        return scheme + host + "/" + pickEntryName(url);
    }

    /**
     * Combines the saved config_url, or the packaged R.string.config_url when none is saved, with
     * an entry path. The joined string then goes through buildBaseUrl, which picks the scheme and
     * works out the entry again. An empty entry becomes "favicon.ico" before joining.
     */
    public static String buildConfigEntryUrl(Context context) {
        String configUrl = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getString("config_url", "")
            .trim();
        if (configUrl.isEmpty()) configUrl = context.getString(R.string.config_url).trim();
        if (configUrl.isEmpty()) return "";
        // 渠道 ali 的固定配置入口
        String entry = "ali".matches("[A-Za-z][A-Za-z0-9_-]{0,31}") ? "app/ali/config.json" : "";
        if (entry.isEmpty()) {
            entry = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
                .getString("config_entry", "")
                .trim();
        }
        return buildBaseUrl(configUrl + "/" + (entry.isEmpty() ? "favicon.ico" : entry));
    }

    /**
     * Picks which file under the host to request. The query string is cut first, and matching uses
     * a lowercased copy, but the returned app path keeps its original case:
     * ".../APP/Tv_1/config.json?x=1" yields "APP/Tv_1/config.json". The app segment must start
     * with a letter and be at most 32 characters long. Other input ending in config.json gives
     * "config.json", and everything else, including null, gives "favicon.ico".
     */
    public static String pickEntryName(String url) {
        if (url == null) return "favicon.ico";
        String item = url.trim();
        int pos = item.indexOf('?');
        if (pos >= 0) item = item.substring(0, pos);
        String lower = item.toLowerCase();
        // lastIndexOf finds the final "/app/" segment, so only the last app directory in the path
        // is considered.
        int appPos = lower.lastIndexOf("/app/");
        if (appPos >= 0 && lower.endsWith("/config.json")) {
            String tail = item.substring(appPos + 1);
            if (tail.matches("(?i)app/[A-Za-z][A-Za-z0-9_-]{0,31}/config\\.json")) {
                return tail; // relative path like app/ali/config.json
            }
        }
        if (lower.endsWith("/config.json") || lower.endsWith("config.json")) return "config.json";
        if (lower.endsWith("/favicon.ico") || lower.endsWith("favicon.ico")) return "favicon.ico";
        return "favicon.ico";
    }

    /**
     * A null or empty provider is stored as "system", and applyDnsProvider then passes the choice
     * to Pcdn at once. The value is not checked against dnsProviders here, so an unknown string is
     * stored but resolved as "system".
     */
    public static void setDnsProvider(ContextWrapper context, String provider) {
        if (TextUtils.isEmpty(provider)) provider = "system";
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putString("dns_provider", provider)
            .apply();
        applyDnsProvider(context);
    }

    /**
     * Replaces an empty stored provider with "system", then passes the resolved value to
     * Pcdn.setDnsProvider. Any Throwable from the preferences or from Pcdn is swallowed, so
     * callers never see an exception from this step.
     */
    public static void applyDnsProvider(ContextWrapper context) {
        try {
            String value = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
                .getString("dns_provider", "");
            if (TextUtils.isEmpty(value)) {
                context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
                    .edit()
                    .putString("dns_provider", "system")
                    .apply();
            }
            Pcdn.setDnsProvider(resolveDnsProvider(context));
        } catch (Throwable ignored) {
        }
    }

    /**
     * The stored value must equal an entry of dnsProviders exactly, including case, so "Google"
     * and "" both resolve to "system". The stored value is not rewritten.
     */
    public static String resolveDnsProvider(ContextWrapper context) {
        String value = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getString("dns_provider", "system");
        if (TextUtils.isEmpty(value)) return "system";
        for (String item : dnsProviders) {
            if (item.equals(value)) return value;
        }
        return "system";
    }

    /**
     * Any provider not listed, including null and "system", gets the System label.
     */
    public static String getDnsLabel(String provider) {
        if ("auto".equals(provider)) {
            return Localizer.getString("settings.dnsAuto", "Auto", "自动");
        }
        if ("aliyun".equals(provider)) {
            return Localizer.getString("settings.dnsAli", "Aliyun DNS", "阿里 DNS");
        }
        if ("114".equals(provider)) {
            return Localizer.getString("settings.dns114", "114 DNS", "114 DNS");
        }
        if ("tencent".equals(provider)) {
            return Localizer.getString("settings.dnsTencent", "Tencent DNS", "腾讯 DNS");
        }
        if ("cloudflare".equals(provider)) {
            return Localizer.getString("settings.dnsCf", "Cloudflare", "Cloudflare");
        }
        if ("google".equals(provider)) {
            return Localizer.getString("settings.dnsGoogle", "Google", "Google");
        }
        if ("doh-aliyun".equals(provider)) {
            return Localizer.getString("settings.dnsDohAli", "Aliyun DoH", "阿里 DoH");
        }
        if ("doh-tencent".equals(provider)) {
            return Localizer.getString("settings.dnsDohTencent", "Tencent DoH", "腾讯 DoH");
        }
        return Localizer.getString("settings.dnsSystem", "System", "系统");
    }

    /**
     * A missing, zero or negative value means the 30-second default; positive values are returned
     * as stored, with no upper bound.
     */
    public static int getPlayTimeout(Context context) {
        int seconds = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getInt("play_timeout", 0);
        return seconds <= 0 ? 30 : seconds;
    }

    /**
     * Accepted only when the stored privacy_ver is at least 6; a missing key reads as 0, so it
     * counts as not accepted.
     */
    public static boolean isPrivacyAccepted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
        return prefs.getLong("privacy_ver", 0) >= 6;
    }

    /**
     * Defaults to false when the app_start key has never been written.
     */
    public static boolean isAppStarted(Context context) {
        return context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getBoolean("app_start", false);
    }

    /**
     * Anything other than exactly "source", including null, is stored as "seek", which is also the
     * default isDpadSourceMode reads.
     */
    public static void setDpadMode(Activity activity, String mode) {
        String value = "source".equals(mode) ? "source" : "seek";
        activity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putString("dpad_lr", value)
            .apply();
    }

    public static void setZapInvert(ContextWrapper context, boolean value) {
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("zap_invert", value)
            .apply();
    }

    /**
     * Defaults to true, so inversion stays on until setZapInvert stores false.
     */
    public static boolean isZapInvert(Context context) {
        return context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getBoolean("zap_invert", true);
    }

    public static boolean isDpadSourceMode(Context context) {
        String mode = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getString("dpad_lr", "seek");
        return "source".equals(mode);
    }

    /**
     * Returns "" for a missing stored tag or for one that Localizer.languageIndex does not
     * recognise.
     */
    public static String getUiLang(Context context) {
        String value = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getString("ui_lang", "").trim();
        return Localizer.languageIndex(value) >= 0 ? value : "";
    }

    /**
     * An unknown tag is dropped and the stored value stays as it was.
     */
    public static void setUiLang(Context context, String lang) {
        if (Localizer.languageIndex(lang) < 0) return;
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putString("ui_lang", lang)
            .apply();
    }

    /**
     * Only "drawer" and "default" are ever returned; any other stored string reads as "default"
     * without being rewritten.
     */
    public static String getUiSkin(Context context) {
        String s = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getString("ui_skin", "default");
        if (s == null || s.trim().isEmpty()) return "default";
        s = s.trim();
        if ("drawer".equals(s) || "cntv".equals(s)) {
            // 旧值 cntv 归一到 drawer
            if ("cntv".equals(s)) {
                context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
                    .edit().putString("ui_skin", "drawer").apply();
            }
            return "drawer";
        }
        return "default";
    }

    /**
     * Normalises the same way as getUiSkin, so the stored value is always "drawer" or "default": a
     * blank or unknown skin becomes "default", and "cntv" becomes "drawer".
     */
    public static void setUiSkin(ContextWrapper context, String skin) {
        if (skin == null || skin.trim().isEmpty()) skin = "default";
        skin = skin.trim();
        if ("cntv".equals(skin)) skin = "drawer";
        if (!"drawer".equals(skin)) skin = "default";
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putString("ui_skin", skin)
            .apply();
    }

    /**
     * Reports mode 0 whenever Pcdn.available() is false, whatever is stored; the stored mode
     * itself is left untouched.
     */
    public static int getEffectiveSoftMode(Context context) {
        if (!Pcdn.available()) return 0;
        return getSoftMode(context);
    }

    /**
     * Defaults to 2 and clamps anything outside 0 to 2 to the value 2. Unlike
     * getEffectiveSoftMode, it ignores Pcdn availability.
     */
    public static int getSoftMode(Context context) {
        int mode = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getInt("soft_mode", 2);
        if (mode < 0 || mode > 2) mode = 2;
        return mode;
    }

    /**
     * The availability check runs before range clamping, so when Pcdn is unavailable, 0 is stored
     * even for an out-of-range input. Every call clears avs_sys_fail, while h264_hw_fail is
     * cleared only when the final mode is 2. All changes go out in one apply().
     */
    public static void setSoftMode(ContextWrapper context, int mode) {
        if (!Pcdn.available()) mode = 0;
        if (mode < 0 || mode > 2) mode = 2;
        SharedPreferences.Editor editor = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putInt("soft_mode", mode);
        if (mode == 2) {
            // 模式 2 时清除 H.264 硬解失败标记
            editor.remove("h264_hw_fail");
        }
        editor.remove("avs_sys_fail");
        editor.apply();
    }

    /**
     * Valid modes are 0 to 4; a missing or out-of-range value reads as 0.
     */
    public static int getDeintMode(Context context) {
        int mode = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getInt("deint_mode", 0);
        if (mode < 0 || mode > 4) mode = 0;
        return mode;
    }

    /**
     * Uses the same 0 to 4 range as getDeintMode, so the stored value always passes the read
     * check.
     */
    public static void setDeintMode(ContextWrapper context, int mode) {
        if (mode < 0 || mode > 4) mode = 0;
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putInt("deint_mode", mode)
            .apply();
    }

    /**
     * Defaults to "auto"; the value is trimmed but not checked against any list.
     */
    public static String getSubtitlePref(Context context) {
        return context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getString("subtitle_pref", "auto")
            .trim();
    }

    /**
     * Null is stored as "auto"; any other value is trimmed and stored as given.
     */
    public static void setSubtitlePref(Context context, String pref) {
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putString("subtitle_pref", pref == null ? "auto" : pref.trim())
            .apply();
    }

    /**
     * Builds a comma-separated preference list from Localizer.language, with English last as the
     * fallback. Only "zh-TW", "zh-HK" and "zh-MO" put "cht" first; every other tag starting with
     * "zh" gets the list led by "cmn". A null language is treated as "".
     */
    public static String getPreferredLanguages() {
        String lang = Localizer.language;
        if (lang == null) {
            lang = "";
        }
        if (lang.startsWith("zh")) {
            if ("zh-TW".equals(lang) || "zh-HK".equals(lang) || "zh-MO".equals(lang)) {
                return "cht,zho,chi,zh,cmn,chs,yue,can,eng,en";
            }
            return "cmn,zho,chi,zh,chs,yue,can,eng,en";
        }
        if ("ja".equals(lang)) {
            return "jpn,ja,jap,eng,en";
        }
        if ("ko".equals(lang)) {
            return "kor,ko,kr,eng,en";
        }
        return "eng,en";
    }

    // 把一个语言代码展开为逗号分隔的同义代码列表
    public static String expandLanguageCodes(String lang) {
        // lang must not be null, since trim() is called on it directly. The code is lowercased
        // before matching, so "ZH-Hant" falls into the Chinese group.
        String code = lang.trim().toLowerCase();
        if (code.isEmpty()) return "";
        // This group is tested before the Chinese group, so "yue" and tags starting with "yue"
        // stay separate. "zh-yue", however, starts with "zh" and lands in the Chinese group below.
        if ("yue".equals(code) || "can".equals(code) || code.startsWith("yue")) return "yue,can";
        // Both "cht" and "chs" are in this group, so expanding either one yields the full list
        // with both.
        if ("cmn".equals(code) || "zho".equals(code) || "chi".equals(code) || "zh".equals(code)
            || "chs".equals(code) || "cht".equals(code) || code.startsWith("zh")) {
            return "cmn,zho,chi,zh,chs,cht";
        }
        if ("jpn".equals(code) || "ja".equals(code) || "jap".equals(code)) return "jpn,ja,jap";
        if ("kor".equals(code) || "ko".equals(code) || "kr".equals(code)) return "kor,ko,kr";
        if ("eng".equals(code) || "en".equals(code)) return "eng,en";
        if ("may".equals(code) || "ms".equals(code) || "zsm".equals(code)) return "may,ms,zsm";
        if ("fre".equals(code) || "fra".equals(code) || "fr".equals(code)) return "fra,fre,fr";
        if ("ger".equals(code) || "deu".equals(code) || "de".equals(code)) return "deu,ger,de";
        if ("spa".equals(code) || "es".equals(code)) return "spa,es";
        if ("por".equals(code) || "pt".equals(code)) return "por,pt";
        if ("ita".equals(code) || "it".equals(code)) return "ita,it";
        if ("rus".equals(code) || "ru".equals(code)) return "rus,ru";
        if ("ara".equals(code) || "ar".equals(code)) return "ara,ar";
        if ("ind".equals(code) || "id".equals(code)) return "ind,id";
        if ("tha".equals(code) || "th".equals(code)) return "tha,th";
        if ("vie".equals(code) || "vi".equals(code)) return "vie,vi";
        if ("fil".equals(code) || "tgl".equals(code) || "tl".equals(code)) return "fil,tgl,tl";
        if ("hin".equals(code) || "hi".equals(code)) return "hin,hi";
        if ("tam".equals(code) || "ta".equals(code)) return "tam,ta";
        if ("tur".equals(code) || "tr".equals(code)) return "tur,tr";
        if ("pol".equals(code) || "pl".equals(code)) return "pol,pl";
        if ("dut".equals(code) || "nld".equals(code) || "nl".equals(code)) return "nld,dut,nl";
        if ("swe".equals(code) || "sv".equals(code)) return "swe,sv";
        if ("ukr".equals(code) || "uk".equals(code)) return "ukr,uk";
        if ("cze".equals(code) || "ces".equals(code) || "cs".equals(code)) return "ces,cze,cs";
        if ("rum".equals(code) || "ron".equals(code) || "ro".equals(code)) return "ron,rum,ro";
        if ("hun".equals(code) || "hu".equals(code)) return "hun,hu";
        if ("heb".equals(code) || "he".equals(code)) return "heb,he";
        // An unknown code comes back trimmed and lowercased; for example, " XX " becomes "xx".
        return code;
    }

    /**
     * Null, blank, and the listed role or undetermined tags all become "auto", compared without
     * regard to case. Any other value is returned trimmed with its original case, so " Eng "
     * becomes "Eng".
     */
    public static String normalizeTrackLang(String lang) {
        if (lang == null) return "auto";
        lang = lang.trim();
        if (lang.isEmpty()) return "auto";
        String lower = lang.toLowerCase();
        if ("auto".equals(lower) || "pri".equals(lower) || "sec".equals(lower)
            || "primary".equals(lower) || "secondary".equals(lower)
            || "und".equals(lower) || "unk".equals(lower) || "qaa".equals(lower)) {
            // 角色标签和未定语言标签统一归为 auto
            return "auto";
        }
        return lang;
    }

    public static String getUserArea(Context context) {
        return context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getString("user_area", "")
            .trim();
    }

    /**
     * Uses the default time zone. Calendar.MONTH is zero-based, hence the +1, and Locale.US keeps
     * the digits ASCII, giving an eight-digit, zero-padded year-month-day string.
     */
    public static String todayDateString() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return String.format(Locale.US, "%04d%02d%02d", year, month, day);
    }

    /**
     * Only the five listed values are accepted; anything else stored reads back as "auto".
     */
    public static String getAspectRatio(Context context) {
        String ratio = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getString("aspect_ratio", "auto")
            .trim();
        if ("16:9".equals(ratio) || "4:3".equals(ratio) || "orig".equals(ratio) || "auto".equals(ratio) || "fill".equals(ratio)) {
            return ratio;
        }
        return "auto";
    }

    /**
     * Accepts the same five values as getAspectRatio; any other input, including null, leaves the
     * stored ratio unchanged.
     */
    public static void setAspectRatio(ContextWrapper context, String ratio) {
        if (!"16:9".equals(ratio) && !"4:3".equals(ratio) && !"orig".equals(ratio) && !"auto".equals(ratio) && !"fill".equals(ratio)) return;
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putString("aspect_ratio", ratio)
            .apply();
    }

    /**
     * selected[i] refers to epgSources[i], and entries past the end of either array are ignored.
     * The result is a comma list such as "epgpw,e7". An all-false array stores "", which
     * getEpgSubSources reads as no selection.
     */
    public static void saveEpgSubSelection(Context context, boolean[] selected) {
        StringBuilder value = new StringBuilder();
        int limit = Math.min(selected.length, epgSources.length);
        for (int i = 0; i < limit; i++) {
            if (!selected[i]) continue;
            if (value.length() > 0) value.append(',');
            value.append(epgSources[i]);
        }
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putString("epg_sub", value.toString())
            .apply();
    }

    // 尚未选择时默认启用除 51zmt、erw 以外的 EPG 源
    public static void initDefaultEpgSources(Context context) {
        // The check only looks for a non-empty current selection, so after every source has been
        // cleared, a call here stores the defaults again.
        if (hasEpgSelection(context)) return;
        boolean[] selected = new boolean[epgSources.length];
        for (int i = 0; i < epgSources.length; i++) {
            String source = epgSources[i];
            selected[i] = !"51zmt".equals(source) && !"erw".equals(source);
        }
        saveEpgSubSelection(context, selected);
    }

    /**
     * True only when at least one stored key matches a known source after the legacy mappings in
     * getEpgSubSources.
     */
    public static boolean hasEpgSelection(Context context) {
        return getEpgSubSources(context).length > 0;
    }

    /**
     * Returns epg_sub_ok as stored, or "" when it is missing.
     */
    public static String getEpgSubOk(ContextWrapper context) {
        String value = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getString("epg_sub_ok", "");
        return value == null ? "" : value;
    }

    /**
     * Legacy single values are mapped first: "auto" means "51zmt", and "off" or "official" mean no
     * source. Unknown keys are dropped, repeats count once, and the output follows epgSources
     * order, so stored "e7, epgpw,foo,e7" yields ["epgpw", "e7"].
     */
    public static String[] getEpgSubSources(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE);
        String raw = prefs.getString("epg_sub", "");
        if (raw == null) raw = "";
        if ("auto".equals(raw) || "51zmt".equals(raw)) raw = "51zmt";
        if ("off".equals(raw) || "official".equals(raw)) raw = "";
        if (TextUtils.isEmpty(raw)) return new String[0];
        String[] keys = raw.split(",");
        // Sized to epgSources.length because the inner break adds each source at most once, so the
        // count can never exceed it.
        String[] result = new String[epgSources.length];
        int selectedCount = 0;
        for (String source : epgSources) {
            for (String key : keys) {
                if (source.equals(key.trim())) {
                    result[selectedCount] = source;
                    selectedCount++;
                    break;
                }
            }
        }
        // Copies only the filled part, so callers get an array without trailing nulls.
        String[] trimmed = new String[selectedCount];
        System.arraycopy(result, 0, trimmed, 0, selectedCount);
        return trimmed;
    }

    /**
     * Inverse of saveEpgSubSelection: position i is true when epgSources[i] is among the parsed
     * sources.
     */
    public static boolean[] getEpgSubSelection(ContextWrapper context) {
        boolean[] selected = new boolean[epgSources.length];
        String[] sources = getEpgSubSources(context);
        for (int i = 0; i < epgSources.length; i++) {
            for (String source : sources) {
                if (epgSources[i].equals(source)) {
                    selected[i] = true;
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * A single source shows its full label from getEpgSourceLabel. Several sources are joined with
     * "+" using short labels, so "51zmt" plus "e7" gives the short 51zmt label followed by "+e7".
     */
    public static String getEpgSummary(Activity activity) {
        String[] sources = getEpgSubSources(activity);
        if (sources.length == 0) {
            return Localizer.getString("settings.epgOff", "Off", "关闭");
        }
        if (sources.length == 1) return getEpgSourceLabel(sources[0]);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < sources.length; i++) {
            if (i > 0) result.append('+');
            if ("51zmt".equals(sources[i])) {
                result.append(Localizer.getString("settings.epg51zmtShort", "51zmt", "老张"));
            } else if ("51zmt1".equals(sources[i])) {
                result.append(Localizer.getString("settings.epg51zmt1Short", "prov", "省级"));
            } else if ("51zmt2".equals(sources[i])) {
                result.append(Localizer.getString("settings.epg51zmt2Short", "oversea", "海外"));
            } else if ("epgpw".equals(sources[i])) {
                result.append(Localizer.getString("settings.epgPwShort", "CN", "中国"));
            } else if ("darwin".equals(sources[i])) {
                result.append("darwin");
            } else if ("e7".equals(sources[i])) {
                result.append("e7");
            } else if ("erw".equals(sources[i])) {
                result.append("erw");
            } else {
                result.append(sources[i]);
            }
        }
        return result.toString();
    }

    /**
     * An unknown key is shown as given, and null becomes "".
     */
    public static String getEpgSourceLabel(String source) {
        if ("51zmt".equals(source)) {
            return Localizer.getString("settings.epg51zmt", "51zmt", "老张EPG");
        }
        if ("51zmt1".equals(source)) {
            return Localizer.getString("settings.epg51zmt1", "51zmt provincial", "老张省级");
        }
        if ("51zmt2".equals(source)) {
            return Localizer.getString("settings.epg51zmt2", "51zmt overseas", "老张海外");
        }
        if ("epgpw".equals(source)) {
            return Localizer.getString("settings.epgPw", "epg.pw CN", "epg.pw中国");
        }
        if ("darwin".equals(source)) {
            return Localizer.getString("settings.epgDarwin", "darwinchow", "darwinchow");
        }
        if ("e7".equals(source)) {
            return Localizer.getString("settings.epgE7", "e7", "e7");
        }
        if ("erw".equals(source)) {
            return Localizer.getString("settings.epgErw", "erw", "erw镜像");
        }
        return source == null ? "" : source;
    }

    /**
     * Uses 1024-based units and truncates. 1536 bytes gives "1KB", and 1572864 bytes gives tenth =
     * 15, which prints as "1.5MB". A missing or non-positive size gives "".
     */
    public static String formatEpgSubSize(Activity activity) {
        long bytes = activity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getLong("epg_sub_bytes", 0);
        if (bytes <= 0) return "";
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + "KB";
        long tenth = bytes * 10 / (1024 * 1024);
        return (tenth / 10) + "." + (tenth % 10) + "MB";
    }

    /**
     * Expired when no save time is recorded, or when at least the TTL has passed since epg_sub_at
     * by the Pcdn.nowMs() clock. With the default of 6 hours, the limit is 6 × 3600000 = 21600000
     * ms. A save time in the future gives a negative difference and so counts as not expired.
     */
    public static boolean isEpgSubExpired(Context context) {
        long savedAt = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getLong("epg_sub_at", 0);
        if (savedAt <= 0) return true;
        return Pcdn.nowMs() - savedAt >= (long) getEpgSubTtl(context) * 60L * 60L * 1000L;
    }

    public static int getEpgSubTtl(Context context) {
        int hours = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getInt("epg_sub_ttl", 6);
        for (int option : epgTtlOptions) {
            if (option == hours) return hours;
        }
        return 6;
    }

    /**
     * Any hours value not in epgTtlOptions becomes 6 before storing, so getEpgSubTtl always finds
     * the stored value valid.
     */
    public static void setEpgSubTtl(ContextWrapper context, int hours) {
        boolean valid = false;
        for (int option : epgTtlOptions) {
            if (option == hours) {
                valid = true;
                break;
            }
        }
        if (!valid) hours = 6;
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putInt("epg_sub_ttl", hours)
            .apply();
    }

    /**
     * The hour count is passed unchanged to Localizer's format strings.
     */
    public static String formatTtlLabel(int hours) {
        return Localizer.getFormattedString("settings.epgTtlHours", "%d hours", "%d小时", hours);
    }

    /**
     * Turns CRLF, CR and LF line breaks into LF, trims each line and drops blank ones, so
     * "a\r\n\r\n b " is stored as "a\nb". It then calls parseHostRules at once. loadUserAgent
     * would not reload here, because userAgentText is already set.
     */
    public static void setUserAgent(ContextWrapper context, String value) {
        StringBuilder result = new StringBuilder();
        String text = value == null ? "" : value;
        for (String line : text.split("\r?\n|\r")) {
            String item = line.trim();
            if (item.isEmpty()) continue;
            if (result.length() > 0) result.append('\n');
            result.append(item);
        }
        String normalized = result.toString();
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putString("user_agent", normalized)
            .apply();
        parseHostRules(normalized);
    }

    public static void saveConfigUrl(Context context, String url) {
        String value = AppSession.normalizeHost(url);
        if (value.isEmpty()) value = url == null ? "" : url.trim();
        if (url != null) {
            String httpCheck = url.trim();
            if (httpCheck.length() >= 7
                && httpCheck.regionMatches(true, 0, "http://", 0, 7)) {
                value = "http://" + value;
            }
        }
        String entry = pickEntryName(url);
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putString("config_url", value)
            .putString("config_entry", entry)
            .apply();
    }

    public static String getConfigUrl(Context context) {
        String value = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getString("config_url", "")
            .trim();
        if (value.isEmpty()) value = context.getString(R.string.config_url).trim();
        if (value.isEmpty()) return "";
        String host = AppSession.normalizeHost(value);
        if (host.isEmpty()) return "";
        if (value.length() >= 7 && value.regionMatches(true, 0, "http://", 0, 7)) {
            return "http://" + host;
        }
        return host;
    }

    /**
     * Each url gets its own key, "cjzb_md5:" plus the url exactly as passed, so reads must use the
     * identical string. A null md5 is stored as "".
     */
    public static void saveSourceMd5(Context context, String url, String md5) {
        if (TextUtils.isEmpty(url)) return;
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putString("cjzb_md5:" + url, md5 == null ? "" : md5)
            .apply();
    }

    /**
     * Returns "" for an empty url or when nothing was saved for that exact url.
     */
    public static String getSourceMd5(Context context, String url) {
        if (TextUtils.isEmpty(url)) return "";
        return context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getString("cjzb_md5:" + url, "");
    }

    /**
     * Defaults to 0 when no version is stored.
     */
    public static long getChannelsVer(Context context) {
        return context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getLong("channels_ver", 0);
    }

    /**
     * A null stamp is stored as "".
     */
    public static void saveTvWorkStamp(Context context, String stamp) {
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putString("tv_work_stamp", stamp == null ? "" : stamp)
            .apply();
    }

    /**
     * URLs are stored one per line. Blank lines are skipped and repeats removed, keeping the first
     * occurrence, so "a\n\na\nb" gives ["a", "b"].
     */
    public static String[] getTvSubUrls(Context context) {
        String raw = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getString("tv_sub_urls", "");
        if (TextUtils.isEmpty(raw)) return new String[0];
        String[] lines = raw.split("\n");
        ArrayList<String> urls = new ArrayList<>();
        for (String line : lines) {
            String item = line == null ? "" : line.trim();
            if (item.isEmpty()) continue;
            if (urls.contains(item)) continue;
            urls.add(item);
        }
        return urls.toArray(new String[0]);
    }

    /**
     * Writes the list in order, trimmed and joined with newlines, skipping null and blank entries.
     * Duplicates are not removed here, but getTvSubUrls drops them on read. A null context makes
     * the call do nothing.
     */
    public static void saveTvSubUrls(Context context, String[] urls) {
        if (context == null) return;
        StringBuilder result = new StringBuilder();
        if (urls != null) {
            for (String url : urls) {
                String item = url == null ? "" : url.trim();
                if (item.isEmpty()) continue;
                if (result.length() > 0) result.append('\n');
                result.append(item);
            }
        }
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putString("tv_sub_urls", result.toString())
            .apply();
    }

    /**
     * Appends the trimmed url only when it is not already present. A whitespace-only url passes
     * the isEmpty check but trims to "", which saveTvSubUrls then skips, so the list stays the
     * same.
     */
    public static void addTvSubUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) return;
        String item = url.trim();
        String[] urls = getTvSubUrls(context);
        for (String old : urls) {
            if (item.equals(old)) return;
        }
        String[] next = new String[urls.length + 1];
        System.arraycopy(urls, 0, next, 0, urls.length);
        next[urls.length] = item;
        saveTvSubUrls(context, next);
    }

    /**
     * Rewrites the list without any entry equal to the trimmed url; the per-url md5 key is left
     * untouched.
     */
    public static void removeSubscriptionUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) return;
        String item = url.trim();
        String[] urls = getTvSubUrls(context);
        ArrayList<String> kept = new ArrayList<>();
        for (String old : urls) {
            if (!item.equals(old)) kept.add(old);
        }
        saveTvSubUrls(context, kept.toArray(new String[0]));
    }

    /**
     * Uses the same key form as saveTvSubMd5, with the url exactly as passed and not trimmed.
     */
    public static String getTvSubMd5(Context context, String url) {
        if (TextUtils.isEmpty(url)) return "";
        return context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getString("tv_sub_md5:" + url, "");
    }

    public static void saveTvSubMd5(Context context, String url, String md5) {
        if (TextUtils.isEmpty(url)) return;
        context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putString("tv_sub_md5:" + url, md5 == null ? "" : md5)
            .apply();
    }

    /**
     * Parsed the same way as getTvSubUrls: lines are trimmed, blank lines skipped, and the first
     * occurrence of each kept.
     */
    public static String[] getEpgPlistUrls(Context context) {
        String raw = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .getString("epg_plist_urls", "");
        if (TextUtils.isEmpty(raw)) return new String[0];
        String[] lines = raw.split("\n");
        ArrayList<String> urls = new ArrayList<>();
        for (String line : lines) {
            String item = line == null ? "" : line.trim();
            if (item.isEmpty()) continue;
            if (urls.contains(item)) continue;
            urls.add(item);
        }
        return urls.toArray(new String[0]);
    }

    public static void saveClockOkSec(App app, long seconds) {
        // Non-positive values are ignored, and ClockCheck is notified only after a value has
        // been accepted. apply() updates the in-memory preferences at once, so a reader in this
        // process sees the new value.
        if (app == null || seconds <= 0) return;
        app.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
            .edit()
            .putLong("clock_ok_sec", seconds)
            .apply();
        // 通知时钟已校准
        ClockCheck.onClockSynced(app);
    }

}
