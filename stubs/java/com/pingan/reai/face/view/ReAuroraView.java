// Stand-in for the face SDK's aurora view (the SDK can't be had): fills the screen with a colour
// outside the face circle and reports each colour to its listener.
package com.pingan.reai.face.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ReAuroraView extends View {
    public interface AuroraColorChangeListener {
        void onDrawColor(int color);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int cx, cy, radius, color;
    private AuroraColorChangeListener listener;

    public ReAuroraView(Context context) {
        super(context);
    }

    public ReAuroraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircleXY(int x, int y) {
        cx = x;
        cy = y;
        invalidate();
    }

    public void setCircleRadius(int r) {
        radius = r;
        invalidate();
    }

    public void setAuroraColorChangeListener(AuroraColorChangeListener l) {
        listener = l;
    }

    /** Shows the colour (0 clears) and tells the listener. */
    public void setAuroraColor(int c) {
        color = c;
        invalidate();
        if (listener != null) {
            listener.onDrawColor(c);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (color == 0) {
            return;
        }
        // Even-odd fill of the view rect plus the circle leaves the circle clear.
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addCircle(cx, cy, radius, Path.Direction.CW);
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}
