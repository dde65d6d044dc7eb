/*
 * Tracks a three-value activation state shared across threads and starts, restarts or cancels one
 * background activation worker. A single lock guards both the state changes and the list of
 * runnables that wait for activation, so checking and changing them happen together.
 * ConditionalRunnable queues work into that list and calls startActivation, while ActivityAction
 * calls cancelActivation before wiping data. Separately, redeemCard posts a card code with the
 * device id to the configured server and turns the reply into null or a message.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.plugin.CharsetHolder;

import com.galnotor.live.App;
import com.galnotor.live.MainTask;

import locale.Localizer;

import model.UpdateInfo;

import net.Http;
import net.HttpResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class Activation {
    // 1 = idle, 2 = activation running, 3 = activated
    public static volatile int state = 1;

    /**
     * Guards the state transitions and the pending list; ConditionalRunnable also takes it when it
     * adds to pending.
     */
    public static final Object lock = new Object();
    /**
     * Raw list of runnables waiting for state 3; callers check contains first, so each runnable is
     * queued at most once.
     */
    public static final ArrayList pending = new ArrayList();
    /**
     * Cleared on reset and cancel, so cancelActivation interrupts only the worker of the current
     * run.
     */
    public static volatile Thread activationThread;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static boolean isDeviceMode() {
        App app = App.instance;
        UpdateInfo s = app != null ? app.settings : null;
        // False whenever the app instance or its settings are missing; otherwise the loginMode
        // must equal "device", ignoring case.
        return s != null && "device".equalsIgnoreCase(s.loginMode);
    }

    // Returns null on success, otherwise an error message
    public static String redeemCard(String card) {
        App app = App.instance;
        UpdateInfo s = app != null ? app.settings : null;
        // The server base URL comes from the settings field md5; if it or the device id is empty,
        // no request is made.
        String base = s != null ? s.md5 : "";
        String did = app != null ? app.deviceId : "";
        if (TextUtils.isEmpty(base) || TextUtils.isEmpty(did)) {
            return Localizer.getString("account.netErr", "Network error — retry", "网络错误，请重试");
        }
        try {
            JSONObject body = new JSONObject();
            body.put("card", card);
            body.put("uuid", did);
            byte[] payload = body.toString().getBytes(CharsetHolder.UTF_8);
            HttpResponse resp = Http.request("POST", base + "/api/v1/recharge", new String[]{"Content-Type", "application/json"}, payload);
            if (resp.body == null) {
                return Localizer.getString("account.netErr", "Network error — retry", "网络错误，请重试");
            }
            byte[] resBody = resp.body;
            JSONObject reply = new JSONObject(resBody == null ? "" : new String(resBody));
            // The JSON "code" wins over the HTTP status, which is used only when the reply has no
            // code; for example HTTP 200 with {"code":403,"msg":"used"} returns "used".
            int replyCode = reply.optInt("code", resp.statusCode);
            if (replyCode == 200) {
                return null;
            }
            String msg = reply.optString("msg", "");
            if (TextUtils.isEmpty(msg)) {
                return Localizer.getString("account.activateFail", "Activation failed", "激活失败");
            }
            return msg;
        } catch (Throwable netErr) {
            return Localizer.getString("account.netErr", "Network error — retry", "网络错误，请重试");
        }
    }

    public static void reset() {
        synchronized (lock) {
            // Ignored while a run is in progress, so a live worker is never detached; from state 1
            // or 3 it drops back to 1 and starts again.
            if (state == 2) {
                return;
            }
            state = 1;
            activationThread = null;
        }
        startActivation();
    }

    public static void startActivation() {
        synchronized (lock) {
            // Returns at once when already running or done, so repeated calls start no second
            // worker.
            if (state == 3 || state == 2) {
                return;
            }
            state = 2;
        }
        // The state was set to 2 under the lock before the thread exists, so a concurrent caller
        // already sees the run as started.
        Thread worker = new Thread(new MainTask(2), "ms-activate");
        activationThread = worker;
        worker.setDaemon(true);
        worker.start();
    }

    public static void cancelActivation() {
        Thread t;
        synchronized (lock) {
            // Only a running activation can be cancelled; the state goes back to 1 and the thread
            // is interrupted outside the lock.
            if (state != 2) {
                return;
            }
            state = 1;
            t = activationThread;
            activationThread = null;
        }
        if (t != null) {
            t.interrupt();
        }
    }

    public static void removePending(Runnable r) {
        synchronized (lock) {
            pending.remove(r);
        }
    }
}
