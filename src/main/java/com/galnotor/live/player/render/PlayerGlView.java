/*
 * Shows decoded video through OpenGL ES 2. On the GL thread the renderer creates an external
 * texture and a SurfaceTexture, then posts it to the main thread. There a Surface is wrapped
 * around it and handed to every registered render callback as the decoder's output. Each new frame
 * triggers requestRender, and onDrawFrame latches the frame and draws a full-screen strip through
 * the blend shader. Window sizes are posted the same way and reach callbacks as onSurfaceChanged.
 * When the window is destroyed, callbacks are told first and then the Surface and SurfaceTexture
 * are released. Sizing is delegated to MeasureHelper.
 */
package com.galnotor.live.player.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL render view that deinterlaces: the decoder draws into a SurfaceTexture, and every frame is
 * drawn to the window through a line-blend shader (each line mixed half with itself and a quarter
 * with the line above and below). Mode 1 ("auto") blends only broadcast heights that are usually
 * interlaced (480, 576, 1080); mode 2 ("force") blends every frame.
 */
public class PlayerGlView extends GLSurfaceView implements IRenderView {

    /**
     * Positions pass through unchanged, while texture coordinates go through the SurfaceTexture
     * transform, so the crop and flip the producer reports are applied.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTex = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";

    /**
     * When uBlend is above 0.5, each pixel is mixed with the samples one uStep above and below at
     * weights 0.5, 0.25 and 0.25, which sum to one. uStep is a single source line in transformed
     * texture space.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTex;\n"
            + "uniform vec2 uStep;\n"
            + "uniform float uBlend;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTex, vTex);\n"
            + "  if (uBlend > 0.5) {\n"
            + "    c = c * 0.5 + (texture2D(sTex, vTex - uStep) + texture2D(sTex, vTex + uStep)) * 0.25;\n"
            + "  }\n"
            + "  gl_FragColor = c;\n"
            + "}\n";

    /** x, y, u, v for a full-screen triangle strip. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    private final MeasureHelper mMeasureHelper;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used as a concurrent set, so iterating it while a callback is added or removed does not
     * throw.
     */
    private final Map<IRenderCallback, Object> mRenderCallbackMap = new ConcurrentHashMap<>();

    /**
     * Written on the main thread and read by the GL thread in onDrawFrame, hence volatile.
     */
    private volatile int mDeintMode = 1;
    private volatile int mVideoWidth;
    private volatile int mVideoHeight;

    // Main-thread state of the decoder surface.
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * Set once the window size has been reported for the current decoder surface, so a late
     * callback is also replayed onSurfaceChanged.
     */
    private boolean mIsFormatChanged;
    private int mWidth;
    private int mHeight;

