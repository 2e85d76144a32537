/*
 * Draws a capture overlay: a white cover with a round transparent window, a ring track around the
 * window, and a progress arc starting at 12 o'clock. Each onDraw paints the cover, then the ring,
 * then schedules another draw 14 ms later, so the view animates continuously. setCirclePosition
 * fixes the window geometry (init centers it horizontally, 280 dp from the top), and setProgress
 * sets the fraction read on the next frame. The fields add and increase carry the arc-end
 * oscillation from frame to frame.
 */
package com.pingan.alivedemo.componet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

public class DrawArcView extends View {

    private static final String TAG = DrawArcView.class.getSimpleName();

    private float circleX;
    private float circleY;
    private float circleRadius;
    private static final float sStep = 0.5f;

    private static final int sAngleRange = 15;
    private static final String COLOR_ORANGE = "#F05A23";
    private static final String COLOR_TRAN = "#08333333";

    private int forwardColor = Color.parseColor(COLOR_ORANGE);
    private int backwardColor= Color.parseColor(COLOR_TRAN);

    public static final float S_screenCircleThr = 0.55f;
    private static final float S_screenCircleStrokeWidth = 24.0f;
    private static final float S_screenCircleOut = 12.0f;  // 增加描边效果

    private static final int startAngle = -90;
    private float add = 0;
    private static final int S_screenDpY = 280;

    private boolean increase = true;

    private float progress;
    private int sweepAngle = 30;

    public DrawArcView(Context context) {
        super(context);
        init();
    }

    public DrawArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawArcView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private Paint paint = new Paint();

    private void init() {

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        // On a 1080 px wide screen at density 3 the center is (540, 840), and setCirclePosition
        // makes the radius 540 * 0.55 = 297 px.
        setCirclePosition(point.x / 2f, dp2px(S_screenDpY));

    }

    public void setCirclePosition(float cx, float cy) {
        this.circleX = cx;
        this.circleY = cy;
        // The radius is derived from cx, so moving the center horizontally also resizes the
        // window.
        this.circleRadius = cx * S_screenCircleThr;

        Log.i(TAG, "圆心cx=" + cx + ", cy=" + cy + ", 内圆radius=" + circleRadius);
    }

    public void setProgressColor(int col1,int col2){
        this.forwardColor=col1;
        this.backwardColor=col2;
    }

    public int getCircleX() {
        return (int) circleX;
    }

    public int getCircleY() {
        return (int) circleY;
    }

    public int getRadius() {
        // This is the ring's outer edge: the 24 px stroke is centered at radius + 12, so it spans
        // radius to radius + 24, e.g. 297 to 321.
        return (int) (circleRadius + S_screenCircleStrokeWidth);
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 1. 绘制覆盖层
        drawBackgroundCover(canvas);
        // 2. 绘制外圆进度条
        drawArcView(canvas);

        // Redraws about 71 times per second; each frame also advances the add oscillation in
        // drawArcView.
        postInvalidateDelayed(14);
    }

    private void drawBackgroundCover(Canvas canvas) {
        paint.setAntiAlias(true);

        canvas.drawColor(Color.WHITE);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
        // With XOR, an opaque black circle over an opaque white fill gives alpha Sa + Da - 2·Sa·Da
        // = 0, which cuts a transparent round window into the cover. The mode is reset afterwards
        // because the same Paint draws the ring.
        paint.setXfermode(xfermode);

        canvas.drawCircle(this.circleX, this.circleY, this.circleRadius, paint);
        paint.setXfermode(null);
    }

    private void drawArcView(Canvas canvas) {
        paint.setAntiAlias(true);
        paint.setColor(backwardColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(S_screenCircleStrokeWidth);
        float thr = circleRadius;
        canvas.drawCircle(circleX, circleY, thr + S_screenCircleStrokeWidth / 2f, paint); //画扫描区域
        paint.setColor(forwardColor);

        if (progress != 0) {
            paint.setStyle(Paint.Style.FILL);
            // Draws a radius-12 dot on the ring's stroke center at the top, as the arc's round
            // start cap; it is skipped when progress is exactly 0.
            canvas.drawCircle(circleX, circleY - circleRadius - S_screenCircleOut, S_screenCircleStrokeWidth / 2, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(0xFF);

        RectF mArcRectf = new RectF(circleX - thr - S_screenCircleStrokeWidth / 2f, circleY - thr -
                S_screenCircleStrokeWidth / 2f, circleX + thr + S_screenCircleStrokeWidth / 2f,
                circleY + thr + S_screenCircleStrokeWidth / 2f);
        // Outside 0..0.95 (negative, above 0.95, or NaN) the full circle is drawn and add stops
        // changing. Inside the range, progress 0.5 sweeps 180 degrees clockwise, and 0 falls back
        // to a 15-degree stub.
        if (!(progress >= 0f && progress <= 0.95)) {
            sweepAngle = 360;
            canvas.drawArc(mArcRectf, startAngle, sweepAngle, false, paint);
        } else {
            sweepAngle = progress>0?Math.round(progress * 360) : sAngleRange;
            canvas.drawArc(mArcRectf, startAngle, sweepAngle + add, false, paint);
            drawRoundPoint(circleX, circleY, thr, canvas);
            // add climbs 0, 0.5, … 15.5, then falls back to 0 and turns again, so the arc's end
            // wobbles by up to 15.5 degrees.
            if (increase) {
                add += sStep;
                increase = add <= sAngleRange;
            } else {
                add -= sStep;
                increase = add <= 0;
            }
        }
    }

    private void drawRoundPoint(float cx, float cy, float thr, Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        // Starts from the stroke center straight above the middle and rotates by the arc's current
        // sweep, so the dot caps the arc's moving end.
        Point p = calcNewPoint(new PointF(cx, cy - thr - S_screenCircleOut), new PointF(cx, cy), sweepAngle + add);
        canvas.drawCircle(p.x, p.y, S_screenCircleOut, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Rotates src about ref by angle degrees; with y pointing down, a positive angle turns
     * clockwise, matching drawArc. For example, offset (0, -10) at 90 degrees gives (10, 0), which
     * is 3 o'clock; the result is truncated to int.
     */
    private Point calcNewPoint(PointF src, PointF ref, float angle) {
        float nx, ny;
        double r1 = (float) (angle * Math.PI / 180);
        float cos = (float) Math.cos(r1);
        float sin = (float) Math.sin(r1);
        nx = (src.x - ref.x) * cos - (src.y - ref.y) * sin + ref.x;
        ny = (src.x - ref.x) * sin + (src.y - ref.y) * cos + ref.y;
        return new Point((int) nx, (int) ny);
    }

    protected float dp2px(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }

}
