package app.settings;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
     * 子菜单的单行点击处理。
     * 单选：先执行 dismiss，再回调 backTask。
     * 多选：刷新容器内各行的选中态，再回调 backTask。
     */
    public final class OptionSelectListener implements View.OnClickListener {
        public final boolean multi;
        public final Activity activity;
        public final LinearLayout container;
        public final int index;
        public final ItemSelectCallback backTask;
        public final Runnable dismiss;

        public OptionSelectListener(boolean multi, Activity activity, LinearLayout container, int index,
                             ItemSelectCallback backTask, Runnable dismiss) {
            this.multi = multi;
            this.activity = activity;
            this.container = container;
            this.index = index;
            this.backTask = backTask;
            this.dismiss = dismiss;
        }

        @Override
        public void onClick(View v) {
            if (multi) {
                if (container != null) {
                    // Falls back to the container's context when no activity was given. act may
                    // still be null.
                    Activity act = activity != null ? activity
                            : (container.getContext() instanceof Activity ? (Activity) container.getContext() : null);
                    // Exactly one row ends up marked, the clicked index, and every other row is
                    // cleared.
                    for (int i = 0; i < container.getChildCount(); i++) {
                        View row = container.getChildAt(i);
                        // TextView 行交给 DialogUtils 标记选中，其它行用 setSelected
                        if (row instanceof TextView) {
                            DialogManager.styleOptionCheck(act, (TextView) row, i == index);
                        } else {
                            row.setSelected(i == index);
                        }
                    }
                }
                // In multi mode the menu stays open after the callback.
                if (backTask != null) backTask.onItemSelected(index);
            } else {
                // Single mode needs a non-null dismiss. The menu closes before backTask runs.
                dismiss.run();
                if (backTask != null) backTask.onItemSelected(index);
            }
        }
    }
