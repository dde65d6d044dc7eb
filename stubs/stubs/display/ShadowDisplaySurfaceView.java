/*
 * Stand-in for the display's surfaces behind android.view.SurfaceView. Robolectric's own shadow
 * hands out no Surface and never calls SurfaceHolder callbacks, so no decoder could be bound. This
 * shadow's holder owns a valid Surface (backed by a SurfaceTexture) while the view is attached:
 * attaching posts surfaceCreated and surfaceChanged to the holder's callbacks, detaching calls
 * surfaceDestroyed and releases the Surface. Nothing is drawn to a screen.
 */
package stubs.display;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView surfaceView;

    private final DisplayHolder holder = new DisplayHolder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean attached;

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        attached = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!attached || holder.surface != null) return;
                int w = surfaceView.getWidth();
                int h = surfaceView.getHeight();
                if (w <= 0 || h <= 0) {
                    DisplayMetrics dm = surfaceView.getResources().getDisplayMetrics();
                    w = dm.widthPixels;
                    h = dm.heightPixels;
                }
                holder.create(w, h);
            }
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        attached = false;
        holder.destroy();
        reflector(SurfaceViewReflector.class, surfaceView).onDetachedFromWindow();
    }

    @ForType(SurfaceView.class)
    interface SurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }

    /** The holder of one SurfaceView; its Surface exists between create and destroy. */
    static final class DisplayHolder implements SurfaceHolder {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private Surface surface;
        private boolean creating;
        private int format = PixelFormat.RGB_565;
        private final Rect frame = new Rect();
        private int fixedWidth;
        private int fixedHeight;

        void create(int width, int height) {
            surface = new Surface(new SurfaceTexture(0));
            if (fixedWidth > 0 && fixedHeight > 0) {
                width = fixedWidth;
                height = fixedHeight;
            }
            frame.set(0, 0, width, height);
            creating = true;
            for (Callback cb : callbacks) cb.surfaceCreated(this);
            creating = false;
            for (Callback cb : callbacks) cb.surfaceChanged(this, format, width, height);
        }

        void destroy() {
            if (surface == null) return;
            for (Callback cb : new ArrayList<>(callbacks)) cb.surfaceDestroyed(this);
            surface.release();
            surface = null;
            frame.setEmpty();
        }

        @Override
        public void addCallback(Callback callback) {
            if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return creating;
        }

        @Override
        public void setType(int type) {
            // Deprecated by the platform; buffers are always managed.
        }

        /** A fixed buffer size replaces the view's size and is reported as a change. */
        @Override
        public void setFixedSize(int width, int height) {
            // The platform's setFixedSize takes any size, without this check for non-positive
            // values. It also sends surfaceChanged only after a relayout, whereas here the
            // callbacks run at once.
            if (width <= 0 || height <= 0) return;
            if (fixedWidth == width && fixedHeight == height) return;
            fixedWidth = width;
            fixedHeight = height;
            if (surface == null) return;
            frame.set(0, 0, width, height);
            for (Callback cb : callbacks) cb.surfaceChanged(this, format, width, height);
        }

        @Override
        public void setSizeFromLayout() {
            // Only forgets the fixed size. The frame keeps the fixed size and no callback runs
            // until the next create, whereas the platform's SurfaceView requests a relayout here.
            fixedWidth = 0;
            fixedHeight = 0;
        }

        @Override
        public void setFormat(int format) {
            this.format = format;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
            // No screen to keep on.
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return surface == null ? null : surface.lockCanvas(dirty);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            if (surface != null) surface.unlockCanvasAndPost(canvas);
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(frame);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
