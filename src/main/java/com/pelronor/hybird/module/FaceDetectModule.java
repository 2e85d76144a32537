/*
 * Bridge module that runs a face detection screen for a web view and reports the outcome through
 * the web callback. detect asks for camera permission, stores the caller's callback id, copies
 * detection count and mode into ApiConstants and starts TipsActivity for result. onActivityResult
 * turns the returned bundle into a FaceDetectResult with code 0, the face's width, height and
 * Base64 image, or into an error code with a localized message, or into code 4 on cancel, and
 * every path reports through excuteCallback with the stored id. The constructor runs init, and a
 * static block loads the native library when the class loads.
 */
package com.pelronor.hybird.module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.pingan.alivedemo.activity.TipsActivity;
import com.pingan.alivedemo.common.ApiConstants;
import com.pingan.alivedemo.componet.SimpleDialog;
import com.pingan.alivedemo.utils.BitmapUtil;
import com.pingan.alivedemo.utils.ScreenUtils;
import com.pingan.alivedemo.utils.SoundPlayUtils;
import com.pingan.reai.face.entity.RePaFaceDetectFrame;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDResourcesUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.common.ThreadManager;
import com.pelronor.hybird.module.model.FaceDetectInfo;
import com.pelronor.hybird.module.model.FaceDetectParams;
import com.pelronor.hybird.module.model.FaceDetectResult;
import com.pelronor.hybird.module.utils.Utils;
import com.pelronor.mdpafacedetector.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceDetectModule extends MDModule {

    Context mContext;

    public FaceDetectModule(Context context,
                            MDWebview webview) {
        super(context, webview);
        mContext = context;
        init();
    }

    /**
     * Callback id of the latest detect call; each call overwrites it, so only the most recent
     * caller receives a result.
     */
    public String faceDetectCallback;


    public void init() {
        // Prepares screen density and sound playback before any detection screen is opened.
        ScreenUtils.initAppDensity(MDApplication.getInstance());
        SoundPlayUtils.init(mContext);
    }

    public void detect(final String params, final String callback){
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
        };

        // All work happens only in onPermissionGranted; on denial a dialog names the camera
        // permission and no web callback is sent.
        setPermiss(permissions, new PermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                faceDetectCallback = callback;

                // The params JSON is parsed only after permission is granted, and its count and
                // mode go into static ApiConstants so they apply to the screen started next.
                FaceDetectParams paramsObj = MDGsonUtil.getInstance().fromJson(params, FaceDetectParams.class);
                Intent intent = new Intent(mContext, TipsActivity.class);
                intent.putExtra(TipsActivity.EXTRA_FROM_MAIN, true);
                ApiConstants.setDetectNum(paramsObj.detectNum);
                ApiConstants.setMode(paramsObj.detectMode);
                startActivityForResult(intent, FACEDETECTWHAT);
            }

            @Override
            public void onPermissionDenied(String[] deniedPermissions) {
                showPermissionDialog("相机权限","");
            }
        });


    }

    /**
     * Keys read from the "result" bundle or the intent that the detection screen returns.
     */
    public static final String EXTRA_FACE_FRAME = "extra_face_frame";//详情页，如果检测活体成功，则会将此类值传回到界面
    public static final String EXTRA_IS_LIVE = "extra_is_live";//详情页，如果检测活体成功，则会将此类值传回到界面，表示，返回的人脸是否是活体
    public static final String EXTRA_ERROR_TYPE = "extra_error_type";//详情页，如果检测活体失败，则会将此类值传回到界面，用来表示错误类型
    /**
     * Request code for the detection screen, matched again in onActivityResult.
     */
    public static final int FACEDETECTWHAT = 137;
    public static final int RESULTERRORWHAT = 3;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case FACEDETECTWHAT: {
                // An OK result either carries a "result" bundle with the detected face, or lacks
                // it and carries an error type instead.
                if(resultCode == Activity.RESULT_OK){
                    FaceDetectResult resultData = new FaceDetectResult();
                    FaceDetectInfo faceInfo = new FaceDetectInfo();

                    Bundle bundle = data.getBundleExtra("result");
                    if (bundle == null) {
                        setError(data);
                        return;
                    }
                    RePaFaceDetectFrame reaiFaceDetectFrame = (RePaFaceDetectFrame) bundle.getSerializable(EXTRA_FACE_FRAME);
                    boolean isLiveDetect = bundle.getBoolean(EXTRA_IS_LIVE, false);
                    // The width and height reported are those of the bitmap decoded from the frame
                    // bytes.
                    Bitmap faceBitmap = BitmapUtil.bytes2Bitmap(reaiFaceDetectFrame.imageFrame);

                    faceInfo.hasFace = true;
                    faceInfo.width = faceBitmap.getWidth();
                    faceInfo.height = faceBitmap.getHeight();

                    resultData.code = 0;
                    resultData.faceDetectInfo = faceInfo;
                    // Base64 encoding and the callback continue on a worker thread.
                    resultData(resultData, faceBitmap);
                } else if(resultCode == Activity.RESULT_CANCELED){
                    FaceDetectResult resultData = new FaceDetectResult();
                    // Cancellation is reported as code 4; result codes other than OK and CANCELED
                    // send nothing.
                    resultData.code = 4;
                    callback(resultData);
                }
                break;
            }
            default:
                break;
        }
    }

    private void setError(Intent data) {
        int errorType = data.getIntExtra(EXTRA_ERROR_TYPE, -1);
        // Without an error type extra no callback is sent at all.
        if (errorType == -1) {
            return;
        }
        // An error type matching none of the cases below still produces a callback, with its code
        // and an empty message.
        String errorMsg = "";
        if (errorType == SimpleDialog.FACE_ATTACK) {
            errorMsg = MDResourcesUtil.getResources().getString(R.string.warning_dialog_attack_tips);
        } else if (errorType == SimpleDialog.FACE_DETECT_TIME_OUT) {
            errorMsg = MDResourcesUtil.getResources().getString(R.string.warning_dialog_detect_timeout_tips);
        } else if (errorType == SimpleDialog.FACE_DETECT_UNALIVE) {
            errorMsg = MDResourcesUtil.getResources().getString(R.string.warning_dialog_unalive_tips);
        } else if (errorType == SimpleDialog.FACE_SPLICE_ERROR) {
            errorMsg = MDResourcesUtil.getResources().getString(R.string.warning_dialog_splice_error_tips);
        } else if (errorType == SimpleDialog.FACE_ACTION_ERROR) {
            errorMsg = MDResourcesUtil.getResources().getString(R.string.warning_dialog_action_error_tips);
        } else if (errorType == SimpleDialog.FACE_BACK) {
            errorMsg = MDResourcesUtil.getResources().getString(R.string.warning_dialog_exit_tips);
        } else if (errorType == SimpleDialog.SDK_AUTH_ILLEGAL_ERROR) {
            errorMsg = MDResourcesUtil.getResources().getString(R.string.warning_dialog_auth_illegal_tips);
        } else if (errorType == SimpleDialog.SDK_AUTH_FAILED_ERROR) {
            errorMsg = MDResourcesUtil.getResources().getString(R.string.warning_dialog_auth_failed_tips);
        } else if (errorType == SimpleDialog.SDK_INIT_FAILED_ERROR) {
            errorMsg = MDResourcesUtil.getResources().getString(R.string.warning_dialog_sdk_init_failed_tips);
        } else if (errorType == SimpleDialog.SDK_INIT_TOKEN_UNAVAILABLE) {
            errorMsg = MDResourcesUtil.getResources().getString(R.string.warning_dialog_token_invaild_tips);
        } else if (errorType == SimpleDialog.SDK_RESULT_TIPS) {
            errorMsg = MDResourcesUtil.getResources().getString(R.string.act_result_detail_dialog_tips);
        } else if (errorType == SimpleDialog.SDK_TOKEN_TIME_OUT) {
            errorMsg = MDResourcesUtil.getResources().getString(R.string.warning_dialog_token_time_out);
        } else if (errorType == SimpleDialog.SDK_BIAP_NETWORK_ERROR) {
            errorMsg = MDResourcesUtil.getResources().getString(R.string.warning_dialog_biap_network_error);
        } else if (errorType == SimpleDialog.SDK_BILLING_NETWORK_ERROR) {
            errorMsg = MDResourcesUtil.getResources().getString(R.string.warning_dialog_billing_network_error);
        }

        // Sends JSON of the form {"code": errorType, "msg": text} with an empty error string.
        JSONObject object = new JSONObject();
        try {
            object.put("code", errorType);
            object.put("msg", errorMsg);
            excuteCallback(faceDetectCallback, object.toString(), "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void resultData(final FaceDetectResult faceDetectResult, final Bitmap bitmap){
        // Encoding a bitmap to Base64 may be slow, so it runs on the ThreadManager pool and the
        // callback is invoked from that thread.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A result without face info is dropped and no callback is sent.
                if(faceDetectResult == null || faceDetectResult.faceDetectInfo == null){
                    return;
                }
                faceDetectResult.faceDetectInfo.base64 = Utils.bitmapToBase64(bitmap);

                callback(faceDetectResult);
            }
        });
    }

    public void callback(FaceDetectResult resultObj) {
        // The whole result object is serialized with Gson and sent with an empty error string.
        String json = MDGsonUtil.getInstance().toJson(resultObj);
        excuteCallback(faceDetectCallback, json, "");
    }

    @Override
    public void excuteCallback(String callbackId, String data, String error){
        // Wraps the three strings into a CallbackInfo for the base class to run against the web
        // view.
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.callbackId = callbackId;
        callbackInfo.data = data;
        callbackInfo.error = error;
        excuteCallback(callbackInfo);
    }

    static {
        // Loaded once, when the class is first initialized, before any instance is made.
        System.loadLibrary("face_detect_rename");
    }

}
