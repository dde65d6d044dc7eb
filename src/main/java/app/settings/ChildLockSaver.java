/*
 * Applies the result of a child-lock multi-select. Each checked flag sets the hidden state of the
 * item at the same position through CategoryRules. A saved toast is then shown, and the pending
 * callback is handed to AppHelper.applyChildLockAndRun.
 */
package app.settings;

import android.app.Activity;

import app.util.AppHelper;
import app.tasks.CategoryRules;
import locale.Localizer;
import model.Category;
import model.Channel;

import java.util.ArrayList;

/** 儿童锁多选结果保存：mode 0 为频道，其它为分类。 */
public final class ChildLockSaver implements SelectionListener {
        public final int mode;
        public final ArrayList<?> items;
        public final Activity activity;
        public final Callback pending;

        public ChildLockSaver(ArrayList<?> items, Activity activity, Callback pending, int mode) {
            this.mode = mode;
            this.items = items;
            this.activity = activity;
            this.pending = pending;
        }

        @Override
        public void onSelectionChanged(boolean[] checked) {
            if (checked == null) return;
            // Only positions present in both the flags and the items are applied: with 5 flags and
            // 3 items, flags 3 and 4 are ignored. Items must be of the type that mode selects, or
            // the cast throws.
            int count = Math.min(checked.length, items.size());
            for (int i = 0; i < count; i++) {
                if (mode == 0) {
                    CategoryRules.setChannelHidden(((Channel) items.get(i)).channelId, checked[i]);
                } else {
                    CategoryRules.setCategoryHidden(((Category) items.get(i)).categoryId, checked[i]);
                }
            }
            AppHelper.showToast(activity, Localizer.getString("childLock.saved", "Saved", "已保存"));
            AppHelper.applyChildLockAndRun(activity, pending);
        }
    }
