/*
 * Drives FaceDetectActivity under Robolectric with synthetic camera frames and checks what the
 * screen shows, plays and returns for each detection mode and failure. Each test opens the screen
 * with detect(mode, detectNum) and feeds the ten frames the activity skips. It then feeds FACE,
 * DARK, BRIGHT or NO_FACE frames and reads the tip text, Lottie animation, sound pool record,
 * progress ring, dialogs and result intent. The local liveness server set up by the base answers
 * the backend call, so tests that reach it poll with awaitFinish. Several checks read private
 * fields by reflection, so renaming those fields breaks the tests at run time, not at compile
 * time.
 */
package com.pingan.alivedemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.pelronor.mdpafacedetector.R;
import com.pingan.alivedemo.common.Tips;
import com.pingan.alivedemo.componet.DrawArcView;
import com.pingan.alivedemo.componet.SimpleDialog;
import com.pingan.reai.face.entity.RePaFaceDetectFrame;
import com.pingan.reai.face.manager.impl.ReOnPAFaceDetectorListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

public class FaceDetectActivityTest extends FaceTestBase {

    /**
     * The three arrays run in parallel: index i pairs a motion tip code with the sound and the
     * name of the activity field holding the animation expected while that motion is prompted.
     */
    private static final int[] MOTIONS = {1002, 1003, 1004, 1005};
    private static final int[] MOTION_SOUNDS = {R.raw.tip_14, R.raw.tip_2, R.raw.tip_15, R.raw.tip_19};
    private static final String[] MOTION_ANIMATIONS = {"mouthComposition", "blinkComposition", "shakeComposition", "nodComposition"};

    /**
     * Finds the prompted motion by comparing the tip text with each motion code's description, and
     * returns its index; -1 means the tip matches none of them, as for a state tip or an empty
     * tip.
     */
    private static int shownMotion(Activity activity) {
        for (int i = 0; i < MOTIONS.length; i++) {
            if (Tips.getDescription(MOTIONS[i]).equals(tips(activity))) {
                return i;
            }
        }
        return -1;
    }

    private static float progress(Activity activity) {
        // Reads the view's private field by reflection, so a rename fails here at run time instead
        // of at compile time.
        return ReflectionHelpers.getField((DrawArcView) activity.findViewById(R.id.drawArcView), "progress");
    }

    /**
     * A success must be RESULT_OK with a "result" bundle flagged live; the face frame serialized
     * into that bundle is returned. A failed assertion fails the calling test.
     */
    private static RePaFaceDetectFrame resultFrame(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getBundleExtra("result");
        assertTrue(result.getBoolean("extra_is_live"));
        return (RePaFaceDetectFrame) result.getSerializable("extra_face_frame");
    }

    /**
     * A failure is also delivered as RESULT_OK, but with the error as an int extra; -1 comes back
     * when that extra is absent.
     */
    private static int errorType(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getIntExtra("extra_error_type", -1);
    }

    @Test
    public void actionModeShowsEachMotionsPromptAnimationSoundAndProgressThenChecksLiveness() throws Exception {
        FaceDetectActivity activity = detect(1, 2);
        feedSkipped(activity);
        LottieAnimationView animation = activity.findViewById(R.id.lav_animation);
        // Per motion, the first FACE frame brings up the prompt and the next two complete it; the
        // ring then shows done/total, so with two motions (done + 1) / 2f gives 0.5 and then 1.0.
        for (int done = 0; done < 2; done++) {
            feed(activity, FACE);
            int motion = shownMotion(activity);
            assertTrue(motion >= 0);
            assertEquals(View.VISIBLE, animation.getVisibility());
            // The animation must be the very composition object the activity keeps in the field
            // named for that motion.
            assertEquals(ReflectionHelpers.getField(activity, MOTION_ANIMATIONS[motion]), animation.getComposition());
            assertTrue(sounds().wasResourcePlayed(MOTION_SOUNDS[motion]));
            feed(activity, FACE);
            feed(activity, FACE);
            assertEquals((done + 1) / 2f, progress(activity), 0.001);
        }
        // After the last motion, the tip switches to the network-request description while the
        // liveness answer is awaited.
        assertEquals(Tips.getDescription(Tips.NET_REQUEST), tips(activity));
        awaitFinish(activity);
        RePaFaceDetectFrame frame = resultFrame(activity);
        assertEquals(W, frame.frameWidth);
        // JPEG data starts with 0xFF 0xD8, so byte 1 shows that the returned frame carries an
        // encoded JPEG.
        assertEquals((byte) 0xD8, frame.imageFrame[1]);
    }

