/*
 * Tests the custom views and the dialog. SimpleDialog is checked for the title, text and buttons
 * each tag shows. The arc and loading views are drawn on a canvas that records sweep and rotation
 * calls. Further tests cover when the wave view reports its end, the rotated NV21-to-bitmap
 * conversion, and the bold text and square button.
 */
package com.pingan.alivedemo.componet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import com.pelronor.mdpafacedetector.R;
import com.pingan.alivedemo.activity.TipsActivity;
import com.pingan.alivedemo.utils.BitmapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    /**
     * A real activity gives the views a context and the dialogs a fragment manager.
     */
    private final TipsActivity activity = Robolectric.buildActivity(TipsActivity.class).setup().get();

    /** Keeps the arcs and rotations a view draws. */
    static class RecordingCanvas extends Canvas {
        /**
         * The overrides record values and draw nothing.
         */
        final List<Float> sweeps = new ArrayList<>();
        final List<Float> rotations = new ArrayList<>();

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            sweeps.add(sweepAngle);
        }

        @Override
        public void rotate(float degrees) {
            rotations.add(degrees);
        }
    }

    private String text(SimpleDialog dialog, int id) {
        TextView view = dialog.getDialog().findViewById(id);
        // Returns null for a hidden view, so a missing button shows up as null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void simpleDialogShowsEachTagsTitleTextAndButtons() {
        int ok = R.string.warning_dialog_confirm, exit = R.string.warning_dialog_exit, retry = R.string.warning_dialog_retry;
        int illegal = R.string.warning_dialog_illegal_title, tips = R.string.warning_dialog_tips_title;
        int back = R.string.warning_dialog_back_to_retry;
        // Each row holds the tag, title, text and the texts of the exit and restart buttons; 0
        // means that button must be hidden.
        int[][] tags = {
                {SimpleDialog.FACE_ATTACK, illegal, R.string.warning_dialog_attack_tips, 0, ok},
                {SimpleDialog.FACE_DETECT_TIME_OUT, R.string.warning_dialog_timeout_title, R.string.warning_dialog_detect_timeout_tips, exit, retry},
                {SimpleDialog.FACE_DETECT_UNALIVE, illegal, R.string.warning_dialog_unalive_tips, exit, retry},
                {SimpleDialog.FACE_DETECT_AURORA_ERROR, illegal, R.string.warning_dialog_aurora_error_tips, exit, retry},
                {SimpleDialog.FACE_DETECT_AURORA_DATA_INVALID, illegal, R.string.warning_dialog_aurora_data_invalid_tips, exit, retry},
                {SimpleDialog.FACE_SPLICE_ERROR, illegal, R.string.warning_dialog_splice_error_tips, exit, retry},
                {SimpleDialog.FACE_ACTION_ERROR, illegal, R.string.warning_dialog_action_error_tips, exit, retry},
                {SimpleDialog.FACE_BACK, R.string.warning_dialog_exit_title, R.string.warning_dialog_exit_tips, R.string.warning_dialog_cancel, ok},
                {SimpleDialog.SDK_AUTH_ILLEGAL_ERROR, tips, R.string.warning_dialog_auth_illegal_tips, back, 0},
                {SimpleDialog.SDK_AUTH_FAILED_ERROR, tips, R.string.warning_dialog_auth_failed_tips, back, 0},
                {SimpleDialog.SDK_INIT_FAILED_ERROR, tips, R.string.warning_dialog_sdk_init_failed_tips, back, 0},
                {SimpleDialog.SDK_INIT_TOKEN_UNAVAILABLE, tips, R.string.warning_dialog_token_invaild_tips, back, 0},
                {SimpleDialog.SDK_RESULT_TIPS, R.string.act_result_detail_dialog_title, R.string.act_result_detail_dialog_tips, R.string.act_result_detail_dialog_confirm, 0},
                {SimpleDialog.SDK_TOKEN_TIME_OUT, tips, R.string.warning_dialog_token_time_out, back, 0},
                {SimpleDialog.SDK_BIAP_NETWORK_ERROR, tips, R.string.warning_dialog_biap_network_error, exit, retry},
                {SimpleDialog.SDK_BILLING_NETWORK_ERROR, tips, R.string.warning_dialog_billing_network_error, exit, retry},
                {SimpleDialog.CAMERE_OPEN_ERROR, tips, R.string.warning_dialog_camera_error, back, 0}};
        for (int[] tag : tags) {
            SimpleDialog dialog = new SimpleDialog(tag[0]);
            dialog.show(activity.getSupportFragmentManager(), null);
            // Idles so the dialog fragment is shown before its views are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(tag[1]), text(dialog, R.id.tv_title));
            assertEquals(activity.getString(tag[2]), text(dialog, R.id.tv_tips));
            assertEquals(tag[3] == 0 ? null : activity.getString(tag[3]), text(dialog, R.id.tv_exit));
            assertEquals(tag[4] == 0 ? null : activity.getString(tag[4]), text(dialog, R.id.tv_re_start));
            // Each dialog is dismissed before the next one, so only one shows at a time.
            dialog.dismiss();
        }
    }

    @Test
    public void drawArcViewDrawsTheProgressRing() {
        DrawArcView arc = new DrawArcView(activity);
        RecordingCanvas canvas = new RecordingCanvas();
        float[] progress = {0f, 0.5f, 1f};
        // Every progress value is drawn on the same canvas, so the sweeps collect in order.
        for (float p : progress) {
            arc.setProgress(p);
            arc.draw(canvas);
        }
        // A stub at 0, half a turn at 0.5 (the tip has swung by half a degree), a full ring at 1.
        assertEquals(List.of(15f, 180.5f, 360f), canvas.sweeps);
    }

    @Test
    public void loadingViewTurnsOneDotPerFrame() {
        LoadingView loading = new LoadingView(activity);
        // Under an AT_MOST limit of 300 the view measures 200 wide.
        loading.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(200, loading.getMeasuredWidth());
        RecordingCanvas first = new RecordingCanvas();
        RecordingCanvas second = new RecordingCanvas();
        loading.draw(first);
        loading.draw(second);
        // Each draw turns by the same step, so the second draw's rotation is twice the first's.
        assertEquals(25.714285f, first.rotations.get(0), 0.001);
        assertEquals(2 * 25.714285f, second.rotations.get(0), 0.001);
    }

    @Test
    public void waveAnimationViewWaitsAndTellsOnceWhenItEnds() {
        WaveAnimationView wave = new WaveAnimationView(activity);
        final int[] finished = {0};
        wave.setOnFinishListener(new WaveAnimationView.OnFinishWaveAnimationListener() {
            @Override
            public void finish() {
                finished[0]++;
            }
        });
        // In status 0 the view does not end even after 3 s. Switching to status 2 does not end it
        // at once, but within 3 more seconds it reports its end exactly once.
        wave.changeStatus(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, finished[0]);
        wave.changeStatus(2);
        assertEquals(0, finished[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, finished[0]);
    }

    @Test
    public void nv21FramesBecomeBitmapsTurnedByTheCameraOrientation() {
        // 16x8: a bright left half and a dark right half, grey chroma.
        byte[] nv21 = new byte[16 * 8 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // Bytes from 16 * 8 on are chroma at 128. In the luma plane, columns 0–7 get 235 and
            // 8–15 get 16, the nominal white and black of video luma.
            nv21[i] = (byte) (i >= 16 * 8 ? 128 : i % 16 < 8 ? 235 : 16);
        }
        Bitmap turned = BitmapUtil.getBitmap(16, 8, nv21, 90, 100);
        // A 90-degree turn swaps the sides, so the 16×8 frame becomes 8 wide and 16 high.
        assertEquals(8, turned.getWidth());
        assertEquals(16, turned.getHeight());
        // Turned clockwise, the bright half is on top.
        assertTrue(Color.red(turned.getPixel(4, 2)) > 200);
        assertTrue(Color.red(turned.getPixel(4, 13)) < 50);
    }

    @Test
    public void mediumBoldTextViewDrawsStrokedAndSquareButtonIsSquare() {
        MediumBoldTextView bold = new MediumBoldTextView(activity);
        bold.setText("人脸");
        // After a draw, the paint must fill and stroke with a stroke width of 2.
        bold.draw(new Canvas());
        assertEquals(Paint.Style.FILL_AND_STROKE, bold.getPaint().getStyle());
        assertEquals(2f, bold.getPaint().getStrokeWidth(), 0);

        SquareButton square = new SquareButton(activity);
        // An exact width of 300 with a height limit of 100 still measures 300 high: the height
        // follows the width even past the height limit.
        square.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        assertEquals(300, square.getMeasuredHeight());
    }
}
