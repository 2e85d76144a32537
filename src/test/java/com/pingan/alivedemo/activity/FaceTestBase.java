/*
 * Sets up each face test's Robolectric device and supplies the helpers the tests share.
 * setUpDevice grants the camera, registers a front camera, starts the local liveness server and
 * clears the singletons, so no state carries over between tests. detect opens the screen and waits
 * for its detector to start. feed pushes a synthetic NV21 frame through the camera's preview
 * callback and idles the main looper. The remaining helpers read the tip, sounds and dialogs, and
 * stopServer shuts the server after each test.
 */
package com.pingan.alivedemo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelronor.mdpafacedetector.R;
import com.pingan.alivedemo.cameraview.surfaceview.CameraSurfaceView;
import com.pingan.alivedemo.common.ApiConstants;
import com.pingan.alivedemo.componet.SimpleDialog;
import com.pingan.alivedemo.utils.SoundPlayUtils;
import com.pingan.reai.face.manager.RePAFaceDetectorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import liveness.LivenessServer;

/**
 * The device and the backend the face tests run on: the camera permission, a front camera that
 * delivers NV21 frames, and the liveness service on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FaceTestBase {

    /**
     * The preview size the activity uses, so every synthetic frame matches what the camera would
     * deliver.
     */
    static final int W = CameraSurfaceView.PREVIEW_WIDTH, H = CameraSurfaceView.PREVIEW_HEIGHT;
    /**
     * FACE rises across each row from luma 60 to just under 180. With a spread of 1, x * 1 / W is
     * always 0, so DARK, BRIGHT and NO_FACE are flat at 20, 240 and 120.
     */
    static final byte[] FACE = frame(60, 120), DARK = frame(20, 1), BRIGHT = frame(240, 1), NO_FACE = frame(120, 1);

    protected LivenessServer server;
    protected ActivityController<FaceDetectActivity> controller;

    /** Luma rising from left to right by spread, grey chroma. */
    static byte[] frame(int luma, int spread) {
        // NV21 layout: W * H luma bytes followed by W * H / 2 interleaved chroma bytes.
        byte[] frame = new byte[W * H * 3 / 2];
        for (int i = 0; i < W * H; i++) {
            // Column x gets luma + x * spread / W in integer maths; for FACE, column 0 is 60 and
            // the last column is 60 + 119 whenever W is at least 120.
            frame[i] = (byte) (luma + i % W * spread / W);
        }
        // A chroma of 128 is neutral, so the frame is grey.
        Arrays.fill(frame, W * H, frame.length, (byte) 128);
        return frame;
    }

    @Before
    public void setUpDevice() throws Exception {
        // Frames are drawn only when a test lets time pass: the endless prompt animation would
        // otherwise move the clock past the detection timeout on every idle.
        ShadowChoreographer.setPaused(true);
        // The camera is front-facing at id 0 with orientation 270, so the activity finds a camera
        // and opens it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        // Port 0 lets the server pick a free port; its URL is stored as livenessUrl in the default
        // preferences.
        server = LivenessServer.start(0);
        prefs().putString("livenessUrl", server.url()).commit();
        // The sound singleton is cleared so each test builds a fresh SoundPool whose play record
        // starts empty, and the detector manager is released so no detector carries over.
        ReflectionHelpers.setStaticField(SoundPlayUtils.class, "instance", null);
        RePAFaceDetectorManager.getInstance().release();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns an editor, so callers must still commit.
     */
    static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Opens the detection screen and waits until the detector has started. */
    FaceDetectActivity detect(int mode, int detectNum) throws InterruptedException {
        // ApiConstants holds these settings statically, so they must be set before the activity is
        // built, and each test sets them again.
        ApiConstants.setMode(mode);
        ApiConstants.setDetectNum(detectNum);
        controller = Robolectric.buildActivity(FaceDetectActivity.class).setup();
        FaceDetectActivity activity = controller.get();
        // Waits up to about 5 s (500 × 10 ms) for the first task on the activity's executor to
        // finish, then idles so the work it posted runs.
        ThreadPoolExecutor initThread = ReflectionHelpers.getField(activity, "executorService");
        for (int i = 0; i < 500 && initThread.getCompletedTaskCount() == 0; i++) {
            Thread.sleep(10);
        }
        idle();
        return activity;
    }

    /** The camera delivers the frame; the activity skips the first ten frames after it started. */
    static void feed(Activity activity, byte[] frame) {
        // The camera preview is the first child of fl_preview; the shadow of its private camera
        // hands the frame to the registered preview callback.
        View preview = ((ViewGroup) activity.findViewById(R.id.fl_preview)).getChildAt(0);
        shadowOf((Camera) ReflectionHelpers.getField(preview, "camera")).invokePreviewCallback(frame);
        idle();
    }

    static void feedSkipped(Activity activity) {
        for (int i = 0; i < 10; i++) {
            feed(activity, FACE);
        }
    }

    /** Runs what is due and lets one frame pass. */
    static void idle() {
        // 20 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the liveness answer arrive and the wave run out. */
    static void awaitFinish(Activity activity) throws InterruptedException {
        // Real sleeps let background threads such as the HTTP call progress, while 50 ms steps
        // advance the main looper; after 300 tries it gives up without asserting.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static String tips(Activity activity) {
        return text(activity.findViewById(R.id.tv_detect_tips));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static ShadowSoundPool sounds() {
        // init returns the shared instance, whose private SoundPool holds the play record.
        SoundPlayUtils sounds = SoundPlayUtils.init(RuntimeEnvironment.getApplication());
        return shadowOf((SoundPool) ReflectionHelpers.getField(sounds, "soundPool"));
    }

    static SimpleDialog dialog(FragmentActivity activity) {
        // Idles first so pending fragment transactions commit, then returns the first showing
        // SimpleDialog, or null when none shows.
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SimpleDialog && ((SimpleDialog) fragment).isShowing()) {
                return (SimpleDialog) fragment;
            }
        }
        return null;
    }

    static View view(SimpleDialog dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    static void click(SimpleDialog dialog, int id) {
        // Idles after the click so what the button posts has run before the test checks.
        view(dialog, id).performClick();
        idle();
    }
}
