/*
 * Focus listener for a row on a list page of 20 entries. When the row gains focus, the selection
 * moves to that row's offset within the page holding listIndex, and the list selection is redrawn.
 */
package app.settings;

import android.view.View;

import com.galnotor.live.ui.PlayerActivity;

public final class FocusPageListener implements View.OnFocusChangeListener {
        public final PlayerActivity activity;
        public final int pageOffset;

        public FocusPageListener(PlayerActivity activity, int pageOffset) {
            this.activity = activity;
            this.pageOffset = pageOffset;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) return;

            // Example: listIndex 47 gives page base 40, so offset 3 selects 43. A negative index
            // counts as page 0. Targets out of range, or equal to the current index, change
            // nothing.
            int pageBase = Math.max(0, activity.listIndex) / 20 * 20;
            int targetIndex = pageBase + pageOffset;
            if (targetIndex < 0 || targetIndex >= activity.listItems.size()) return;
            if (targetIndex == activity.listIndex) return;

            activity.listIndex = targetIndex;
            activity.updateListSelection();
        }
    }
