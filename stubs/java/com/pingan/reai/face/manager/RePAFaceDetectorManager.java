// Stand-in for the face SDK's detector manager (the SDK can't be had): judges each NV21 frame by its
// luma plane and walks the motions by counting good frames.
package com.pingan.reai.face.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.pingan.reai.face.entity.RePaFaceDetectFrame;
import com.pingan.reai.face.manager.impl.ReOnPAFaceDetectorListener;
import com.pingan.reai.face.view.ReAuroraView;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class RePAFaceDetectorManager {
    private static final String TAG = "FaceDetector";
    private static final int FRAMES_PER_MOTION = 3;
    private static final int AURORA = 1006;
    private static final int[] PALETTE = {0xFFE53935, 0xFF43A047, 0xFF1E88E5, 0xFFFDD835};
    private static final RePAFaceDetectorManager INSTANCE = new RePAFaceDetectorManager();

    private final List<Integer> motions = new ArrayList<>();
    // Good frames of the current motion.
    private final List<RePaFaceDetectFrame> frames = new ArrayList<>();
    private ReOnPAFaceDetectorListener listener;
    private ReAuroraView aurora;
    private boolean logEnable, running;
    private int index;

    public static RePAFaceDetectorManager getInstance() {
        return INSTANCE;
    }

    public String getVersion() {
        return "3.0.0";
    }

    public void setLoggerEnable(boolean enable) {
        logEnable = enable;
    }

    public boolean initFaceDetector(Context context) {
        boolean ok = context != null && context.checkCallingOrSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        log("init " + ok);
        return ok;
    }

    public void setOnFaceDetectorListener(ReOnPAFaceDetectorListener l) {
        listener = l;
    }

    public void setMotions(List<Integer> list) {
        motions.clear();
        motions.addAll(list);
    }

    public void setAuroraBg(ReAuroraView view) {
        aurora = view;
    }

    public void startFaceDetect() {
        stopFaceDetect();
        index = 0;
        frames.clear();
        running = true;
    }

    public void stopFaceDetect() {
        // A stop during the aurora step clears the aurora colour.
        if (running && !frames.isEmpty() && index < motions.size() && motions.get(index) == AURORA
                && aurora != null) {
            aurora.setAuroraColor(0);
        }
        running = false;
    }

    public void release() {
        stopFaceDetect();
        listener = null;
        motions.clear();
        aurora = null;
    }

    public void detectPreviewFrame(int idx, byte[] nv21, int mode, int ori, int width, int height) {
        int n = width * height;
        if (!running || listener == null || nv21 == null || n <= 0 || nv21.length < n) {
            return;
        }
        long sum = 0;
        int min = 255, max = 0;
        for (int i = 0; i < n; i++) {
            int y = nv21[i] & 0xFF;
            sum += y;
            min = Math.min(min, y);
            max = Math.max(max, y);
        }
        long mean = sum / n;
        int tip = mean < 50 ? 2011 : mean > 200 ? 2012 : max - min < 10 ? 2002 : 0;
        RePaFaceDetectFrame f = new RePaFaceDetectFrame();
        f.frame = nv21.clone();
        f.frameWidth = width;
        f.frameHeight = height;
        f.frameOri = ori;
        boolean hasMotion = index < motions.size();
        log("frame " + idx + " mean=" + mean + " tip=" + tip);
        if (tip == 2002 && hasMotion && !frames.isEmpty()) {
            List<RePaFaceDetectFrame> lost = new ArrayList<>(frames);
            stopFaceDetect();
            listener.onInterruptError(3004, lost);
            return;
        }
        if (tip != 0) {
            listener.onDetectTips(tip, f);
            return;
        }
        int motion = hasMotion ? motions.get(index) : 0;
        frames.add(f);
        if (frames.size() == 1 && hasMotion) {
            listener.onDetectMotionTips(motion);
        }
        if (motion == AURORA && aurora != null) {
            aurora.setAuroraColor(PALETTE[(frames.size() - 1) % PALETTE.length]);
        }
        if (frames.size() < FRAMES_PER_MOTION) {
            return;
        }
        frames.clear();
        if (motion == AURORA && aurora != null) {
            aurora.setAuroraColor(0);
        }
        if (hasMotion) {
            index++;
            listener.onDetectProgress(0, index / (float) motions.size());
            if (index < motions.size()) {
                return;
            }
        }
        running = false;
        fillImage(f, nv21, width, height);
        if (hasMotion) {
            listener.onDetectMotionDone(0);
        }
        listener.onDetectComplete(0, new RePaFaceDetectFrame[]{f});
    }

    // Grey JPEG of the luma plane, with its base64 and SHA-256 hex digest.
    private void fillImage(RePaFaceDetectFrame f, byte[] nv21, int w, int h) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int y = nv21[i] & 0xFF;
            px[i] = 0xFF000000 | y << 16 | y << 8 | y;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        f.imageFrame = out.toByteArray();
        f.imageBase64 = Base64.encodeToString(f.imageFrame, Base64.NO_WRAP);
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(f.imageFrame);
            f.imageDigest = String.format("%064x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void log(String msg) {
        if (logEnable) {
            Log.i(TAG, msg);
        }
    }
}
