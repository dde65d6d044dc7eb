/*
 * Runs the phone helper's HTTP routes on the LAN. serve hands each request to route, which picks a
 * handler by path and then by method, and turns any exception into a JSON error response. Handlers
 * run on the server's connection threads, so anything that touches screens, the player or settings
 * screens is posted to mainHandler as MainTask, UiUpdater, RemoteControl, ImportResultTask or
 * StartupTask runnables. The file and settings-read routes answer directly. A handler reports
 * success once its work is posted, not once that work has run.
 */
package com.galnotor.live.user;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galnotor.live.App;
import com.galnotor.live.MainTask;
import com.galnotor.live.UiSettings;
import com.galnotor.live.pcdn.Pcdn;

import app.core.AppSession;
import app.plugin.StorageUtil;
import app.settings.ImportResultTask;
import app.settings.UiUpdater;
import app.tasks.HttpMethods;
import app.tasks.InstallHost;
import app.tasks.PlaylistLoader;
import app.tasks.StartupTask;
import locale.Localizer;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The LAN server: the helper page at "/" and one route per job on it. Each route calls the app's
 * own entry for that job; a bad request gets an error status.
 */
public final class ApiHandler extends NanoHTTPD {
    /** Set when a LAN settings change needs the player rebuilt; MainTask 15 reads and clears it. */
    public static volatile boolean configDirty;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread in posting order,
     * possibly after the HTTP reply has already gone out.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only records the port; listening begins when ResponseUtil.startServer calls start.
     */
    public ApiHandler(int port) {
        super(port);
    }

    /**
     * route catches Throwable and always returns a response, so r here is an error response
     * whenever a handler failed.
     */
    @Override
    public Response serve(IHTTPSession session) {
        Response r = route(session);
        // A body the route did not read would be taken for the next request on the connection.
        if (session.getMethod() != Method.GET) r.closeConnection(true);
        return r;
    }

    /**
     * Paths are matched before the body is parsed, so parseBody runs only for the four form routes
     * and receiveApk still gets the raw body stream. An unknown path gives 404 before the method
     * is checked: GET /api/push gives 405, while GET /api/nothing gives 404.
     */
    private static Response route(IHTTPSession session) {
        try {
            // Only the six methods HttpMethods knows are served.
            int method = session.getMethod() == null ? 0 : HttpMethods.parseHttpMethod(session.getMethod().name());
            if (method == 0) return ResponseUtil.error(Response.Status.METHOD_NOT_ALLOWED, "method not allowed");
            String uri = session.getUri();
            // Code 1 is taken as GET and 3 as POST; the other known codes reach only the 405
            // branches.
            boolean get = method == 1;
            boolean post = method == 3;
            if ("/".equals(uri)) {
                return get ? ResponseUtil.page() : notAllowed();
            }
            if ("/api/files".equals(uri)) return get ? listFolder(session) : notAllowed();
            if ("/api/file".equals(uri)) return get ? sendFile(session) : notAllowed();
            // GET and a successful POST both answer with the settings object, so the page sees the
            // stored values.
            if ("/api/settings".equals(uri)) {
                if (get) return ResponseUtil.json(Response.Status.OK, currentSettings());
                return post ? saveSettings(session) : notAllowed();
            }
            // No parseBody here, because it would read the body stream that receiveApk reads
            // itself.
            if ("/api/apk".equals(uri)) return post ? receiveApk(session) : notAllowed();
            if (!"/api/push".equals(uri) && !"/api/upload".equals(uri) && !"/api/key".equals(uri)
                    && !"/api/login".equals(uri)) {
                return ResponseUtil.error(Response.Status.NOT_FOUND, "not found");
            }
            if (!post) return notAllowed();
            // NanoHTTPD fills this map with the temp-file paths of multipart fields, keyed by
            // field name; upload looks for "file".
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            Map<String, String> params = session.getParms();
            if ("/api/push".equals(uri)) return push(params);
            if ("/api/upload".equals(uri)) return upload(params, files);
            if ("/api/key".equals(uri)) return key(params);
            return login(params);
        } catch (ResponseException e) {
            return ResponseUtil.error(e.getStatus(), e.getMessage());
        } catch (Throwable t) {
            return ResponseUtil.error(Response.Status.INTERNAL_ERROR, t.getClass().getSimpleName());
        }
    }

