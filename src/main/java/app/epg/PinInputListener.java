/*
 * Handles a PIN typed into a text dialog, in one of two roles set by confirmStep. As a check, it
 * compares a hash of the entry with the stored child-lock hash and, on a match, opens the lock for
 * a timed window, then tells the activity and refreshes the drawer lists. As the first step of
 * setting a PIN, it opens a second input dialog and hands the first entry to a CallbackAdapter.
 * Each role rejects entries that fail AppHelper.isValidPin with a short toast.
 */
package app.epg;

import android.content.Context;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import app.plugin.ToastUtil;
import app.settings.TextInputCallback;
import app.settings.CallbackAdapter;
import app.settings.DialogManager;
import app.settings.DrawerController;
import app.util.AppHelper;

import locale.Localizer;

import java.util.ArrayList;

public final class PinInputListener implements TextInputCallback {

    /**
     * onTextEntered casts this to DrawerController to reach its activity and lists.
     */
    public final Object target;
    /**
     * false means verify against the stored PIN; true means ask for the PIN a second time.
     */
    public final boolean confirmStep;

    public PinInputListener(DrawerController controller, boolean confirmStep) {
        target = controller;
        this.confirmStep = confirmStep;
    }

    public PinInputListener(boolean confirmStep, ArrayList tmp) {
        this.confirmStep = confirmStep;
        target = tmp;
    }

    @Override
    public final void onTextEntered(final String input) {
        // A null input becomes an empty string and surrounding spaces are trimmed before
        // validation.
        String pin = (input == null) ? "" : input.trim();

        if (!AppHelper.isValidPin(pin)) {
            // Any Throwable raised while showing the toast is swallowed, and the method still
            // returns without going further.
            try {
                ToastUtil.show(
                        ((DrawerController) target).activity,
                        Localizer
                                .getString(
                                        "childLock.pinBad",
                                        "Need 4 digits",
                                        "\u8bf7\u8f93\u5165 4 \u4f4d\u6570\u5b57"),
                        Toast.LENGTH_SHORT);
            } catch (Throwable e) {/* empty catch */}
            return;
        }

        if (!confirmStep) {

            // stored stays empty when there is no app context or no saved hash, and an empty value
            // never matches, so the entry is reported as wrong.
            String stored = "";
            if (AppHelper.isValidPin(pin)) {
                if (AppHelper.appContext != null) {
                    stored = AppHelper.appContext
                            .getSharedPreferences("ms_cfg",
                                    Context.MODE_PRIVATE).getString(
                                    "child_lock_pin", "");
                }
                if (!TextUtils.isEmpty(stored)
                        && stored.equals(AppHelper.hashChildLockPin(pin))) {
                    DrawerController controller = (DrawerController) target;

                    // The unlock lasts 30 minutes on elapsedRealtime, so changing the wall clock
                    // does not shorten or extend it.
                    AppHelper.lockUntilMillis = (SystemClock.elapsedRealtime() + AppHelper.CHILD_LOCK_WINDOW_MS);

                    // The unlock time is set first, so the activity and refreshLists already see
                    // the lock as open.
                    controller.activity.onChildLockUnlocked();
                    controller.refreshLists();
                    return;
                }
            }

            // Reached on any mismatch or when no PIN is stored, and it shows a wrong-PIN toast.
            try {
                ToastUtil.show(
                        ((DrawerController) target).activity,
                        Localizer
                                .getString(
                                        "childLock.pinWrong",
                                        "Wrong PIN",
                                        "\u5bc6\u7801\u9519\u8bef"),
                        Toast.LENGTH_SHORT);
            } catch (Throwable e) {/* empty catch */}
            return;
        }

        // The confirm dialog takes numeric password input, a "****" hint, an empty starting value
        // and a cancel label. Its CallbackAdapter carries this listener, the first PIN and the
        // number 4.
        DialogManager
                .showInputDialog(
                        ((DrawerController) target).activity,
                        Localizer
                                .getString(
                                        "childLock.confirmPin",
                                        "Confirm PIN",
                                        "\u786e\u8ba4\u5bc6\u7801"),
                        Localizer
                                .getString(
                                        "childLock.pinAgain",
                                        "Enter again",
                                        "\u8bf7\u518d\u8f93\u5165\u4e00\u6b21"),
                        "****",
                        "",
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                        Localizer.getString("common.save", "Save",
                                "\u4fdd\u5b58"),
                        new CallbackAdapter(this, pin, 4),
                        Localizer.getString("common.cancel", "Cancel",
                                "\u53d6\u6d88"));
    }
}
