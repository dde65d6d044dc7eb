/*
 * Handles the child-lock dialogs in one class. perform calls AppHelper.showChildLockMenu,
 * onItemSelected acts on menu rows 0 to 4, onTextEntered either collects or checks a PIN depending
 * on mode, and run clears every lock. Several rows pass a new instance of this class, or a
 * ChildLockSaver, on as the next dialog's callback, each with the same activity and listener. The
 * unlock window is kept in AppHelper.lockUntilMillis on the elapsedRealtime clock: a correct PIN
 * sets it ahead of now, and lock-now sets it to 0.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;

import app.util.AppHelper;
import app.tasks.CategoryRules;
import app.tasks.ChannelCache;
import com.galnotor.live.App;
import locale.Localizer;
import model.Category;
import model.Channel;

import java.util.ArrayList;

/**
 * A single class serves as the callback for several child-lock dialogs. mode chooses the
 * text-entry behaviour, and onItemSelected() maps the menu rows.
 */
public final class ChildLockAction implements Callback, TextInputCallback, ItemSelectCallback, VoidAction {
    public final Activity activity;
    public final Callback listener;

    public ChildLockAction(Activity activity, Callback listener, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * 2 is the first step of setting a PIN, 4 is the clear-locks confirm, and any other value
     * makes onTextEntered check the PIN.
     */
    public final int mode;

    @Override
    public void perform() {
        AppHelper.showChildLockMenu(activity, listener);
    }

    @Override
    public void onTextEntered(String input) {
        // In both branches a null entry is treated as empty and surrounding whitespace is trimmed
        // before validation.
        switch (mode) {
            case 2: {
                // set-pin flow: ask for the PIN again to confirm
                String pin = input == null ? "" : input.trim();
                if (!AppHelper.isValidPin(pin)) {
                    AppHelper.showToast(activity,
                            Localizer.getString("childLock.pinBad",
                                    "Need 4 digits", "请输入 4 位数字"));
                } else {
                    // The first PIN travels into CallbackAdapter together with 1, so the callback
                    // for the second entry still has it.
                    DialogManager.showInputDialog(activity,
                            Localizer.getString("childLock.confirmPin",
                                    "Confirm PIN", "确认密码"),
                            Localizer.getString("childLock.pinAgain",
                                    "Enter again", "请再输入一次"),
                            "****",
                            "",
                            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                            Localizer.getString("common.save", "Save", "保存"),
                            new CallbackAdapter(this, pin, 1),
                            Localizer.getString("common.cancel", "Cancel", "取消"));
                }
                break;
            }
            default: {
                String pin = input == null ? "" : input.trim();
                // An invalid PIN skips the storage read and ends in the wrong-PIN toast.
                if (AppHelper.isValidPin(pin)) {
                    String saved = "";
                    Context context = AppHelper.appContext;
                    if (context != null) {
                        // Only a hash of the PIN is stored, so the entry is hashed before
                        // comparing. If nothing is stored, or AppHelper.appContext is null, no entry
                        // unlocks.
                        saved = context.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE).getString("child_lock_pin", "");
                    }
                    if (!TextUtils.isEmpty(saved) && saved.equals(AppHelper.hashChildLockPin(pin))) {
                        // unlocked for the next 30 minutes
                        AppHelper.lockUntilMillis = SystemClock.elapsedRealtime() + AppHelper.CHILD_LOCK_WINDOW_MS;
                        // The listener runs only on a match, after the window is set; every other
                        // path ends in the wrong-PIN toast.
                        if (listener != null) listener.perform();
                        return;
                    }
                }
                AppHelper.showToast(activity,
                        Localizer.getString("childLock.pinWrong",
                                "Wrong PIN", "密码错误"));
            }
        }
    }