    private static Response notAllowed() {
        return ResponseUtil.error(Response.Status.METHOD_NOT_ALLOWED, "method not allowed");
    }

    /**
     * A missing parameter reads as "" and values are trimmed, so a value of only spaces counts as
     * missing; handlers test isEmpty, never null.
     */
    private static String param(Map<String, String> params, String name) {
        String v = params.get(name);
        return v == null ? "" : v.trim();
    }

    /** Push play: the player gets the link through UiUpdater mode 1. */
    private static Response push(Map<String, String> params) {
        String url = param(params, "url");
        if (url.isEmpty()) return ResponseUtil.error(Response.Status.BAD_REQUEST, "url missing");
        // Checked on this request thread before posting; without a registered player screen
        // nothing is posted.
        if (AppHolder.playbackTarget == null) {
            return ResponseUtil.error(Response.Status.SERVICE_UNAVAILABLE, "player not running");
        }
        // true for "1", which the page's checkbox sends, or "on", a browser's default checkbox
        // value; anything else, including absence, is false.
        boolean vod = "1".equals(param(params, "vod")) || "on".equals(param(params, "vod"));
        // Title and headers go as trimmed text, "" when absent; headers stay as the raw textarea
        // content with one Name: value per line.
        mainHandler.post(new UiUpdater(url, vod, param(params, "title"), param(params, "headers"), "lan"));
        return ResponseUtil.ok();
    }

