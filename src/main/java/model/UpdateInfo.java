/*
 * Holds fields describing an app update, notices and related URLs, each defaulting to an empty
 * string, zero or an empty list, plus two static helpers. isUpdateAvailable decides from a config
 * JSON object whether the remote build counts as newer. firstNotBlank picks the first usable
 * string among candidates.
 */
package model;

import java.util.ArrayList;

import org.json.JSONObject;

public final class UpdateInfo {
    public int priority;
    public long timestamp;

    public String apkUrl = "";
    public String title = "";
    public String changelog = "";
    public String md5 = "";
    public String minVersionName = "";

    public String versionName = "";
    public String releaseDate = "";
    public String backupUrl = "";
    public String packageName = "";
    public String signature = "";
    public String installHint = "";
    public String forceMessage = "";
    public String noticeTitle = "";
    public String noticeBody = "";
    public String buttonText = "";
    public String cancelText = "";

    public String coverUrl = "";
    public String iconUrl = "";
    public String announcement = "";
    public String supportEmail = "";

    public String supportPhone = "";
    public String region = ""; public String channelTag = ""; public final ArrayList bannerList = new ArrayList();
    public String country = ""; public String province = ""; public String city = "";
    public String referrer = ""; public String source = "";
    public int sortOrder; public int retryCount;
    public long startTime; public long endTime; public long lastUpdate; public long serverTime; public long expireTime;

    public final ArrayList notices = new ArrayList();
    public final ArrayList tags = new ArrayList();
    /**
     * Unlike the other string fields, this defaults to "account" rather than "".
     */
    public String loginMode = "account";
    public final ArrayList history = new ArrayList();

    public String webUrl = "";
    public String splashUrl = "";
    public String splashUrlPortrait = "";
    public String splashFallbackUrl = "";
    public String packageUrl = "";
    public String packageSha256 = "";
    public String customListUrl = "";
    public String customListMd5 = "";
    public final ArrayList regions = new ArrayList();
    public long noticeVersion;
    public String epgUrl = "";
    public long epgVersion;

    /**
     * Returns false for a null config, a blank apk_url, or a missing or non-positive version_code.
     * Otherwise version_code is compared with remoteTimestamp, and on a tie the priority decides.
     * Example: 120 against 118 is true; 120 against 120 is true only when remotePriority is below
     * localOverride.
     */
    public static boolean isUpdateAvailable(JSONObject config, int remotePriority, long remoteTimestamp, int localOverride) {
        if (config == null)
            return false;
        String apkUrl = config.optString("apk_url", "").trim();
        if (apkUrl.isEmpty()) {
            return false;
        }
        long remoteVersion = config.optLong("version_code");
        if (remoteVersion <= 0L) {
            return false;
        }
        return remoteVersion > remoteTimestamp || (remoteVersion == remoteTimestamp && remotePriority < localOverride);
    }

    /**
     * Returns the first value that is non-null and not all whitespace, trimmed. No values, or only
     * blank ones, give "". Example: (null, "  ", " v2 ") returns "v2".
     */
    public static String firstNotBlank(String ... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }
}
