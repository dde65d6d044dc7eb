/*
 * Static helpers shared by the app's screens and background work. They build and track two
 * full-screen dialogs, empty-home and settings, and run a time-limited child lock whose salted PIN
 * hash is kept in private preferences. They turn channel names into quality-tagged match keys and
 * handle file work: atomic saves, bounded reads and joining downloaded parts into one file. The
 * dialog references and the lock deadline live in static fields, so the show, check, refresh and
 * dismiss methods all go through the same slots. A downloaded custom IPTV list is checked against
 * its MD5, unpacked or decrypted, and then passed to importPlaylistBytes, which merges the
 * channels and posts a reload.
 */
package app.util;

import app.core.AppSession;
import app.plugin.ChunkInfo;
import app.plugin.CharsetHolder;
import app.plugin.DimenUtil;
import app.plugin.FileHashes;
import app.plugin.BitmapCache;
import app.plugin.IoTools;
import app.plugin.MainHandler;
import app.plugin.PackPayload;
import app.settings.BackgroundTask;
import app.settings.BackKeyListener;
import app.settings.CallbackAdapter;
import app.settings.Callback;
import app.settings.ChildLockAction;
import app.settings.DialogManager;
import app.settings.ImportCallback;
import app.settings.ClickHandler;
import app.settings.DialogClickListener;
import app.settings.DialogDismissHandler;
import app.settings.DismissRestoreListener;
import app.settings.EmptyHomeLayoutTask;
import app.settings.KeyHandler;
import app.settings.SettingsPanel;
import app.settings.UiTask;
import app.tasks.CategoryRules;
import app.tasks.ChannelCache;
import app.tasks.ChannelLoader;
import app.tasks.ChannelNameKey;
import app.tasks.ChannelSync;
import app.tasks.GeoLocator;
import app.tasks.ListActionHandler;
import app.tasks.LogoTask;
import app.tasks.PlaylistLoader;
import app.tasks.RegionFilter;
import app.tasks.StreamUrls;
import com.galnotor.live.App;
import com.galnotor.live.UiSettings;
import com.galnotor.live.plugin.PluginHost;
import com.galnotor.live.ui.PlayerActivity;
import com.tencent.wemeet.tv.R;
import locale.Localizer;
import model.Category;
import model.Channel;
import model.UpdateInfo;
import net.Http;
import net.HttpResponse;
import util.PlaybackCrashListener;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members are declared here, and no instance state exists.
 */
public abstract class AppHelper {

    /**
     * Name of the private SharedPreferences file that holds the child-lock PIN hash and the custom
     * IPTV list's stored MD5 and playlist signature.
     */
    private static final String CONFIG_FILE = "ms_cfg";

    /**
     * Preference key for the hex SHA-256 of the salted PIN. An absent or empty value means no PIN
     * is set, and showChildLockMenu then asks for a new one.
     */
    private static final String PREF_CHILD_LOCK_PIN = "child_lock_pin";

    /**
     * 30 × 60 × 1000 = 1,800,000 ms. setChildLockPin adds it to elapsedRealtime to get the
     * deadline kept in lockUntilMillis.
     */
    public static final long CHILD_LOCK_WINDOW_MS = 30L * 60L * 1000L;

    public static volatile boolean dvbScanCancelled;

    /**
     * The empty-home dialog last shown, or null. It can still hold a dialog that is no longer on
     * screen, so isEmptyHomeShowing also asks isShowing.
     */
    public static android.app.Dialog emptyHomeDialog = null;

    public static Thread dvbScanThread = null;

    /**
     * Context used for preferences by clearAllLocks, setChildLockPin, showChildLockMenu and
     * resolveUrl. While it is null, setChildLockPin returns false and clearAllLocks skips the
     * preference removal.
     */
    public static Context appContext = null;

    /**
     * elapsedRealtime deadline of the open child-lock window; 0 means no window. isChildLockActive
     * resets it to 0 once the deadline has passed. While the window is open, isHiddenChannel and
     * isHiddenCategory report nothing as hidden.
     */
    public static volatile long lockUntilMillis = 0L;

    /**
     * Set together with settingsController in showSettingsDialog and cleared together in
     * dismissSettingsDialog.
     */
    public static android.app.Dialog settingsDialog = null;

    public static SettingsPanel settingsController = null;

    /** The player view to tell when one of its worker threads died (set while it is attached). */
    public static volatile PlaybackCrashListener playbackCrashListener = null;

    /**
     * Cached answer of detectHardwareAvsDecoder. It is null until the first scan and is touched
     * only inside that synchronized method.
     */
    private static Boolean hardwareAvsDecoder;

    public static void showEmptyHomeDialog(final Activity host) {
        // Does nothing for a finishing host or while an empty-home dialog is already up, so
        // repeated calls never stack two dialogs.
        if (host == null || host.isFinishing()) return;
        if (isEmptyHomeShowing()) return;

        // Touch devices that are not TVs are held in sensor landscape while the dialog is up. The
        // earlier orientation is saved so DismissRestoreListener can receive it and put it back.
        final boolean forceLandscape = UiSettings.hasTouchscreen(host) && !UiSettings.isTvDevice(host);
        final int savedOrientation = host.getRequestedOrientation();
        if (forceLandscape) {
            host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // A non-empty entry URL selects the import title and hint and hides the set-host button.
        // An empty one selects the "No content" title and LAN hint and shows that button.
        final String entryUrl = UiSettings.buildConfigEntryUrl(host);
        final boolean hasEntryUrl = !entryUrl.isEmpty();

        final android.app.Dialog dlg = new android.app.Dialog(host, R.style.ModalTheme);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_empty_home);
        DimenUtil.applyImmersive(false);
        DimenUtil.applyFullscreenContent(dlg.findViewById(android.R.id.content));

        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        // The window fills the screen. Clearing the not-focusable flags lets it take key focus and
        // input-method interaction. Any failure there is ignored, because the dialog still works
        // without it.
        Window win = dlg.getWindow();
        if (win != null) {
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            try {
                win.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            } catch (Throwable ign) {}
        }

        final TextView titleView = dlg.findViewById(R.id.empty_title);
        final ImageView qrView = dlg.findViewById(R.id.empty_qr);
        final TextView urlView = dlg.findViewById(R.id.empty_url);
        final TextView hintView = dlg.findViewById(R.id.empty_hint);
        final TextView localBtn = dlg.findViewById(R.id.empty_btn_import_local);
        final TextView urlBtn = dlg.findViewById(R.id.empty_btn_import_url);
        final TextView settingsBtn = dlg.findViewById(R.id.empty_btn_settings);
        final TextView setHostBtn = dlg.findViewById(R.id.empty_btn_host);
        final View panel = dlg.findViewById(R.id.empty_panel);

        // Paddings, text sizes, button heights, panel width and QR size are set once before the
        // texts. EmptyHomeLayoutTask later runs the layout again after the dialog is shown.
        layoutEmptyHomeViews(host, titleView, urlView, hintView, panel, qrView, localBtn, urlBtn, settingsBtn, setHostBtn);

        if (titleView != null) {
            titleView.setText(hasEntryUrl
                    ? Localizer.getString("emptyHome.titleImport", "Import channels", "导入频道")
                    : Localizer.getString("emptyHome.title", "No content", "暂无节目"));
        }
        if (urlView != null) {
            urlView.setText(Localizer.getString("emptyHome.noLan", "Waiting for LAN address…", "等待局域网地址…"));
        }
        // The QR image is cleared and made INVISIBLE, not GONE, so its space stays reserved until
        // LogoTask fills it.
        if (qrView != null) {
            qrView.setImageBitmap(null);
            qrView.setVisibility(View.INVISIBLE);
        }
        if (hintView != null) {
            if (hasEntryUrl) {
                hintView.setText(Localizer.getString("emptyHome.hintImport",
                        "No visible channels. Import a local or URL list (M3U / txt), or turn on built-in sources in Settings.",
                        "当前没有可播频道。请导入本地或网络频道列表（M3U / txt），或在设置里显示内置源。"));
            } else {
                hintView.setText(Localizer.getString("emptyHome.hint",
                        "Same Wi-Fi as this device. Scan to manage apps, files, and push play.",
                        "手机/电脑与电视同一局域网，扫码可管理应用、文件、推送播放。"));
            }
        }

        // The LAN address and QR are produced on the "ms-lan-qr" thread, not on the main thread.
        // The task gets the dialog and both views it updates.
        new Thread(new LogoTask(host, dlg, urlView, qrView, 1), "ms-lan-qr").start();

        if (localBtn != null) {
            localBtn.setText(Localizer.getString("localimport.button", "Import local file (txt / M3U)", "本地文件导入（txt / M3U）"));
            // ClickHandler modes 0 and 1 tell the two import buttons apart. Both get the host
            // activity.
            localBtn.setOnClickListener(new ClickHandler(host, 0));
        }
        if (urlBtn != null) {
            urlBtn.setText(Localizer.getString("urlimport.button", "Import from URL (M3U / txt)", "网络连接导入（M3U / txt）"));
            urlBtn.setOnClickListener(new ClickHandler(host, 1));
        }
        if (settingsBtn != null) {
            settingsBtn.setText(Localizer.getString("emptyHome.openSettings", "Open settings", "打开设置"));
            // Both dialog buttons share one DialogClickListener type, with mode 0 for settings and
            // mode 1 for setting the host. They get the dialog so it can be closed from the click.
            settingsBtn.setOnClickListener(new DialogClickListener(dlg, host, 0));
        }
        if (setHostBtn != null) {
            if (!hasEntryUrl) {
                setHostBtn.setVisibility(View.VISIBLE);
                setHostBtn.setText(Localizer.getString("emptyHome.setHost", "Set API HOST", "设置服务器 API HOST"));
                setHostBtn.setOnClickListener(new DialogClickListener(dlg, host, 1));
            } else {
                setHostBtn.setVisibility(View.GONE);
            }
        }

        // BackKeyListener handles keys on the dialog. The dismiss listener gets forceLandscape and
        // savedOrientation so it can undo the landscape lock above.
        dlg.setOnKeyListener(new BackKeyListener(host, dlg));
        dlg.setOnDismissListener(new DismissRestoreListener(dlg, forceLandscape, host, savedOrientation));
        // Stored before show(), so isEmptyHomeShowing and dismissEmptyHomeDialog already see this
        // dialog while it opens.
        emptyHomeDialog = dlg;
        dlg.show();
        if (host instanceof PlayerActivity) {
            ((PlayerActivity) host).onDialogShown();
        }

        // Initial focus goes to the local import button, or to settings when that is missing, so a
        // remote control has a starting point.
        if (localBtn != null) localBtn.requestFocus();
        else if (settingsBtn != null) settingsBtn.requestFocus();

        // The same layout task is posted twice on the panel: once for the next frame and once 220
        // ms later. No post is made when the layout has no panel.
        final Runnable relayoutEmptyHomeTask = new EmptyHomeLayoutTask(
                dlg, host, titleView, urlView, hintView, panel, qrView, localBtn, urlBtn, settingsBtn, setHostBtn);
        if (panel != null) {
            panel.post(relayoutEmptyHomeTask);
            // 二次校正
            panel.postDelayed(relayoutEmptyHomeTask, 220);
        }
    }