    /**
     * Channel list upload, as a file or as pasted text. The list is imported as the local list
     * (files/lanweb/tv.txt) only when it parses; the empty-home dialog then closes.
     */
    private static Response upload(Map<String, String> params, Map<String, String> files) throws java.io.IOException {
        // With no App instance there is no cache folder or list store, so nothing is imported.
        App app = App.instance;
        if (app == null) return ResponseUtil.error(Response.Status.SERVICE_UNAVAILABLE, "not ready");
        File source;
        // When both are sent, the uploaded file wins over pasted text.
        String uploaded = files.get("file");
        if (!TextUtils.isEmpty(uploaded)) {
            source = new File(uploaded);
        } else {
            // Taken untrimmed, unlike the fields read through param.
            String text = params.get("text");
            if (TextUtils.isEmpty(text)) return ResponseUtil.error(Response.Status.BAD_REQUEST, "no list given");
            // Pasted text is written as UTF-8 to a cache file, so the importer gets a file in both
            // cases.
            source = new File(app.getCacheDir(), "lan-upload.txt");
            OutputStream out = new FileOutputStream(source);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
        boolean imported = PlaylistLoader.importFile(source, true);
        // An uploaded file is a server temp file, removed after the request; pasted text is ours.
        if (TextUtils.isEmpty(uploaded)) source.delete();
        // 415 when the importer rejects the content; by then the cache copy of pasted text is
        // already deleted.
        if (!imported) return ResponseUtil.error(Response.Status.UNSUPPORTED_MEDIA_TYPE, "not a channel list (M3U / txt)");
        mainHandler.post(new MainTask(13));
        return ResponseUtil.ok();
    }

    private static Response key(Map<String, String> params) {
        String key = param(params, "key");
        // Only the five names RemoteControl.isKey accepts get through; anything else gives 400.
        if (!RemoteControl.isKey(key)) return ResponseUtil.error(Response.Status.BAD_REQUEST, "unknown key");
        // Volume keys need no player, because RemoteControl sends them to the music stream. With
        // no control target, vol_up gives 200 and ch_up gives 503.
        if (!key.startsWith("vol_") && RemoteControl.controlTarget == null) {
            return ResponseUtil.error(Response.Status.SERVICE_UNAVAILABLE, "player not running");
        }
        mainHandler.post(new RemoteControl(key));
        return ResponseUtil.ok();
    }

    /** Sign-in goes through the account code; its answer decides. */
    private static Response login(Map<String, String> params) {
        String user = param(params, "user");
        if (user.isEmpty()) return ResponseUtil.error(Response.Status.BAD_REQUEST, "account missing");
        // The password may be empty. The request thread waits for accountLogin's answer, and a
        // null from parseAuthResponse means the sign-in failed.
        JSONObject member = AppSession.parseAuthResponse(Pcdn.accountLogin(user, param(params, "password"), ""));
        if (member == null) return ResponseUtil.error(Response.Status.UNAUTHORIZED, "sign-in failed");
        // Posted only after a successful sign-in.
        mainHandler.post(new MainTask(15));
        return ResponseUtil.ok();
    }

    /**
     * Booleans go out as "on"/"off", the same words the settings form sends. With no App instance
     * the answer is {}.
     */
    private static JSONObject currentSettings() throws org.json.JSONException {
        App app = App.instance;
        JSONObject o = new JSONObject();
        if (app == null) return o;
        o.put("lang", Localizer.language);
        o.put("zap", UiSettings.isZapInvert(app) ? "on" : "off");
        o.put("aspect", UiSettings.getAspectRatio(app));
        o.put("server", UiSettings.getConfigUrl(app));
        o.put("hide_builtin", UiSettings.isHideBuiltin(app) ? "on" : "off");
        return o;
    }

    /**
     * The five settings; empty ones stay as they are. A new server restarts the player's boot
     * (MainTask 11, the reboot intent). MainTask 15 then applies everything on the player screen.
     */
    private static Response saveSettings(IHTTPSession session) throws Exception {
        App app = App.instance;
        if (app == null) return ResponseUtil.error(Response.Status.SERVICE_UNAVAILABLE, "not ready");
        // Fills getParms with the form fields of the POST body; the file map is thrown away.
        session.parseBody(new HashMap<String, String>());
        Map<String, String> params = session.getParms();
        String lang = param(params, "lang");
        String zap = param(params, "zap");
        String aspect = param(params, "aspect");
        String hide = param(params, "hide_builtin");
        // All four choices are checked before any is stored, so one bad value rejects the whole
        // form. For example, zap=yes with a valid lang gives 400 and leaves the language as it
        // was.
        if (!lang.isEmpty() && Localizer.languageIndex(lang) < 0
                || !zap.isEmpty() && !"on".equals(zap) && !"off".equals(zap)
                || !hide.isEmpty() && !"on".equals(hide) && !"off".equals(hide)
                || !aspect.isEmpty() && !Arrays.asList("auto", "16:9", "4:3", "fill", "orig").contains(aspect)) {
            return ResponseUtil.error(Response.Status.BAD_REQUEST, "bad value");
        }
        // Localizer is set up again after the new language is saved.
        if (!lang.isEmpty()) {
            UiSettings.setUiLang(app, lang);
            Localizer.init(app);
        }
        if (!zap.isEmpty()) UiSettings.setZapInvert(app, "on".equals(zap));
        if (!aspect.isEmpty()) UiSettings.setAspectRatio(app, aspect);
        if (!hide.isEmpty()) UiSettings.setHideBuiltin(app, "on".equals(hide));
        // The page always sends the server field; left empty it keeps the server.
        if (!param(params, "server").isEmpty()) {
            String server = param(params, "server");
            // Saving the same server again changes nothing and posts no reboot.
            if (!server.equals(UiSettings.getConfigUrl(app))) {
                UiSettings.saveConfigUrl(app, server);
                mainHandler.post(new MainTask(11));
            }
        }
        // Posted after every accepted save, even when every field was left empty.
        mainHandler.post(new MainTask(15));
        return ResponseUtil.json(Response.Status.OK, currentSettings());
    }

    /**
     * With no path, the listing starts at the external storage root; otherwise the trimmed path is
     * used as given.
     */
    private static File folderParam(IHTTPSession session) {
        String path = session.getParms().get("path");
        if (TextUtils.isEmpty(path)) return Environment.getExternalStorageDirectory();
        return new File(path.trim());
    }

    /** Lists a folder on the box: name, folder flag and size of each entry, by name. */
    private static Response listFolder(IHTTPSession session) throws org.json.JSONException {
        File dir = folderParam(session);
        // listFiles is tried only on directories; its null for an unreadable folder also ends in
        // 404.
        File[] entries = dir.isDirectory() ? dir.listFiles() : null;
        if (entries == null) return ResponseUtil.error(Response.Status.NOT_FOUND, "no such folder");
        // File.compareTo compares path names, which is case-sensitive on Android, so "Zoo" sorts
        // before "apple".
        Arrays.sort(entries);
        JSONArray list = new JSONArray();
        for (File f : entries) {
            JSONObject e = new JSONObject();
            e.put("name", f.getName());
            e.put("dir", f.isDirectory());
            // Folders and other non-files report size 0.
            e.put("size", f.isFile() ? f.length() : 0L);
            list.put(e);
        }
        JSONObject o = new JSONObject();
        // The absolute path is returned so the page can build the next path from it.
        o.put("path", dir.getAbsolutePath());
        o.put("entries", list);
        return ResponseUtil.json(Response.Status.OK, o);
    }

    private static Response sendFile(IHTTPSession session) throws java.io.IOException {
        String path = session.getParms().get("path");
        if (TextUtils.isEmpty(path)) return ResponseUtil.error(Response.Status.BAD_REQUEST, "path missing");
        File f = new File(path.trim());
        // canRead is checked first, so a file the app cannot open gives 404 instead of a 500 from
        // FileInputStream.
        if (!f.isFile() || !f.canRead()) return ResponseUtil.error(Response.Status.NOT_FOUND, "no such file");
        // NanoHTTPD streams f.length() bytes from this stream as the body.
        Response r = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new FileInputStream(f), f.length());
        // Double quotes are removed so the quoted filename cannot end early: a"b.txt is sent as
        // ab.txt.
        r.addHeader("Content-Disposition", "attachment; filename=\"" + f.getName().replace("\"", "") + "\"");
        return r;
    }

