/*
 * Reacts to selection in the player's group and channel lists: kind 0 tells the activity the group
 * changed and restarts a short timer, other kinds restyle the visible channel rows whose focus
 * state changed.
 */
package app.settings;

import android.view.View;
import android.widget.AdapterView;

import app.tasks.ChannelCache;
import app.util.AppHelper;
import com.galnotor.live.UiSettings;
import com.galnotor.live.ui.PlayerActivity;
import model.Channel;

/** Selection listener for the player's lists; kind 0 schedules a delayed update, other kinds restyle the visible channel rows. */
public final class PlayerListSelectListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final PlayerActivity activity;

    public PlayerListSelectListener(PlayerActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                PlayerActivity a = activity;
                a.onGroupSelectionChanged();
                // Removing before posting means a burst of selections runs hideTask once, 150 ms
                // after the last one.
                a.handler.removeCallbacks(a.hideTask);
                a.handler.postDelayed(a.hideTask, 150);
                break;
            }
            default: {
                PlayerActivity a = activity;
                if (a.channelList != null) {
                    int first = a.channelList.getFirstVisiblePosition();
                    int sel = a.channelList.getSelectedItemPosition();
                    boolean hasFocus = a.channelList.hasFocus();
                    boolean drawerSkin = "drawer".equals(UiSettings.getUiSkin(a));
                    // Child i sits at adapter position first + i; with first 10 and i 2 that is
                    // position 12, shown expanded only if the list has focus and 12 is the
                    // selected position.
                    for (int i = 0; i < a.channelList.getChildCount(); i++) {
                        int pos = first + i;
                        if (pos < 0 || pos >= ChannelCache.getListSize()) continue;
                        View v = a.channelList.getChildAt(i);
                        Object tag = v.getTag();
                        // A row without a ChannelRowHolder tag is bound from the cache instead of
                        // restyled.
                        if (!(tag instanceof ChannelRowHolder)) {
                            Channel ch = ChannelCache.getChannel(pos);
                            if (ch != null) a.bindChannelRow(v, pos, ch);
                            continue;
                        }
                        ChannelRowHolder h = (ChannelRowHolder) tag;
                        boolean focused = hasFocus && pos == sel;
                        // Rows whose expanded flag already matches are skipped, so only rows whose
                        // focus state changed are restyled.
                        if (h.expanded == focused) continue;
                        h.expanded = focused;
                        Channel ch = ChannelCache.getChannel(pos);
                        boolean playing = a.playingChannel != null && ch != null
                                && ch.channelId == a.playingChannel.channelId;
                        // The drawer skin also styles the now-program and playing labels; other
                        // skins pass null for them.
                        if (drawerSkin) AppHelper.applyChannelCardStyle(h.card, h.numText, h.nameText, h.nowProgram, h.playingText, focused, playing);
                        else AppHelper.applyChannelCardStyle(h.card, h.numText, h.nameText, null, null, focused, playing);
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
        // Kind 0 still reports a group change; other kinds let the activity clear its channel
        // selection.
        switch (kind) {
            case 0:
                activity.onGroupSelectionChanged();
                break;
            default:
                activity.onChannelSelectionCleared();
                break;
        }
    }
}
