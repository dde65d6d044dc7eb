/*
 * Keeps the device location (geo label, country, country code, area and public IP) in shared
 * static strings. The values come from a persisted snapshot, from a device geo JSON, or from up to
 * three HTTP lookups tried in order. Reads call ensureLoaded first, which restores the snapshot
 * only on the first call. Updates go through updateGeo, which overwrites fields only with
 * non-empty values and re-derives the area via extractCity. resolveGeo drives the lookups and
 * saves a snapshot on success, and getRegionType sorts the stored values into 0, 1 or -1.
 */
package app.tasks;

import android.text.TextUtils;

import app.core.AppSession;
import com.galnotor.live.App;
import com.galnotor.live.UiSettings;
import com.galnotor.live.pcdn.Pcdn;
import net.Http;
import net.HttpResponse;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class GeoLocator {

    /**
     * These patterns capture the trimmed text inside a geo or desc tag, ignoring case; only
     * fetchLeGeo uses them.
     */
    public static final Pattern geoPattern = Pattern.compile(
            "<geo>\\s*([^<]+?)\\s*</geo>", Pattern.CASE_INSENSITIVE);
    public static final Pattern descPattern = Pattern.compile(
            "<desc>\\s*([^<]+?)\\s*</desc>", Pattern.CASE_INSENSITIVE);

    public static volatile String geo = "";
    public static volatile String country = "";
    public static volatile String countryCode = "";
    public static volatile String area = "";
    public static volatile String ip = "";
    /**
     * Set before the snapshot load is tried, so a failed load is never retried.
     */
    public static volatile boolean ready;
    /**
     * Reentry guard for resolveGeo: while it is set, a nested call returns the current geo without
     * any lookup.
     */
    public static volatile boolean resolving;

    /**
     * Merges a location JSON into the shared fields. Top-level geo, country_code or countryCode,
     * country and ip come first, and the nested your_geo object fills any that are empty. For
     * example, your_geo with province A, city B and isp C but no label builds geo "A B C". If an
     * exception escapes, any field left empty gets back its value from before the call.
     */
    public static void applyGeoJson(JSONObject data) {
        ensureLoaded();
        String prevGeo = geo;
        String prevArea = area;
        String prevIp = ip;
        try {
            String g = data.optString("geo", "").trim();
            String cc = data.optString("country_code", data.optString("countryCode", "")).trim();
            String co = data.optString("country", "").trim();
            String curIp = data.optString("ip", "").trim();
            JSONObject your = data.optJSONObject("your_geo");
            if (your != null) {
                if (TextUtils.isEmpty(g)) {
                    g = your.optString("label", your.optString("geo", "")).trim();
                    if (TextUtils.isEmpty(g)) {
                        g = (your.optString("province", your.optString("region", "")).trim()
                                + " " + your.optString("city", "").trim() + " " + your.optString("isp", "").trim())
                                .trim().replaceAll("\\s+", " ").trim();
                    }
                }
                if (TextUtils.isEmpty(cc)) {
                    cc = your.optString("country_code", your.optString("countryCode", your.optString("code", ""))).trim();
                }
                if (TextUtils.isEmpty(co)) {
                    co = your.optString("country", "").trim();
                }
                if (TextUtils.isEmpty(curIp)) {
                    curIp = your.optString("ip", "").trim();
                }
            }
            if (!TextUtils.isEmpty(curIp)) {
                ip = curIp;
            }
            // With nothing usable, no field changes and no snapshot is written.
            if (TextUtils.isEmpty(g) && TextUtils.isEmpty(cc) && TextUtils.isEmpty(co) && TextUtils.isEmpty(curIp)) {
                return;
            }
            // A missing country code is inferred as CN when the geo label passes isMainlandName,
            // and an empty country is filled to match.
            if (TextUtils.isEmpty(cc) && isMainlandName(g)) {
                cc = "CN";
                if (TextUtils.isEmpty(co)) {
                    co = "中国";
                }
            }
            if (!TextUtils.isEmpty(g) || !TextUtils.isEmpty(co) || !TextUtils.isEmpty(cc)) {
                // Without a geo label, the base joins country and code; country X with code Y
                // gives "X Y".
                String base = TextUtils.isEmpty(g) ? (co + " " + cc).trim() : g;
                updateGeo(base, co, cc);
            }
            if (TextUtils.isEmpty(geo) && TextUtils.isEmpty(ip) && TextUtils.isEmpty(countryCode)) {
                return;
            }
            saveSnapshot();
        } catch (Throwable ignored) {
            if (TextUtils.isEmpty(geo)) {
                geo = prevGeo;
            }
            if (TextUtils.isEmpty(area)) {
                area = prevArea;
            }
            if (TextUtils.isEmpty(ip)) {
                ip = prevIp;
            }
        }
    }

    public static void applyGeoJsonString(String json) {
        // An empty string or a bare {} is skipped before parsing, and parse errors are swallowed.
        if (TextUtils.isEmpty(json) || "{}".equals(json.trim())) {
            return;
        }
        try {
            applyGeoJson(new JSONObject(json));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies only the non-empty snapshot fields, so stored values are never blanked; s must not be
     * null. The code is uppercased, the area is normalized and the IP is trimmed.
     */
    public static void restoreSnapshot(GeoSnapshot s) {
        if (s.isEmpty()) {
            return;
        }
        if (!TextUtils.isEmpty(s.geo)) {
            geo = s.geo;
        }
        if (!TextUtils.isEmpty(s.country)) {
            country = s.country;
        }
        if (!TextUtils.isEmpty(s.countryCode)) {
            countryCode = s.countryCode.trim().toUpperCase(Locale.US);
        }
        if (!TextUtils.isEmpty(s.area)) {
            area = ChannelGuard.normalize(s.area);
        }
        if (!TextUtils.isEmpty(s.ip)) {
            ip = s.ip.trim();
        }
    }

    public static String getArea() {
        ensureLoaded();
        return area == null ? "" : area;
    }

    /**
     * Returns 0 for Hong Kong, Macao or Taiwan (by code, or by name in English or Chinese) and for
     * other places outside the mainland, 1 for mainland China, and -1 when undecided. The special
     * regions are checked first, so code CN with geo "Hong Kong" still gives 0.
     */
    public static int getRegionType() {
        ensureLoaded();
        String cc = countryCode == null ? "" : countryCode.trim().toUpperCase(Locale.US);
        String c = country == null ? "" : country.trim();
        String g = geo == null ? "" : geo.trim();
        if ("HK".equals(cc) || "MO".equals(cc) || "TW".equals(cc)) {
            return 0;
        }
        String combined = (c + " " + g).toLowerCase(Locale.US);
        if (combined.contains("hong kong") || combined.contains("macao") || combined.contains("macau")
                || combined.contains("taiwan")) {
            return 0;
        }
        combined = c + g;
        if (combined.contains("香港") || combined.contains("澳门") || combined.contains("澳門")
                || combined.contains("台湾") || combined.contains("台灣") || combined.contains("臺灣")) {
            return 0;
        }
        if ("CN".equals(cc)) {
            return 1;
        }
        if (c.contains("中国") || c.contains("China") || g.startsWith("中国")
                || g.toLowerCase(Locale.US).startsWith("china") || isMainlandName(g)) {
            return 1;
        }
        // Any other two-letter code counts as outside the mainland.
        if (cc.length() == 2) {
            return 0;
        }
        if (TextUtils.isEmpty(c)) {
            return -1;
        }
        // Without a code, a country name holding a CJK ideograph (U+4E00 to U+9FFF) that matched
        // nothing above stays undecided.
        for (int i = 0; i < c.length(); i++) {
            char ch = c.charAt(i);
            if (ch >= 0x4E00 && ch <= 0x9FFF) {
                return -1;
            }
        }
        // A spaced or longer name such as "Germany" counts as foreign, while a short one such as
        // "UK" returns -1.
        if (c.indexOf(' ') >= 0 || c.length() >= 4) {
            if (!c.toLowerCase(Locale.US).contains("china")) {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Restores the saved snapshot on the first call only. When there is none, it seeds the area
     * from the user's chosen area and saves that. Without an App instance nothing loads, and since
     * ready is already set, later calls do not retry.
     */
    public static void ensureLoaded() {
        if (ready) {
            return;
        }
        ready = true;
        try {
            App app = App.instance;
            if (app == null) {
                return;
            }
            GeoSnapshot snap = AppSession.loadGeoLocation(app);
            if (snap != null) {
                restoreSnapshot(snap);
                return;
            }
            String user = UiSettings.getUserArea(app);
            if (!TextUtils.isEmpty(user)) {
                area = ChannelGuard.normalize(user);
                saveSnapshot();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Skips the write when all five fields are empty. Otherwise it persists them through
     * AppSession and copies a non-empty, trimmed area into the user_area preference of ms_cfg.
     */
    public static void saveSnapshot() {
        if (TextUtils.isEmpty(geo) && TextUtils.isEmpty(country)
                && TextUtils.isEmpty(countryCode) && TextUtils.isEmpty(area)
                && TextUtils.isEmpty(ip)) {
            return;
        }
        try {
            App app = App.instance;
            if (app == null) {
                return;
            }
            GeoSnapshot snap = new GeoSnapshot();
            snap.geo = geo;
            snap.country = country;
            snap.countryCode = countryCode;
            snap.area = area;
            snap.ip = ip;
            AppSession.saveGeoLocation(app, snap);
            if (!TextUtils.isEmpty(area)) {
                String current = area;
                String value = current == null ? "" : current.trim();
                app.getSharedPreferences("ms_cfg", 0).edit().putString("user_area", value).apply();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps an already known geo or country code as it is. Otherwise it tries the device geo JSON
     * and then three HTTP lookups in turn, stopping at the first that succeeds. A success carrying
     * a geo or IP is saved and returned. Otherwise each field that ended up empty gets its earlier
     * value back, and the geo is returned, with "" in place of null.
     */
    public static String resolveGeo() {
        ensureLoaded();
        if (resolving) {
            return geo == null ? "" : geo;
        }
        resolving = true;
        String prevGeo = geo, prevArea = area, prevIp = ip;
        // Already-known location counts as resolved unless the device lookup below comes back empty.
        boolean ok = true;
        try {
            if (TextUtils.isEmpty(geo) && TextUtils.isEmpty(countryCode)) {
                try {
                    applyGeoJsonString(Pcdn.deviceConnectGeoJson());
                    if (TextUtils.isEmpty(geo) && TextUtils.isEmpty(countryCode)
                            && TextUtils.isEmpty(ip)) {
                        ok = false;
                    }
                } catch (Throwable ignored) {
                    ok = false;
                }
            }
            if (!ok) {
                ok = fetchLeGeo();
            }
            if (!ok) {
                ok = fetchIpApiGeo();
            }
            if (!ok) {
                ok = fetchIpInfoGeo();
            }
            // A result holding only a country code is not saved and goes through the restore
            // below.
            if (ok && (!TextUtils.isEmpty(geo) || !TextUtils.isEmpty(ip))) {
                saveSnapshot();
                resolving = false;
                return geo == null ? "" : geo;
            }
        } catch (Throwable ignored) {
        }
        if (TextUtils.isEmpty(geo) && !TextUtils.isEmpty(prevGeo)) {
            geo = prevGeo;
        }
        if (TextUtils.isEmpty(area) && !TextUtils.isEmpty(prevArea)) {
            area = prevArea;
        }
        if (TextUtils.isEmpty(ip) && !TextUtils.isEmpty(prevIp)) {
            ip = prevIp;
        }
        resolving = false;
        return geo == null ? "" : geo;
    }

    /**
     * Runs a full resolve only when no area is known, then derives the area from the geo label if
     * it is still empty.
     */
    public static String resolveArea() {
        ensureLoaded();
        if (TextUtils.isEmpty(area)) {
            resolveGeo();
        }
        if (TextUtils.isEmpty(area) && !TextUtils.isEmpty(geo)) {
            area = extractCity(geo, country);
        }
        return area == null ? "" : area;
    }

    /**
     * Reads the geo and desc tags. Geo text up to the first dot becomes the code, so "cn.x" gives
     * "CN". Desc text before its first dash becomes the country, and its second dash segment, once
     * normalized and if non-empty, replaces the area set by updateGeo. The label prefers desc,
     * then geo, then the code.
     */
    public static boolean fetchLeGeo() {
        try {
            HttpResponse r = Http.get("https://g3.le.com/r");
            if (!r.isSuccessful() || r.body == null || r.body.length == 0) {
                return false;
            }
            String xml = new String(r.body, "UTF-8");
            Matcher gm = geoPattern.matcher(xml);
            String g = gm.find() ? gm.group(1).trim() : "";
            Matcher dm = descPattern.matcher(xml);
            String desc = dm.find() ? dm.group(1).trim() : "";
            String cc = "";
            if (!TextUtils.isEmpty(g)) {
                int d = g.indexOf('.');
                cc = (d > 0 ? g.substring(0, d) : g).trim().toUpperCase(Locale.US);
            }
            String co = "";
            if (!TextUtils.isEmpty(desc) && desc.contains("-")) {
                co = desc.substring(0, desc.indexOf('-')).trim();
            }
            String base = TextUtils.isEmpty(desc) ? (TextUtils.isEmpty(g) ? cc : g) : desc;
            if (TextUtils.isEmpty(base)) {
                return false;
            }
            updateGeo(base, co, cc);
            if (!TextUtils.isEmpty(desc) && desc.contains("-")) {
                String[] seg = desc.split("-");
                if (seg.length >= 2) {
                    String city = ChannelGuard.normalize(seg[1]);
                    if (!TextUtils.isEmpty(city)) {
                        area = city;
                    }
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Fails unless the JSON status is success. The label is the country name, or the code when the
     * name is empty, and the query field supplies the IP.
     */
    public static boolean fetchIpApiGeo() {
        try {
            HttpResponse r = Http.get("http://ip-api.com/json/?fields=status,country,countryCode,query");
            if (!r.isSuccessful() || r.body == null) {
                return false;
            }
            JSONObject o = new JSONObject(new String(r.body, "UTF-8"));
            if (!"success".equalsIgnoreCase(o.optString("status"))) {
                return false;
            }
            String co = o.optString("country", "").trim();
            String cc = o.optString("countryCode", "").trim().toUpperCase(Locale.US);
            String g = !TextUtils.isEmpty(co) ? co : cc;
            if (TextUtils.isEmpty(g)) {
                return false;
            }
            updateGeo(g, co, cc);
            String q = o.optString("query", "").trim();
            if (!TextUtils.isEmpty(q)) {
                ip = q;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Here the country field holds the code. The label joins code, region and city, so DE, Hesse
     * and Frankfurt give "DE Hesse Frankfurt". The normalized region then replaces the area.
     */
    public static boolean fetchIpInfoGeo() {
        try {
            HttpResponse r = Http.get("https://ipinfo.io/json");
            if (!r.isSuccessful() || r.body == null) {
                return false;
            }
            JSONObject o = new JSONObject(new String(r.body, "UTF-8"));
            String cc = o.optString("country", "").trim().toUpperCase(Locale.US);
            String region = o.optString("region", "").trim();
            String city = o.optString("city", "").trim();
            String g = (cc + " " + region + " " + city).trim();
            if (TextUtils.isEmpty(g)) {
                return false;
            }
            updateGeo(g, "", cc);
            String curIp = o.optString("ip", "").trim();
            if (!TextUtils.isEmpty(curIp)) {
                ip = curIp;
            }
            if (!TextUtils.isEmpty(region)) {
                String a = ChannelGuard.normalize(region);
                if (!TextUtils.isEmpty(a)) {
                    area = a;
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Overwrites each field only with a non-empty value, trimming and uppercasing the code. It
     * then re-derives the area from the resulting geo and country, and an empty derived city keeps
     * the old area.
     */
    public static void updateGeo(String nextGeo, String nextCountry, String nextCountryCode) {
        if (!TextUtils.isEmpty(nextGeo)) {
            geo = nextGeo.trim();
        }
        if (!TextUtils.isEmpty(nextCountry)) {
            country = nextCountry.trim();
        }
        if (!TextUtils.isEmpty(nextCountryCode)) {
            countryCode = nextCountryCode.trim().toUpperCase(Locale.US);
        }
        String city = extractCity(geo, country);
        if (!TextUtils.isEmpty(city)) {
            area = city;
        }
    }

    /**
     * True when the value holds one of the fixed Chinese keywords that extractCity also skips, or
     * when extractCity yields a word of at most 8 characters containing a CJK ideograph.
     */
    public static boolean isMainlandName(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        if (value.contains("电信") || value.contains("联通") || value.contains("移动")
                || value.contains("广电") || value.contains("铁通")) {
            return true;
        }
        String city = extractCity(value, "");
        if (TextUtils.isEmpty(city) || city.length() > 8) {
            return false;
        }
        for (int i = 0; i < city.length(); i++) {
            char ch = city.charAt(i);
            if (ch >= 0x4E00 && ch <= 0x9FFF) {
                return true;
            }
        }
        return false;
    }

    /**
     * A label whose first dash segment is the country name in Chinese or English, such as
     * "China-X-Y", yields X normalized. Otherwise the label is split on whitespace, slashes and
     * pipes, country words and the fixed keywords are skipped, and the first word whose normalized
     * form is non-empty and at most 8 characters wins. If none qualifies, the fallback is
     * normalized and returned.
     */
    public static String extractCity(String value, String fallback) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String v = value.trim();
        if (v.contains("-")) {
            String[] seg = v.split("-");
            if (seg.length >= 2 && ("中国".equals(seg[0].trim()) || "China".equalsIgnoreCase(seg[0].trim()))) {
                return ChannelGuard.normalize(seg[1]);
            }
        }
        String[] words = v.split("[\\s/|]+");
        for (String word : words) {
            String w = word.trim();
            if (TextUtils.isEmpty(w)) {
                continue;
            }
            if ("中国".equals(w) || "China".equalsIgnoreCase(w) || "CN".equalsIgnoreCase(w)) {
                continue;
            }
            if (w.contains("电信") || w.contains("联通") || w.contains("移动")
                    || w.contains("广电") || w.contains("铁通")) {
                continue;
            }
            String city = ChannelGuard.normalize(w);
            if (!TextUtils.isEmpty(city) && city.length() <= 8) {
                return city;
            }
        }
        return ChannelGuard.normalize(fallback);
    }
}