    /**
     * APK sent as the raw request body: written to lan.apk with the "Downloading APK" progress,
     * then handed to the installer over the resumed screen.
     */
    private static Response receiveApk(IHTTPSession session) throws java.io.IOException {
        App app = App.instance;
        File dir = app == null ? null : StorageUtil.upgradeDir(app);
        if (dir == null) return ResponseUtil.error(Response.Status.SERVICE_UNAVAILABLE, "no storage");
        long total;
        try {
            // A missing header makes parseLong(null) throw, so both a missing and a non-numeric
            // length give 411.
            total = Long.parseLong(session.getHeaders().get("content-length"));
        } catch (Throwable e) {
            return ResponseUtil.error(Response.Status.LENGTH_REQUIRED, "length required");
        }
        // Zero or negative lengths are refused before lan.apk is opened.
        if (total <= 0) return ResponseUtil.error(Response.Status.BAD_REQUEST, "empty file");
        // Each upload overwrites the same lan.apk.
        File apk = new File(dir, "lan.apk");
        InputStream in = session.getInputStream();
        OutputStream out = new FileOutputStream(apk);
        long done = 0;
        int shown = -1;
        try {
            byte[] buf = new byte[64 * 1024];
            while (done < total) {
                // Reads at most the bytes still due, so nothing past Content-Length is taken from
                // the connection. With total 100000, the reads are 65536 and then 34464.
                int n = in.read(buf, 0, (int) Math.min(buf.length, total - done));
                // -1 means the sender closed early; done then stays below total and the upload
                // fails below.
                if (n < 0) break;
                out.write(buf, 0, n);
                done += n;
                // A post happens only when the whole percent changes, so there are at most 101
                // posts. After 65536 of 100000 bytes this is 65%.
                int pct = (int) (done * 100 / total);
                if (pct != shown) {
                    shown = pct;
                    mainHandler.post(new ImportResultTask(null, pct, 3));
                }
            }
        } finally {
            out.close();
        }
        // The installer needs a resumed Activity as its host; this is read once, after the file is
        // written.
        Activity top = App.resumedActivity;
        if (done < total || top == null) {
            apk.delete();
            // Posted for both failures, after the partial or unusable file is deleted.
            mainHandler.post(new MainTask(12));
            return done < total ? ResponseUtil.error(Response.Status.BAD_REQUEST, "upload cut short")
                    : ResponseUtil.error(Response.Status.SERVICE_UNAVAILABLE, "no screen to install from");
        }
        // The same install step as an app upgrade: installer intent, or the "unknown sources" notice.
        mainHandler.post(new StartupTask(apk, new InstallHost(top), 9));
        return ResponseUtil.ok();
    }
}
