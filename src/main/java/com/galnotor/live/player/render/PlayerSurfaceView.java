/*
 * Draws video on a SurfaceView whose buffer is fixed to the video size and passes the surface's
 * life cycle on to any number of render callbacks. The view keeps one MeasureHelper and one
 * SurfaceCallback, both made in initView. The setters feed the MeasureHelper and call
 * requestLayout, and onMeasure reads its result back. SurfaceCallback is the single listener on
 * the holder: it records the latest created or changed state, then calls every registered
 * IRenderCallback with an InternalSurfaceHolder. A callback added late is first told that state,
 * so registering before or after the surface exists gives the same sequence of calls.
 */
package com.galnotor.live.player.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link SurfaceView} implementing {@link IRenderView}. The holder's callbacks are forwarded to
 * the render callbacks; {@link #shouldWaitForResize()} returns true because the surface buffer
 * follows the video size.
 */
public class PlayerSurfaceView extends SurfaceView implements IRenderView {

    /**
     * Works out the measured size from video size, sample aspect ratio, rotation and aspect mode;
     * onMeasure only copies its result.
     */
    private MeasureHelper mMeasureHelper;
    /**
     * The one holder listener; the render callbacks register with it, not with the holder.
     */
    private SurfaceCallback mSurfaceCallback;

    public PlayerSurfaceView(Context context) {
        super(context);
        initView();
    }

    public PlayerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        mMeasureHelper = new MeasureHelper(this);
        mSurfaceCallback = new SurfaceCallback(this);
        // Registered once per view, so the holder calls it for every surface the view gets,
        // including ones created again after the view is hidden and shown.
        getHolder().addCallback(mSurfaceCallback);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean shouldWaitForResize() {
        return true;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Non-positive sizes are ignored and the previous size stays in effect.
        if (videoWidth > 0 && videoHeight > 0) {
            mMeasureHelper.setVideoSize(videoWidth, videoHeight);
            // The surface buffer is set to the video's own size, e.g. 1280×720, and the view's
            // measured size only scales it; this is why shouldWaitForResize returns true.
            getHolder().setFixedSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        if (videoSarNum > 0 && videoSarDen > 0) {
            mMeasureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
            requestLayout();
        }
    }

    @Override
    public void setVideoRotation(int degrees) {
        mMeasureHelper.setVideoRotation(degrees);
        // The view itself is rotated, while the MeasureHelper is told the angle so that, for
        // example at 90 degrees, width and height can be swapped when measuring.
        setRotation(degrees);
        requestLayout();
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        mMeasureHelper.setAspectRatio(aspectRatio);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs go to the helper, which also knows the video size, sample
        // aspect ratio, rotation and aspect mode.
        mMeasureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mMeasureHelper.getMeasuredWidth(), mMeasureHelper.getMeasuredHeight());
    }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        mSurfaceCallback.addRenderCallback(callback);
    }

    @Override
    public void removeRenderCallback(IRenderCallback callback) {
        mSurfaceCallback.removeRenderCallback(callback);
    }

    public static final class InternalSurfaceHolder implements ISurfaceHolder {
        private final PlayerSurfaceView mSurfaceView;
        private final SurfaceHolder mSurfaceHolder;

        public InternalSurfaceHolder(PlayerSurfaceView surfaceView, SurfaceHolder surfaceHolder) {
            mSurfaceView = surfaceView;
            mSurfaceHolder = surfaceHolder;
        }

        @Override
        public IRenderView getRenderView() {
            return mSurfaceView;
        }

        @Override
        public SurfaceHolder getSurfaceHolder() {
            return mSurfaceHolder;
        }

        /** A SurfaceView has no SurfaceTexture. */
        @Override
        public SurfaceTexture getSurfaceTexture() {
            return null;
        }

        @Override
        public Surface openSurface() {
            // A null holder gives a null surface rather than an exception; otherwise the surface
            // comes straight from the holder.
            return mSurfaceHolder == null ? null : mSurfaceHolder.getSurface();
        }
    }

    public static final class SurfaceCallback implements SurfaceHolder.Callback {
        /** Weak, so the holder's callback list does not keep the view alive. */
        private final WeakReference<PlayerSurfaceView> mWeakSurfaceView;
        /** Concurrent, so a callback may add or remove callbacks while being dispatched to. */
        private final Map<IRenderCallback, Object> mRenderCallbackMap = new ConcurrentHashMap<>();

        private SurfaceHolder mSurfaceHolder;
        private boolean mIsFormatChanged;
        private int mFormat;
        private int mWidth;
        private int mHeight;

        public SurfaceCallback(PlayerSurfaceView surfaceView) {
            mWeakSurfaceView = new WeakReference<>(surfaceView);
        }

        /** A late callback gets the current state replayed: created, then changed if known. */
        public void addRenderCallback(IRenderCallback callback) {
            mRenderCallbackMap.put(callback, callback);
            ISurfaceHolder surfaceHolder = null;
            if (mSurfaceHolder != null) {
                // The weak reference may already be cleared, and then getRenderView on this holder
                // returns null.
                surfaceHolder = new InternalSurfaceHolder(mWeakSurfaceView.get(), mSurfaceHolder);
                callback.onSurfaceCreated(surfaceHolder, mWidth, mHeight);
            }
            if (mIsFormatChanged) {
                // A holder is built here only when the created branch above did not build one.
                if (surfaceHolder == null) {
                    surfaceHolder = new InternalSurfaceHolder(mWeakSurfaceView.get(), mSurfaceHolder);
                }
                callback.onSurfaceChanged(surfaceHolder, mFormat, mWidth, mHeight);
            }
        }

        public void removeRenderCallback(IRenderCallback callback) {
            mRenderCallbackMap.remove(callback);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            // A new surface starts with no known format or size until surfaceChanged reports them.
            mIsFormatChanged = false;
            mFormat = 0;
            mWidth = 0;
            mHeight = 0;
            ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakSurfaceView.get(), holder);
            for (IRenderCallback renderCallback : mRenderCallbackMap.keySet()) {
                // Callbacks are told the size is 0×0 here; the real size comes with the following
                // onSurfaceChanged.
                renderCallback.onSurfaceCreated(surfaceHolder, 0, 0);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mSurfaceHolder = holder;
            mIsFormatChanged = true;
            mFormat = format;
            mWidth = width;
            mHeight = height;
            ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakSurfaceView.get(), holder);
            for (IRenderCallback renderCallback : mRenderCallbackMap.keySet()) {
                renderCallback.onSurfaceChanged(surfaceHolder, format, width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing the holder stops addRenderCallback from replaying a surface that no longer
            // exists.
            mSurfaceHolder = null;
            mIsFormatChanged = false;
            mFormat = 0;
            mWidth = 0;
            mHeight = 0;
            // The holder passed in is still used, since the field was just cleared, so callbacks
            // get the surface that is going away.
            ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakSurfaceView.get(), holder);
            for (IRenderCallback renderCallback : mRenderCallbackMap.keySet()) {
                renderCallback.onSurfaceDestroyed(surfaceHolder);
            }
        }
    }
}
