/*
 * Draws a spinner of 14 white dots of growing size around the view's center and moves it one slot
 * each frame. onMeasure makes the view square and stores the side in width, which onDraw uses for
 * every position and size. pos keeps the current slot between frames.
 */
package com.pingan.alivedemo.componet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.pelronor.mdpafacedetector.R;

/**
 * @Description 自定义Loading
 */
public class LoadingView extends View {
    private static final String TAG = "LoadingView";

    private Context context;

    private int pos = 0;

    private int width;
    private int height;

    private Paint rectPaint;

    public LoadingView(Context context) {
        this(context, null);
        this.context = context;
        init();
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        init();
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST 时使用默认大小 200，否则取宽高中较小者
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // If either dimension is AT_MOST the side is a fixed 200 px; otherwise it is the smaller
        // offered size.
        if (widthMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.AT_MOST) {
            width = 200;
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
            width = Math.min(width, height);
        }
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        pos++;
        // pos cycles 0..13 and 25.714285 degrees is one of 14 slots, so a full turn takes 14
        // frames of 75 ms, about 1050 ms.
        pos = pos % 14;
        canvas.rotate(pos * 25.714285f, width / 2, width / 2);
        for (int i = 0; i < 14; i++) {
            canvas.rotate(25.714285f, width / 2, width / 2);
            rectPaint.setColor(ContextCompat.getColor(context, R.color.color_white_FFFFFF));
            // At a 200 px side the dots sit 38 px above the center (at y 62 against 100). Radius
            // is width / 24 / 14 * i, growing from 0 to about 7.7 px.
            canvas.drawCircle(width / 2, width / 4 + width / 16, width * 1.0f / 24 / 14 * i, rectPaint);
        }
        postInvalidateDelayed(75);
    }

}
