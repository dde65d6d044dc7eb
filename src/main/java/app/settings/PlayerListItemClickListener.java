package app.settings;

import android.view.View;
import android.widget.AdapterView;

import com.galnotor.live.ui.PlayerActivity;
import model.Channel;

/** Handles row clicks in the player's lists; kind 0 selects an entry and focuses the channel list, other kinds open the clicked channel. */
public final class PlayerListItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final PlayerActivity activity;

    public PlayerListItemClickListener(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        switch (kind) {
            case 0:
                // Focus moves to the channel list only when selectGroupAt reports success.
                if (activity.selectGroupAt(position) && activity.channelList != null) activity.channelList.requestFocus();
                break;
            default:
                long rowId = id;
                // Zero and negative ids count as missing. If the item at that position is not a
                // Channel, openChannel receives 0.
                if (rowId <= 0) {
                    // Fall back to the adapter item when the row has no usable id.
                    rowId = 0;
                    if (parent != null && position >= 0) {
                        Object item = parent.getItemAtPosition(position);
                        if (item instanceof Channel) rowId = ((Channel) item).channelId;
                    }
                }
                activity.openChannel(rowId);
                break;
        }
    }
}
