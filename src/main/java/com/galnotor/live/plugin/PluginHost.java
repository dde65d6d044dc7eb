package com.galnotor.live.plugin;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.galnotor.live.App;

import async.PlayUrl;
import async.NamedThreadFactory;
import async.PluginActionTask;
import async.PluginFourArgTask;
import async.PluginKeyValueTask;
import async.PluginLookupTask;

import app.tasks.AppMaintenanceTask;
import model.Channel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Host of the enabled extension. An extension is a dex file in the plugin folder whose class
 * "plugin.Main" has {@code public static String call(String name, String[] args)}; every request
 * to it is one such call, answered with text or JSON. With no extension installed the host is
 * disabled: live URLs pass through, EPG/VOD answers are empty and channels stay as they are.
 */
public final class PluginHost {
    public static final Object lock = new Object();
    public static boolean initializing;
    public static boolean initDone;
    public static boolean scanning;
    public static boolean loaded;
    public static boolean scanned;
    /** Run once the scan has finished. */
    public static final List<Runnable> waiters = new ArrayList<>();

    /** Ids of the loaded extensions; null when none. */
    public static volatile Set<String> activePlugins;
    /** URL schemes the extension plays, by region; null or empty = no filtering. */
    public static volatile Set<String> defaultSchemes;
    public static volatile Set<String> alternateSchemes;