    public static void clearAllLocks() {
        // Reads the static context once, so a concurrent change cannot split the null check from
        // its use.
        Context c = appContext;
        if (c != null) {
            SharedPreferences sp = c.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
            sp.edit().remove(PREF_CHILD_LOCK_PIN).apply();
        }
        // The database rows and the in-memory hidden sets are cleared under CategoryRules.lock, so
        // code holding that lock never sees them out of step. A database error is ignored, and the
        // in-memory sets are cleared anyway.
        synchronized (CategoryRules.lock) {
            CategoryRules.ensureDatabase();
            SQLiteDatabase db = CategoryRules.db;
            if (db != null) {
                try {
                    db.delete("hidelist", null, null);
                    db.delete("hidecat", null, null);
                } catch (Throwable ign) {}
            }
            CategoryRules.hiddenChannels.clear();
            CategoryRules.hiddenCategories.clear();
        }
        // Closing the window last means any caller of isChildLockActive after this sees the lock
        // closed, with no PIN and nothing hidden.
        lockUntilMillis = 0L;
    }

    public static String describeMemoryAndStorage(Context ctx) {
        // Returns three lines: RAM used, total RAM, and used/total storage of the data partition.
        // It returns "" only for a null context.
        if (ctx == null) return "";
        long total = 0, avail = 0;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                total = mi.totalMem;
                avail = mi.availMem;
            }
        } catch (Throwable ignored) {}
        // When totalMem is unavailable (0), total falls back to avail, so used RAM comes out as 0
        // instead of negative.
        if (total <= 0) total = avail;
        long ramUsed = total > avail ? (total - avail) : 0L;

        long storUsed = 0, storTotal = 0;
        try {
            File data = Environment.getDataDirectory();
            if (data != null) {
                android.os.StatFs sf = new android.os.StatFs(data.getPath());
                long block = sf.getBlockSizeLong();
                long count = sf.getBlockCountLong();
                long avBlocks = sf.getAvailableBlocksLong();
                // Example: 4096-byte blocks × 1,000,000 blocks = 4,096,000,000 total. With 250,000
                // blocks available, free is 1,024,000,000 and used is 3,072,000,000.
                storTotal = count * block;
                long storFree = block * avBlocks;
                storUsed = storTotal > storFree ? (storTotal - storFree) : 0L;
            }
        } catch (Throwable ignored) {}

        StringBuilder sb = new StringBuilder(120);
        sb.append(Localizer.getFormattedString("about.ramUsedFmt", "RAM used: %s", "运行内存：%s",
                MainHandler.formatBytes(ramUsed))).append('\n');
        sb.append(Localizer.getFormattedString("about.ramTotalFmt", "System RAM: %s", "系统总内存：%s",
                MainHandler.formatBytes(total))).append('\n');
        // storTotal stays 0 when StatFs failed, and a dash line replaces the figures.
        if (storTotal > 0) {
            sb.append(Localizer.getFormattedString("about.storageFmt", "Storage: %1$s / %2$s", "存储：%1$s / %2$s",
                    MainHandler.formatBytes(storUsed), MainHandler.formatBytes(storTotal)));
        } else {
            sb.append(Localizer.getString("about.storageUnknown", "Storage: —", "存储：—"));
        }
        return sb.toString();
    }

    public static boolean setChildLockPin(String pin) {
        // Only a four-digit PIN is accepted, and only while appContext is set. The salted hash is
        // saved, never the PIN itself.
        if (!isValidPin(pin) || appContext == null) return false;
        String pinHash = hashChildLockPin(pin);
        // hashChildLockPin returns "" when the digest cannot be computed, and that case refuses
        // instead of saving an empty hash.
        if (TextUtils.isEmpty(pinHash)) return false;
        SharedPreferences sp = appContext.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
        sp.edit().putString(PREF_CHILD_LOCK_PIN, pinHash).apply();
        // PIN 设置成功 → 开启 30 分钟启锁窗口
        lockUntilMillis = SystemClock.elapsedRealtime() + CHILD_LOCK_WINDOW_MS;
        return true;
    }

    public static boolean isHiddenChannel(long channelId) {
        // Ids of 0 or below are never hidden. While the window is open nothing is hidden, and
        // otherwise the CategoryRules table decides.
        if (channelId <= 0) return false;
        if (isChildLockActive()) return false;
        return CategoryRules.isChannelHidden(channelId);
    }

    public static void showSettingsDialog(final Activity host, String restartExtra) {
        // An earlier settings dialog is closed and both static slots are cleared first, so only
        // one settings dialog and controller exist at a time.
        dismissSettingsDialog();

        final boolean isPlayer = host instanceof PlayerActivity;

        // prepareForDialog runs before the dialog is built, and onDialogShown runs after show().
        // Both are called only when the host is the player.
        if (isPlayer) {
            ((PlayerActivity) host).prepareForDialog();
        }

        final android.app.Dialog dlg = new android.app.Dialog(host, R.style.ModalTheme);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.activity_settings);
        DimenUtil.applyImmersive(false);
        DimenUtil.applyFullscreenContent(dlg.findViewById(android.R.id.content));
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);

        Window win = dlg.getWindow();
        if (win != null) {
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // One-element array used as a mutable flag. The same array goes to CallbackAdapter and
        // DialogDismissHandler, so a value set by one is seen by the other.
        final boolean[] finished = new boolean[1];

        // Create SettingsPanel and attach listeners immediately
        SettingsPanel ui = new SettingsPanel(host, dlg.findViewById(R.id.settings_root), restartExtra,
                new CallbackAdapter(dlg, finished, 6, 0), dlg);

        // The dismiss handler gets the panel, the host and the shared flag. Key events are routed
        // to the panel through KeyHandler.
        dlg.setOnDismissListener(new DialogDismissHandler(dlg, ui, host, finished));

        dlg.setOnKeyListener(new KeyHandler(ui));

        // Stored before show(), so refreshSettingsDialog and dismissSettingsDialog reach this
        // dialog as soon as it is visible.
        settingsDialog = dlg;
        settingsController = ui;
        dlg.show();

        // Call dialog shown method after dialog is visible
        if (isPlayer) {
            ((PlayerActivity) host).onDialogShown();
        }

        // The panel is filled only after show() and after the player's onDialogShown.
        ui.populate();

        View root = dlg.findViewById(R.id.settings_root);
        if (root != null) {
            // UiTask is posted on the settings root, so it runs after the root's next layout pass.
            // It is not posted when the root is missing.
            root.post(new UiTask(dlg, ui, 25, 0));
        }
    }

    public static String stripBrackets(String name) {
        // Normalizes first, so full-width brackets are already ASCII. Then every character inside
        // square or round brackets is dropped. Nesting is counted, and an unmatched closer is
        // skipped without driving depth below 0. Example: "CCTV-1 [HD] (备)" normalizes to
        // "cctv-1[hd](备)" and leaves "cctv-1". An unclosed opener drops the rest: "abc[def" gives
        // "abc".
        if (name == null) return "";
        String s = normalizeName(name);
        if (s.length() == 0) return "";
        StringBuilder sb = new StringBuilder(s.length());
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '[' || c == '(') { depth++; continue; }
            if (c == ']' || c == ')') { if (depth > 0) depth--; continue; }
            if (depth == 0) sb.append(c);
        }
        return sb.toString();
    }

    public static String normalizeName(String name) {
        // Trims the name, maps full-width and dash variants to ASCII, removes spaces, tabs, middle
        // dots, periods and underscores, and lowercases only A–Z. Example: "CCTV 5+ · HD" becomes
        // "cctv5+hd". Lowercasing by hand keeps the result independent of the device locale and
        // leaves every other script unchanged.
        if (name == null) return "";
        String s = name.trim();
        if (s.length() == 0) return "";
        s = s.replace('\uFF0D', '-').replace('\u2014', '-').replace('\u2013', '-');
        s = s.replace('\uFF08', '(').replace('\uFF09', ')');
        s = s.replace('\uFF3B', '[').replace('\uFF3D', ']');
        // Only the ASCII space and tab are removed inside the name; other whitespace characters
        // stay.
        s = s.replace(" ", "").replace("\t", "").replace("·", "").replace(".", "").replace("_", "");
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                c = (char) (c + ('a' - 'A'));
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Channels in the local receiver card's group. The group is found by exact name and the first
     * match wins; with no such group, the count is 0.
     */
    public static int countLocalCardChannels() {
        final String localName = "本机接收卡";
        long localGroupId = 0L;
        if (!TextUtils.isEmpty(localName)) {
            // The category list is scanned under CategoryRules.lock, while the channel count runs
            // after the lock is released.
            synchronized (CategoryRules.lock) {
                for (int i = 0; i < CategoryRules.tvCategories.size(); i++) {
                    Category cat = (Category) CategoryRules.tvCategories.get(i);
                    if (cat != null && localName.equals(cat.name)) {
                        localGroupId = cat.categoryId;
                        break;
                    }
                }
            }
        }
        // A categoryId of 0 is treated the same as no match.
        if (localGroupId == 0) return 0;
        return CategoryRules.channelCountInGroup(localGroupId);
    }

    /**
     * Empty when scan is null or no receiver is present; otherwise types are added in this fixed
     * order.
     */
    public static ArrayList buildTypeList(StreamFlags scan) {
        ArrayList<DeliveryStandard> types = new ArrayList<DeliveryStandard>();
        if (scan == null || !scan.receiverPresent) return types;
        // Example: a scan with supportsT and supportsCB set gives [T, CB].
        if (scan.supportsT) {
            types.add(DeliveryStandard.T);
        }
        if (scan.supportsT2) {
            types.add(DeliveryStandard.T2);
        }
        if (scan.supportsCA) {
            types.add(DeliveryStandard.CA);
        }
        if (scan.supportsCB) {
            types.add(DeliveryStandard.CB);
        }
        if (scan.supportsCC) {
            types.add(DeliveryStandard.CC);
        }
        return types;
    }

    public static void applyChannelCardStyle(View card, TextView numView, TextView nameView, TextView epgView, TextView playingBadge, boolean focused, boolean playing) {
        // Picks one of four card backgrounds from focused and playing, each with a drawer-mode
        // variant, and then sets text colors to match. A null card does nothing, and every other
        // view may be null.
        if (card == null) return;
        Context ctx = card.getContext();
        boolean drawerMode = AppSession.isDrawerMode(ctx);
        if (focused && playing) {
            card.setBackgroundResource(drawerMode ? R.drawable.bg_ch_focused_playing_drawer : R.drawable.bg_ch_focused_playing);
        } else if (focused) {
            card.setBackgroundResource(drawerMode ? R.drawable.bg_ch_card_focused_drawer : R.drawable.bg_ch_card_focused);
        } else if (playing) {
            card.setBackgroundResource(drawerMode ? R.drawable.bg_ch_playing_drawer : R.drawable.bg_ch_playing);
        } else {
            card.setBackgroundResource(drawerMode ? R.drawable.bg_ch_card_drawer : R.drawable.bg_ch_card);
        }
        if (numView != null) {
            numView.setBackgroundResource(focused ? (drawerMode ? R.drawable.bg_ch_num_focused_drawer : R.drawable.bg_ch_num_focused) : (drawerMode ? R.drawable.bg_ch_num_drawer : R.drawable.bg_ch_num));
        }
        int textHi = AppSession.getColorCompat(ctx, R.color.text);
        int textLo = AppSession.getColorCompat(ctx, focused ? R.color.text : R.color.text_dim);
        // ARGB constant: alpha 0xCC (about 80%) over near-white, used for sub-text on a focused
        // drawer card.
        int textSubLo = focused ? 0xCCF5F5F7 : AppSession.getColorCompat(ctx, R.color.text_muted);
        if (nameView != null) {
            nameView.setTypeface(null, Typeface.BOLD);
            nameView.setTextColor(textHi);
        }
        // A focused number is pure white in drawer mode and the normal text color otherwise. An
        // unfocused one uses the dim color.
        if (numView != null) numView.setTextColor(focused ? (drawerMode ? 0xFFFFFFFF : textHi) : textLo);
        if (epgView != null) epgView.setTextColor(drawerMode ? textSubLo : AppSession.getColorCompat(ctx, R.color.text_dim));
        // The badge is styled only while playing. When not playing, its look is left as it was,
        // and bindPlayingBadge hides it.
        if (playingBadge != null && playing) {
            if (drawerMode) {
                if (focused) {
                    playingBadge.setBackgroundResource(R.drawable.bg_playing_badge_focus);
                    playingBadge.setTextColor(0xFFFFFFFF);
                } else {
                    playingBadge.setBackgroundResource(R.drawable.bg_playing_badge_drawer);
                    playingBadge.setTextColor(0xFFF87171);
                }
            } else {
                playingBadge.setBackgroundResource(R.drawable.bg_playing_badge);
                playingBadge.setTextColor(AppSession.getColorCompat(ctx, R.color.text));
            }
        }
        // Scale is reset to 1, so the card is drawn at its normal size whatever scaling was
        // applied to it before.
        card.setScaleX(1f);
        card.setScaleY(1f);
    }

    public static void layoutEmptyHomeViews(
            final Activity host,
            final TextView titleView,
            final TextView urlView,
            final TextView hintView,
            final View panel,
            final ImageView qrView,
            final TextView localBtn,
            final TextView urlBtn,
            final TextView settingsBtn,
            final TextView setHostBtn) {
        // Safe to call again. EmptyHomeLayoutTask repeats it with the same views, and each run
        // sets absolute sizes, so nothing accumulates.
        if (host == null) return;
        DimenUtil.applyImmersive(false);
        DimenUtil.resetDisplayScale();

        if (titleView != null) {
            DimenUtil.setPaddingDp(titleView, 20, 12, 20, 12);
            DimenUtil.setTextSp(titleView, 16);
        }
        if (urlView != null) {
            DimenUtil.setPaddingDp(urlView, 20, 10, 20, 0);
            DimenUtil.setTextSp(urlView, 13);
        }
        if (hintView != null) {
            DimenUtil.setPaddingDp(hintView, 20, 6, 20, 8);
            DimenUtil.setTextSp(hintView, 12);
        }

        // styleBtn skips buttons that are not VISIBLE, so the hidden set-host button keeps its
        // default layout.
        styleBtn(host, localBtn);
        styleBtn(host, urlBtn);
        styleBtn(host, settingsBtn);
        styleBtn(host, setHostBtn);

        // Without a panel only the texts and buttons are styled, and the panel width and QR size
        // are not computed.
        if (panel == null) return;
        DimenUtil.updateScreenSize(host);
        int sw = DimenUtil.screenWidth;
        DimenUtil.updateScreenSize(host);
        int sh = DimenUtil.screenHeight;

        // Panel width = min(420dp, max(300dp, screenWidth − 96dp)). At density 2 on a 1920 px
        // screen: max(600, 1728) = 1728, then min(840, 1728) = 840 px. On a 640 px screen:
        // max(600, 448) = 600, so the minimum width wins over the margins.
        int marginH = DimenUtil.dpToPx(host, 48);
        int maxW = DimenUtil.dpToPx(host, 420);
        int minW = DimenUtil.dpToPx(host, 300);
        int available = Math.max(minW, sw - marginH * 2);
        int panelW = Math.min(maxW, available);

        ViewGroup.LayoutParams plp = panel.getLayoutParams();
        plp.width = panelW;
        panel.setLayoutParams(plp);
        panel.setMinimumWidth(minW);
        DimenUtil.setPaddingDp(panel, 0, 0, 0, 16);

        if (qrView != null) {
            int pad = DimenUtil.dpToPx(host, 6);
            qrView.setPadding(pad, pad, pad, pad);
            DimenUtil.setMarginsDp(qrView, 0, 14, 0);
            int maxQr = DimenUtil.dpToPx(host, 160);
            int innerW = panelW - DimenUtil.dpToPx(host, 40);
            // QR side = the smaller of the panel's inner width and max(a quarter of the screen
            // height, 120dp), then clamped to [120dp, 160dp]. At density 2 with an 840 px panel on
            // a 1080 px tall screen: inner width 760, max(270, 240) = 270, min(760, 270) = 270,
            // and the clamp to [240, 320] keeps 270 px.
            int target = Math.min(innerW, Math.max(sh / 4, DimenUtil.dpToPx(host, 120)));
            target = Math.max(DimenUtil.dpToPx(host, 120), Math.min(maxQr, target));
            ViewGroup.LayoutParams qlp = qrView.getLayoutParams();
            qlp.width = target;
            qlp.height = target;
            qrView.setLayoutParams(qlp);
        }
    }

    public static void styleBtn(Activity host, TextView btn) {
        // Buttons that are null, GONE or INVISIBLE are left untouched.
        if (btn == null || btn.getVisibility() != View.VISIBLE) return;
        DimenUtil.setMarginsDp(btn, 20, 8, 20);
        ViewGroup.LayoutParams lp = btn.getLayoutParams();
        if (lp != null) {
            // Fixed 36dp height through scaleDp. Both minimum heights are zeroed so the theme's
            // minimum cannot make the button taller than that.
            lp.height = DimenUtil.scaleDp(host, 36);
            btn.setLayoutParams(lp);
        }
        btn.setMinHeight(0);
        btn.setMinimumHeight(0);
        btn.setSingleLine(true);
        btn.setMaxLines(1);
        DimenUtil.setPaddingDp(btn, 12, 0, 12, 0);
        DimenUtil.setTextSp(btn, 13);
        btn.setIncludeFontPadding(false);
        btn.setGravity(Gravity.CENTER);
    }

    public static boolean writeStreamToFile(InputStream in, File outFile) {
        // Both streams are closed in every case, including the input passed in by the caller. os
        // is set to null after its close so the finally block does not close it again.
        boolean ok = false;
        OutputStream os = null;
        try {
            os = new FileOutputStream(outFile);
            copyStream(in, os);
            os.close();
            os = null;
            // Success also requires a non-empty result, so an input with no bytes returns false. A
            // failed write may leave a partial file behind.
            ok = outFile.isFile() && outFile.length() > 0;
        } catch (Throwable e) {
            ok = false;
        } finally {
            closeQuietly(in);
            closeQuietly(os);
        }
        return ok;
    }

    /** Joins the downloaded parts in order into outFile; each part must have its declared size. */
    public static boolean assembleFiles(File partsDir, ArrayList parts, long totalSize, File outFile) {
        // The output is first sized to totalSize, and the parts are then written one after another
        // from offset 0 in list order. Example: parts of 100 and 50 bytes fill bytes 0–99 and then
        // 100–149.
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(outFile, "rw");
            raf.setLength(totalSize);
            byte[] buf = new byte[32768];
            for (int i = 0; i < parts.size(); i++) {
                ChunkInfo ch = (ChunkInfo) parts.get(i);
                // A part name with a path separator, ".", ".." or NUL stops the join, so reads
                // stay inside partsDir.
                if (!isPlainFileName(ch.name)) return false;
                File part = new File(partsDir, ch.name);
                FileInputStream fis = new FileInputStream(part);
                try {
                    int nread;
                    int got = 0;
                    while ((nread = fis.read(buf)) > 0) {
                        raf.write(buf, 0, nread);
                        got += nread;
                    }
                    // A part whose byte count differs from its declared size fails the whole join,
                    // and the output is left as written so far.
                    if (got != ch.size) return false;
                } finally {
                    closeQuietly(fis);
                }
            }
            // The data is synced to storage before success is reported. The file is closed in the
            // finally block whatever happens.
            raf.getFD().sync();
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            closeQuietly(raf);
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB blocks until read returns −1. Neither stream is flushed or closed here,
        // so the caller owns both.
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
    }

    public static boolean saveBytes(File outFile, byte[] data) {
        // A null array fails at once. An empty array fails inside writeStreamToFile (a zero-length
        // result), and the target is left untouched.
        if (data == null) return false;
        return saveStreamAtomically(new ByteArrayInputStream(data), outFile);
    }

    /** Writes to a ".tmp" sibling first, then renames it over the target. */
    public static boolean saveStreamAtomically(InputStream in, File outFile) {
        // Missing parent folders are created first. A failed mkdirs is not checked here, and the
        // write then fails on its own.
        File parent = outFile.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        File tmp = new File(outFile.getPath() + ".tmp");
        // When the first rename fails, the target is deleted and the rename is tried once more.
        // Either successful rename returns true.
        if (writeStreamToFile(in, tmp) && (tmp.renameTo(outFile) || outFile.delete() && tmp.renameTo(outFile))) {
            return true;
        }
        // On failure the temporary file is removed.
        tmp.delete();
        return false;
    }

    public static int importPlaylistBytes(byte[] data, boolean replace) {
        // Accepts 4 bytes up to 8 MiB (8 × 1024 × 1024 = 8,388,608). It returns 1 once the
        // channels are merged and 0 when the size is out of range or nothing parsed.
        if (data.length < 4) return 0;
        if (data.length > 8 * 1024 * 1024) return 0;
        ListActionHandler parsed = PlaylistLoader.parsePlaylist(StreamUrls.decodeBytes(data));
        // The parsed channel list is read from host, and items and host both go to mergeChannels.
        List chs = (List) parsed.host;
        if (chs.isEmpty()) return 0;

        // With replace, the stored TV lists are first saved empty, so the merge starts from
        // nothing instead of adding to old entries.
        if (replace) {
            CategoryRules.saveTv(new ArrayList(), new ArrayList(), null);
        }
        CategoryRules.mergeChannels((List) parsed.items, chs);

        // The work stamp is reset and the channel sync rebuilt only while the application instance
        // exists. The reload is posted in either case.
        App app = App.instance;
        if (app != null) {
            UiSettings.saveTvWorkStamp(app, "");
            ChannelSync.rebuildFromCache(app);
        }
        PlaylistLoader.postReloadChannels();
        return 1;
    }

    public static String hashChildLockPin(String pin) {
        try {
            // SHA-256 over the UTF-8 bytes of a fixed prefix, a '|' and the PIN, hex encoded. The
            // same PIN always gives the same hash, so a PIN is checked by comparing hashes. Any
            // failure returns "".
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(("cjzb-childlock-v1|" + pin).getBytes(CharsetHolder.UTF_8));
            return FileHashes.toHex(digest);
        } catch (Throwable t) { return ""; }
    }

    public static boolean isEmptyHomeShowing() {
        // The static field is read once, so the null check and isShowing see the same dialog.
        Dialog dlg = emptyHomeDialog;
        return dlg != null && dlg.isShowing();
    }

    public static void dismissEmptyHomeDialog() {
        // A dismiss error is ignored and the slot is cleared anyway. Dismissing runs the dismiss
        // listener set in showEmptyHomeDialog, which gets back the saved orientation.
        if (emptyHomeDialog != null) {
            try { emptyHomeDialog.dismiss(); } catch (Throwable ignored) {}
            emptyHomeDialog = null;
        }
    }

    public static boolean isSettingsShowing() {
        Dialog dlg = settingsDialog;
        return dlg != null && dlg.isShowing();
    }

    public static void refreshSettingsDialog() {
        // Only the track rows are refreshed, and only while the dialog is on screen and its
        // controller is set.
        if (settingsDialog != null && settingsDialog.isShowing()) {
            if (settingsController != null) {
                settingsController.refreshTrackRows();
            }
        }
    }

    public static void dismissSettingsDialog() {
        if (settingsDialog != null) {
            try { if (settingsDialog.isShowing()) settingsDialog.dismiss(); } catch (Throwable ignored) {}
        }
        // Both slots are cleared even when the dialog was already off screen or its dismiss threw.
        settingsDialog = null;
        settingsController = null;
    }

    public static boolean isChildLockActive() {
        // True while elapsedRealtime is at or before the deadline. Example: a PIN set at 1,000,000
        // gives 2,800,000; the window is still open at 2,800,000 and closed at 2,800,001, which
        // also resets the field to 0. elapsedRealtime keeps counting through sleep and ignores
        // wall-clock changes.
        long until = lockUntilMillis;
        if (until <= 0L) return false;
        long now = SystemClock.elapsedRealtime();
        if (now > until) {
            lockUntilMillis = 0L;
            return false;
        }
        return true;
    }

    public static String buildPlaylistSignature() {
        // Maps each category id to its name and then writes one line per channel: category name,
        // tab, channel name, tab, its URLs joined, newline. The MD5 of that text is the signature.
        // Channel order matters, so the same channels in another order give another signature.
        HashMap nameById = new HashMap();
        ArrayList cats = CategoryRules.getCategories();
        for (int i = 0; i < cats.size(); i++) {
            nameById.put(((Category) cats.get(i)).categoryId,
                    ((Category) cats.get(i)).name);
        }
        StringBuilder sb = new StringBuilder();
        ArrayList chs = CategoryRules.getChannels();
        for (int i = 0; i < chs.size(); i++) {
            Channel c = (Channel) chs.get(i);
            // The channel's categoryBits is boxed as a Long for the lookup. A channel with no
            // matching category appends the text "null".
            String cat = (String) nameById.get(Long.valueOf(c.categoryBits));
            sb.append(cat).append('\t').append(c.channelName).append('\t');
            sb.append(StreamUrls.joinLines(c.urls)).append('\n');
        }
        return FileHashes.md5Of(sb.toString());
    }

    /** Parses the part list; returns null if any part lacks a plain file name, a size, a valid MD5 or a URL. */
    public static ArrayList parseChunkList(JSONArray array, String baseUrl, String backupBaseUrl) {
        // A null array gives an empty list. A present but invalid part gives null, so callers can
        // tell "nothing listed" from "bad list".
        ArrayList list = new ArrayList<>();
        if (array == null) return list;
        String base = baseUrl == null ? "" : baseUrl.trim();
        // Both bases get a trailing '/', so a part name can be appended directly.
        if (base.length() != 0 && !base.endsWith("/")) {
            base = base.concat("/");
        }
        String backupBase = backupBaseUrl == null ? "" : backupBaseUrl.trim();
        if (backupBase.length() != 0 && !backupBase.endsWith("/")) {
            backupBase = backupBase.concat("/");
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;
            ChunkInfo chunk = new ChunkInfo();
            chunk.name = obj.optString("name");
            if (TextUtils.isEmpty(chunk.name)) {
                // A missing name becomes "part-" plus the four-digit "i" field, or the array
                // position when "i" is absent. Example: i = 7 gives "part-0007.png".
                chunk.name = String.format(Locale.US, "part-%04d.png", Integer.valueOf(obj.optInt("i", i)));
            }
            chunk.size = obj.optLong("size");
            // The MD5 is trimmed and lowercased before validation, so an upper-case hex value from
            // the server is accepted.
            chunk.md5 = obj.optString("md5", "").trim().toLowerCase(Locale.US);
            chunk.url = obj.optString("url");
            chunk.backupUrl = obj.optString("url_backup");
            // An explicit url or url_backup wins. Otherwise base plus name is used. A missing
            // backup is allowed, but a missing main URL fails the list.
            if (TextUtils.isEmpty(chunk.url) && !TextUtils.isEmpty(base)) {
                chunk.url = base + chunk.name;
            }
            if (TextUtils.isEmpty(chunk.backupUrl) && !TextUtils.isEmpty(backupBase)) {
                chunk.backupUrl = backupBase + chunk.name;
            }
            if (!isPlainFileName(chunk.name) || chunk.size <= 0L || !FileHashes.isValidMd5(chunk.md5)
                    || TextUtils.isEmpty(chunk.url)) {
                return null;
            }
            list.add(chunk);
        }
        return list;
    }

    private static boolean isPlainFileName(String name) {
        // Rejects empty names, "." and "..", and any name containing a slash, a backslash or NUL,
        // so new File(dir, name) always points directly inside dir.
        if (name == null || name.length() == 0) return false;
        if (name.equals(".") || name.equals("..")) return false;
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    /** Quality levels to try, from the given one down to 0. */
    public static int[] qualityFallbacks(int quality) {
        // Thresholds, not exact values: 35 gives {30, 20, 0}, 40 or more gives the full list, and
        // anything below 20, negatives included, gives {0}.
        if (quality >= 40) return new int[]{40, 30, 20, 0};
        if (quality >= 30) return new int[]{30, 20, 0};
        if (quality >= 20) return new int[]{20, 0};
        return new int[]{0};
    }

    public static byte[] readFileLimited(File file, long maxSize) {
        // Returns null for a missing file, an empty file, a file larger than maxSize, a read
        // error, or when no byte could be read.
        if (file == null || !file.isFile()) return null;
        long length = file.length();
        if (length <= 0L || length > maxSize) return null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int len = (int) length;
            byte[] buf = new byte[len];
            int off;
            int n;
            // Reads until the buffer is full or the stream ends. If the file shrank after length()
            // was read, a shorter copy is returned; for example, a length of 10 with 6 bytes read
            // gives a 6-byte array.
            for (off = 0; off < len; off += n) {
                n = in.read(buf, off, len - off);
                if (n < 0) break;
            }
            if (off <= 0) return null;
            if (off == len) return buf;
            byte[] out = new byte[off];
            System.arraycopy(buf, 0, out, 0, off);
            return out;
        } catch (Throwable e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static void showToast(Activity host, String text) {
        // Ignored when the host is finishing or the text is null. Errors from the toast are
        // swallowed.
        if (host == null || host.isFinishing() || text == null) return;
        try {
            Toast.makeText(host, text, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
    }

    /** Downloads and imports the custom IPTV list (CN region only) when its MD5 is new and matches. */
    public static void applyCustomIptvList(UpdateInfo info) {
        // Runs the whole download and import on the calling thread, since it waits on Http.get.
        if (info == null) return;
        Context ctx = App.instance;
        if (ctx == null) return;
        String url = info.customListUrl == null ? "" : info.customListUrl.trim();
        String md5 = info.customListMd5 == null ? "" : info.customListMd5.trim().toLowerCase(Locale.US);
        // Needs a URL and an MD5 of exactly 32 characters, the length of an MD5 hex string.
        if (url.isEmpty() || md5.length() != 32) return;
        ArrayList regions = info.regions;
        // Only a region entry equal to "cn", "china" or the Chinese country name leads to the
        // download, and the first such entry ends the method inside the loop. Without one,
        // including a null list, the regions go to RegionFilter.apply.
        if (regions != null && !regions.isEmpty()) {
            for (int i = 0; i < regions.size(); i++) {
                String region = (String) regions.get(i);
                if (TextUtils.isEmpty(region)) continue;
                String key = region.trim().toLowerCase(Locale.US);
                if (!"cn".equals(key) && !"china".equals(key) && !"中国".equals(region.trim())) continue;
                try {
                    GeoLocator.ensureLoaded();
                    GeoLocator.resolveArea();
                } catch (Throwable ignored) {}
                // When the resolved region type is not 1, geo resolution is started and nothing is
                // imported.
                if (GeoLocator.getRegionType() != 1) {
                    GeoLocator.resolveGeo();
                    return;
                }
                // An MD5 that was already imported stops here, so the same list is never
                // downloaded twice.
                if (md5.equals(ctx.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
                        .getString("iptv_custom_md5", "").trim().toLowerCase())) {
                    return;
                }
                // When channels exist, the import goes on only if the stored signature equals the
                // current playlist's signature, which is the list the last custom import left. A
                // missing stored signature, or a list changed since then, stops the import. With
                // no channels at all it always goes on.
                boolean hasChannels = CategoryRules.channelCount() > 0;
                if (hasChannels && (TextUtils.isEmpty(ctx.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
                        .getString("iptv_custom_sig", ""))
                        || !ctx.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE)
                        .getString("iptv_custom_sig", "").equals(buildPlaylistSignature()))) {
                    CategoryRules.channelCount();
                    return;
                }
                HttpResponse resp;
                try {
                    // A failed request, or one that throws, ends the method without any change.
                    resp = Http.get(url);
                    if (!resp.isSuccessful()) return;
                } catch (Throwable e) {
                    return;
                }
                byte[] body = resp.body;
                if (body != null) {
                    try {
                        if (body.length != 0) {
                            // The MD5 of the downloaded bytes must match, ignoring case, before
                            // anything is unpacked or imported.
                            String digest = FileHashes.md5Hex(body);
                            if (digest != null && md5.equalsIgnoreCase(digest)) {
                                if (body.length != 0) {
                                    // When unpack gives no payload or empty data, body stays the
                                    // raw download.
                                    PackPayload payload = IoTools.unpack(body);
                                    if (payload != null) {
                                        byte[] inner = payload.data;
                                        if (inner != null && inner.length > 0) {
                                            // Plain payload: the unpacked data replaces body
                                            // unless its first non-whitespace byte is '{' or '['.
                                            // Example: "  #EXTM3U…" is used, "{…}" keeps the raw
                                            // body. Data made only of whitespace is used too.
                                            if (!payload.encrypted) {
                                                // Use the unpacked data unless it looks like JSON
                                                int pos;
                                                for (pos = 0; pos < inner.length; pos++) {
                                                    byte ch = inner[pos];
                                                    if (ch != ' ' && ch != '\n' && ch != '\r' && ch != '\t') break;
                                                }
                                                if (pos < inner.length) {
                                                    byte ch = inner[pos];
                                                    if (ch != '{' && ch != '[') body = inner;
                                                } else {
                                                    body = inner;
                                                }
                                            } else {
                                                // Encrypted payload: the decrypted bytes replace
                                                // body. A null or empty result clears body, so
                                                // nothing is imported.
                                                body = PluginHost.decrypt(inner);
                                                if (body == null || body.length <= 0) body = null;
                                            }
                                        }
                                    }
                                } else {
                                    body = null;
                                }
                                // Bodies shorter than 4 bytes are skipped. hasChannels is passed
                                // as replace, so a list that already has channels is replaced and
                                // an empty one is simply merged into.
                                if (body != null && body.length >= 4) {
                                    if (importPlaylistBytes(body, hasChannels) != 1) return;
                                    // The MD5 and the new signature are saved only after a
                                    // successful import. The next call with the same MD5 returns
                                    // early, and later edits to the list change the signature
                                    // check above.
                                    ctx.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE).edit()
                                            .putString("iptv_custom_md5", md5.trim().toLowerCase()).apply();
                                    String sig = buildPlaylistSignature();
                                    ctx.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE).edit()
                                            .putString("iptv_custom_sig", sig != null ? sig : "").apply();
                                    // The playlist cache is cleared and a channel refresh
                                    // scheduled, so the lists on screen pick up the import.
                                    PlaylistLoader.clearCache();
                                    CategoryRules.channelCount();
                                    ChannelLoader.scheduleRefresh();
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                }
                return;
            }
        }
        RegionFilter.apply(regions);
    }

    /** Clears the files in dir when its ".ver" marker differs from version. */
    public static void resetDirForVersion(File dir, String version) {
        // Reads at most 128 of the marker's contents. When they equal the version, nothing
        // changes.
        File marker = new File(dir, ".ver");
        if (version.equals(IoTools.readSmallText(marker, 128))) return;
        // Deletes only plain files, the old marker included. Sub-folders and their contents stay.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) f.delete();
            }
        }
        // The new marker is written through the temporary-file path of saveBytes, so it is saved
        // only after the cleanup has run.
        saveBytes(marker, version.getBytes());
    }

    public static void bindCatchupBadge(TextView view, boolean available) {
        // The text and the plain style are applied only when catch-up is available. Otherwise the
        // view is only hidden and keeps whatever it showed before.
        if (view == null) return;
        if (available) {
            view.setText(Localizer.getString("catchup.can", "Catch-up", "可回看"));
            view.setBackground(null);
            // ARGB white with alpha 0xB3, about 70% opaque.
            view.setTextColor(0xB3FFFFFF);
            view.setPadding(0, 0, 0, 0);
        }
        view.setVisibility(available ? View.VISIBLE : View.GONE);
    }

    public static void bindChannelLogo(ImageView view, String url, int sizeDp) {
        // Logos show only in drawer mode. Otherwise the view is cleared, hidden and given an empty
        // tag, so a load already under way for it no longer matches.
        if (view == null) return;
        if (!AppSession.isDrawerMode(view.getContext())) {
            view.setTag("");
            view.setImageDrawable(null);
            view.setVisibility(View.GONE);
            return;
        }
        loadLogo(view, url, sizeDp, 0);
    }

    public static void loadLogo(ImageView view, String url, int sizeDp, int topDp) {
        // Sizes the view and then shows the logo from the memory cache, or starts a background
        // load. A missing or empty URL hides the view.
        if (view == null) return;
        Context ctx = view.getContext();
        int sizePx = DimenUtil.dpToPx(ctx, sizeDp);
        // A sizeDp of 0 or less leaves the layout params alone. Otherwise the view is made square
        // with a 0 left margin and a scaled top margin, and setLayoutParams runs only when
        // something changed, so no needless relayout is requested.
        if (sizeDp > 0) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                boolean changed = lp.width != sizePx || lp.height != sizePx;
                lp.width = sizePx;
                lp.height = sizePx;
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    int left = DimenUtil.dpToPx(ctx, 0);
                    int top = DimenUtil.scaleDp(ctx, topDp);
                    changed |= mlp.leftMargin != left || mlp.topMargin != top;
                    mlp.leftMargin = left;
                    mlp.topMargin = top;
                }
                if (changed) view.setLayoutParams(lp);
            }
        }
        if (TextUtils.isEmpty(url)) {
            view.setTag("");
            view.setImageDrawable(null);
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(url)) {
            String resolved = resolveUrl(url);
            // Decode limit = max(2 × size in px, 256). Example at density 2: 40dp is 80 px, 160
            // becomes 256; 200dp is 400 px and gives 800. A size of 0 px still gives 256 through
            // max(1, …).
            int maxPx = Math.max(Math.max(1, sizePx) * 2, 256);
            // The tag lets the async load check that the view still wants this image
            String key = resolved + "#" + maxPx;
            view.setTag(key);
            // A cache hit is drawn at once, fit to center. On a miss the old image is cleared and
            // the decode runs on the cache's executor with the application context. The view is
            // held through a WeakReference, so a queued task does not keep it alive.
            Bitmap bitmap = (Bitmap) BitmapCache.cache.get(key);
            if (bitmap != null) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setImageBitmap(bitmap);
            } else {
                view.setImageDrawable(null);
                Context appCtx = view.getContext().getApplicationContext();
                WeakReference<ImageView> ref = new WeakReference<>(view);
                BitmapCache.executor.execute(new BackgroundTask(appCtx, resolved, maxPx, key, ref));
            }
        }
    }

    public static void bindPlayingBadge(TextView view, boolean playing) {
        // Drawer mode uses the short "LIVE" wording and the list uses "Playing". When not playing,
        // the badge is only hidden and its text is kept.
        if (view == null) return;
        if (playing) {
            view.setVisibility(View.VISIBLE);
            String en;
            String zh;
            if (AppSession.isDrawerMode(view.getContext())) {
                en = "LIVE";
                zh = "在播";
            } else {
                en = "Playing";
                zh = "播放中";
            }
            view.setText(Localizer.getString("channelList.playingBadge", en, zh));
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        // Null does nothing, and errors while closing are swallowed, so it can be called from
        // finally blocks on half-opened streams.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable ignored) {}
    }

    public static boolean copyFile(File src, File dst) {
        // dst is written directly, not through a temporary file. A missing src throws in the
        // FileInputStream constructor and gives false. Otherwise writeStreamToFile closes the
        // input.
        try {
            return writeStreamToFile(new FileInputStream(src), dst);
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean deleteRecursive(File file) {
        // Depth first: children are deleted before their folder. Only the final delete decides the
        // result, so a failed child leaves a non-empty folder and returns false. A path that does
        // not exist also returns false.
        if (file == null || !file.exists()) return false;
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteRecursive(children[i]);
            }
        }
        return file.delete();
    }

    /** Quality level from a channel name: 40 = 8K, 30 = 4K, 20 = HD, 0 = unknown. */
    public static int detectQuality(String name) {
        // Checks from the highest level down, on the lowercased name. Examples: "CCTV-5 HD" ends
        // with "hd" and gives 20, "UHD Film" gives 30, and "HDR Movies" gives 0 because the letter
        // after "hd" fails the standalone test.
        if (name == null || name.length() == 0) return 0;
        String s = name.toLowerCase(Locale.US);
        if (s.contains("8k")) return 40;
        if (s.contains("4k") || s.contains("uhd") || s.contains("超高清")) return 30;
        if (s.contains("超清") || s.contains("高清") || s.contains("全高清")
                || s.contains("fhd") || s.contains("(hd)") || s.contains("（hd）")
                || s.endsWith("hd") || s.contains("hd频道") || s.contains("hd台")) {
            return 20;
        }
        // Only the first "hd" in the name is tested. "hd movies" gives 20, while "shdx" gives 0
        // because letters sit on both sides.
        int idx = s.indexOf("hd");
        if (idx >= 0) {
            // "hd" must stand alone, not inside a word and not as "hdr"
            boolean leftOk = true;
            if (idx != 0) {
                char c = s.charAt(idx - 1);
                if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9') leftOk = false;
            }
            boolean rightOk = true;
            int after = idx + 2;
            if (after < s.length()) {
                char c = s.charAt(after);
                if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9') rightOk = false;
            }
            // idx + 3 past the end means there is no room for "hdr".
            if (leftOk && rightOk && (idx + 3 > s.length() || !s.startsWith("hdr", idx))) {
                return 20;
            }
        }
        return 0;
    }

    public static boolean isValidPin(String pin) {
        // Exactly four ASCII digits: "0123" passes, while "12a4", "123" and full-width digits
        // fail.
        if (pin == null || pin.length() != 4) return false;
        for (int i = 0; i < 4; i++) {
            char c = pin.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    public static boolean isHiddenCategory(long categoryId) {
        // While the window is open nothing is hidden. The ids 0, −1 and −97 are never reported as
        // locked, and any other id is checked in CategoryRules.
        if (isChildLockActive()) return false;
        if (categoryId != 0L && categoryId != -1L && categoryId != -97L) {
            return CategoryRules.isCategoryLocked(categoryId);
        }
        return false;
    }

    /** Splits a channel name into its quality level, a quality-tagged key and the bare name. */
    public static ChannelNameKey parseChannelKey(String name) {
        // Quality is read from the whole normalized name, bracketed parts included, so "Movie
        // (HD)" still gives 20 even though the stripped base "movie" would give 0. The base is
        // then scanned again only when that first pass found nothing.
        int quality = detectQuality(normalizeName(name));
        String base = stripBrackets(name);
        // A name that is empty after stripping gives (0, "", ""), even when a quality was found.
        if (base.length() == 0) {
            return new ChannelNameKey(0, "", "");
        }
        if (quality == 0) {
            quality = detectQuality(base);
        }
        // Example: "CCTV-1 高清" gives base "cctv-1高清", and removing the quality words leaves
        // "cctv-1".
        String cleaned = base.replace("超高清", "").replace("全高清", "").replace("超清", "")
                .replace("高清", "").replace("8k", "").replace("8K", "").replace("4k", "").replace("4K", "")
                .replace("uhd", "").replace("fhd", "");
        // A trailing "hd" is cut first, then the bracketed and suffixed forms. The listed words
        // for channel and radio station and every '-' are removed, so "cctv-1" becomes bare
        // "cctv1".
        String bare = (cleaned.endsWith("hd") ? cleaned.substring(0, cleaned.length() - 2) : cleaned).replace("(hd)", "")
                .replace("（hd）", "").replace("hd频道", "频道").replace("hd台", "台")
                .replace("频道", "").replace("电台", "").replace("-", "");
        String keyed;
        // The key is the bare name plus a fixed suffix for the level, so the example above gives
        // (20, "cctv1hd", "cctv1"). A name with no quality keeps its bare name as the key.
        if (quality == 40) {
            keyed = bare + "8k";
        } else if (quality == 30) {
            keyed = bare + "4k";
        } else if (quality == 20) {
            keyed = bare + "hd";
        } else {
            keyed = bare;
        }
        return new ChannelNameKey(quality, keyed, bare);
    }

    /**
     * Makes a server-relative URL absolute against the configured server: "" stays "", URLs with a
     * scheme (and file: / content:) are returned as they are, "//host/x" gets https:, and a path
     * is appended to the config server ("https://" unless it was given as http). Without a
     * configured server the input is returned unchanged.
     */
    public static String resolveUrl(String url) {
        if (url == null) return "";
        String u = url.trim();
        if (u.isEmpty()) return "";
        // Scheme check first, so "file:" and "content:" URIs are never sent to the server.
        if (u.contains("://") || u.startsWith("file:") || u.startsWith("content:")) return u;
        if (u.startsWith("//")) return "https:" + u;
        // appContext is preferred, and the application instance is the fallback.
        Context ctx = appContext != null ? appContext : App.instance;
        if (ctx == null) return u;
        String base = UiSettings.getConfigUrl(ctx);
        if (TextUtils.isEmpty(base)) return u;
        // Trailing slashes on the base and leading slashes on the path are trimmed in the next
        // lines, so exactly one '/' joins them whatever the input had.
        if (!base.startsWith("http://") && !base.startsWith("https://")) base = "https://" + base;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        while (u.startsWith("/")) u = u.substring(1);
        return base + "/" + u;
    }

    /** Whole asset as UTF-8 text; null when it is missing or unreadable. */
    public static String readAssetText(Context context, String name) {
        // Reads the whole asset into memory. A null context or empty name, a missing asset and
        // read errors all give null, and the stream is closed in every case.
        if (context == null || TextUtils.isEmpty(name)) return null;
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copyStream(in, out);
            return new String(out.toByteArray(), CharsetHolder.UTF_8);
        } catch (Throwable e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Records the SHA-256 digest handed over for a crash report key (prefs "ms_crash"), so the
     * same report is known as handled.
     */
    public static void saveCrashDigest(Context context, String key, String sha256) {
        // Requires a non-empty key and a 64-character digest, the length of SHA-256 hex. Only the
        // length is checked, and the value is stored lowercase.
        if (context == null || TextUtils.isEmpty(key) || sha256 == null || sha256.length() != 64) return;
        context.getSharedPreferences("ms_crash", Context.MODE_PRIVATE).edit()
                .putString(key, sha256.toLowerCase(Locale.US)).apply();
    }

    /** Local playlist browser starting at the shared storage root. */
    public static void browseLocalPlaylists(Activity host, ImportCallback callback) {
        // Starts at "/storage" when shared storage is missing or unreadable.
        File root = Environment.getExternalStorageDirectory();
        if (root == null || !root.canRead()) root = new File("/storage");
        browseLocalPlaylists(host, root, callback);
    }

    /**
     * Lists one folder: its parent first, then sub-folders, then txt / m3u / m3u8 files (hidden
     * entries skipped, names sorted). Picking a folder opens it, picking a file asks to import it.
     */
    public static void browseLocalPlaylists(Activity host, File dir, ImportCallback callback) {
        if (host == null || host.isFinishing() || dir == null) return;
        // listFiles gives null for an unreadable folder, and a toast is shown instead of a dialog.
        File[] children = dir.listFiles();
        if (children == null) {
            showToast(host, Localizer.getString("localimport.noAccess", "Cannot read this folder", "无法读取此文件夹"));
            return;
        }
        ArrayList<File> dirs = new ArrayList<File>();
        ArrayList<File> lists = new ArrayList<File>();
        for (File f : children) {
            String name = f.getName();
            // Names starting with '.' are skipped. Files are kept only for the txt, m3u and m3u8
            // extensions, compared in lower case.
            if (name.startsWith(".")) continue;
            if (f.isDirectory()) {
                dirs.add(f);
            } else {
                String lower = name.toLowerCase(Locale.US);
                if (lower.endsWith(".txt") || lower.endsWith(".m3u") || lower.endsWith(".m3u8")) lists.add(f);
            }
        }
        Comparator<File> byName = new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
        Collections.sort(dirs, byName);
        Collections.sort(lists, byName);
        ArrayList<File> entries = new ArrayList<File>();
        ArrayList<String> labels = new ArrayList<String>();
        // The parent entry is added only when readable, so the top of a readable tree has no "Up"
        // row.
        File parent = dir.getParentFile();
        if (parent != null && parent.canRead()) {
            entries.add(parent);
            labels.add(".. (" + Localizer.getString("localimport.up", "Up", "上一级") + ")");
        }
        for (File f : dirs) {
            entries.add(f);
            labels.add(f.getName() + "/");
        }
        for (File f : lists) {
            entries.add(f);
            labels.add(f.getName() + "  (" + MainHandler.formatBytes(f.length()) + ")");
        }
        // entries and labels are filled in step, so index i of the dialog's choices picks
        // entries.get(i) in ListActionHandler. A folder with nothing to list shows a toast.
        if (entries.isEmpty()) {
            showToast(host, Localizer.getString("localimport.empty", "No lists (txt / M3U) here", "此处没有频道列表（txt / M3U）"));
            return;
        }
        DialogManager.showChoiceDialog(host, dir.getAbsolutePath(), labels.toArray(new CharSequence[0]), -1, false,
                new ListActionHandler(entries, host, callback));
    }

    /**
     * After a lock change: on the player, lists are rebuilt and a channel that is now hidden is
     * left; then next runs.
     */
    public static void applyChildLockAndRun(Activity host, Callback next) {
        // The player rebuilds its lists only when it is not finishing. next runs in every case,
        // also for other hosts.
        if (host instanceof PlayerActivity && !host.isFinishing()) {
            ((PlayerActivity) host).applyChildLock();
        }
        if (next != null) next.perform();
    }

    /**
     * Child-lock entry: without a PIN it asks for a new one; while locked it asks for the PIN and
     * opens the menu once it matches; while unlocked it shows the menu (hidden channels, locked
     * categories, lock now, change PIN, clear).
     */
    public static void showChildLockMenu(Activity host, Callback listener) {
        if (host == null || host.isFinishing()) return;
        // appContext is preferred, and the host's application context is the fallback.
        Context ctx = appContext != null ? appContext : host.getApplicationContext();
        String saved = ctx.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE).getString(PREF_CHILD_LOCK_PIN, "");
        if (TextUtils.isEmpty(saved)) {
            showSetPinDialog(host, listener);
            return;
        }
        // With the window closed, a PIN prompt comes first. Its action wraps a second
        // ChildLockAction that carries the listener.
        if (!isChildLockActive()) {
            DialogManager.showInputDialog(host,
                    Localizer.getString("childLock.title", "Child lock", "童锁"),
                    Localizer.getString("childLock.enterPin", "Enter PIN", "请输入密码"),
                    "****", "",
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                    Localizer.getString("common.ok", "OK", "确定"),
                    new ChildLockAction(host, new ChildLockAction(host, listener, 0), 0),
                    Localizer.getString("common.cancel", "Cancel", "取消"));
            return;
        }
        // The order of these five items is what ChildLockAction receives as the choice index.
        CharSequence[] items = new CharSequence[]{
                Localizer.getString("childLock.hideTitle", "Hidden channels", "隐藏频道"),
                Localizer.getString("childLock.catTitle", "Locked categories", "加密分类"),
                Localizer.getString("childLock.lockNow", "Lock now", "立即上锁"),
                Localizer.getString("childLock.changePin", "Change PIN", "修改密码"),
                Localizer.getString("childLock.clear", "Clear child lock", "清除童锁")};
        DialogManager.showChoiceDialog(host, Localizer.getString("childLock.title", "Child lock", "童锁"),
                items, -1, false, new ChildLockAction(host, listener, 0));
    }

    /** Asks for a new 4-digit PIN; a second dialog confirms it before it is saved. */
    public static void showSetPinDialog(Activity host, Callback listener) {
        // ChildLockAction mode 2 handles the entered PIN. Nothing is shown for a finishing host.
        if (host == null || host.isFinishing()) return;
        DialogManager.showInputDialog(host,
                Localizer.getString("childLock.setPin", "Set PIN", "设置密码"),
                Localizer.getString("childLock.pinHint", "4 digits", "4 位数字"),
                "****", "",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                Localizer.getString("common.ok", "OK", "确定"),
                new ChildLockAction(host, listener, 2),
                Localizer.getString("common.cancel", "Cancel", "取消"));
    }

    /**
     * True when the device has a hardware AVS (AVS+ / AVS2 / AVS3) video decoder; the codec list
     * is scanned once and the answer kept.
     */
    public static synchronized boolean detectHardwareAvsDecoder() {
        // Synchronized with a cached answer, so the codec list is scanned once. A failed scan
        // caches false as well.
        if (hardwareAvsDecoder != null) return hardwareAvsDecoder;
        boolean found = false;
        try {
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo info : infos) {
                // Encoders and the platform software codecs named by the google and android
                // prefixes are skipped. On API 29 and above, codecs not reported as hardware
                // accelerated are skipped too. Below 29 the name prefix is the only filter.
                if (info.isEncoder()) continue;
                String name = info.getName().toLowerCase(Locale.US);
                if (name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.startsWith("c2.google.")) continue;
                if (Build.VERSION.SDK_INT >= 29 && !info.isHardwareAccelerated()) continue;
                for (String type : info.getSupportedTypes()) {
                    // Any supported MIME type containing "avs", in any case, counts, and the scan
                    // stops at the first match.
                    if (type != null && type.toLowerCase(Locale.US).contains("avs")) {
                        found = true;
                        break;
                    }
                }
                if (found) break;
            }
        } catch (Throwable ignored) {
        }
        hardwareAvsDecoder = found;
        return found;
    }

}