    @Override
    public void onItemSelected(int which) {
        switch (which) {
            case 0: {
                // channel-hide picker
                ArrayList<Channel> channels =
                        new ArrayList<Channel>(ChannelCache.loadChannels(0L));
                if (channels.isEmpty()) {
                    AppHelper.showToast(activity,
                            Localizer.getString("childLock.noChannels",
                                    "No channels", "暂无频道"));
                    break;
                }
                // The dialog items and checked flags are built from this list, and ChildLockSaver
                // gets the same list, so dialog positions match its indexes.
                ArrayList<Channel> snapshot = new ArrayList<Channel>(channels);
                CharSequence[] items = new CharSequence[snapshot.size()];
                boolean[] checked = new boolean[snapshot.size()];
                for (int i = 0; i < snapshot.size(); i++) {
                    Channel ch = snapshot.get(i);
                    long code = ch.channelCode;
                    // A positive code becomes a prefix, so code 12 gives "12 " before the name; a
                    // code of zero or less shows only the name.
                    String number = code > 0L ? String.valueOf(code) : "";
                    items[i] = (!TextUtils.isEmpty(number) ? number + " " : "")
                            + Localizer.channelName(ch);
                    checked[i] = CategoryRules.isChannelHidden(ch.channelId);
                }
                DialogManager.showMultiChoiceDialog(activity,
                        Localizer.getString("childLock.hideTitle",
                                "Hidden channels", "隐藏频道"),
                        items, checked, false, false,
                        new ChildLockSaver(snapshot, activity, listener, 0));
                break;
            }
            case 1: {
                // category-lock picker: locked categories plus the app's categories not yet listed
                App app = App.instance;
                ArrayList<Category> categories =
                        new ArrayList<Category>();
                // Extra categories come first. App categories follow only if their id is positive
                // and they are not already extra, so an extra category is not added a second time
                // from the app list.
                categories.addAll(CategoryRules.extraCategories());
                if (app != null) {
                    ArrayList appCategories = app.categories;
                    if (appCategories != null) {
                        for (int i = 0; i < appCategories.size(); i++) {
                            Category c = (Category) appCategories.get(i);
                            if (c != null && c.categoryId > 0
                                    && !CategoryRules.isExtraCategory(c.categoryId)) {
                                categories.add(c);
                            }
                        }
                    }
                }
                if (categories.isEmpty()) {
                    AppHelper.showToast(activity,
                            Localizer.getString("childLock.noCats",
                                    "No categories", "暂无分类"));
                    break;
                }
                CharSequence[] items = new CharSequence[categories.size()];
                boolean[] checked = new boolean[categories.size()];
                for (int j = 0; j < categories.size(); j++) {
                    Category c = categories.get(j);
                    items[j] = Localizer.categoryName(c);
                    checked[j] = CategoryRules.isCategoryLocked(c.categoryId);
                }
                DialogManager.showMultiChoiceDialog(activity,
                        Localizer.getString("childLock.catTitle",
                                "Locked categories", "加密分类"),
                        items, checked, false, false,
                        new ChildLockSaver(categories, activity, listener, 1));
                break;
            }
            case 2: {
                // lock now
                AppHelper.lockUntilMillis = 0L;
                AppHelper.showToast(activity,
                        Localizer.getString("childLock.locked",
                                "Locked", "已上锁"));
                AppHelper.applyChildLockAndRun(activity, listener);
                break;
            }
            case 3: {
                // set/modify PIN
                AppHelper.showSetPinDialog(activity, listener);
                break;
            }
            case 4: {
                // clear locks
                DialogManager.showConfirmDialog(activity,
                        Localizer.getString("childLock.clear",
                                "Clear child lock",
                                "清除童锁"),
                        Localizer.getString("childLock.clearBody",
                                "Clear PIN, hidden channels and locked categories.",
                                "将清除密码、隐藏频道与加密分类。"),
                        Localizer.getString("common.ok", "OK", "确定"),
                        new ChildLockAction(activity, listener, 4),
                        Localizer.getString("common.cancel", "Cancel", "取消"),
                        null, true, false);
                break;
            }
        }
    }

    /** Clears all locks, shows a toast and closes the player. */
    @Override
    public void run() {
        AppHelper.clearAllLocks();
        AppHelper.showToast(activity,
                Localizer.getString("childLock.cleared",
                        "Cleared", "已清除"));
        AppHelper.applyChildLockAndRun(activity, listener);
    }
}
