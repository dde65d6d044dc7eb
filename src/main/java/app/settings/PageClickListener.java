/*
 * Click handler for the activity's paged list, which holds 20 entries per page, and for the
 * drawer. Mode 1 also restarts the 10-second list hide timer on the activity's handler.
 */
package app.settings;

import android.view.View;

import com.galnotor.live.ui.PlayerActivity;

/**
 * Paged list clicks: 0 selects an entry of the current page, 1 jumps to a page, other modes pass
 * the position to the DrawerController.
 */
public final class PageClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final int position;

    public PageClickListener(Object target, int position, int mode) {
        this.mode = mode;
        this.target = target;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                PlayerActivity activity = (PlayerActivity) target;
                // Row 5 while listIndex is 47 gives 40 + 5 = 45. Indexes past the end of the list,
                // as on a short last page, are ignored.
                int clickIndex = activity.listIndex / 20 * 20 + position;
                if (clickIndex >= 0 && clickIndex < activity.listItems.size()) {
                    activity.listIndex = clickIndex;
                    activity.selectListItem(clickIndex);
                }
                return;
            }
            case 1: {
                // Page 2 starts at 40. A page that begins at or after the list size does nothing.
                int pageStart = position * 20;
                PlayerActivity activity = (PlayerActivity) target;
                if (pageStart < activity.listItems.size()) {
                    activity.listIndex = pageStart;
                    activity.renderListPage();
                    activity.focusListItem();
                    // Removing the pending hide task before posting it again restarts the
                    // countdown instead of queuing it twice.
                    activity.handler.removeCallbacks(activity.hideListTask);
                    activity.handler.postDelayed(activity.hideListTask, 10_000);
                }
                return;
            }
            default:
                ((DrawerController) target).onItemClicked(position);
        }
    }
}
