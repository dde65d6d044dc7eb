/*
 * Turns touch gestures on the player screen into PlayerActivity actions, keeping per-gesture state
 * such as gestureMode, scrollAccum, brightness and seekTargetMs in the activity's fields. onDown
 * clears the mode lock, the scroll accumulator and the cached brightness. The first scroll that
 * moves 12 px or more locks the touch to seeking (horizontal, seekable content), volume (vertical,
 * right half) or nothing, and later scrolls go to the matching helper. Double tap cycles the
 * aspect ratio and a fast vertical fling switches channel. A single tap closes an open panel or
 * menu, shows the menu on the left half, or hides controls or reopens the channel on the right
 * half.
 */
package app.settings;

import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppHelper;
import com.galnotor.live.UiSettings;
import com.galnotor.live.player.MsPlayer;
import com.galnotor.live.ui.PlayerActivity;
import com.tencent.wemeet.tv.R;
import app.plugin.ToastUtil;
import locale.Localizer;

public final class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final PlayerActivity activity;

    public PlayerGestureListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override public boolean onDown(MotionEvent e) {
        activity.gestureMode = 0; // 每次按下时重置手势归属锁
        activity.scrollAccum = 0f; // 清零累积
        activity.brightness = -1f; // 重置亮度，下次调节时重新读取
        // GestureDetector only delivers the later scroll, fling and tap callbacks for a touch when
        // onDown returns true.
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        PlayerActivity a = activity;
        // On an open panel or the home screen it returns false, so the double tap is not consumed.
        if (a.isPanelShowing() || PlayerActivity.isHomeScreen()) return false;
        String cur = UiSettings.getAspectRatio(a);
        String next;
        // Cycle order is auto, 16:9, 4:3, orig, fill, then back to auto; any unrecognised stored
        // value restarts at auto.
        if ("auto".equals(cur)){
            next = "16:9";
        } else if ("16:9".equals(cur)) {
            next = "4:3";
        } else if ("4:3".equals(cur)) {
            next = "orig";
        } else if ("orig".equals(cur)) {
            next = "fill";
        } else {
            next = "auto";
        }
        UiSettings.setAspectRatio(a, next);
        if (a.player != null) a.player.applySettings();
        // Auto, fill and original get localized labels, while the numeric ratios are shown as they
        // are stored.
        String label;
        if ("auto".equals(next)) label = Localizer.getString("player.aspectAuto", "Auto", "自动适应");
        else if ("16:9".equals(next)) label = "16:9";
        else if ("4:3".equals(next)) label = "4:3";
        else if ("fill".equals(next)) label = Localizer.getString("player.aspectFill", "Fill", "铺满");
        else label = Localizer.getString("player.aspectOrig", "Original", "原始");
        ToastUtil.show(a, Localizer.getString("player.aspect", "Aspect: ", "画面比例：") + label, Toast.LENGTH_SHORT);
        return true; // 消费本次双击
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        // GestureDetector can pass a null first event, and such flings are left unhandled.
        if (e1 == null || e2 == null) return false;
        PlayerActivity a = activity;
        // 面板打开时快速滑不切换
        if (a.isPanelShowing()) return false;
        if (a.seekable) return false; // 点播中屏蔽快滑
        if (PlayerActivity.isHomeScreen()) return false; // 首页画面屏蔽快速滑动
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // 必须为明显竖向手势，且速度达标
        if (Math.abs(dy) > Math.abs(dx) * 1.5f && Math.abs(vy) > 800f) {
            if (dy < 0) a.switchChannel(a.channelStep(1));   // 上滑：下一频道
            else        a.switchChannel(a.channelStep(-1));  // 下滑：上一频道
            return true;
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        if (e1 == null || e2 == null) return false;
        PlayerActivity a = activity;
        if (a.isPanelShowing()) return false;

        // 首帧根据起落点决定本次手势的归属，后续锁定
        if (a.gestureMode == 0) {
            float tx = Math.abs(e2.getX() - e1.getX());
            float ty = Math.abs(e2.getY() - e1.getY());
            if (tx < 12 && ty < 12) return false; // 移动太小，暂不判定
            // Example: tx 50, ty 30 gives 50 > 39, which counts as horizontal; tx 30, ty 30 counts
            // as vertical.
            if (tx > ty * 1.3f) {
                // 横向位移：仅可拖动的点播进入拖动进度，否则本次手势不处理
                a.gestureMode = (!a.seekable || !a.canSeek()) ? -1 : 3;
            } else {
                // 纵向位移：右半屏调音量，左半屏本次手势不处理
                int w = a.contentView != null ? a.contentView.getWidth() : 0;
                // Falls back to the display width when the content view is missing or not laid out
                // yet; the same fallback appears in each width or height lookup.
                if (w <= 0) w = a.getResources().getDisplayMetrics().widthPixels;
                a.gestureMode = (e1.getX() > w / 2f) ? 1 : -1;
            }
        }

        // Helpers receive the per-event delta, not the total offset used for the lock.
        if (a.gestureMode == 1) return onVolumeScroll(dy);
        if (a.gestureMode == 2) return onBrightnessScroll(dy);
        if (a.gestureMode == 3) return onSeekScroll(dx);

        return false;
    }

    // 累积纵向位移，每满一个步长调整一档音量
    private boolean onVolumeScroll(float dy) {
        PlayerActivity a = activity;
        // GestureDetector's distanceY is positive when the finger moves up, so dragging up raises
        // the volume. Example: a 40 px step with 95 accumulated gives two +1 steps and leaves 15
        // for the next event.
        a.scrollAccum += dy;
        while (a.scrollAccum >= a.volumeStepPx) {
            a.scrollAccum -= a.volumeStepPx;
            a.stepVolume(1);
        }
        while (a.scrollAccum <= -a.volumeStepPx) {
            a.scrollAccum += a.volumeStepPx;
            a.stepVolume(-1);
        }
        return true;
    }

    private boolean onBrightnessScroll(float dy) {
        PlayerActivity a = activity;
        // A negative brightness is the reset marker set in onDown, so the starting value is read
        // only once per touch.
        if (a.brightness < 0f) {
            // 首次调节时取窗口亮度，未设置则读取系统亮度
            float current = a.getWindow().getAttributes().screenBrightness;
            // screenBrightness is negative while the window follows the system, and this form also
            // catches NaN. The system value 0..255 is scaled into 0.01..1 with 128 as default, and
            // it stays 0.5 if reading it throws.
            if (!(current >= 0f)) {
                current = 0.5f;
                try {
                    current = Math.max(0.01f, Math.min(1f,
                            Settings.System.getInt(a.getContentResolver(), "screen_brightness", 128) / 255f));
                } catch (Throwable ignore) {}
            }
            a.brightness = current;
        }
        int h = a.contentView != null ? a.contentView.getHeight() : 0;
        if (h <= 0) h = a.getResources().getDisplayMetrics().heightPixels;
        // A drag over the full view height changes brightness by 1.0; for example, dy 108 on a
        // 1080 px view adds 0.1.
        a.brightness = dy / h + a.brightness;
        if (a.brightness < 0.01f) a.brightness = 0.01f;
        if (a.brightness > 1f) a.brightness = 1f;
        float value = a.brightness;
        try {
            WindowManager.LayoutParams lp = a.getWindow().getAttributes();
            lp.screenBrightness = value;
            a.getWindow().setAttributes(lp);
        } catch (Throwable ignore) {}
        // The clamped 0.01..1 range maps to 1..100 for the progress bar and the value label.
        int percent = Math.round(a.brightness * 100f);
        if (a.gesturePanel != null) {
            ImageView icon = a.gestureIcon;
            if (icon != null) icon.setImageResource(R.drawable.ic_brightness);
            TextView label = a.gestureLabel;
            if (label != null) label.setText(Localizer.getString("player.brightness", "BRIGHTNESS", "亮度"));
            ProgressBar bar = a.gestureProgress;
            if (bar != null) bar.setProgress(percent);
            TextView valueView = a.gestureValue;
            if (valueView != null) valueView.setText(String.valueOf(percent));
            a.gesturePanel.setVisibility(View.VISIBLE);
            PlayerActivity.showAnimated(a.gesturePanel);
            a.raiseOverlays();
            // Re-posting the hide task keeps the panel visible until 2.5 s after the last
            // adjustment.
            a.handler.removeCallbacks(a.hideGesturePanelTask);
            a.handler.postDelayed(a.hideGesturePanelTask, 2500L);
        }
        return true;
    }

    // dx is the step since the last scroll event, positive when the finger moves left.
    private boolean onSeekScroll(float dx) {
        PlayerActivity a = activity;
        MsPlayer player = a.player;
        if (player != null && a.seekPanel != null) {
            long durationMs = player.durationMs();
            if (durationMs > 0L) {
                // A negative target means no drag is in progress, so the target starts from the
                // current playback position.
                if (a.seekTargetMs < 0L) a.seekTargetMs = a.player.positionMs();
                int w = a.contentView != null ? a.contentView.getWidth() : 0;
                if (w <= 0) w = a.getResources().getDisplayMetrics().widthPixels;
                // 整屏宽度对应整个时长
                a.seekTargetMs -= (long) (dx / w * durationMs);
                if (a.seekTargetMs < 0L) a.seekTargetMs = 0L;
                // The target is clamped to 0 through duration minus 1000 ms; for durations under 1
                // s the upper bound becomes 0.
                long max = durationMs - 1000L;
                if (a.seekTargetMs > max) a.seekTargetMs = Math.max(0L, max);
                a.hideControls();
                // The panel is set up only when it first appears; later scrolls just re-arm the 10
                // s hide and refresh its contents.
                if (a.seekPanel.getVisibility() != View.VISIBLE) {
                    a.seekPanel.setVisibility(View.VISIBLE);
                    PlayerActivity.showAnimated(a.seekPanel);
                    a.raiseOverlays();
                    View side = a.sidePanel;
                    if (side != null) side.setVisibility(View.GONE);
                    View tip = a.tipView;
                    if (tip != null) tip.setVisibility(View.GONE);
                }
                a.handler.removeCallbacks(a.hideSeekPanelTask);
                a.handler.postDelayed(a.hideSeekPanelTask, 10000L);
                a.updateSeekPanel();
            }
        }
        return true;
    }

    @Override public boolean onSingleTapConfirmed(MotionEvent e) {
        PlayerActivity a = activity;
        if (a.isPanelShowing()) { a.closePanel(); return true; } // 面板打开时单击关闭面板
        if (a.isCenterMenuShowing()) { a.hideCenterMenu(); return true; } // 中间菜单打开时单击关闭菜单
        int w = a.contentView != null ? a.contentView.getWidth() : 0;
        if (w <= 0) w = a.getResources().getDisplayMetrics().widthPixels;
        // A tap exactly on the midpoint counts as the left half.
        boolean left = e.getX() <= w / 2f;
        if (left) {
            // 首页画面时弹提示对话框
            if (PlayerActivity.isHomeScreen()) {
                AppHelper.showEmptyHomeDialog(a);
                return true;
            }
            a.showMenu();
        }
        else {
            // The right half hides controls that are visible; otherwise it sets openRequested
            // before reopening the current channel.
            if (a.overlay != null && a.overlay.getVisibility() == View.VISIBLE) a.hideControls();
            else if (a.currentChannel != null) { a.openRequested = true; a.openChannel(a.currentChannel); }
        }
        return true;
    }

}
