/*
 * Sizes a dialog's scrolling body so the dialog fits on the screen. It finds an owner activity and
 * computes a height cap from the screen height, the header and footer heights and padding. It then
 * measures the scroll view's child at the current width and sets the scroll view to wrap its
 * content when that fits, or to the cap otherwise. Any failure is swallowed and leaves the layout
 * unchanged.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import app.plugin.DimenUtil;

/**
 * Caps the height of a dialog's scroll area to fit the screen
 */
public final class DialogHeightAdjuster implements Runnable {
    public final Dialog dialog;
    public final View contentView;
    public final float ratio;
    public final View headerView;
    public final View footerView;

    public DialogHeightAdjuster(Dialog dlg, View root, float ratio,
                                View header, View footer) {
        this.dialog = dlg;
        this.contentView = root;
        this.ratio = ratio;
        this.headerView = header;
        this.footerView = footer;
    }

    @Override
    public void run() {
        try {
            Dialog dlg = this.dialog;
            View root = this.contentView;
            final Activity owner;
            // The owner activity is taken from the dialog first, then from the content view's
            // context, then from the dialog's context. If none is found, nothing changes.
            if (dlg != null && dlg.getOwnerActivity() != null) {
                owner = dlg.getOwnerActivity();
            } else if (root != null && root.getContext() instanceof Activity) {
                owner = (Activity) root.getContext();
            } else if (dlg != null && dlg.getContext() instanceof Activity) {
                owner = (Activity) dlg.getContext();
            } else {
                owner = null;
            }
            if (owner == null) return;
            DimenUtil.updateScreenSize(owner);
            int screenH = DimenUtil.screenHeight;
            int cap = Math.round(screenH * this.ratio);

            View header = this.headerView;
            // A height of 0 means the view is not laid out yet, so scaled sizes of 72dp for the
            // header and 56dp for the footer are used instead.
            int headerH = header != null && header.getHeight() > 0
                    ? header.getHeight() : DimenUtil.scaleDp(owner, 72);

            View footer = this.footerView;
            int footerH = footer != null && footer.getHeight() > 0
                    ? footer.getHeight() : DimenUtil.scaleDp(owner, 56);

            int vPad = DimenUtil.scaleDp(owner, 48);
            // Example: a 1080px screen with ratio 0.8 gives a cap of 864. A 100px header, an 80px
            // footer and 72px of padding leave 828, which is over 80, so the cap becomes 828. Any
            // cap below 80 is raised to 80, so the body never collapses.
            int remaining = screenH - headerH - footerH - vPad;
            if (remaining > 80) cap = Math.min(cap, remaining);
            if (cap < 80) cap = 80;

            ScrollView scroll = (ScrollView) root;
            View inner = scroll.getChildAt(0);
            int innerH = 0;
            if (inner != null) {
                // A scroll view not yet laid out has width 0, so the child is measured against the
                // screen width less 48dp. The height is left unbounded, so the child reports its
                // full content height.
                int w = root.getWidth();
                if (w <= 0) {
                    DimenUtil.updateScreenSize(owner);
                    w = DimenUtil.screenWidth - DimenUtil.scaleDp(owner, 48);
                }
                inner.measure(
                        View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                innerH = inner.getMeasuredHeight() + root.getPaddingTop() + root.getPaddingBottom();
            }

            ViewGroup.LayoutParams lp = root.getLayoutParams();
            if (lp == null) return;
            // With no child, or a child measuring 0, the scroll view also gets the cap.
            if (innerH <= 0 || innerH > cap) {
                lp.height = cap;
            } else {
                lp.height = ScrollView.LayoutParams.WRAP_CONTENT;
            }
            root.setLayoutParams(lp);
        } catch (Throwable ignored) {
        }
    }
}
