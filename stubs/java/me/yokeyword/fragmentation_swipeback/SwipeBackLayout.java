// Stand-in for the swipe-back library's layout (the library can't be had): a drag from the chosen
// edge moves the content and, past a third of the width, finishes the activity.
package me.yokeyword.fragmentation_swipeback;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
    public static final int EDGE_LEFT = 1;
    public static final int EDGE_RIGHT = 2;

    private final Activity activity;
    private final float edgeSize;
    private int edge = EDGE_LEFT;
    private boolean gesture = true, dragging;
    private float downX;

    public SwipeBackLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        edgeSize = 20 * getResources().getDisplayMetrics().density;
    }

    public void setEdgeOrientation(int orientation) {
        edge = orientation;
    }

    public void setEnableGesture(boolean enable) {
        gesture = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = gesture && getChildCount() > 0
                    && (edge == EDGE_RIGHT ? downX >= getWidth() - edgeSize : downX <= edgeSize);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        // Drag distance away from the edge; the content moves the same way.
        float d = Math.max(0, edge == EDGE_RIGHT ? downX - ev.getX() : ev.getX() - downX);
        View content = getChildAt(0);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(edge == EDGE_RIGHT ? -d : d);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && d > getWidth() / 3f) {
                    activity.finish();
                } else {
                    content.setTranslationX(0);
                }
                break;
        }
        return true;
    }
}
