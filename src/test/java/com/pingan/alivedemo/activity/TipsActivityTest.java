/*
 * Tests the screen shown before detection: its picture and texts for each mode, leaving by button,
 * key or swipe, starting detection once per resume, and passing the detection result on unchanged.
 */
package com.pingan.alivedemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelronor.mdpafacedetector.R;
import com.pingan.alivedemo.common.ApiConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import me.yokeyword.fragmentation_swipeback.SwipeBackLayout;

@RunWith(RobolectricTestRunner.class)
public class TipsActivityTest {

    private ActivityController<TipsActivity> controller;

    /**
     * The mode is static and must be set before the activity is built.
     */
    private TipsActivity start(int mode) {
        ApiConstants.setMode(mode);
        controller = Robolectric.buildActivity(TipsActivity.class).setup();
        return controller.get();
    }

    @Test
    public void eachModeShowsItsPictureTitleAndText() {
        // Each row holds the mode, then the expected picture, title and introduction text.
        int[][] modes = {
                {0, R.mipmap.tips_silence, R.string.act_tips_title_silence, R.string.act_tips_info_silence},
                {1, R.mipmap.tips_action, R.string.act_tips_title_action, R.string.act_tips_info_action},
                {2, R.mipmap.tips_aurora, R.string.act_tips_title_aurora, R.string.act_tips_info_aurora},
                // The custom mode keeps what the layout shows.
                {3, R.mipmap.tips_action, R.string.act_tips_title_action, R.string.act_tips_info_action}};
        for (int[] mode : modes) {
            TipsActivity activity = start(mode[0]);
            assertEquals(mode[1], shadowOf(((ImageView) activity.findViewById(R.id.iv_tips_show)).getDrawable()).getCreatedFromResId());
            assertEquals(activity.getString(mode[2]), ((TextView) activity.findViewById(R.id.tv_tips_mode)).getText().toString());
            assertEquals(activity.getString(mode[3]), ((TextView) activity.findViewById(R.id.tv_tips_introduction)).getText().toString());
        }
    }

    @Test
    public void backClosesTheScreenWithoutAResult() {
        TipsActivity activity = start(1);
        // Closing this way sets no result, so the code stays RESULT_CANCELED.
        activity.findViewById(R.id.tv_back_tips).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void continueOpensDetectionOncePerResume() {
        TipsActivity activity = start(1);
        activity.findViewById(R.id.btn_continue).performClick();
        // Two quick clicks must start detection only once.
        activity.findViewById(R.id.btn_continue).performClick();
        assertEquals(FaceDetectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // getNextStartedActivityForResult consumes what it returns, so null here means the second
        // click started nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // After a pause and resume, a click may start detection again, with request code
        // FACEDETECTWHAT.
        controller.pause().resume();
        activity.findViewById(R.id.btn_continue).performClick();
        assertEquals(TipsActivity.FACEDETECTWHAT, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void theDetectionResultIsRelayed() {
        TipsActivity activity = start(1);
        Intent data = new Intent().putExtra("extra_error_type", 22);
        // The result must be passed on as RESULT_OK with the same data intent, and the screen must
        // finish.
        activity.onActivityResult(TipsActivity.FACEDETECTWHAT, Activity.RESULT_OK, data);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(data, shadowOf(activity).getResultIntent());
    }

    /**
     * A drag is a down, a single move and an up, all at the same timestamp and at y 100.
     */
    private static void drag(SwipeBackLayout layout, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void aSwipeFromTheLeftEdgePastAThirdCloses() {
        TipsActivity activity = start(1);
        SwipeBackLayout layout = activity.getSwipeBackLayout();
        int width = layout.getWidth();
        // A drag from the middle and a drag from x 2 to a quarter of the width both leave the
        // screen open; only a drag from x 2 past a third, here to half the width, closes it.
        drag(layout, width / 2f, width);
        drag(layout, 2, width / 4f);
        assertFalse(activity.isFinishing());
        drag(layout, 2, width / 2f);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyTheFirstBackEventCloses() {
        TipsActivity activity = start(1);
        // A back event with repeat count 1, as when the key is held, must not close the screen. A
        // fresh down event closes it and onKeyDown returns true.
        KeyEvent held = KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), 0, 1);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, held);
        assertFalse(activity.isFinishing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }
}