    private static volatile Method entry;
    private static final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(0));
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final long TIMEOUT_MS = 8000L;

    private PluginHost() {}

    /** Passes the app's ids to a loaded extension. */
    public static void init(Context context, String appId, String appKey, String deviceId, String secret) throws Exception {
        if (entry != null) invoke("init", new String[]{appId, appKey, deviceId, secret});
    }

    public static void onInitFinished() {
        runWaitersIfReady();
    }

    /** Tells a loaded extension that the channels are ready. */
    public static void onStartupReady() {
        // Not waited for: the caller may be the main thread.
        if (entry != null) executor.submit(new PluginKeyValueTask("startupReady", ""));
    }

    /** Loads the enabled extension, if any, on a worker thread; then the waiters run. */
    public static void scan(final App app) {
        synchronized (lock) {
            if (scanning) return;
            scanning = true;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (app != null) new AppMaintenanceTask(app, 1).run();
                } finally {
                    synchronized (lock) {
                        scanning = false;
                        scanned = true;
                    }
                    runWaitersIfReady();
                }
            }
        });
    }

    /**
     * Start without a server config: initialises with the given ids (none when null), scans,
     * and then runs done on the main thread.
     */
    public static void bootstrap(final App app, final String appId, final String appKey, final int flags,
                                 final String deviceId, final String secret, final Runnable done) {
        synchronized (lock) {
            initializing = true;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (app != null) new AppMaintenanceTask(app, 1).run();
                    synchronized (lock) {
                        scanned = true;
                    }
                    new async.PluginInitTask(app, appId, appKey, deviceId, secret).run();
                } finally {
                    if (done != null) mainHandler.post(done);
                }
            }
        });
    }

    private static void runWaitersIfReady() {
        Runnable[] ready;
        synchronized (lock) {
            if (scanning || !(loaded || scanned)) return;
            ready = waiters.toArray(new Runnable[0]);
            waiters.clear();
        }
        for (Runnable r : ready) mainHandler.post(r);
    }

    /** The enabled extension's file, or null when none is installed. */
    public static byte[] loadPluginBytes(Context context) throws java.io.IOException {
        String id = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getString("plugin_active", "");
        if (TextUtils.isEmpty(id)) return null;
        File f = new File(new File(context.getFilesDir(), "plugins"), id + ".plugin");
        if (!f.isFile()) return null;
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) f.length());
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Loads the extension's dex from memory (API 26+) and reads what it offers: its ids
     * ("plugins", comma separated) and its URL schemes ("schemes", "schemesAlt").
     */
    public static void applyPlugin(byte[] bytes) throws Exception {
        if (Build.VERSION.SDK_INT < 26 || bytes == null || bytes.length == 0) return;
        ClassLoader loader = new dalvik.system.InMemoryDexClassLoader(ByteBuffer.wrap(bytes), PluginHost.class.getClassLoader());
        entry = loader.loadClass("plugin.Main").getMethod("call", String.class, String[].class);
        activePlugins = split(invoke("plugins", new String[0]));
        defaultSchemes = split(invoke("schemes", new String[0]));
        alternateSchemes = split(invoke("schemesAlt", new String[0]));
        synchronized (lock) {
            loaded = true;
        }
    }

    private static Set<String> split(String list) {
        Set<String> set = new HashSet<>();
        if (list == null) return set;
        for (String s : list.split(",")) {
            if (s.trim().length() > 0) set.add(s.trim());
        }
        return set;
    }

    private static String invoke(String name, String[] args) throws Exception {
        Method m = entry;
        if (m == null) return null;
        Object r = m.invoke(null, name, args);
        return r == null ? null : r.toString();
    }

    /** Runs one call on the plugin thread with a time limit; null when disabled, late or failed. */
    private static String await(Callable<String> call, long timeoutMs) {
        if (entry == null) return null;
        Future<String> f = executor.submit(call);
        try {
            return f.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            f.cancel(true);
            return null;
        }
    }

    public static boolean isEnabled() {
        return entry != null;
    }

    public static boolean isEpgAvailable() {
        return "1".equals(await(new PluginLookupTask("epg"), TIMEOUT_MS));
    }

    /** EPG JSON {"catchup":0/1,"programs":[...]} for the channel around timeMs; null when none. */
    public static String queryEpg(String name, String tvgId, long timeMs) {
        return await(new PluginFourArgTask("epg", name, tvgId, String.valueOf(timeMs)), TIMEOUT_MS);
    }

    public static boolean hasCatchup(String channelKey) {
        return "1".equals(await(new PluginKeyValueTask("catchup", channelKey), TIMEOUT_MS));
    }

    /** The extension's answer to an API request; "" when there is none. */
    public static String request(String method, String path, String body, String extra) {
        String r = await(new PluginFourArgTask(method, path, body, extra), TIMEOUT_MS);
        return r == null ? "" : r;
    }

    /**
     * The URL and headers to play. Disabled, the URL passes through; enabled, the extension's
     * answer {"url", "headers":{...}} is used ("" url when it has none).
     */
    public static PlayUrl resolvePlay(int action, String channelId, String url, String epgId, String backId,
                                         long startMs, long endMs) {
        if (entry == null) return new PlayUrl(url, null);
        JSONObject payload = new JSONObject();
        try {
            payload.put("action", action).put("channelId", channelId).put("url", url).put("epgId", epgId)
                    .put("backId", backId).put("start", startMs).put("end", endMs);
            String answer = await(new PluginActionTask("resolvePlay", payload.toString(), TIMEOUT_MS), TIMEOUT_MS);
            if (TextUtils.isEmpty(answer)) return new PlayUrl("", null);
            JSONObject o = new JSONObject(answer);
            LinkedHashMap<String, String> headers = new LinkedHashMap<>();
            JSONObject h = o.optJSONObject("headers");
            if (h != null) {
                for (Iterator<String> it = h.keys(); it.hasNext(); ) {
                    String k = it.next();
                    PlayUrl.putIfNotEmpty(headers, k, h.optString(k, ""));
                }
            }
            return new PlayUrl(PlayUrl.optFirstString(o, "url", "play_url", "playUrl"), headers);
        } catch (Throwable t) {
            return new PlayUrl("", null);
        }
    }

    public static String resolve(int mode, String url, String referer, String userAgent, String cookie,
                                 long startOffset, long endOffset) throws Exception {
        return invoke("resolve", new String[]{String.valueOf(mode), url, referer, userAgent, cookie,
                String.valueOf(startOffset), String.valueOf(endOffset)});
    }

    public static String callAction(String action, String payload, long timeoutMs) throws Exception {
        return invoke(action, new String[]{payload, String.valueOf(timeoutMs)});
    }

    public static String invokeFourArg(String name, String first, String second, String third) throws Exception {
        return invoke(name, new String[]{first, second, third});
    }

    public static String invokeKeyValue(String key, String value) throws Exception {
        return invoke(key, new String[]{value});
    }

    public static String lookup(String key) throws Exception {
        return invoke("lookup", new String[]{key});
    }

    /** Decrypts an encrypted custom list; null when no extension can. */
    public static byte[] decrypt(byte[] data) {
        String r = await(new PluginKeyValueTask("decrypt", Base64.encodeToString(data, Base64.NO_WRAP)), TIMEOUT_MS);
        if (TextUtils.isEmpty(r)) return null;
        try {
            return Base64.decode(r, Base64.DEFAULT);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void onChannelParsed(Channel channel) {
        applyHook("channelParsed", channel);
    }

    public static void onChannelLoaded(Channel channel) {
        applyHook("channelLoaded", channel);
    }

    public static void applyChannelState(Channel channel) {
        applyHook("channelState", channel);
    }

    public static void decorateChannel(Channel channel) {
        applyHook("decorateChannel", channel);
    }

    /**
     * Shows the channel to a loaded extension; its answer may set "hidden", "epgId" and "urls".
     * Without an extension the channel is left as it is.
     */
    @SuppressWarnings("unchecked")
    private static void applyHook(String hook, Channel channel) {
        if (entry == null || channel == null) return;
        try {
            JSONObject c = new JSONObject();
            c.put("id", channel.channelId).put("name", channel.channelName).put("epgId", channel.epgId)
                    .put("urls", new JSONArray(channel.urls));
            String answer = await(new PluginKeyValueTask(hook, c.toString()), TIMEOUT_MS);
            if (TextUtils.isEmpty(answer)) return;
            JSONObject o = new JSONObject(answer);
            if (o.has("hidden")) channel.hidden = o.optBoolean("hidden");
            if (o.has("epgId")) channel.epgId = o.optString("epgId", channel.epgId);
            JSONArray urls = o.optJSONArray("urls");
            if (urls != null) {
                channel.urls.clear();
                for (int i = 0; i < urls.length(); i++) channel.urls.add(urls.optString(i));
            }
        } catch (Throwable ignored) {
        }
    }
}
