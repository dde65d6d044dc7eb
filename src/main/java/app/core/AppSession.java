/*
 * Keeps the login state as a static in-memory auth JSON, stored in the "ms_sess" preferences as
 * Base64 AES/CBC ciphertext keyed from android_id and the package name. initSession must run
 * before the preference and cipher helpers, because it sets appContext, which they all
 * dereference. It also clears storage after 30 days without activity, restores the saved reply and
 * starts a 4-hour refresh schedule. parseAuthResponse is the single path that accepts a server
 * reply, and refreshAuth builds on it and logs out on an unauthorized answer. Channel gates
 * compare a channel level with either the device play level or the VIP level re-read from
 * authToken.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;

import app.plugin.CharsetHolder;
import app.settings.DialogManager;
import app.settings.Task;
import app.tasks.ChannelPasswordCache;
import app.tasks.GeoSnapshot;
import app.tasks.ListActionHandler;
import app.util.AppHelper;
import com.galnotor.live.App;
import com.galnotor.live.UiSettings;
import com.galnotor.live.pcdn.Pcdn;
import com.galnotor.live.ui.PlayerActivity;
import com.galnotor.live.ui.SettingsActivity;
import locale.Localizer;
import model.Channel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 登录会话管理。
 * <p>
 * - 登录成功后把 auth JSON 缓存在内存里, 提供 isLoggedIn() / getVipLevel() 等查询。
 * - token 本地存储形式为 AES-CBC 加密 (key 由 android_id + package SHA-256 派生)。
 * - 每 4h 调度一次 SessionRefreshTask; 启动时清除 30 天无活动的本地登录态。
 */
public abstract class AppSession {

    /** 当前生效的 auth JSON (登录态) 或 null (未登录); 多线程读写加 volatile。 */
    public static volatile String authToken;

    /** 定时执行 SessionRefreshTask 的调度器 */
    public static ScheduledExecutorService refreshExecutor;

    /**
     * Null until initSession assigns it; getSessionPrefs, buildAesKey, encryptAuth and decryptAuth
     * all dereference it.
     */
    public static Context appContext;


    /**
     * Holds the last dialog returned by showUpgradeDialog; it is only assigned when
     * showConfirmDialog returns a non-null dialog.
     */
    public static Dialog gateDialog;
    public static Dialog noticeDialog;


    /**
     * Runs the task at once when no password is set or ChannelPasswordCache already reports it
     * unlocked. Otherwise it opens a masked text input and leaves the check to ListActionHandler,
     * which gets the activity, task and expected password. A null or finishing activity does
     * nothing, and the task is not run.
     */
    public static void checkChannelPassword(final Activity activity, final Task task, final String pass) {
        if (activity == null || activity.isFinishing()) return;
        if (TextUtils.isEmpty(pass) || ChannelPasswordCache.isUnlocked(pass)) {
            task.perform();
            return;
        }
        DialogManager.showInputDialog(activity,
                Localizer.getString("cmsLock.unlock", "Channel password", "频道密码"),
                Localizer.getString("cmsLock.hint", "Enter password to continue", "请输入播放密码"),
                "", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                Localizer.getString("common.ok", "OK", "确定"),
                new ListActionHandler(activity, task, pass),
                Localizer.getString("common.cancel", "Cancel", "取消"));
    }




