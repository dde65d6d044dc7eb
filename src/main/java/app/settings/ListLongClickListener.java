package app.settings;

import android.view.View;
import android.widget.AdapterView;

import com.galnotor.live.ui.PlayerActivity;
import model.Channel;

/** Passes the long-pressed channel's id to the player activity. */
public final class ListLongClickListener implements AdapterView.OnItemLongClickListener {
    public final PlayerActivity activity;

    public ListLongClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        long rowId = id;
        // Zero and negative ids count as missing; if the item at that position is not a Channel, 0
        // is passed on.
        if (rowId <= 0) {
            // Fall back to the adapter item when the row has no usable id.
            rowId = 0;
            if (parent != null && position >= 0) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof Channel) rowId = ((Channel) item).channelId;
            }
        }
        // The returned value tells the list whether the long press was consumed; false lets it be
        // handled as a normal press.
        return activity.onChannelLongPress(rowId);
    }
}
