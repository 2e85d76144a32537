/*
 * Status 0 fixes the wave at WAIT_LEVEL and loops its phase from 0 to 1 every 1500 ms, so the wave
 * slides sideways without end. Status 2 runs once for 600 ms, moving the level down to 0 so the
 * wave fills the view, and other status values are ignored. Each new status goes through
 * newAnimator, which removes the listeners of the previous animator and cancels it, so only one
 * animator drives the view. onDraw turns level and phase into a sine path that is filled from the
 * wave down to the bottom edge.
 */
package com.pingan.alivedemo.componet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A filled sine wave: status 0 moves it while waiting, status 2 raises it to fill the view and then
 * tells the finish listener.
 */
public class WaveAnimationView extends View {

    /**
     * At level 0.75 the wave sits three quarters of the way down, filling roughly the bottom
     * quarter.
     */
    private static final float WAIT_LEVEL = 0.75f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private ValueAnimator animator;
    private OnFinishWaveAnimationListener onFinishListener;
    private float phase;
    // Fraction of the height left above the wave: 1 shows nothing, 0 fills the view.
    private float level = 1f;

    {
        paint.setColor(Color.parseColor("#33F05A23"));
    }

    public WaveAnimationView(Context context) {
        super(context);
    }

    public WaveAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnFinishListener(OnFinishWaveAnimationListener listener) {
        onFinishListener = listener;
    }

    public void changeStatus(int status) {
        if (status == 0) {
            level = WAIT_LEVEL;
            newAnimator(ValueAnimator.ofFloat(0f, 1f), 1500, ValueAnimator.INFINITE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    phase = (float) a.getAnimatedValue();
                    invalidate();
                }
            });
        } else if (status == 2) {
            // Starting from min(level, 0.75) begins the rise where the wave already is, or at 0.75
            // when the view never waited and level is still 1.
            newAnimator(ValueAnimator.ofFloat(Math.min(level, WAIT_LEVEL), 0f), 600, 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator a) {
                    level = (float) a.getAnimatedValue();
                    phase = a.getAnimatedFraction();
                    invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    if (onFinishListener != null) {
                        onFinishListener.finish();
                    }
                }
            });
        } else {
            return;
        }
        animator.start();
    }

    private void newAnimator(ValueAnimator next, long duration, int repeat) {
        if (animator != null) {
            // Listeners are removed before cancel, because cancel fires onAnimationEnd, which
            // would otherwise call the finish listener of an interrupted status-2 run.
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        animator = next;
        animator.setDuration(duration);
        animator.setRepeatCount(repeat);
        animator.setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            // Listeners come off first, so a detach does not reach the finish listener through
            // onAnimationEnd.
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Skips drawing before the view has a width, and while level is 1.
        if (w == 0 || level >= 1f) {
            return;
        }
        // Amplitude is 3% of the height and shrinks once level drops below 0.25, so the wave
        // flattens as it reaches the top; for example, h=400 and level 0.1 give amp
        // 400*0.03*0.4=4.8 px and a base line of 40 px.
        float amp = h * 0.03f * Math.min(1f, level * 4), base = h * level;
        double shift = phase * 2 * Math.PI;
        path.reset();
        // The path starts at the bottom-left corner, traces the wave and closes along the bottom
        // edge, so the area under the wave gets filled.
        path.moveTo(0, h);
        // One full sine period spans the width, sampled every 4 px and shifted by phase*2π.
        // Because phase loops from 0 to 1, each cycle moves the wave by exactly one period, and
        // the restart shows no jump.
        for (int x = 0; x <= w; x += 4) {
            path.lineTo(x, base + amp * (float) Math.sin(2 * Math.PI * x / w + shift));
        }
        path.lineTo(w, h);
        path.close();
        canvas.drawPath(path, paint);
    }

    public interface OnFinishWaveAnimationListener {
        void finish();
    }
}
