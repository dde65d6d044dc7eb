/*
 * Deferred channel switch that runs only while the activity is not finishing and its current
 * channel still has the target's id, so a request left over after the user moved on does nothing.
 * When AppSession allows the channel, the settings dialog is dismissed; otherwise an open settings
 * panel is hidden. Playback then starts.
 */
package app.settings;

import app.core.AppSession;
import app.util.AppHelper;
import com.galnotor.live.ui.PlayerActivity;
import model.Channel;

public final class ChannelSwitchTask implements Runnable {
        public final PlayerActivity activity;
        public final Channel target;
        public final boolean fromTap;
        public final boolean fromUser;

        public ChannelSwitchTask(PlayerActivity activity, Channel target, boolean fromTap, boolean fromUser) {
            this.activity = activity;
            this.target = target;
            this.fromTap = fromTap;
            this.fromUser = fromUser;
        }

        @Override
        public void run() {
            if (activity.isFinishing()) return;
            // 当前频道已变化则忽略
            if (activity.currentChannel == null || target == null
                    || activity.currentChannel.channelId != target.channelId) return;
            boolean allowed = AppSession.isChannelAllowed(activity.currentChannel);
            if (allowed) {
                AppHelper.dismissSettingsDialog();
            } else {
                SettingsPanel ctrl = AppHelper.settingsController;
                if (ctrl != null && ctrl.isShowing()) ctrl.hide();
            }
            // A tap plays the target channel directly; otherwise the current channel is replayed,
            // with fromUser passed on.
            if (fromTap) activity.playChannel(target);
            else activity.playCurrent(fromUser);
        }
    }
