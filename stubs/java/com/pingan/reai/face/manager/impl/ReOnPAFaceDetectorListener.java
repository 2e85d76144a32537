// Stand-in for the face SDK's detector listener (the SDK can't be had): no-op callbacks the app overrides.
package com.pingan.reai.face.manager.impl;

import com.pingan.reai.face.entity.RePaFaceDetectFrame;

import java.util.List;

public class ReOnPAFaceDetectorListener {
    public void onDetectTips(int tipCode, RePaFaceDetectFrame frame) {
    }

    public void onDetectMotionTips(int motionTip) {
    }

    public void onInterruptError(int errorCode, List<RePaFaceDetectFrame> frameList) {
    }

    public void onDetectMotionDone(int code) {
    }

    public void onDetectComplete(int code, RePaFaceDetectFrame[] detectFrameList) {
    }

    public void onDetectProgress(int code, float progress) {
    }
}
