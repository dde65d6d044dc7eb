package com.galnotor.live.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import app.settings.DeferredAction;

/**
 * Bars moving like a level meter, shown instead of the picture while an audio-only stream plays.
 * DeferredAction kind 0 redraws it every 50 ms while animating is set.
 */
public final class AudioBarsView extends View {
    static final int BARS = 9;

    public boolean animating;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AudioBarsView(Context context) {
        super(context);
        paint.setColor(0xCCFFFFFF);
    }

    public AudioBarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xCCFFFFFF);
    }

    public void start() {
        if (animating) return;
        animating = true;
        post(new DeferredAction(this, 0));
    }

    public void stop() {
        animating = false;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        animating = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float slot = w / (float) BARS;
        float barW = slot * 0.6f;
        double t = SystemClock.uptimeMillis() / 180.0d;
        for (int i = 0; i < BARS; i++) {
            // Each bar follows its own phase, so the row moves like a spectrum.
            double level = animating ? 0.25d + 0.75d * Math.abs(Math.sin(t + i * 0.9d) * Math.cos(t * 0.37d + i)) : 0.1d;
            float barH = (float) (h * level);
            float left = i * slot + (slot - barW) / 2f;
            canvas.drawRect(left, h - barH, left + barW, h, paint);
        }
    }
}
