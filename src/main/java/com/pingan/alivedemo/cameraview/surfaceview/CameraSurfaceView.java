/*
 * Callers add the view with initPreview, then call openCamera, then startPreview; stopPreview and
 * release undo those steps in reverse order. openCamera asks for a 640x480 NV21 preview and then
 * reads back the size the camera actually applied. startPreview binds the camera to this view's
 * surface holder and forwards every frame to the PreviewCallback that is registered at that
 * moment.
 */
package com.pingan.alivedemo.cameraview.surfaceview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.pingan.alivedemo.cameraview.impl.PreviewCallback;

import java.io.IOException;

/**
 * Camera preview on a SurfaceView (front camera when there is one) that passes each NV21 frame on.
 */
public class CameraSurfaceView extends SurfaceView {

    private static final String TAG = "CameraSurfaceView";
    public static final int PREVIEW_WIDTH = 640;
    public static final int PREVIEW_HEIGHT = 480;

    private Camera camera;
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private PreviewCallback previewCallback;
    private int cameraWidth = PREVIEW_WIDTH;
    private int cameraHeight = PREVIEW_HEIGHT;

    public CameraSurfaceView(Context context) {
        super(context);
    }

    public void initPreview(FrameLayout parent, FrameLayout.LayoutParams params) {
        parent.addView(this, params);
    }

    public void setPreviewCallback(PreviewCallback callback) {
        previewCallback = callback;
    }

    public boolean openCamera() {
        // A second open is a no-op that reports success and keeps the camera already open.
        if (camera != null) {
            return true;
        }
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            return false;
        }
        // Defaults to camera 0 when no camera faces front; the loop stops at the first
        // front-facing one.
        int id = 0;
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
                break;
            }
        }
        // Reloads cameraInfo for the chosen id, because when no front camera matched, the loop
        // leaves it holding the last camera it examined.
        Camera.getCameraInfo(id, cameraInfo);
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            Log.e(TAG, "openCamera error.", e);
            return false;
        }
        // A rejected size or format is only logged; the camera stays open, and the size read below
        // is whatever the driver kept.
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
            parameters.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "setParameters error.", e);
        }
        // For example, a device without 640x480 support keeps its own preview size, and
        // getCameraWidth and getCameraHeight report that size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        cameraWidth = size.width;
        cameraHeight = size.height;
        return true;
    }

    public int getCameraMode() {
        return cameraInfo.facing;
    }

    public int getCameraOri() {
        return cameraInfo.orientation;
    }

    public int getCameraWidth() {
        return cameraWidth;
    }

    public int getCameraHeight() {
        return cameraHeight;
    }

    public void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            Log.e(TAG, "setPreviewDisplay error.", e);
        }
        // previewCallback is read on every frame, so frames that arrive before setPreviewCallback
        // is called are dropped.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                if (previewCallback != null) {
                    previewCallback.onPreviewFrame(data);
                }
            }
        });
        camera.startPreview();
    }

    public void stopPreview() {
        if (camera != null) {
            // Clears the frame callback before stopping, so no further frames reach
            // previewCallback.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void release() {
        if (camera != null) {
            camera.release();
            // Clearing the field lets openCamera open a camera again later.
            camera = null;
        }
    }
}
