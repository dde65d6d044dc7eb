/*
 * Applies a track picked from a list in the player. Mode 0 selects an audio track and stores its
 * normalized language as audio_lang in the ms_cfg preferences. Any other mode selects a subtitle
 * track or turns subtitles off, then saves that choice through UiSettings. Both paths finish by
 * calling AppHelper.refreshSettingsDialog.
 */
package app.settings;

import android.content.Context;

import app.util.AppHelper;
import com.galnotor.live.UiSettings;
import com.galnotor.live.player.MsPlayer;
import com.galnotor.live.player.PlayerTrack;
import com.galnotor.live.ui.PlayerActivity;

import java.util.List;

/**
 * 轨道点击监听器
 */
public final class TrackClickListener implements ItemSelectCallback {
    public final int mode;
    public final PlayerActivity activity;
    public final List tracks;

    public TrackClickListener(PlayerActivity activity, List tracks, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.tracks = tracks;
    }

    @Override
    public void onItemSelected(int position) {
        switch (mode) {
            case 0: {
                // In the audio list, position maps straight to tracks, with no Off entry ahead of
                // them.
                PlayerTrack track = (PlayerTrack) tracks.get(position);
                activity.player.selectAudioTrack(track.index);
                // Persist as the preferred audio language
                String lang = track.language;
                String normalized = UiSettings.normalizeTrackLang(lang);
                activity.getSharedPreferences("ms_cfg", Context.MODE_PRIVATE)
                        .edit().putString("audio_lang", normalized).apply();
                AppHelper.refreshSettingsDialog();

                break;
            }
            default: {
                PlayerTrack track;
                MsPlayer player = activity.player;
                // Without a player, nothing is selected or saved.
                if (player != null) {
                    String selected;
                    if (position == 0) {
                        // "Off"
                        player.selectSubtitleTrack(-1);
                        selected = "off";
                    } else {
                        // Entries after "Off" map to tracks shifted by one
                        if (tracks == null || position <= 0 || position > tracks.size()) {
                            return;
                        }
                        // Example: position 3 picks tracks[2], and its language is saved as the
                        // preference, while position 0 saves "off".
                        track = (PlayerTrack) tracks.get(position - 1);
                        activity.player.selectSubtitleTrack(track.index);
                        selected = track.language.isEmpty() ? "" : track.language;
                    }

                    UiSettings.setSubtitlePref(activity, selected);
                    AppHelper.refreshSettingsDialog();

                }
                break;
            }
        }
    }
}
