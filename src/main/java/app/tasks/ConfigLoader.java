package app.tasks;

import app.epg.BackgroundTask;
import app.plugin.MainHandler;
import app.settings.PlayerCallback;
import com.galnotor.live.App;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.plugin.PluginHost;
import locale.Localizer;
import model.UpdateInfo;
import net.Http;
import net.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;

/**
 * Boot step on the "ms-config" thread: reads the server's config.json (the entry URL, normally
 * {@code <server>/app/ali/config.json}) into an UpdateInfo, keeps it as App.settings, then loads the
 * channel list (StartupTask 1) and starts the plugin bootstrap. Both halves report to one
 * StartupGate, which lets the player start once both are done.
 *
 * <p>config.json is one JSON object whose keys are the UpdateInfo field names in snake_case, for
 * example {@code "apk_url"} for apkUrl. Missing keys keep the field's default. Arrays
 * ({@code tags}, {@code regions}, {@code notices}, {@code history}, {@code banner_list}) hold
 * strings. The channel-data keys are: {@code apk_url} the channel database ({@code .gz}),
 * {@code title} the channel list JSON, {@code server_time} the channel list version,
 * {@code tags} the logo-pack manifest URLs, {@code custom_list_url}/{@code custom_list_md5}/
 * {@code regions} the custom IPTV list, {@code epg_url}/{@code epg_version} the EPG database;
 * {@code md5} is the API base. Relative URLs in apk_url, title, tags, custom_list_url and epg_url
 * are resolved against the entry URL.
 */
public final class ConfigLoader implements Runnable {
    public final String entryUrl;
    public final PlayerCallback callback;

    public ConfigLoader(String entryUrl, PlayerCallback callback) {
        this.entryUrl = entryUrl;
        this.callback = callback;
    }

    @Override
    public void run() {
        UpdateInfo info = null;
        try {
            HttpResponse r = Http.get(entryUrl);
            if (r.isSuccessful() && r.body != null && r.body.length > 0) {
                info = parse(new JSONObject(new String(r.body, "UTF-8")));
            }
        } catch (Throwable ignored) {
        }
        if (UiPoster.loading) return;
        App app = App.instance;
        // Without a config the channel load still runs (status "parse") and falls back to the
        // cached list.
        if (info != null) {
            if (app != null) app.settings = info;
            // The player applies the config while its splash shows: splash image, upgrade check, notice.
            if (callback != null) MainHandler.handler.post(new UiTask(callback, info, null, 0));
            // The logo packs named by the config are fetched in the background (drawer skin only).
            if (app != null) LogoManager.scheduleRefresh(app);
            // The server EPG database (cache/epg/epg.db), when the config names one.
            if (app != null && !info.epgUrl.isEmpty()) {
                new Thread(new BackgroundTask(app, info.epgUrl, info.epgVersion, 0), "ms-epg-db").start();
            }
            Pcdn.init(info.md5, "", info.iconUrl);
            UiPoster.notifyListener(callback, Localizer.getString("splash.channels", "Loading channels…", "正在加载频道…"));
        }
        StartupGate gate = new StartupGate(callback);
        new StartupTask(info, gate, 1).run();
        if (UiPoster.loading) return;
        PluginHost.bootstrap(app, null, null, 0, null, null, new StartupGateTask(gate, 0));
    }

    public UpdateInfo parse(JSONObject o) {
        UpdateInfo u = new UpdateInfo();
        u.priority = o.optInt("priority", u.priority);
        u.timestamp = o.optLong("timestamp", u.timestamp);
        u.apkUrl = absolute(o.optString("apk_url", u.apkUrl));
        u.title = absolute(o.optString("title", u.title));
        u.changelog = o.optString("changelog", u.changelog);
        u.md5 = o.optString("md5", u.md5);
        u.minVersionName = o.optString("min_version_name", u.minVersionName);
        u.versionName = o.optString("version_name", u.versionName);
        u.releaseDate = o.optString("release_date", u.releaseDate);
        u.backupUrl = o.optString("backup_url", u.backupUrl);
        u.packageName = o.optString("package_name", u.packageName);
        u.signature = o.optString("signature", u.signature);
        u.installHint = o.optString("install_hint", u.installHint);
        u.forceMessage = o.optString("force_message", u.forceMessage);
        u.noticeTitle = o.optString("notice_title", u.noticeTitle);
        u.noticeBody = o.optString("notice_body", u.noticeBody);
        u.buttonText = o.optString("button_text", u.buttonText);
        u.cancelText = o.optString("cancel_text", u.cancelText);
        u.coverUrl = o.optString("cover_url", u.coverUrl);
        u.iconUrl = o.optString("icon_url", u.iconUrl);
        u.announcement = o.optString("announcement", u.announcement);
        u.supportEmail = o.optString("support_email", u.supportEmail);
        u.supportPhone = o.optString("support_phone", u.supportPhone);
        u.region = o.optString("region", u.region);
        u.channelTag = o.optString("channel_tag", u.channelTag);
        u.country = o.optString("country", u.country);
        u.province = o.optString("province", u.province);
        u.city = o.optString("city", u.city);
        u.referrer = o.optString("referrer", u.referrer);
        u.source = o.optString("source", u.source);
        u.sortOrder = o.optInt("sort_order", u.sortOrder);
        u.retryCount = o.optInt("retry_count", u.retryCount);
        u.startTime = o.optLong("start_time", u.startTime);
        u.endTime = o.optLong("end_time", u.endTime);
        u.lastUpdate = o.optLong("last_update", u.lastUpdate);
        u.serverTime = o.optLong("server_time", u.serverTime);
        u.expireTime = o.optLong("expire_time", u.expireTime);
        u.noticeVersion = o.optLong("notice_version", u.noticeVersion);
        u.loginMode = o.optString("login_mode", u.loginMode);
        u.webUrl = o.optString("web_url", u.webUrl);
        u.splashUrl = o.optString("splash_url", u.splashUrl);
        u.splashUrlPortrait = o.optString("splash_url_portrait", u.splashUrlPortrait);
        u.splashFallbackUrl = o.optString("splash_fallback_url", u.splashFallbackUrl);
        u.packageUrl = o.optString("package_url", u.packageUrl);
        u.packageSha256 = o.optString("package_sha256", u.packageSha256);
        u.customListUrl = absolute(o.optString("custom_list_url", u.customListUrl));
        u.customListMd5 = o.optString("custom_list_md5", u.customListMd5);
        u.epgUrl = absolute(o.optString("epg_url", u.epgUrl));
        u.epgVersion = o.optLong("epg_version", u.epgVersion);
        readStrings(o.optJSONArray("banner_list"), u.bannerList, false);
        readStrings(o.optJSONArray("notices"), u.notices, false);
        readStrings(o.optJSONArray("tags"), u.tags, true);
        readStrings(o.optJSONArray("history"), u.history, false);
        readStrings(o.optJSONArray("regions"), u.regions, false);
        return u;
    }

    /** Adds the non-blank strings of the array, trimmed, resolving them as URLs when asked. */
    public void readStrings(JSONArray array, ArrayList out, boolean urls) {
        for (int i = 0; array != null && i < array.length(); i++) {
            String value = array.optString(i, "").trim();
            if (!value.isEmpty()) out.add(urls ? absolute(value) : value);
        }
    }

    /** A URL without a scheme is taken relative to the entry URL; "" stays "". */
    public String absolute(String url) {
        String value = url == null ? "" : url.trim();
        if (value.isEmpty() || value.contains("://")) return value;
        try {
            return new URL(new URL(entryUrl), value).toString();
        } catch (Throwable t) {
            return value;
        }
    }
}