    @Test
    public void silentModeHasNoMotions() throws Exception {
        // Silent mode is 0: none of the three face frames brings up a motion prompt, yet the run
        // still ends with an image.
        FaceDetectActivity activity = detect(0, 2);
        feedSkipped(activity);
        for (int i = 0; i < 3; i++) {
            assertEquals(-1, shownMotion(activity));
            feed(activity, FACE);
        }
        awaitFinish(activity);
        assertNotNull(resultFrame(activity).imageFrame);
    }

    /**
     * The normal and aurora widgets come in pairs and exactly one of each pair is visible; the
     * aurora style also expects white tip text and the colour logo, and the normal style expects
     * black text and the plain logo.
     */
    private static void assertAuroraStyle(Activity activity, boolean aurora) {
        int normal = aurora ? View.GONE : View.VISIBLE;
        int coloured = aurora ? View.VISIBLE : View.GONE;
        assertEquals(normal, activity.findViewById(R.id.tv_back_tips).getVisibility());
        assertEquals(coloured, activity.findViewById(R.id.tv_back_tips_aurora).getVisibility());
        assertEquals(normal, activity.findViewById(R.id.tool_switch).getVisibility());
        assertEquals(coloured, activity.findViewById(R.id.tool_switch_aurora).getVisibility());
        assertEquals(aurora ? Color.WHITE : Color.BLACK, ((TextView) activity.findViewById(R.id.tv_detect_tips)).getCurrentTextColor());
        assertEquals(aurora ? R.mipmap.bg_logo_long_color : R.mipmap.bg_logo_long,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.iv_logo)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void auroraModeAddsTheAuroraStepInItsOwnStyle() throws Exception {
        // Mode 2 with one motion; up to four face frames are fed until the tip for code 1006
        // appears, so the test does not rely on how many steps come first.
        FaceDetectActivity activity = detect(2, 1);
        feedSkipped(activity);
        String auroraTips = Tips.getDescription(1006);
        for (int i = 0; i < 4 && !auroraTips.equals(tips(activity)); i++) {
            feed(activity, FACE);
        }
        assertEquals(auroraTips, tips(activity));
        assertTrue(sounds().wasResourcePlayed(R.raw.tip_16));
        assertAuroraStyle(activity, true);
        // Two more face frames leave the aurora step, and the normal style must then return.
        feed(activity, FACE);
        feed(activity, FACE);
        assertAuroraStyle(activity, false);
    }

    @Test
    public void faceStateTipsShowTheirTextAndPlayTheirSound() throws Exception {
        FaceDetectActivity activity = detect(1, 2);
        feedSkipped(activity);
        // Parallel arrays: each frame is expected to produce the tip code and the sound at the
        // same index.
        byte[][] frames = {DARK, BRIGHT, NO_FACE};
        int[] codes = {2011, 2012, 2002};
        int[] sounds = {R.raw.tip_6, R.raw.tip_5, R.raw.tip_1};
        for (int i = 0; i < frames.length; i++) {
            feed(activity, frames[i]);
            assertEquals(Tips.getDescription(codes[i]), tips(activity));
            assertTrue(sounds().wasResourcePlayed(sounds[i]));
        }
        // Calls the detector listener directly with code 2999; the tip must still read the
        // description of 2002, which the preceding no-face frame left in place.
        ReOnPAFaceDetectorListener listener = ReflectionHelpers.getField(activity, "onPaFaceDetectorListener");
        listener.onDetectTips(2999, null);
        assertEquals(Tips.getDescription(2002), tips(activity));
    }

    @Test
    public void backStopsDetectionAndAsksCancelResumesConfirmCancels() throws Exception {
        FaceDetectActivity activity = detect(1, 2);
        feedSkipped(activity);
        // The back key opens the exit dialog, and detection pauses while it shows.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        SimpleDialog dialog = dialog(activity);
        assertEquals(string(R.string.warning_dialog_exit_title), text(view(dialog, R.id.tv_title)));
        // 26 simulated seconds pass the detection timeout, yet the screen stays open while the
        // dialog is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertFalse(activity.isFinishing());
        feed(activity, DARK);
        // While the dialog shows, a dark frame yields no tip at all.
        assertEquals("", tips(activity));
        // On this dialog tv_exit resumes detection, so the next dark frame shows its tip again.
        click(dialog, R.id.tv_exit);
        feed(activity, DARK);
        assertEquals(Tips.getDescription(2011), tips(activity));

        // The on-screen back text opens the same dialog, and its tv_re_start button ends the
        // screen with RESULT_CANCELED.
        activity.findViewById(R.id.tv_back_tips).performClick();
        click(dialog(activity), R.id.tv_re_start);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aDialogShowingWhenTheScreenIsRecreatedIsClosedAndDoesNotCrash() throws Exception {
        FaceDetectActivity activity = detect(1, 2);
        activity.findViewById(R.id.tv_back_tips).performClick();
        assertNotNull(dialog(activity));
        Bundle state = new Bundle();
        // The dialog is still showing when state is saved; the activity restored from that bundle
        // must show no dialog. It is built directly, so there is no wait for the detector.
        controller.saveInstanceState(state).pause().stop().destroy();
        assertNull(dialog(Robolectric.buildActivity(FaceDetectActivity.class).setup(state).get()));
    }

    @Test
    public void aFaceLostDuringAMotionShowsTheErrorDialogRetryRestartsExitLeaves() throws Exception {
        FaceDetectActivity activity = detect(1, 2);
        feedSkipped(activity);
        // One face frame starts a motion, and losing the face then brings up the action-error
        // dialog.
        feed(activity, FACE);
        feed(activity, NO_FACE);
        SimpleDialog dialog = dialog(activity);
        assertEquals(string(R.string.warning_dialog_action_error_tips), text(view(dialog, R.id.tv_tips)));
        // tv_re_start dismisses it and detection carries on, as the dark tip shows; on the second
        // such dialog, tv_exit finishes the screen.
        click(dialog, R.id.tv_re_start);
        assertNull(dialog(activity));
        feed(activity, DARK);
        assertEquals(Tips.getDescription(2011), tips(activity));
        feed(activity, FACE);
        feed(activity, NO_FACE);
        click(dialog(activity), R.id.tv_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCameraThatCannotOpenShowsDialog11() throws Exception {
        // Clearing the camera info registered by the base leaves no camera to open, so the
        // camera-error dialog is expected.
        ShadowCamera.clearCameraInfo();
        FaceDetectActivity activity = detect(1, 2);
        assertEquals(string(R.string.warning_dialog_camera_error), text(view(dialog(activity), R.id.tv_tips)));
    }

    @Test
    public void aDetectorThatCannotStartShowsDialog7() throws Exception {
        // Revoking the camera permission that the base granted must bring up the sdk-init-failed
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        FaceDetectActivity activity = detect(1, 2);
        assertEquals(string(R.string.warning_dialog_sdk_init_failed_tips), text(view(dialog(activity), R.id.tv_tips)));
    }

    @Test
    public void noCompletionWithin25SecondsIsATimeout() throws Exception {
        FaceDetectActivity activity = detect(1, 2);
        // No frames are fed. At 24 s of simulated time the screen is still open, and by 26 s it
        // has finished with error type 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, errorType(activity));
    }

    /**
     * Builds the frame the backend request takes: the image as Base64 without line breaks, plus
     * the given digest.
     */
    private static RePaFaceDetectFrame image(byte[] image, String digest) {
        RePaFaceDetectFrame frame = new RePaFaceDetectFrame();
        frame.imageBase64 = android.util.Base64.encodeToString(image, android.util.Base64.NO_WRAP);
        frame.imageDigest = digest;
        return frame;
    }

    @Test
    public void aFaceJudgedNotAliveIsError22() throws Exception {
        FaceDetectActivity activity = detect(1, 2);
        // Calls the backend request directly with no detection run; for this payload the test
        // expects error type 22.
        activity.requestBackendSilenceBiap(image("not a jpeg".getBytes(StandardCharsets.UTF_8), "00"));
        awaitFinish(activity);
        assertEquals(22, errorType(activity));
    }

    @Test
    public void aFailedLivenessRequestIsError10() throws Exception {
        FaceDetectActivity activity = detect(1, 2);
        // With the server stopped, nothing answers the request, and the result must be error type
        // 10.
        server.stop();
        activity.requestBackendSilenceBiap(image(new byte[]{1}, "00"));
        awaitFinish(activity);
        assertEquals(10, errorType(activity));
    }

    @Test
    public void eitherSoundSwitchTurnsPromptSoundsOffAndOnAndTheOtherFollows() throws Exception {
        FaceDetectActivity activity = detect(1, 2);
        feedSkipped(activity);
        // The two sound switches track each other. Unchecking one silences the prompts, and
        // checking the other turns them back on.
        Switch normal = activity.findViewById(R.id.tool_switch);
        Switch aurora = activity.findViewById(R.id.tool_switch_aurora);
        normal.setChecked(false);
        assertFalse(aurora.isChecked());
        feed(activity, DARK);
        // The sound pool keeps every play of the test, so this check holds only because no dark
        // frame has been fed earlier in this test.
        assertFalse(sounds().wasResourcePlayed(R.raw.tip_6));
        aurora.setChecked(true);
        assertTrue(normal.isChecked());
        feed(activity, DARK);
        assertTrue(sounds().wasResourcePlayed(R.raw.tip_6));
    }

    /**
     * Polls up to 300 times at 10 ms, about 3 s, for a file written on another thread to become
     * non-empty. A file that never appears has length 0 and fails the assertion.
     */
    private static File awaitFile(File file) throws InterruptedException {
        for (int i = 0; i < 300 && file.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(file + " is written", file.length() > 0);
        return file;
    }

    @Test
    public void withTheDiagnosisPreferencesFramesTheFaceAndTheVideoAreSaved() throws Exception {
        // These preferences switch on the saving of diagnostic images and video.
        prefs().putBoolean("saveFaceImg", true).putBoolean("saveFaceVideo", true).commit();
        // Registers an H.264 encoder whose buffers hold one NV21 frame (W * H * 3 / 2 bytes) and
        // that copies input to output, so video recording can run under Robolectric.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(W * H * 3 / 2, W * H * 3 / 2,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
        FaceDetectActivity activity = detect(1, 1);
        // Diagnostic files go under a fixed subdirectory of the app's external files dir.
        File dir = new File(activity.getExternalFilesDir(null), "3.0.0");
        feedSkipped(activity);
        feed(activity, DARK);
        // A dark frame must save an image named with tip code 2011.
        awaitFile(new File(dir, "too_dark_2011_.jpg"));
        feed(activity, FACE);
        feed(activity, NO_FACE);
        // Losing the face mid-motion saves an image under video/ named for the action error.
        awaitFile(new File(dir, "video/video_action_error_3004_00.jpg"));
        click(dialog(activity), R.id.tv_re_start);
        // After the retry, three face frames complete the single motion: one to prompt it and two
        // to finish it.
        for (int i = 0; i < 3; i++) {
            feed(activity, FACE);
        }
        // The digest in the saved text file must equal the one on the face the activity kept at
        // completion, and exactly one face image and one Base64 file are expected.
        RePaFaceDetectFrame face = (RePaFaceDetectFrame) ReflectionHelpers.getField(activity, "detectAllDoneFaceInfo");
        String[] digest = dir.list((d, name) -> name.endsWith("_imgDigest.txt"));
        assertEquals(face.imageDigest, new String(Files.readAllBytes(new File(dir, digest[0]).toPath()), StandardCharsets.UTF_8));
        assertEquals(1, dir.list((d, name) -> name.endsWith("_face.jpg")).length);
        assertEquals(1, dir.list((d, name) -> name.endsWith("_imgBase64.txt")).length);
        awaitFinish(activity);
        // The video appears only once the activity is torn down, under video/ directly in the
        // external files dir rather than in the subdirectory.
        controller.pause().stop().destroy();
        awaitFile(new File(activity.getExternalFilesDir(null), "video/face.mp4"));
    }
}