    // 读取上次缓存的地理位置 (geo.last.json)
    public static GeoSnapshot loadGeoLocation(App app) {
        File f = new File(app.getFilesDir(), "geo.last.json");
        // Reads at most 64 KB; fewer than 2 bytes cannot hold even "{}", so that counts as no
        // cache.
        byte[] raw = AppHelper.readFileLimited(f, 64 * 1024);
        if (raw == null || raw.length < 2) return null;
        try {
            JSONObject o = new JSONObject(new String(raw, CharsetHolder.UTF_8));
            GeoSnapshot loc = new GeoSnapshot();
            loc.geo = o.optString("label", "").trim();
            loc.country = o.optString("country", "").trim();
            loc.countryCode = o.optString("code", "").trim();
            loc.area = o.optString("area", "").trim();
            loc.ip = o.optString("ip", "").trim();
            // A snapshot whose fields are all blank is reported as null, the same as a missing
            // file.
            return loc.isEmpty() ? null : loc;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Matches the interface name case-insensitively and takes the first 6-byte address that passes
     * isValidMac. If enumeration fails or nothing qualifies, it falls back to
     * /sys/class/net/<iface>/address.
     */
    public static String getInterfaceMac(String iface) {
        String m = "";
        try {
            java.util.List<NetworkInterface> ifaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : ifaces) {
                if (!iface.equalsIgnoreCase(ni.getName()))
                    continue;
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length != 6)
                    continue;
                m = formatMac(mac);
                if (isValidMac(m))
                    break;
                // Reset so an address that failed validation is not returned if the loop ends
                // without a valid one.
                m = "";
            }
        } catch (Throwable ignored) {
            m = "";
        }
        if (!TextUtils.isEmpty(m))
            return m;
        return readMacFromSysfs(iface);
    }

    /**
     * 拉一次最新会员状态: 成功 1, 失败 2, 会话失效 (已登出) 3, 未登录 4。
     */
    public static int refreshAuth() {
        // Returns 4 without any network call when no auth JSON is held.
        if (!isLoggedIn())
            return 4;
        String json;
        try {
            json = Pcdn.refresh();
        } catch (Throwable th) {
            return 2;
        }
        if (json == null || json.isEmpty())
            return 2;
        // On success parseAuthResponse has already replaced authToken and the stored ciphertext
        // with this reply. A reply accepted there that has no member object still returns null, so
        // it continues below.
        JSONObject member = parseAuthResponse(json);
        if (member != null) {
            return 1;
        }
        // 区分 401 (会话失效, 该登出)
        boolean unauthorized = false;
        try {
            // Classifies the rejection. Codes 401, 403 and 404 count as a lost session, and so
            // does a lowercased msg naming unauthorized or a token that is invalid or expired.
            // Example: {"code":500,"msg":"Token expired"} gives logout and 3, while
            // {"code":500,"msg":"busy"} gives 2. Unparseable JSON leaves the flag false, so the
            // result is 2.
            JSONObject root = new JSONObject(json);
            int code = root.optInt("code", -1);
            if (code == 401 || code == 403 || code == 404) {
                unauthorized = true;
            } else {
                String msg = root.optString("msg", "").toLowerCase();
                if (msg.contains("unauthorized") || msg.contains("未登录")
                        || (msg.contains("token") && (msg.contains("无效") || msg.contains("过期") || msg.contains("invalid")
                        || msg.contains("expired")))) {
                    unauthorized = true;
                }
            }
        } catch (Throwable ignored) {
        }
        trimForLog(json);
        if (unauthorized) {
            logout();
            return 3;
        }
        return 2;
    }

    public static void saveGeoLocation(App app, GeoSnapshot loc) {
        // loc must be non-null, since this call sits outside the try; an empty snapshot never
        // overwrites the cached file.
        if (loc.isEmpty()) return;
        try {
            JSONObject o = new JSONObject();
            // Null fields are written as "" so every key that loadGeoLocation reads is present.
            o.put("label", loc.geo == null ? "" : loc.geo);
            o.put("country", loc.country == null ? "" : loc.country);
            o.put("code", loc.countryCode == null ? "" : loc.countryCode);
            o.put("area", loc.area == null ? "" : loc.area);
            o.put("ip", loc.ip == null ? "" : loc.ip);
            byte[] raw = o.toString().getBytes(CharsetHolder.UTF_8);
            // Write failures are swallowed, leaving any older file in place.
            AppHelper.saveBytes(new File(app.getFilesDir(), "geo.last.json"), raw);
        } catch (Throwable ignored) {
        }
    }

