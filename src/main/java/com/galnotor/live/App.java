/*
 * Application subclass that sets up the process at launch. onCreate installs a chained crash
 * handler once per process, then runs startup(), whose failures are reported rather than thrown.
 * startup derives a MAC-style device identifier, sets a default UI language, opens the user
 * database and loads channel state, imports a pending child lock file and playlists, then starts
 * three StartupTask threads and registers ActivityTracker. The static foregroundCount and
 * resumedActivity fields are written by ActivityTracker. initLatch opens once the native init
 * thread ends, whichever way it ends.
 */
package com.galnotor.live;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.core.AppSession;
import app.plugin.CharsetHolder;
import app.plugin.CrashHandler;
import app.plugin.CrashReporter;
import app.plugin.ClockCheck;
import app.plugin.Logs;
import app.plugin.MainHandler;
import app.tasks.AppMaintenanceTask;
import app.tasks.CategoryRules;
import app.tasks.PlaylistLoader;
import app.tasks.TvStore;
import app.util.AppHelper;

import com.galnotor.live.user.LanService;
import com.tencent.wemeet.tv.R;

import java.io.File;
import java.util.ArrayList;

import locale.Localizer;
import model.UpdateInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public final class App extends Application {

    /**
     * Assigned first thing in onCreate, so code reached from startup() can already use it.
     */
    public static App instance;

    public UpdateInfo settings;
    public String tvUrl = "";
    public final ArrayList categories = new ArrayList();
    public final ArrayList listeners = new ArrayList();
    /**
     * Left empty by startup(); the native init thread sets it only when the native UUID is
     * non-empty.
     */
    public volatile String deviceId = "";
    public String macAddress = "";

    /**
     * Number of activities between onActivityStarted and onActivityStopped, so isForeground() is
     * true while at least one is started.
     */
    public static volatile int foregroundCount = 0;
    public static volatile Activity resumedActivity = null;

    public static boolean isForeground() {
        return foregroundCount > 0;
    }

    /**
     * Counted down by StartupTask's native init path on each of its exits, including failures.
     */
    public final java.util.concurrent.CountDownLatch initLatch =
            new java.util.concurrent.CountDownLatch(1);

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        // The installed flag, checked and set under the class lock, keeps the default handler from
        // being wrapped twice in one process.
        synchronized (CrashReporter.class) {
            if (!CrashReporter.installed) {
                CrashReporter.installed = true;
                Context appContext = getApplicationContext();
                Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                // The previous default handler is passed to CrashHandler along with the
                // application context.
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous, appContext));
                // postAtFrontOfQueue runs the maintenance task ahead of any work already queued on
                // the main looper.
                new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new AppMaintenanceTask(appContext, 3));
            }
        }
        try {
            startup();
        } catch (Throwable t) {
            CrashReporter.report(this, "App.onCreate", t);
        }
    }

    public final void startup() {
        Logs.init(this);
        // Fallback order is the session MAC, then the ro.mac property, then ro.wifimac, then a
        // value built from ANDROID_ID; if all are empty, mac is "".
        String mac = AppSession.getDeviceMac();
        if (android.text.TextUtils.isEmpty(mac)) {
            mac = AppSession.normalizeMac(AppSession.getSystemProperty("ro.mac"));
            if (android.text.TextUtils.isEmpty(mac)) {
                mac = AppSession.normalizeMac(AppSession.getSystemProperty("ro.wifimac"));
            }
            if (android.text.TextUtils.isEmpty(mac)) {
                String androidId = android.provider.Settings.Secure.getString(
                        getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                if (android.text.TextUtils.isEmpty(androidId) ||
                        "9774d56d682e549c".equals(androidId)) androidId = "";
                if (android.text.TextUtils.isEmpty(androidId)) mac = "";
                else {
                    // Example: ANDROID_ID "ABCDEF12" lowercases to "abcdef12", keeps its 8 hex
                    // characters, is padded to "abcdef1200" and becomes "02:ab:cd:ef:12:00".
                    // Non-hex characters are dropped before padding, and characters beyond the
                    // tenth are ignored.
                    String src = androidId.toLowerCase(java.util.Locale.US)
                            .replaceAll("[^a-f0-9]", "");
                    if (src.length() < 10) {
                        StringBuilder sb = new StringBuilder(src);
                        while (sb.length() < 10) sb.append('0');
                        src = sb.toString();
                    }
                    mac = String.format(java.util.Locale.US,
                            "02:%s:%s:%s:%s:%s",
                            src.substring(0, 2), src.substring(2, 4),
                            src.substring(4, 6), src.substring(6, 8),
                            src.substring(8, 10));
                }
            }
        }
        macAddress = mac;
        deviceId = "";
        // Runs only when no UI language has been stored. Chinese picks zh-TW for TW, HK or MO and
        // zh-CN otherwise. en, ja and ko are kept as the bare language code. Every other language,
        // or any exception, falls back to zh-CN; for example, fr_FR stores zh-CN.
        if (UiSettings.getUiLang(this).isEmpty()) {
            String lang = "zh-CN";
            try {
                java.util.Locale loc = getResources().getConfiguration().locale;
                if (loc == null) loc = java.util.Locale.getDefault();
                String l = loc.getLanguage();
                String c = loc.getCountry();
                if ("zh".equals(l)) {
                    lang = ("TW".equals(c) || "HK".equals(c) || "MO".equals(c))
                            ? "zh-TW" : "zh-CN";
                } else if ("en".equals(l) || "ja".equals(l) || "ko".equals(l)) {
                    lang = l;
                }
            } catch (Throwable ignored) {}
            UiSettings.setUiLang(this, lang);
        }
        Localizer.init(this);
        ClockCheck.init(this);
        UiSettings.isHideBuiltin(this);
        // Opens the user database once; on any failure the cached state is reset.
        synchronized (CategoryRules.lock) {
            if (CategoryRules.db == null) {
                try {
                    File dbFile = getApplicationContext().getDatabasePath("user.db");
                    File parent = dbFile.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    CategoryRules.db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                    CategoryRules.db.execSQL("CREATE TABLE IF NOT EXISTS hidelist (channel_id INTEGER PRIMARY KEY)");
                    CategoryRules.db.execSQL("CREATE TABLE IF NOT EXISTS hidecat (category_id INTEGER PRIMARY KEY)");
                    CategoryRules.db.execSQL("CREATE TABLE IF NOT EXISTS tvcat (id INTEGER PRIMARY KEY, name TEXT NOT NULL, sort INTEGER NOT NULL)");
                    CategoryRules.db.execSQL("CREATE TABLE IF NOT EXISTS tvch (id INTEGER PRIMARY KEY, cat_id INTEGER NOT NULL, name TEXT NOT NULL, epg_id TEXT, catchup_id TEXT, timeshift_id TEXT, urls TEXT NOT NULL, sort INTEGER NOT NULL, ord INTEGER NOT NULL DEFAULT 0)");
                    // upgradeSchema runs after the CREATE statements, so the tables it works on
                    // already exist. TvStore is attached before loading, and the TvStore.commit
                    // call comes after any save triggered by needsSave.
                    CategoryRules.upgradeSchema();
                    TvStore.attach(CategoryRules.db);
                    CategoryRules.loadHidden();
                    CategoryRules.loadTv();
                    if (CategoryRules.needsSave()) {
                        // Copies of the category and channel lists are passed, so saveTv does not
                        // iterate the live static lists it may also change.
                        CategoryRules.saveTv(new ArrayList<>(CategoryRules.tvCategories),
                                new ArrayList<>(CategoryRules.tvChannels), null);
                    }
                    TvStore.commit();
                } catch (Throwable t) {
                    // On any failure the database is closed and every cached collection and the
                    // tvLoaded flag are reset. db stays null, and callers see no loaded data
                    // instead of partial data.
                    SQLiteDatabase openDb = CategoryRules.db;
                    if (openDb != null) {
                        try {
                            openDb.close();
                        } catch (Throwable ignored) {}
                    }
                    CategoryRules.db = null;
                    CategoryRules.hiddenChannels.clear();
                    CategoryRules.hiddenCategories.clear();
                    CategoryRules.tvCategories.clear();
                    CategoryRules.tvChannels.clear();
                    CategoryRules.channelIndex.clear();
                    CategoryRules.tvLoaded = false;
                }
            }
        }
        AppHelper.appContext = getApplicationContext();
        // One-time import of a saved child lock file; the file is removed afterwards.
        File lockFile = new File(getFilesDir(), "childlock.keep");
        // Reads at most 1048576 bytes (1 MiB); a null result means nothing is imported and the
        // file is left in place.
        byte[] lockData = AppHelper.readFileLimited(lockFile, 1048576L);
        if (lockData != null) {
            String json = new String(lockData, CharsetHolder.UTF_8);
            if (!TextUtils.isEmpty(json) && AppHelper.appContext != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    String pin = obj.optString("pin", "");
                    if (!TextUtils.isEmpty(pin)) {
                        AppHelper.appContext.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).edit().putString("child_lock_pin", pin).apply();
                    }
                    JSONArray hidden = obj.optJSONArray("hide");
                    for (int i = 0; hidden != null && i < hidden.length(); i++) {
                        // optLong yields 0 for entries that are not numbers, so such entries mark
                        // id 0 as hidden.
                        CategoryRules.setChannelHidden(hidden.optLong(i), true);
                    }
                    JSONArray hiddenCats = obj.optJSONArray("cat");
                    for (int i = 0; hiddenCats != null && i < hiddenCats.length(); i++) {
                        CategoryRules.setCategoryHidden(hiddenCats.optLong(i), true);
                    }
                } catch (Throwable ignored) {}
            }
            // The file is deleted whenever it was read, even if the JSON failed to parse, so the
            // import is attempted only once.
            lockFile.delete();
        }
        MainHandler.measureStorage(this, true, null);
        // The cached local playlist is imported only when no channels were loaded and the file
        // holds at least 4 bytes; bundled asset playlists are imported in every case.
        if (CategoryRules.channelCount() <= 0) {
            File cached = PlaylistLoader.localPlaylistFile();
            if (cached.isFile() && cached.length() >= 4) {
                PlaylistLoader.importFile(cached, false);
            }
        }
        try {
            PlaylistLoader.importAssetPlaylists(this);
        } catch (Throwable t) {
            CrashReporter.report(this, "bundled-tv", t);
        }
        // Playlist scan, LAN server and native init each run on their own named thread through
        // StartupTask ids 0, 1 and 2, so onCreate does not wait for them.
        Thread scanThread = new Thread(new StartupTask(this, 0), "cjzb-scan");
        scanThread.start();
        try {
            String customUrl = getString(R.string.custom_tv_url);
            if (customUrl != null) {
                customUrl = customUrl.trim();
                if (!customUrl.isEmpty()) {
                    UiSettings.addTvSubUrl(this, customUrl);
                }
            }
        } catch (Throwable t) {
            CrashReporter.report(this, "custom-tv-url", t);
        }
        Thread lanThread = new Thread(new StartupTask(this, 1), "lan-httpd");
        lanThread.start();
        LanService.launch(this);
        Wake.arm(this);
        Thread nativeInitThread = new Thread(new StartupTask(this, 2), "ms-native-init");
        // Priority 6 is one step above Thread.NORM_PRIORITY (5).
        nativeInitThread.setPriority(6);
        nativeInitThread.start();
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }
}
