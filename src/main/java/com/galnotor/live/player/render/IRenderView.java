package com.galnotor.live.player.render;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * A view the decoder renders into. It reports its surface through {@link IRenderCallback} and
 * sizes itself from the video size, sample aspect ratio, rotation and the aspect-ratio code.
 */
public interface IRenderView {
    /** Whole video inside the view, letterboxed. */
    int AR_ASPECT_FIT_PARENT = 0;
    /** View covered, video cropped. */
    int AR_ASPECT_FILL_PARENT = 1;
    /** Video at its own size, shrunk to fit when larger than the view. */
    int AR_ASPECT_WRAP_CONTENT = 2;
    /** Video stretched to the view. */
    int AR_MATCH_PARENT = 3;
    int AR_16_9_FIT_PARENT = 4;
    int AR_4_3_FIT_PARENT = 5;

    View getView();

    /** True when the surface size follows the video size, so a resize is worth waiting for. */
    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void setVideoRotation(int degrees);

    void setAspectRatio(int aspectRatio);

    void addRenderCallback(IRenderCallback callback);

    void removeRenderCallback(IRenderCallback callback);

    interface ISurfaceHolder {
        IRenderView getRenderView();

        /** The SurfaceHolder behind the surface, or null for texture-backed views. */
        SurfaceHolder getSurfaceHolder();

        SurfaceTexture getSurfaceTexture();

        /** The Surface to hand to the decoder, or null while there is none. */
        Surface openSurface();
    }

    interface IRenderCallback {
        void onSurfaceCreated(ISurfaceHolder holder, int width, int height);

        void onSurfaceChanged(ISurfaceHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(ISurfaceHolder holder);
    }
}
