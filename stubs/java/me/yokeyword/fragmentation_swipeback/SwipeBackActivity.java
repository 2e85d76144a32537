// Stand-in for the swipe-back library's activity base (the library can't be had): the layout is
// inflated into a SwipeBackLayout, which becomes the content view.
package me.yokeyword.fragmentation_swipeback;

import android.support.v7.app.AppCompatActivity;

public class SwipeBackActivity extends AppCompatActivity {
    private SwipeBackLayout swipeBackLayout;

    public SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null) {
            swipeBackLayout = new SwipeBackLayout(this);
        }
        return swipeBackLayout;
    }

    public void setSwipeBackEnable(boolean enable) {
        getSwipeBackLayout().setEnableGesture(enable);
    }

    @Override
    public void setContentView(int layoutResID) {
        SwipeBackLayout layout = getSwipeBackLayout();
        layout.removeAllViews();
        getLayoutInflater().inflate(layoutResID, layout, true);
        super.setContentView(layout);
    }
}
