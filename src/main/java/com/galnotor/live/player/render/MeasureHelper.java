/*
 * Turns the video geometry and an aspect-ratio code into a width and height for a render view. The
 * owning view passes in the video size, sample aspect ratio, rotation and AR code through the
 * setters. From onMeasure it calls doMeasure with its measure specs and then reads the result
 * through the two getters, which hold zero until doMeasure has run once. The view is held through
 * a weak reference, so the helper alone does not keep it reachable.
 */
package com.galnotor.live.player.render;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Computes a render view's size from the video size, sample aspect ratio, rotation and the
 * IRenderView.AR_* code, inside the box the parent's measure specs allow.
 */
public final class MeasureHelper {

    private final WeakReference<View> mWeakView;

    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoSarNum;
    private int mVideoSarDen;
    private int mVideoRotationDegree;
    private int mCurrentAspectRatio = IRenderView.AR_ASPECT_FIT_PARENT;

    /**
     * Result of the last doMeasure, kept until the next call.
     */
    private int mMeasuredWidth;
    private int mMeasuredHeight;

    public MeasureHelper(View view) {
        mWeakView = new WeakReference<>(view);
    }

    public View getView() {
        return mWeakView.get();
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
    }

    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        mVideoSarNum = videoSarNum;
        mVideoSarDen = videoSarDen;
    }

    public void setVideoRotation(int videoRotationDegree) {
        mVideoRotationDegree = videoRotationDegree;
    }

    public void setAspectRatio(int aspectRatio) {
        mCurrentAspectRatio = aspectRatio;
    }

    /**
     * With 90 or 270 degrees the view itself is rotated, so the box is measured with width and
     * height swapped. Before the video size is known the view takes the whole box.
     */
    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only exact quarter turns swap the specs; 180 degrees or any other value is measured as
        // unrotated.
        boolean rotated = mVideoRotationDegree == 90 || mVideoRotationDegree == 270;
        if (rotated) {
            int tmp = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = tmp;
        }
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;
        // Without a known video size, getDefaultSize returns the spec size for AT_MOST and
        // EXACTLY, and the non-positive video size for UNSPECIFIED.
        if (mVideoWidth <= 0 || mVideoHeight <= 0) {
            width = View.getDefaultSize(mVideoWidth, widthMeasureSpec);
            height = View.getDefaultSize(mVideoHeight, heightMeasureSpec);
        } else if (mCurrentAspectRatio == IRenderView.AR_MATCH_PARENT) {
            // Stretch ignores the ratio: each bounded side takes the full spec size, and an
            // unbounded side takes the raw video size.
            width = widthMode == View.MeasureSpec.UNSPECIFIED ? mVideoWidth : widthSize;
            height = heightMode == View.MeasureSpec.UNSPECIFIED ? mVideoHeight : heightSize;
        } else {
            double display = displayAspect(rotated);
            boolean wBound = widthMode != View.MeasureSpec.UNSPECIFIED;
            boolean hBound = heightMode != View.MeasureSpec.UNSPECIFIED;
            // The natural size keeps the video height and scales the width by the display ratio.
            // For example, 720x576 with SAR 16:15 gives 1.25 * 16/15 = 1.333, so 768x576.
            int naturalW = (int) Math.round(mVideoHeight * display);
            int naturalH = mVideoHeight;
            if (!wBound && !hBound) {
                width = naturalW;
                height = naturalH;
            } else if (!hBound) {
                width = mCurrentAspectRatio == IRenderView.AR_ASPECT_WRAP_CONTENT
                        ? Math.min(naturalW, widthSize) : widthSize;
                height = (int) Math.round(width / display);
            } else if (!wBound) {
                height = mCurrentAspectRatio == IRenderView.AR_ASPECT_WRAP_CONTENT
                        ? Math.min(naturalH, heightSize) : heightSize;
                width = (int) Math.round(height * display);
            } else {
                // Wider than the box: the width limits a fitted video, the height a filled one.
                boolean wider = display > (double) widthSize / (double) Math.max(1, heightSize);
                // For a 1920x1080 box and a 4:3 video (1.333, not wider), fit gives height 1080
                // and width 1440, while fill gives width 1920 and height 1440, which overflows the
                // box.
                switch (mCurrentAspectRatio) {
                    case IRenderView.AR_ASPECT_FILL_PARENT:
                        if (wider) {
                            height = heightSize;
                            width = (int) Math.round(height * display);
                        } else {
                            width = widthSize;
                            height = (int) Math.round(width / display);
                        }
                        break;
                    // Wrap keeps the natural size but caps it at the box along the limiting side.
                    case IRenderView.AR_ASPECT_WRAP_CONTENT:
                        if (wider) {
                            width = Math.min(naturalW, widthSize);
                            height = (int) Math.round(width / display);
                        } else {
                            height = Math.min(naturalH, heightSize);
                            width = (int) Math.round(height * display);
                        }
                        break;
                    // Fit, the forced 16:9 and 4:3 codes and any unknown code all land here.
                    default:
                        if (wider) {
                            width = widthSize;
                            height = (int) Math.round(width / display);
                        } else {
                            height = heightSize;
                            width = (int) Math.round(height * display);
                        }
                        break;
                }
            }
        }
        mMeasuredWidth = width;
        mMeasuredHeight = height;
    }

    /**
     * Forced ratios describe the screen, so they are inverted for a rotated view. Otherwise the
     * video's own ratio times its sample aspect ratio.
     */
    private double displayAspect(boolean rotated) {
        // Called only from doMeasure after the size check, so mVideoHeight is positive and the
        // division below is defined.
        double display;
        switch (mCurrentAspectRatio) {
            case IRenderView.AR_16_9_FIT_PARENT:
                display = 16.0 / 9.0;
                // The specs were swapped for a rotated view, so the inverted ratio comes out as
                // 16:9 once the view itself is turned.
                if (rotated) display = 1.0 / display;
                break;
            case IRenderView.AR_4_3_FIT_PARENT:
                display = 4.0 / 3.0;
                if (rotated) display = 1.0 / display;
                break;
            default:
                display = (double) mVideoWidth / (double) mVideoHeight;
                // An unset or non-positive sample aspect ratio counts as square pixels.
                if (mVideoSarNum > 0 && mVideoSarDen > 0) {
                    display = display * mVideoSarNum / mVideoSarDen;
                }
                break;
        }
        return display;
    }

    public int getMeasuredWidth() {
        return mMeasuredWidth;
    }

    public int getMeasuredHeight() {
        return mMeasuredHeight;
    }
}
