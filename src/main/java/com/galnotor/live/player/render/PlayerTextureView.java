/*
 * A TextureView that sizes itself from the video's dimensions, sample aspect ratio, rotation and
 * aspect-ratio mode, and relays SurfaceTexture lifecycle events to any number of render callbacks.
 * Each constructor installs a SurfaceCallback as the texture listener. That listener records the
 * current texture and last reported size, and wraps each event in a fresh InternalSurfaceHolder.
 * The holder creates a Surface from the texture on demand. Each setter changes a MeasureHelper
 * input and then requests layout, so onMeasure recomputes the size. A callback registered after
 * the texture exists is brought up to date immediately.
 */
package com.galnotor.live.player.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link TextureView} wrapper implementing {@link IRenderView}.
 * {@link #shouldWaitForResize()} returns false.
 */
public class PlayerTextureView extends TextureView implements IRenderView {

    /**
     * Computes the view's size; onMeasure reads its width and height only after calling doMeasure.
     */
    private MeasureHelper mMeasureHelper;
    private SurfaceCallback mSurfaceCallback;

    public PlayerTextureView(Context context) {
        super(context);
        initView();
    }

    public PlayerTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PlayerTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * All three constructors call this, so the measure helper and texture listener exist before
     * any callback can be added.
     */
    private void initView() {
        mMeasureHelper = new MeasureHelper(this);
        mSurfaceCallback = new SurfaceCallback(this);
        setSurfaceTextureListener(mSurfaceCallback);
    }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        mSurfaceCallback.addRenderCallback(callback);
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * super.onMeasure is not called; the helper's result alone becomes the measured size.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMeasureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mMeasureHelper.getMeasuredWidth(), mMeasureHelper.getMeasuredHeight());
    }

    @Override
    public void removeRenderCallback(IRenderCallback callback) {
        mSurfaceCallback.removeRenderCallback(callback);
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        mMeasureHelper.setAspectRatio(aspectRatio);
        requestLayout();
    }

    @Override
    public void setVideoRotation(int degrees) {
        // The helper gets the degrees for measurement, while setRotation turns the drawn view
        // itself; requestLayout then makes onMeasure run with the new value.
        mMeasureHelper.setVideoRotation(degrees);
        setRotation(degrees);
        requestLayout();
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        // A non-positive numerator or denominator, such as an unknown 0/0 ratio, is ignored: the
        // previous ratio stays and no layout pass is requested.
        if (videoSarNum > 0 && videoSarDen > 0) {
            mMeasureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
            requestLayout();
        }
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // A 0x0 size, e.g. before the stream reports dimensions, is dropped so the helper keeps
        // its last valid size.
        if (videoWidth > 0 && videoHeight > 0) {
            mMeasureHelper.setVideoSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    @Override
    public boolean shouldWaitForResize() {
        return false;
    }

    /**
     * Short-lived holder built per event; getSurfaceHolder returns null, so consumers render
     * through the SurfaceTexture or openSurface.
     */
    public static final class InternalSurfaceHolder implements ISurfaceHolder {
        private final PlayerTextureView mTextureView;
        private final SurfaceTexture mSurfaceTexture;
        private Surface mSurface;

        public InternalSurfaceHolder(PlayerTextureView textureView, SurfaceTexture texture) {
            mTextureView = textureView;
            mSurfaceTexture = texture;
        }

        public IRenderView getRenderView() {
            return mTextureView;
        }

        public SurfaceHolder getSurfaceHolder() {
            return null;
        }

        public SurfaceTexture getSurfaceTexture() {
            return mSurfaceTexture;
        }

        public Surface openSurface() {
            // Returns null when there is no texture. Otherwise it creates one Surface and returns
            // that same instance until releaseSurface. Separate holders for the same texture each
            // create their own Surface.
            if (mSurfaceTexture == null) {
                return null;
            }
            if (mSurface == null) {
                mSurface = new Surface(mSurfaceTexture);
            }
            return mSurface;
        }

        public void releaseSurface() {
            // Does nothing if no Surface is open; after it runs, openSurface builds a new Surface.
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
        }
    }

    public static final class SurfaceCallback implements SurfaceTextureListener {
        /**
         * Weakly held so the listener does not keep the view alive; once the view is collected,
         * holders receive a null render view.
         */
        private final WeakReference<PlayerTextureView> mWeakTextureView;
        /**
         * Used as a concurrent set with the callback as both key and value. Registering the same
         * callback twice keeps one entry, and callbacks can be added or removed while events
         * iterate over the keys.
         */
        private final Map<IRenderCallback, Object> mRenderCallbackMap = new ConcurrentHashMap<>();

        /**
         * True only after a size change since the last available or destroyed event; with mWidth
         * and mHeight it lets addRenderCallback replay the last size.
         */
        private boolean mIsFormatChanged;
        private int mWidth;
        private int mHeight;

        private SurfaceTexture mSurfaceTexture;

        public SurfaceCallback(PlayerTextureView textureView) {
            mWeakTextureView = new WeakReference<>(textureView);
        }

        public void addRenderCallback(IRenderCallback callback) {
            // Replays the current state to the new callback. If the texture is available and was
            // resized to 1920x1080, the callback gets onSurfaceCreated(holder, 1920, 1080) and
            // then onSurfaceChanged(holder, 0, 1920, 1080). If the texture is available but never
            // resized, it gets only onSurfaceCreated with 0x0. With no texture, it is only
            // registered.
            mRenderCallbackMap.put(callback, callback);

            ISurfaceHolder surfaceHolder = null;
            if (mSurfaceTexture != null) {
                surfaceHolder = new InternalSurfaceHolder(mWeakTextureView.get(), mSurfaceTexture);
                callback.onSurfaceCreated(surfaceHolder, mWidth, mHeight);
            }
            if (mIsFormatChanged) {
                if (surfaceHolder == null) {
                    surfaceHolder = new InternalSurfaceHolder(mWeakTextureView.get(), mSurfaceTexture);
                }
                callback.onSurfaceChanged(surfaceHolder, 0, mWidth, mHeight);
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Size state is reset, and callbacks are told 0x0 here rather than the width and
            // height passed in; a real size reaches them through onSurfaceTextureSizeChanged.
            mSurfaceTexture = surface;
            mIsFormatChanged = false;
            mWidth = 0;
            mHeight = 0;
            ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakTextureView.get(), surface);
            for (IRenderCallback renderCallback : mRenderCallbackMap.keySet()) {
                renderCallback.onSurfaceCreated(surfaceHolder, 0, 0);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The texture is cleared before notifying, so later registrants get no creation
            // replay. Returning true leaves releasing the SurfaceTexture to the TextureView.
            // Surfaces opened through holders are released only by releaseSurface.
            mSurfaceTexture = null;
            mIsFormatChanged = false;
            mWidth = 0;
            mHeight = 0;
            ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakTextureView.get(), surface);
            for (IRenderCallback renderCallback : mRenderCallbackMap.keySet()) {
                renderCallback.onSurfaceDestroyed(surfaceHolder);
            }
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Stores the size and sets the flag before notifying, so a callback registered during
            // or after this event replays the new size.
            mSurfaceTexture = surface;
            mIsFormatChanged = true;
            mWidth = width;
            mHeight = height;
            ISurfaceHolder surfaceHolder = new InternalSurfaceHolder(mWeakTextureView.get(), surface);
            for (IRenderCallback renderCallback : mRenderCallbackMap.keySet()) {
                renderCallback.onSurfaceChanged(surfaceHolder, 0, width, height);
            }
        }

        /**
         * Frame updates are not forwarded to callbacks.
         */
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        public void removeRenderCallback(IRenderCallback callback) {
            mRenderCallbackMap.remove(callback);
        }
    }
}