    public PlayerGlView(Context context) {
        super(context);
        mMeasureHelper = new MeasureHelper(this);
        // GLSurfaceView requires the client version before setRenderer and the render mode after
        // it.
        setEGLContextClientVersion(2);
        setRenderer(new DeintRenderer());
        // Draws happen only on requestRender, which the frame-available listener calls for each
        // decoded frame and the setters call for a redraw.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /** 1 = blend interlaced-looking heights only, 2 = blend every frame. */
    public void setDeintMode(int mode) {
        mDeintMode = mode;
        // The redraw lets the new mode show on a picture that is not currently receiving frames.
        requestRender();
    }

    private boolean blendNow() {
        if (mDeintMode == 2) return true;
        int h = mVideoHeight;
        // Any mode other than 2 blends only these four heights, so in mode 1 a 720-line picture is
        // drawn unblended.
        return h == 480 || h == 576 || h == 1080 || h == 1088;
    }

    @Override
    public View getView() {
        return this;
    }

    /** The GL output scales to the view, so a video resize needs no new surface. */
    @Override
    public boolean shouldWaitForResize() {
        return false;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Non-positive sizes are ignored, so the last valid size stays in use for measuring and
        // for the line step.
        if (videoWidth > 0 && videoHeight > 0) {
            mVideoWidth = videoWidth;
            mVideoHeight = videoHeight;
            mMeasureHelper.setVideoSize(videoWidth, videoHeight);
            // Layout picks up the new ratio, and the render redraws with the new line step and
            // blend decision.
            requestLayout();
            requestRender();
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
        // The whole view is rotated, which is why MeasureHelper measures 90 and 270 degrees with
        // swapped specs.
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
        mMeasureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mMeasureHelper.getMeasuredWidth(), mMeasureHelper.getMeasuredHeight());
    }

    /** A late callback gets the current decoder surface replayed. */
    @Override
    public void addRenderCallback(IRenderCallback callback) {
        mRenderCallbackMap.put(callback, callback);
        // Nothing is replayed before the first decoder surface exists; the size stays 0x0 until
        // the window size has arrived.
        if (mSurfaceTexture != null) {
            ISurfaceHolder holder = new InternalSurfaceHolder(this, mSurfaceTexture, mSurface);
            callback.onSurfaceCreated(holder, mWidth, mHeight);
            if (mIsFormatChanged) callback.onSurfaceChanged(holder, 0, mWidth, mHeight);
        }
    }

    @Override
    public void removeRenderCallback(IRenderCallback callback) {
        mRenderCallbackMap.remove(callback);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Callbacks are told, and the Surface and texture released, before GLSurfaceView handles
        // the loss of its window.
        dropDecoderSurface();
        super.surfaceDestroyed(holder);
    }

    /** Main thread: a new GL context made a new decoder surface. */
    private void onDecoderSurface(SurfaceTexture texture) {
        // A new GL context brings a new texture, so any older one is dropped and its callbacks
        // notified before the new one is published.
        dropDecoderSurface();
        mSurfaceTexture = texture;
        mSurface = new Surface(texture);
        mIsFormatChanged = false;
        // The window size arrives later through onOutputChanged, so callbacks first see 0x0.
        mWidth = 0;
        mHeight = 0;
        ISurfaceHolder holder = new InternalSurfaceHolder(this, texture, mSurface);
        for (IRenderCallback cb : mRenderCallbackMap.keySet()) {
            cb.onSurfaceCreated(holder, 0, 0);
        }
    }

    /** Main thread: the window surface got its size. */
    private void onOutputChanged(int width, int height) {
        // Both posts come from the GL thread in order, so the texture normally arrives first; this
        // check ignores a size that arrives after the surface was dropped.
        if (mSurfaceTexture == null) return;
        mIsFormatChanged = true;
        mWidth = width;
        mHeight = height;
        ISurfaceHolder holder = new InternalSurfaceHolder(this, mSurfaceTexture, mSurface);
        for (IRenderCallback cb : mRenderCallbackMap.keySet()) {
            cb.onSurfaceChanged(holder, 0, width, height);
        }
    }

    private void dropDecoderSurface() {
        if (mSurfaceTexture == null) return;
        // Callbacks are told while the Surface is still valid, and only then are both objects
        // released.
        ISurfaceHolder holder = new InternalSurfaceHolder(this, mSurfaceTexture, mSurface);
        for (IRenderCallback cb : mRenderCallbackMap.keySet()) {
            cb.onSurfaceDestroyed(holder);
        }
        mSurface.release();
        mSurfaceTexture.release();
        mSurface = null;
        mSurfaceTexture = null;
        mIsFormatChanged = false;
    }

    /**
     * A new holder is built for each notification, wrapping the same texture and Surface, and it
     * has no equals of its own.
     */
    public static final class InternalSurfaceHolder implements ISurfaceHolder {
        private final PlayerGlView mView;
        private final SurfaceTexture mSurfaceTexture;
        private final Surface mSurface;

        public InternalSurfaceHolder(PlayerGlView view, SurfaceTexture texture, Surface surface) {
            mView = view;
            mSurfaceTexture = texture;
            mSurface = surface;
        }

        @Override
        public IRenderView getRenderView() {
            return mView;
        }

        /** The decoder must draw into the texture, not into the window, so there is none. */
        @Override
        public SurfaceHolder getSurfaceHolder() {
            return null;
        }

        @Override
        public SurfaceTexture getSurfaceTexture() {
            return mSurfaceTexture;
        }

        @Override
        public Surface openSurface() {
            return mSurface;
        }
    }

    /** Runs on the GL thread. */
    private final class DeintRenderer implements Renderer {
        /**
         * GL-thread state; only the SurfaceTexture leaves this thread, through a post to the main
         * handler.
         */
        private final float[] mTexMatrix = new float[16];
        private final FloatBuffer mQuad;
        private int mProgram;
        private int mTexture;
        private SurfaceTexture mSurfaceTex;
        private int aPosition;
        private int aTexCoord;
        private int uTexMatrix;
        private int uStep;
        private int uBlend;

        DeintRenderer() {
            // glVertexAttribPointer reads from a direct buffer in native byte order, with 4 bytes
            // per float.
            mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            mQuad.put(QUAD).position(0);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A compile or link failure throws here, on the GL thread.
            mProgram = buildProgram();
            aPosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
            aTexCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
            uTexMatrix = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
            uStep = GLES20.glGetUniformLocation(mProgram, "uStep");
            uBlend = GLES20.glGetUniformLocation(mProgram, "uBlend");

            int[] tex = new int[1];
            GLES20.glGenTextures(1, tex, 0);
            mTexture = tex[0];
            // A SurfaceTexture needs the external OES target; linear filtering and edge clamping
            // keep the blend's extra samples at the top and bottom rows inside the picture.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            // Created on the GL thread with this context's texture, which is why updateTexImage is
            // called only from onDrawFrame on this same thread.
            final SurfaceTexture st = new SurfaceTexture(mTexture);
            st.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    requestRender();
                }
            });
            mSurfaceTex = st;
            // Published through the main handler because the callback map and surface fields are
            // main-thread state.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDecoderSurface(st);
                }
            });
        }

        @Override
        public void onSurfaceChanged(GL10 gl, final int width, final int height) {
            // The viewport covers the whole window, and the view itself already has the video's
            // shape from MeasureHelper, so the full-screen strip keeps the ratio.
            GLES20.glViewport(0, 0, width, height);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onOutputChanged(width, height);
                }
            });
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            SurfaceTexture st = mSurfaceTex;
            // Clearing first leaves a black frame whenever there is no texture yet or the update
            // fails.
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (st == null) return;
            try {
                // Latches the newest decoder frame; earlier frames that arrived between draws are
                // never shown.
                st.updateTexImage();
            } catch (Throwable e) {
                // Released by the main thread after the window went away.
                return;
            }
            st.getTransformMatrix(mTexMatrix);

            GLES20.glUseProgram(mProgram);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
            GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, mTexMatrix, 0);
            // One source line, mapped through the texture transform (column 1 of the matrix).
            int h = mVideoHeight;
            // For 576 lines the step is 1/576; with an identity transform, column 1 is (0, 1), so
            // uStep becomes (0, 1/576).
            float line = h > 0 ? 1f / h : 0f;
            GLES20.glUniform2f(uStep, mTexMatrix[4] * line, mTexMatrix[5] * line);
            // Blending stays off until a video height is known, since the step would otherwise be
            // zero.
            GLES20.glUniform1f(uBlend, blendNow() && h > 0 ? 1f : 0f);

            mQuad.position(0);
            // A stride of 16 bytes is four floats per vertex; position 0 reads x and y, and
            // position 2 reads u and v.
            GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 16, mQuad);
            GLES20.glEnableVertexAttribArray(aPosition);
            mQuad.position(2);
            GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
            GLES20.glEnableVertexAttribArray(aTexCoord);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(aPosition);
            GLES20.glDisableVertexAttribArray(aTexCoord);
        }

        /**
         * Returns a linked program, or throws with the driver's link log after deleting the failed
         * program.
         */
        private int buildProgram() {
            int vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
            int fs = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
            int program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vs);
            GLES20.glAttachShader(program, fs);
            GLES20.glLinkProgram(program);
            int[] ok = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0);
            if (ok[0] == 0) {
                String log = GLES20.glGetProgramInfoLog(program);
                GLES20.glDeleteProgram(program);
                throw new IllegalStateException("deint program: " + log);
            }
            return program;
        }

        /**
         * Returns a compiled shader, or throws with the driver's compile log after deleting it.
         */
        private int compile(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] ok = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0);
            if (ok[0] == 0) {
                String log = GLES20.glGetShaderInfoLog(shader);
                GLES20.glDeleteShader(shader);
                throw new IllegalStateException("deint shader: " + log);
            }
            return shader;
        }
    }
}
