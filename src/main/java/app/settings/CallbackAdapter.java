/*
 * Routes callbacks from several listener interfaces through one object with two untyped slots,
 * target and extra, which each method casts to the types its role needs, so a slot of the wrong
 * type throws ClassCastException. onTextEntered branches on type: types 1 and 4 confirm a repeated
 * child-lock PIN, type 2 writes a number into a DVB scan panel, and every other type stores a user
 * agent. run imports a local playlist file and reports through an owner chosen by the
 * ActionCallback's mode, and onSelect plays a program through a second adapter holding the
 * activity and channel.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import app.epg.PinInputListener;
import app.epg.Program;
import app.plugin.ToastUtil;
import app.tasks.PlaylistLoader;
import app.util.AppHelper;
import com.galnotor.live.UiSettings;
import com.galnotor.live.ui.PlayerActivity;
import locale.Localizer;
import model.Channel;

import java.io.File;

/** Single trampoline implementing several source interfaces; {@link #type} picks the role. */
public final class CallbackAdapter implements ChoiceListener, TextInputCallback, VoidAction, ActivationCallback {
    /**
     * Selects the branch of onTextEntered only; the other callbacks ignore it and depend on what
     * the slots hold.
     */
    public final int type;
    public final Object target;
    public final Object extra;

    public CallbackAdapter(Object target, Object extra, int type) {
        this.type = type;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onTextEntered(String text) {
        switch (type) {
            case 1: {
                // Null counts as empty and the entry is trimmed before it is compared with the PIN
                // held in extra, which must be non-null because equals is called on it.
                String first = (text != null) ? text.trim() : "";
                String firstRef = (String) extra;
                if (!firstRef.equals(first)) {
                    AppHelper.showToast(((ChildLockAction) target).activity, Localizer.getString("childLock.pinMismatch", "PIN mismatch", "两次密码不一致"));
                    return;
                }
                ChildLockAction action = (ChildLockAction) target;
                // Only a matching second entry is saved; on success the child-lock menu reopens
                // with the action's listener, on failure only a toast shows.
                if (AppHelper.setChildLockPin(firstRef)) {
                    AppHelper.showToast(action.activity, Localizer.getString("childLock.pinOk", "PIN saved", "密码已保存"));
                    AppHelper.showChildLockMenu(action.activity, action.listener);
                } else {
                    AppHelper.showToast(action.activity, Localizer.getString("childLock.pinFail", "Failed", "设置失败"));
                }
                break;
            }
            case 2: {
                // -1 marks no usable number, so empty text, a parse failure or a negative entry
                // leaves the tuning untouched; "12" on field "step" sets stepMhz to 12, while "0"
                // on "step" is raised to 1 by Math.max.
                int value = -1;
                if (!TextUtils.isEmpty(text)) {
                    try { value = Integer.parseInt(text.trim()); } catch (Throwable ignored) {}
                }
                if (value >= 0) {
                    String field = (String) extra;
                    DvbScanPanel panel = (DvbScanPanel) target;
                    // Any field name other than f0, f1 or step is the symbol rate.
                    if ("f0".equals(field)) panel.tuning.startMhz = value;
                    else if ("f1".equals(field)) panel.tuning.endMhz = value;
                    else if ("step".equals(field)) panel.tuning.stepMhz = Math.max(1, value);
                    else panel.tuning.symbolRate = value;
                    panel.refreshValues();
                }
                break;
            }
            // Same PIN check as type 1, reached through a PinInputListener whose target is a
            // DrawerController; toast errors are swallowed, and on success the activity is told
            // and the drawer lists are rebuilt.
            case 4: {
                String first = (text != null) ? text.trim() : "";
                String expected = (String) extra;
                if (!expected.equals(first)) {
                    try {
                        ToastUtil.show(((DrawerController) ((PinInputListener) target).target).activity, Localizer.getString("childLock.pinMismatch", "PIN mismatch", "两次密码不一致"), 0);
                    } catch (Throwable ignored) {}
                } else if (AppHelper.setChildLockPin(expected)) {
                    PinInputListener pin = (PinInputListener) target;
                    ((DrawerController) pin.target).activity.onChildLockPinSet();
                    ((DrawerController) pin.target).refreshLists();
                } else {
                    try {
                        ToastUtil.show(((DrawerController) ((PinInputListener) target).target).activity, Localizer.getString("childLock.pinFail", "Failed", "设置失败"), 0);
                    } catch (Throwable ignored) {}
                }
                break;
            }
            // Types other than 1, 2 and 4 land here: extra is the Activity the user agent is saved
            // for, and target is an optional Runnable run afterwards and skipped when null.
            default: {
                UiSettings.setUserAgent((Activity) extra, text);
                Runnable onApplied = (Runnable) target;
                if (onApplied != null) onApplied.run();
                break;
            }
        }
    }

    @Override
    public final void run() {
        final File file = (File) target;
        final ActionCallback imp = (ActionCallback) extra;
        // Every branch imports the same way with true as the second argument and counts a thrown
        // exception as failure; mode only decides which owner type shows the toast.
        Object owner = imp.owner;
        switch (imp.mode) {
            case 1: {
                boolean ok;
                try { ok = PlaylistLoader.importFile(file, true); } catch (Throwable t) { ok = false; }
                AppHelper.showToast(((ClickHandler) owner).activity, ok
                        ? Localizer.getString("localimport.ok", "Imported", "已导入自定义频道")
                        : Localizer.getString("localimport.none", "No channels recognized", "未识别到频道（检查文件格式）"));
                break;
            }
            case 4: {
                boolean ok;
                try { ok = PlaylistLoader.importFile(file, true); } catch (Throwable t) { ok = false; }
                DrawerController dc = ((DrawerPageClickListener) owner).owner;
                dc.showToast(ok
                        ? Localizer.getString("localimport.ok", "Imported", "已导入自定义频道")
                        : Localizer.getString("localimport.none", "No channels recognized", "未识别到频道（检查文件格式）"));
                break;
            }
            // Modes other than 1 and 4 cast the owner to SettingsClickListener and toast through
            // its settings panel.
            default: {
                boolean ok;
                try { ok = PlaylistLoader.importFile(file, true); } catch (Throwable t) { ok = false; }
                ((SettingsClickListener) owner).host.showToast(ok
                        ? Localizer.getString("localimport.ok", "Imported", "已导入自定义频道")
                        : Localizer.getString("localimport.none", "No channels recognized", "未识别到频道（检查文件格式）"));
                break;
            }
        }
    }

    /**
     * Sets element 0 of the boolean array held as target, so whoever holds the same array sees the
     * activation.
     */
    @Override
    public final void onActivated() {
        ((boolean[]) target)[0] = true;
    }

    /**
     * Dismisses the Dialog in extra; target is unused here.
     */
    @Override
    public final void close() {
        ((Dialog) extra).dismiss();
    }

    @Override
    public final void onSelect(Program program, boolean onLine) {
        // Selections with onLine true are ignored and leave the dialog open.
        if (onLine) return;
        ((ModalDialog) target).dismiss();
        // extra is a second CallbackAdapter used as a pair: its target is the PlayerActivity and
        // its extra the Channel; when it is null the dialog only closes.
        CallbackAdapter play = (CallbackAdapter) extra;
        if (play != null) {
            PlayerActivity activity = (PlayerActivity) play.target;
            Channel channel = (Channel) play.extra;
            activity.playProgram(channel, program, false);
        }
    }

    /** Same as the three-argument form with the two objects in reverse order; {@code marker} only tells the overloads apart. */
    public CallbackAdapter(Object extra, Object target, int type, int marker) {
        this.type = type;
        this.extra = extra;
        this.target = target;
    }
}