    // 解码库加载失败时弹窗, 列出本机支持的 ABI 与 APK 里打包的 ABI
    public static void showDecoderLoadError(PlayerActivity activity, Throwable th) {
        String title = Localizer.getString("abi.loadFailTitle", "Cannot load decoder", "无法加载解码库");
        StringBuilder sb = new StringBuilder(200);
        sb.append(Localizer.getString("abi.loadFailLead",
                "Native library failed to load. Architecture looks OK.",
                "解码库加载失败（本包架构与设备一致）。")).append('\n');
        // Uses the exception message, else its simple class name. With no throwable the retry hint
        // is shown instead.
        String detail = th != null ? th.getMessage() : null;
        if (detail == null || detail.length() == 0)
            detail = th != null ? th.getClass().getSimpleName() : null;
        sb.append(detail != null && detail.length() > 0 ? detail
                : Localizer.getString("abi.loadFailRetry", "Please retry, or clear app data and open again.", "请重试，或清除应用数据后重开。"));
        sb.append('\n').append(Localizer.getString("abi.curVer", "Version: ", "当前版本：")).append("1.0.2 (2)\n");
        // Shows the device ABIs next to the packaged ABIs; joinNames prints "(unknown)" for an
        // empty list.
        sb.append(Localizer.getString("abi.sysAbi", "System: ", "系统架构：")).append(joinNames(getSupportedAbis())).append('\n');
        sb.append(Localizer.getString("abi.packAbi", "This APK: ", "本包架构：")).append(joinNames(getPackageAbis()));
        // No dialog is attempted once the activity is finishing.
        if (!activity.isFinishing())
            DialogManager.showConfirmDialog(activity, title, sb.toString(),
                    Localizer.getString("common.ok", "OK", "确定"), new ActivityAction(activity, 1), null, null, false, false);
    }

    // ── 频道权限 / 闸门 ──

    public static void showUpgradeDialog(Activity activity, Channel channel) {
        String name = Localizer.channelName(channel);
        if (name == null)
            name = "";
        // Uses a literal replace rather than String.format, so a channel name containing % cannot
        // break the message.
        String msg = Localizer.getString("gate.upgradeMsg",
                "Channel [%s] requires activation. Please activate the device to watch.",
                "频道 [%s] 权限不足，请激活设备后观看。").replace("%s", name);
        // The positive button text depends on isDeviceMode, and it matches the two kinds of gate
        // that checkChannelAccess applies.
        String btn = isDeviceMode()
                ? Localizer.getString("gate.enterCode", "Enter activation code", "输入激活码")
                : Localizer.getString("gate.openAccount", "Open account", "打开账户");
        Dialog d = DialogManager.showConfirmDialog(activity,
                Localizer.getString("gate.upgradeTitle", "Insufficient privilege, please activate the device", "权限不足，请激活设备"),
                msg, btn, new ActivityAction(activity, 0), Localizer.getString("settings.close", "Close", "关闭"), null, true, false);
        // Only a dialog that was actually shown is remembered and given the dismiss listener.
        if (d != null) {
            gateDialog = d;
            d.setOnDismissListener(new DialogDismissListener(activity, d));
        }
    }

