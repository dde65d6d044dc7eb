/*
 * Sizes views after layout, with the constructor choosing the mode. Kind 0, from the SettingsPanel
 * constructor, spreads the panel's leftover height above, between and below the form and the QR
 * box. Kind 1, from the Activity constructor, sizes a ScrollView to its content up to a dp cap,
 * then posts DeferredAction kind 13. Under kind 1, sideMargin holds that dp cap and container
 * holds the ScrollView.
 */
package app.settings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core.Activation;
import app.plugin.DimenUtil;

public final class LayoutRunnable implements Runnable {
    public final int kind;
    public final int sideMargin;
    public final View container;
    public final Object host;
    public final View firstBelow;
    public final View secondBelow;
    public final View footer;

    public LayoutRunnable(Activity activity, int maxHeight, View scroll, View root, TextView selectedView, TextView firstFocusOrder) {
        this.kind = 1;
        this.host = activity;
        this.sideMargin = maxHeight;
        this.container = scroll;
        this.firstBelow = root;
        this.secondBelow = selectedView;
        this.footer = firstFocusOrder;
    }

    public LayoutRunnable(SettingsPanel panel, View page, View form, View qrBox, View backButton, int sideMargin) {
        this.kind = 0;
        this.host = panel;
        this.container = page;
        this.firstBelow = form;
        this.secondBelow = qrBox;
        this.footer = backButton;
        this.sideMargin = sideMargin;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SettingsPanel panel = (SettingsPanel) this.host;
                int m = this.sideMargin;
                View page = this.container;
                // Nothing changes unless the panel is active and the app is in device mode.
                if (panel.isActive() && Activation.isDeviceMode()) {
                    int panelH = page.getHeight();
                    if (panelH <= 0) {
                        // A height of 0 means layout has not run yet, so the runnable reposts
                        // itself to the view's queue and retries until the height is real.
                        page.post(this);
                        return;
                    }
                    // The info block and footer count only when VISIBLE, but the form and QR box
                    // count whenever they are not GONE, so an INVISIBLE form or QR box still takes
                    // space.
                    int used = 0;
                    View info = panel.accountInfoBlock;
                    if (info != null && info.getVisibility() == View.VISIBLE) {
                        used = panel.accountInfoBlock.getHeight();
                    }
                    View form = this.firstBelow;
                    if (form != null && form.getVisibility() != View.GONE) {
                        used += this.firstBelow.getHeight();
                    }
                    View qrBox = this.secondBelow;
                    if (qrBox != null && qrBox.getVisibility() != View.GONE) {
                        used += this.secondBelow.getHeight();
                    }
                    View backButton = this.footer;
                    if (backButton != null && backButton.getVisibility() == View.VISIBLE) {
                        used += this.footer.getHeight();
                    }
                    int free = panelH - used;
                    if (free < 0) {
                        free = 0;
                    }
                    // Split the free height 1 : phi : phi : 1 between top padding, the two gaps and bottom padding
                    int gTop = Math.round((((float) free) * 1.0f) / 5.236068f);
                    float gap = (((float) free) * 1.618034f) / 5.236068f;
                    int gFirst = Math.round(gap);
                    int gSecond = Math.round(gap);
                    // The bottom takes what rounding left, so the four parts add up to free; the
                    // clamp keeps it from going negative.
                    int gBottom = free - gTop - gFirst - gSecond;
                    if (gBottom < 0) {
                        gBottom = 0;
                    }
                    // sideMargin goes on the left and right, and the vertical padding carries the
                    // top and bottom gaps.
                    panel.contentView.setPadding(m, gTop, m, gBottom);
                    // Each gap becomes a top margin and sits above its view; a view with null
                    // layout params is skipped.
                    if (this.firstBelow != null) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.firstBelow.getLayoutParams();
                        if (lp != null) {
                            lp.topMargin = gFirst;
                            this.firstBelow.setLayoutParams(lp);
                        }
                    }
                    if (this.secondBelow != null) {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.secondBelow.getLayoutParams();
                        if (lp != null) {
                            lp.topMargin = gSecond;
                            this.secondBelow.setLayoutParams(lp);
                        }
                    }
                }
                return;
            default:
                View scroll = this.container;
                try {
                    Activity activity = (Activity) this.host;
                    int availH = DimenUtil.scaleDp(activity, this.sideMargin);
                    int contentH = 0;
                    View content = ((ScrollView) scroll).getChildAt(0);
                    if (content != null) {
                        int maxW = scroll.getWidth();
                        // Before the ScrollView has a width, the screen width minus 48 dp is used
                        // instead.
                        if (maxW <= 0) {
                            DimenUtil.updateScreenSize(activity);
                            maxW = DimenUtil.screenWidth - DimenUtil.scaleDp(activity, 48);
                        }
                        // Measuring at the exact width with unbounded height gives the content's
                        // full height; the ScrollView's vertical padding is then added.
                        content.measure(View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        contentH = content.getMeasuredHeight() + scroll.getPaddingTop() + scroll.getPaddingBottom();
                    }
                    ViewGroup.LayoutParams lp = scroll.getLayoutParams();
                    if (lp != null) {
                        // Content within the cap wraps. Content that is taller than the cap, or
                        // has no measured height, gets exactly the cap, and the ScrollView scrolls
                        // the rest.
                        if (contentH <= 0 || contentH > availH) {
                            lp.height = availH;
                        } else {
                            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                        scroll.setLayoutParams(lp);
                    }
                } catch (Throwable th) {
                }
                // This is posted even when sizing threw, because the catch swallows the error and
                // falls through.
                scroll.post(new DeferredAction(this, 13));
                return;
        }
    }
}
