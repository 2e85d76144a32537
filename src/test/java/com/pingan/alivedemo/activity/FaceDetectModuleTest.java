/*
 * Tests the bridge module that a web page calls to run face detection, and how results come back
 * to that page. A call through the bridge starts TipsActivity, which starts FaceDetectActivity.
 * Each screen is built on its own, so its result is passed back up with receiveResult. The module
 * answers by evaluating an mdCallback(...) script in the page's webview, which pageCallback waits
 * for and parses into the result object. The permission flow and the mapping of cancels and error
 * types to codes and messages are covered as well.
 */
package com.pingan.alivedemo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.pelronor.hybird.module.FaceDetectModule;
import com.pelronor.mdpafacedetector.EngineTest;
import com.pelronor.mdpafacedetector.MainActivity;
import com.pelronor.mdpafacedetector.R;
import com.pingan.alivedemo.common.ApiConstants;
import com.pingan.alivedemo.utils.BitmapUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

public class FaceDetectModuleTest extends FaceTestBase {

    private MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Intent detectFromThePage() {
        // Calls detect through the bridge as the page would, with one motion, mode 1 and callback
        // name "detect", and returns the intent main started for a result.
        EngineTest.bridge(main, "call", "FaceDetectModule", "detect", "{\"detectNum\":1,\"detectMode\":1}", "detect");
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static void relay(Activity from, Activity to, Intent started) {
        // Delivers from's result code and intent to to, as the system would deliver the result of
        // the started intent.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The data the page's callback got, once it has arrived. */
    private JSONObject pageCallback() throws Exception {
        String js = null;
        // Polls for up to about 3 s, idling the looper each time, until the page's last script is
        // an mdCallback call.
        for (int i = 0; i < 300 && (js == null || !js.startsWith("mdCallback(")); i++) {
            Thread.sleep(10);
            idle();
            js = EngineTest.page(main, "root").getLastEvaluatedJavascript();
        }
        // Strips "mdCallback(" and the final ")" and parses the remaining arguments as a JSON
        // array: mdCallback("detect",…) becomes ["detect",…], with the callback name first and the
        // result second.
        JSONArray args = new JSONArray("[" + js.substring("mdCallback(".length(), js.length() - 1) + "]");
        assertEquals("detect", args.getString(0));
        return new JSONObject(args.getString(1));
    }

    @Test
    public void detectFromThePageRunsTipsAndDetectionAndHandsTheFaceToThePage() throws Exception {
        Intent tipsIntent = detectFromThePage();
        // The page call must open the tips screen and store the mode and motion count in
        // ApiConstants.
        assertEquals(TipsActivity.class.getName(), tipsIntent.getComponent().getClassName());
        assertEquals(1, ApiConstants.getMode());
        assertEquals(1, ApiConstants.getDetectNum());
        TipsActivity tips = Robolectric.buildActivity(TipsActivity.class, tipsIntent).setup().get();
        tips.findViewById(R.id.btn_continue).performClick();
        Intent faceIntent = shadowOf(tips).getNextStartedActivityForResult().intent;
        // The detection screen is built by the base with the same settings rather than from
        // faceIntent, and then runs to success.
        FaceDetectActivity face = detect(1, 1);
        feedSkipped(face);
        for (int i = 0; i < 3; i++) {
            feed(face, FACE);
        }
        awaitFinish(face);
        // The face result goes to the tips screen, which must finish and pass it on, and then the
        // tips result goes to main.
        relay(face, tips, faceIntent);
        assertTrue(tips.isFinishing());
        relay(tips, main, tipsIntent);

        // Success reaches the page as code 0 with face info whose size is the preview size and
        // whose Base64 decodes to an image of that width.
        JSONObject result = pageCallback();
        assertEquals(0, result.getInt("code"));
        JSONObject info = result.getJSONObject("faceDetectInfo");
        assertTrue(info.getBoolean("hasFace"));
        assertEquals(W, info.getInt("width"));
        assertEquals(H, info.getInt("height"));
        Bitmap sent = BitmapUtil.base64Img2Bitmap(info.getString("base64"));
        assertEquals(W, sent.getWidth());
    }

    private boolean tipsStarted() {
        boolean started = false;
        // Drains every activity main has started and reports whether any was TipsActivity;
        // draining means the next call sees only newer starts.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            started |= intent.getComponent() != null && TipsActivity.class.getName().equals(intent.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void withoutCameraPermissionDetectAsksAndOnlyAGrantGoesOn() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // An interrupted request counts as a denial: both show the permission dialog and start nothing.
        int[][] answers = {{}, {PackageManager.PERMISSION_DENIED}, {PackageManager.PERMISSION_GRANTED}};
        for (int[] answer : answers) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Remembers the latest alert so a new permission dialog can be told apart from an
            // older one.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            EngineTest.bridge(main, "call", "FaceDetectModule", "detect", "{\"detectNum\":2,\"detectMode\":0}", "detect");
            PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
            // The empty answer also passes no permission names.
            String[] answered = answer.length == 0 ? new String[0] : request.requestedPermissions;
            main.onRequestPermissionsResult(request.requestCode, answered, answer);
            // Only a single granted answer counts. A grant must start the tips screen and show no
            // new alert. A denial must start nothing and show an alert whose message contains the
            // camera-permission wording.
            boolean granted = answer.length == 1 && answer[0] == PackageManager.PERMISSION_GRANTED;
            assertEquals(granted, tipsStarted());
            assertEquals(granted, ShadowAlertDialog.getLatestAlertDialog() == before);
            assertTrue(granted || shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("相机权限"));
        }
        // None of these outcomes calls back to the page.
        assertNull(EngineTest.page(main, "root").getLastEvaluatedJavascript());
    }

    @Test
    public void cancelsAndErrorsReachThePageAsCodesWithTheirTexts() throws Exception {
        // Built on main's root webview with its callback name set, so onActivityResult can be
        // driven without running any screen.
        FaceDetectModule module = new FaceDetectModule(main, main.findWindow("root").getMainWebview());
        module.faceDetectCallback = "detect";
        // A cancel with no data reaches the page as code 4 with no message.
        module.onActivityResult(FaceDetectModule.FACEDETECTWHAT, Activity.RESULT_CANCELED, null);
        assertEquals("{\"code\":4}", pageCallback().toString());
        // Parallel arrays: each error type comes back as the code, with the matching string as
        // msg; type 99 has no text and must give an empty msg.
        int[] types = {0, 10, 22, 99};
        int[] texts = {R.string.warning_dialog_detect_timeout_tips, R.string.warning_dialog_biap_network_error,
                R.string.warning_dialog_unalive_tips, 0};
        for (int i = 0; i < types.length; i++) {
            module.onActivityResult(FaceDetectModule.FACEDETECTWHAT, Activity.RESULT_OK,
                    new Intent().putExtra(FaceDetectModule.EXTRA_ERROR_TYPE, types[i]));
            JSONObject result = pageCallback();
            assertEquals(types[i], result.getInt("code"));
            assertEquals(texts[i] == 0 ? "" : string(texts[i]), result.getString("msg"));
        }
        // Without an error type, or for another request, the page hears nothing.
        String before = EngineTest.page(main, "root").getLastEvaluatedJavascript();
        module.onActivityResult(FaceDetectModule.FACEDETECTWHAT, Activity.RESULT_OK, new Intent());
        module.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(before, EngineTest.page(main, "root").getLastEvaluatedJavascript());
    }
}