    @SuppressWarnings({"all"})
    public static String getSystemProperty(String key) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Object obj = cls.getMethod("get", String.class, String.class).invoke(null, key, "");
            return obj == null ? "" : obj.toString();
        } catch (Throwable th) {
            return "";
        }
    }

    public static void markActive() {
        try {
            // Stamps last_active_ms with Pcdn.nowMs(); initSession measures the 30-day inactivity
            // window from this value.
            getSessionPrefs().edit().putLong("last_active_ms", Pcdn.nowMs()).apply();
        } catch (Throwable ignored) {
        }
    }

    public static void trimForLog(String raw) {
        if (raw.length() > 160) {
            String preview = raw.substring(0, 160);
        }
    }

    // ── URL 工具: 把 param 写入或替换进 url ──

    public static String setUrlParam(String url, String name, String value) {
        if (url == null || url.isEmpty())
            return url;
        // $1 keeps the original ? or & separator, and quoteReplacement stops $ or \ in the value
        // acting as group references. The name is quoted so regex characters in it match
        // literally.
        String replacement = "$1" + name + "=" + java.util.regex.Matcher.quoteReplacement(value);
        java.util.regex.Matcher pairs = java.util.regex.Pattern.compile("([?&])" + java.util.regex.Pattern.quote(name) + "=[^&]*").matcher(url);
        // Replaces every existing occurrence. Example: "a?x=1&y=2" with x=5 gives "a?x=5&y=2";
        // with no x= present the pair is appended instead. Values are inserted without URL
        // encoding.
        if (pairs.find())
            return pairs.replaceAll(replacement);
        return appendQueryParam(url, name, value);
    }

    public static boolean requiresActivation(Channel channel) {
        // Free channels (level 0 or below) and account mode never need activation; in device mode
        // the answer depends only on Activation.state.
        if (channel == null || channel.level <= 0)
            return false;
        if (!isDeviceMode())
            return false;
        return Activation.state != 3;
    }

    public static JSONObject parseAuthResponse(String json) {
        if (json == null || json.isEmpty())
            return null;
        try {
            JSONObject root = new JSONObject(json);
            int code = root.optInt("code", -1);
            // Accepts only code 0 or 200, a data object that is not pending, and a non-empty
            // token. Any other reply returns null and leaves the current session untouched.
            if (code != 0 && code != 200)
                return null;
            JSONObject data = root.optJSONObject("data");
            if (data == null)
                return null;
            if (data.optBoolean("pending", false))
                return null;
            String token = data.optString("token", "");
            if (token.isEmpty())
                return null;
            // The whole reply is stored, not just the token, because getVipLevel and getMemberInfo
            // re-parse data.member from authToken.
            authToken = json;
            try {
                // A failure to encrypt or persist is swallowed, so the session stays valid in
                // memory even if it will not survive a restart.
                String enc = encryptAuth(json);
                if (enc != null)
                    getSessionPrefs().edit().putString("auth", enc).apply();
            } catch (Throwable ignored) {
            }
            markActive();
            Pcdn.applyAuth(json);
            Activation.reset();
            // Returns data.member, which can be null even though the session was stored.
            return data.optJSONObject("member");
        } catch (Throwable th) {
            return null;
        }
    }

    public static String appendQueryParam(String url, String name, String value) {
        if (url == null)
            return null;
        url = url + (url.indexOf('?') >= 0 ? "&" : "?");
        return url + name + "=" + value;
    }

    /**
     * Silent version of checkChannelAccess: it makes the same decisions but shows no UI.
     */
    public static boolean isChannelAllowed(Channel channel) {
        if (channel == null)
            return false;
        if (channel.level <= 0)
            return true;
        if (requiresActivation(channel))
            return false;
        if (isDeviceMode()) {
            int dl = Pcdn.devicePlayLevel();
            // A negative device play level places no limit, so every channel is allowed.
            if (dl < 0)
                return true;
            return dl >= channel.level;
        }
        if (!isLoggedIn())
            return false;
        // Example: a level-2 channel with a vip member (level 1) is refused, and with svip (2) it
        // is allowed.
        return getVipLevel() >= channel.level;
    }


    public static void clearAuth() {
        try {
            // Removes only the stored ciphertext and timestamps; logout is what also clears the
            // in-memory authToken.
            getSessionPrefs().edit().remove("auth").remove("last_active_ms").remove("last_daily_refresh_ms").apply();
        } catch (Throwable ignored) {
        }
    }

    // ── 加密: AES/CBC/PKCS5Padding, key 由 (package + android_id) SHA-256 派生 ──

    public static String decryptAuth(String data) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Must derive the IV and key exactly as encryptAuth does, or stored auth cannot be read. A
        // key change, such as a different android_id, makes this throw; initSession swallows that
        // and starts logged out.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[16];
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(appContext.getPackageName().getBytes("UTF-8"));
        System.arraycopy(digest, 0, iv, 0, 16);
        cipher.init(Cipher.DECRYPT_MODE, buildAesKey(), new IvParameterSpec(iv));
        byte[] decoded = Base64.decode(data, Base64.NO_WRAP);
        return new String(cipher.doFinal(decoded), "UTF-8");
    }

    public static String[] getSupportedAbis() {
        // API 21+ uses SUPPORTED_ABIS. Older devices use CPU_ABI plus CPU_ABI2 when the second one
        // differs and is non-empty. The result always has at least one element.
        if (Build.VERSION.SDK_INT >= 21) {
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis != null && abis.length > 0)
                return abis;
        }
        String abi1 = Build.CPU_ABI;
        String abi2 = Build.CPU_ABI2;
        if (!TextUtils.isEmpty(abi2) && !abi2.equals(abi1))
            return new String[]{abi1, abi2};
        return new String[]{abi1 == null ? "" : abi1};
    }

    public static boolean isDeviceMode() {
        App app = App.instance;
        // True only when the app instance and its settings exist and loginMode equals "device",
        // ignoring case.
        return app != null && app.settings != null && "device".equalsIgnoreCase(app.settings.loginMode);
    }

    public static String encryptAuth(String text) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[16];
        // The IV is the first 16 bytes of SHA-256 of the package name, so it is the same for every
        // encryption on this install.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(appContext.getPackageName().getBytes("UTF-8"));
        System.arraycopy(digest, 0, iv, 0, 16);
        cipher.init(Cipher.ENCRYPT_MODE, buildAesKey(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String formatMac(byte[] mac) {
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < mac.length; i++) {
            if (i > 0)
                sb.append(':');
            // Masking with 0xff avoids sign extension, so byte -1 becomes "ff" rather than a
            // negative value. Six bytes give 17 characters, which isValidMac requires.
            sb.append(String.format(java.util.Locale.US, "%02x", mac[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * Returns false on refusal after steering the user. A low level opens the upgrade dialog, and
     * a missing login opens the account tab. An unmet activation requirement returns false with no
     * UI here.
     */
    public static boolean checkChannelAccess(Activity activity, Channel channel) {
        if (channel == null || activity == null)
            return false;
        if (channel.level <= 0)
            return true;
        if (requiresActivation(channel))
            return false;
        if (isDeviceMode()) {
            int devLvl = Pcdn.devicePlayLevel();
            if (devLvl < 0)
                return true;
            if (devLvl < channel.level) {
                showUpgradeDialog(activity, channel);
                return false;
            }
            return true;
        }
        if (!isLoggedIn()) {
            // Inside the player the account settings open as a dialog over playback. Elsewhere
            // SettingsActivity is started with tab=account.
            if (activity instanceof PlayerActivity)
                AppHelper.showSettingsDialog(activity, "account");
            else {
                Intent intent = new Intent(activity, SettingsActivity.class);
                intent.putExtra("tab", "account");
                activity.startActivity(intent);
            }
            return false;
        }
        if (getVipLevel() < channel.level) {
            showUpgradeDialog(activity, channel);
            return false;
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    public static int getColorCompat(Context context, int id) {
        // A null context returns 0 instead of throwing.
        if (context == null)
            return 0;
        // Context.getColor exists from API 23; older versions go through Resources.
        return Build.VERSION.SDK_INT >= 23 ? context.getColor(id) : context.getResources().getColor(id);
    }

    /**
     * Tries eth0, then wlan0, then the first valid 6-byte address on any non-loopback interface,
     * then every /sys/class/net entry except lo. It returns "" when all of these fail.
     */
    public static String getDeviceMac() {
        String mac = getInterfaceMac("eth0");
        if (!TextUtils.isEmpty(mac))
            return mac;
        mac = getInterfaceMac("wlan0");
        if (!TextUtils.isEmpty(mac))
            return mac;
        try {
            java.util.List<NetworkInterface> ifaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : ifaces) {
                if (ni.isLoopback())
                    continue;
                String name = ni.getName();
                if ("lo".equalsIgnoreCase(name))
                    continue;
                byte[] macBytes = ni.getHardwareAddress();
                if (macBytes == null || macBytes.length != 6)
                    continue;
                mac = formatMac(macBytes);
                if (isValidMac(mac))
                    break;
                mac = "";
            }
        } catch (Throwable th) {
            mac = "";
        }
        if (!TextUtils.isEmpty(mac))
            return mac;
        File base = new File("/sys/class/net");
        File[] devices = base.listFiles();
        if (devices != null) {
            for (File dev : devices) {
                String nm = dev.getName();
                if ("lo".equals(nm))
                    continue;
                mac = readMacFromSysfs(nm);
                if (!TextUtils.isEmpty(mac))
                    return mac;
            }
        }
        return "";
    }

    public static synchronized void initSession(App app) {
        appContext = app.getApplicationContext();
        long last = getSessionPrefs().getLong("last_active_ms", 0L);
        // An install with stored auth but no timestamp gets stamped now, so it starts a fresh
        // 30-day window instead of being cleared.
        if (last <= 0L) {
            if (getSessionPrefs().contains("auth"))
                markActive();
        } else if (Pcdn.nowMs() - last > 2592000000L)
            clearAuth();

        String auth = null;
        try {
            String enc = getSessionPrefs().getString("auth", null);
            // Any decryption failure leaves auth null, which means the app starts logged out.
            auth = enc != null ? decryptAuth(enc) : null;
        } catch (Throwable ignored) {
        }
        if (auth != null && !auth.isEmpty()) {
            authToken = auth;
            Pcdn.applyAuth(auth);
        }
        // The scheduler is created once per process. The first SessionRefreshTask runs after 4
        // hours, and each later run starts 4 hours after the previous one ends.
        if (refreshExecutor == null) {
            refreshExecutor = Executors.newSingleThreadScheduledExecutor();
            refreshExecutor.scheduleWithFixedDelay(new SessionRefreshTask(), 4L, 4L, TimeUnit.HOURS);
        }
    }

    public static boolean isDrawerMode(Context context) {
        return "drawer".equals(UiSettings.getUiSkin(context));
    }

    public static boolean isLoggedIn() {
        return authToken != null && !authToken.isEmpty();
    }

    public static boolean isValidMac(String mac) {
        // Requires the 17-character colon form and rejects the all-zero address and
        // 02:00:00:00:00:00; the comparison is case-sensitive.
        return !TextUtils.isEmpty(mac) && mac.length() == 17 && !"00:00:00:00:00:00".equals(mac) && !"02:00:00:00:00:00".equals(mac);
    }

    public static String joinNames(String[] items) {
        // Null and empty entries are skipped; a list with nothing printable also gives
        // "(unknown)".
        if (items == null || items.length == 0)
            return "(unknown)";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            String s = items[i];
            if (s != null && s.length() != 0) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(items[i]);
            }
        }
        return sb.length() > 0 ? sb.toString() : "(unknown)";
    }

    public static SecretKeySpec buildAesKey() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        String id = Settings.Secure.getString(appContext.getContentResolver(), "android_id");
        // The seed is android_id (empty when null), package name and a fixed suffix joined by "|".
        // Changing any part makes previously stored auth undecryptable.
        String seed = (id == null ? "" : id) + "|" + appContext.getPackageName() + "|mssess";
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        byte[] key = new byte[16];
        // Keeps the first 16 digest bytes, so this is an AES-128 key.
        System.arraycopy(digest, 0, key, 0, 16);
        return new SecretKeySpec(key, "AES");
    }

    /** 清空登录态 (内存、本地存储与 Pcdn 中的 token)。 */
    public static synchronized void logout() {
        authToken = null;
        clearAuth();
        Pcdn.clearAuthToken();
    }

    public static String readMacFromSysfs(String iface) {
        String path = "/sys/class/net/" + iface + "/address";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path));
            // Only the first line is read and then normalized. A missing file or read error
            // returns "", and the reader is closed in every case.
            String line = br.readLine();
            if (line != null)
                return normalizeMac(line);
        } catch (Throwable ignored) {
        } finally {
            AppHelper.closeQuietly(br);
        }
        return "";
    }

    /** 返回当前登录态的 member 字段; 未登录返回 null。 */
    public static JSONObject getMemberInfo() {
        if (!isLoggedIn())
            return null;
        try {
            // Re-parses authToken on each call, so it always reflects the latest accepted reply.
            JSONObject data = new JSONObject(authToken).optJSONObject("data");
            return data != null ? data.optJSONObject("member") : null;
        } catch (Throwable th) {
            return null;
        }
    }

    /** 当前会员等级: svip 为 2, vip 为 1, 其余为 0。 */
    public static int getVipLevel() {
        if (!isLoggedIn())
            return 0;
        try {
            JSONObject data = new JSONObject(authToken).optJSONObject("data");
            if (data == null)
                return 0;
            JSONObject member = data.optJSONObject("member");
            if (member == null)
                return 0;
            // A missing level defaults to "normal", which maps to 0 like any unknown value.
            String level = member.optString("level", "normal");
            if ("svip".equalsIgnoreCase(level))
                return 2;
            if ("vip".equalsIgnoreCase(level))
                return 1;
            return 0;
        } catch (Throwable th) {
            return 0;
        }
    }

    public static String normalizeHost(String host) {
        if (host == null)
            return "";
        host = host.trim();
        if (host.isEmpty())
            return "";
        if (host.contains("://")) {
            try {
                URI uri = URI.create(host);
                String parsed = uri.getHost();
                if (parsed != null && !parsed.isEmpty()) {
                    int port = uri.getPort();
                    return port > 0 ? parsed + ":" + port : parsed;
                }
            } catch (Exception ignored) {
            }
        }
        // Drops any path after the first slash; a slash at index 0 is left in place.
        int slash = host.indexOf('/');
        if (slash > 0)
            host = host.substring(0, slash);
        // 纯数字的整数 IP 转成点分 IPv4
        if (host != null && !host.isEmpty() && host.matches("\\d+")) {
            // Up to 10 digits and within 1..0xFFFFFFFF becomes dotted IPv4. Example: 3232235777 is
            // 0xC0A80101, which gives 192.168.1.1. "0" and larger numbers stay as they are.
            if (host.length() <= 10) {
                try {
                    long v = Long.parseLong(host);
                    if (v >= 1L && v <= 0xFFFFFFFFL) {
                        host = ((v >> 24) & 0xFF) + "." + ((v >> 16) & 0xFF) + "."
                                + ((v >> 8) & 0xFF) + "." + (v & 0xFF);
                    }
                } catch (NumberFormatException ignore) {
                    // 保持原样
                }
            }
        }
        return host;
    }

    public static String normalizeMac(String mac) {
        if (TextUtils.isEmpty(mac))
            return "";
        // Lowercases, turns dashes into colons and removes spaces before checking the format.
        mac = mac.trim().toLowerCase(java.util.Locale.US).replace('-', ':').replace(" ", "");
        // A bare 12-hex-digit form is grouped in pairs. Example: "AABBCCDDEEFF" gives
        // "aa:bb:cc:dd:ee:ff". Non-hex input returns "".
        if (mac.length() == 12 && mac.indexOf(':') < 0) {
            if (!mac.matches("[0-9a-f]{12}"))
                return "";
            StringBuilder sb = new StringBuilder(17);
            for (int i = 0; i < 12; i += 2) {
                if (i > 0)
                    sb.append(':');
                sb.append(mac, i, i + 2);
            }
            mac = sb.toString();
        }
        return isValidMac(mac) ? mac : "";
    }

    public static SharedPreferences getSessionPrefs() {
        // Private preference file holding the auth ciphertext and activity timestamps; it needs
        // appContext to be set.
        return appContext.getSharedPreferences("ms_sess", Context.MODE_PRIVATE);
    }

    public static String[] getPackageAbis() {
        String raw = "armeabi-v7a";
        // Splits on commas and compacts non-empty trimmed entries to the front in place.
        String[] items = raw.split(",");
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            String item = items[i] != null ? items[i].trim() : "";
            if (item.length() > 0) {
                items[count++] = item;
            }
        }
        // A shorter copy is made only when blank entries were dropped.
        if (count == items.length)
            return items;
        String[] cleaned = new String[count];
        System.arraycopy(items, 0, cleaned, 0, count);
        return cleaned;
    }
}
