/*
 * Runs a camera-based face liveness check and returns its outcome to the calling activity. Preview
 * frames from the camera callback are passed to the detector manager. The manager reports tips,
 * motion prompts, progress, interruptions and the final frames through one listener, which drives
 * the text, sounds, Lottie animation and arc. The detector is set up on a worker thread, then
 * detection starts on the UI thread with a shuffled set of motions, and a 25-second countdown ends
 * the activity with a timeout error unless it is cancelled first. On completion the first frame
 * goes to a backend check, and the wave animation's finish callback returns either that frame or
 * an error type.
 */
package com.pingan.alivedemo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.pingan.alivedemo.cameraview.impl.PreviewCallback;
import com.pingan.alivedemo.cameraview.surfaceview.CameraSurfaceView;
import com.pingan.alivedemo.common.ApiConstants;
import com.pingan.alivedemo.common.Tips;
import com.pingan.alivedemo.componet.DrawArcView;
import com.pingan.alivedemo.componet.SimpleDialog;
import com.pingan.alivedemo.componet.WaveAnimationView;
import com.pingan.alivedemo.net.BackendSilentLiveRequest;
import com.pingan.alivedemo.net.OnBackengSilentLiveListener;
import com.pingan.alivedemo.utils.AppUtils;
import com.pingan.alivedemo.utils.BitmapUtil;
import com.pingan.alivedemo.utils.FileUtils;
import com.pingan.alivedemo.utils.SoundPlayUtils;
import com.pingan.alivedemo.utils.VideoRecorderHelper;
import com.pingan.reai.face.entity.RePaFaceDetectFrame;
import com.pingan.reai.face.manager.RePAFaceDetectorManager;
import com.pingan.reai.face.manager.impl.ReOnPAFaceDetectorListener;
import com.pingan.reai.face.view.ReAuroraView;
import com.pelronor.hybird.module.FaceDetectModule;
import com.pelronor.mdpafacedetector.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceDetectActivity extends BaseActivity implements PreviewCallback{
    private static final String TAG = FaceDetectActivity.class.getSimpleName() ;

    static {
        //加载人脸检测所需的本地库
        Log.e(TAG, "load library start.");
        // Runs once when the class is initialised, so both native libraries are loaded before any
        // detector call made by this activity.
        System.loadLibrary("face_detect_rename");
        System.loadLibrary("nllvm1625036635");
        Log.e(TAG, "load library end.");
    }

    /**
     * Result of openCamera in the most recent onResume; it gates frame forwarding and the camera
     * release in onDestroy.
     */
    private boolean cameraCanUse;
    private CameraSurfaceView cameraSurfaceView;
    private Switch mSwitch, mSwitchAurora;
    private View temp;
    private LottieAnimationView mAnimationView;
    private WaveAnimationView mWaveView;
    private TextView tipsView, mTipsBackView, mTipsBackReAuroraView;
    private ImageView mLogoView;
    /**
     * Counts accepted preview frames and is also passed to the detector as the frame index; it is
     * never reset in this class, so the first ten frames are skipped only once per activity.
     */
    private int previewCount = 0;
    private SoundPlayUtils soundPlayUtils;
    private LottieComposition mouthComposition, nodComposition, shakeComposition, blinkComposition;
    /**
     * Set only by changeAuroraMode; while true, showTips forces white text whatever level is
     * requested.
     */
    private boolean auroraMode = false;
    private ReAuroraView auroraView ;
    private DrawArcView drawArcView;
    private RePAFaceDetectorManager detector;
    /**
     * Written on the worker thread by initFaceDetector and read by onPreviewFrame, onPause and
     * onDestroy; it stays false until init returns, so early frames are dropped.
     */
    private boolean isInitSuccess;
    /**
     * First frame from onDetectComplete, returned to the caller in the success result.
     */
    private RePaFaceDetectFrame detectAllDoneFaceInfo;
    private VideoRecorderHelper videoRecorderHelper;
    private SharedPreferences sharedPreferences;
    private File sdkCacheDir;
    /**
     * Path of the animation last applied, so changeAnimationView can ignore repeated requests for
     * the same animation.
     */
    private String showJsonName;
    /**
     * The error or back dialog currently shown; while it is showing, new dialogs are not created
     * and onResume does not restart detection.
     */
    private SimpleDialog mDialog;
    /**
     * Cached pool shared by detector initialisation and the optional image saving, keeping both
     * off the UI thread.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Set by onPause only after a successful init; onResume uses it to restart detection exactly
     * once per pause.
     */
    private boolean isPause = false;

    /**
     * Once true, preview frames are no longer sent to the video recorder, although they still go
     * to the detector.
     */
    private  boolean isDetectComplete = false;
    /**
     * Single callback object registered with the detector in initFaceDetector; every UI reaction
     * to detection flows through it.
     */
    private ReOnPAFaceDetectorListener onPaFaceDetectorListener = new ReOnPAFaceDetectorListener() {


        @Override
        public void onDetectTips(int tipCode, RePaFaceDetectFrame frame) {
            super.onDetectTips(tipCode, frame);
            // Tips always reset the animation to the normal one, and the text is black unless
            // aurora mode turns it white.
            showTips(Tips.getDescription(tipCode), ApiConstants.DetectTipsColor.BLACK);
            changeAnimationView(ApiConstants.MotionAnimPath.NORMAL);
            // Each listed tip code picks a sound index; codes 2005 to 2008 reuse index 1 like
            // 2002, and unlisted codes play nothing.
            if (tipCode == 2002) {
                SoundPlayUtils.play(1);
            } else if (tipCode == 2003) {
                SoundPlayUtils.play(3);
            } else if (tipCode == 2012) {
                SoundPlayUtils.play(5);
            } else if (tipCode == 2011) {
                SoundPlayUtils.play(6);
            } else if (tipCode == 2015) {
                SoundPlayUtils.play(7);
            } else if (tipCode == 2014) {
                SoundPlayUtils.play(8);
            } else if (tipCode == 2013) {
                SoundPlayUtils.play(4);
            } else if (tipCode == 2005 || tipCode == 2006 ||
                    tipCode == 2007
                    || tipCode == 2008) {
                SoundPlayUtils.play(1);
            } else if (tipCode == 2009) {
                SoundPlayUtils.play(12);
            } else if (tipCode == 2010) {
                SoundPlayUtils.play(13);
            } else if (tipCode == 2021) {
                SoundPlayUtils.play(18);
            }

            // The frame is saved on the executor so bitmap conversion and file writes do not block
            // the callback; saveTipsFrame writes a file only for the codes it names.
            if (sharedPreferences.getBoolean("saveFaceImg", false)) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveTipsFrame(tipCode, frame);
                    }
                });
            }
        }

        @Override
        public void onDetectMotionTips(int motionTip) {
            showTips(Tips.getDescription(motionTip), ApiConstants.DetectTipsColor.BLACK);
            // Each motion prompt sets its own animation and sound; 1006 plays a sound but switches
            // back to the normal animation, and other values only update the text.
            if (motionTip == 1003) {
                changeAnimationView(ApiConstants.MotionAnimPath.BLINK);
                SoundPlayUtils.play(2);
            } else if (motionTip == 1002) {
                changeAnimationView(ApiConstants.MotionAnimPath.MOUTH);
                SoundPlayUtils.play(14);
            } else if (motionTip == 1004) {
                changeAnimationView(ApiConstants.MotionAnimPath.SHAKE);
                SoundPlayUtils.play(15);
            } else if (motionTip == 1005) {
                changeAnimationView(ApiConstants.MotionAnimPath.NOD);
                SoundPlayUtils.play(19);
            } else if (motionTip == 1006) {
                changeAnimationView(ApiConstants.MotionAnimPath.NORMAL);
                SoundPlayUtils.play(16);
            }
        }

        @Override
        public void onInterruptError(final int errorCode, final List<RePaFaceDetectFrame> frameList) {
            super.onInterruptError(errorCode, frameList);
            // Each listed error code shows its dialog, which also stops detection and the timer;
            // an unlisted code shows no dialog, so detection is not stopped here.
            if (errorCode == 3003) {
                showErrorDialog(SimpleDialog.FACE_ATTACK);
            } else if (errorCode == 3002) {
                showErrorDialog(SimpleDialog.FACE_DETECT_AURORA_ERROR);
            } else if (errorCode == 3006) {
                showErrorDialog(SimpleDialog.FACE_DETECT_AURORA_DATA_INVALID);
            } else if (errorCode == 3001) {
                showErrorDialog(SimpleDialog.FACE_DETECT_UNALIVE);
            } else if (errorCode == 3005) {
                showErrorDialog(SimpleDialog.FACE_SPLICE_ERROR);
            } else if (errorCode == 3004) {
                showErrorDialog(SimpleDialog.FACE_ACTION_ERROR);
            }
            Log.i(TAG, "videoFrameSize=" + frameList.size());
            // Interrupt frames are written on the executor, in the same way as tip frames.
            if (sharedPreferences.getBoolean("saveFaceImg", false)) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveInterruptFrames(errorCode, frameList);
                    }
                });
            }
        }

        // When all motions are done, the countdown restarts from the full 25 seconds, because
        // CountDownTimer.start begins a fresh run. The remaining phase therefore gets its own time
        // window.
        @Override
        public void onDetectMotionDone(int code) {
            // 全部的活体动作已经做完
            timer.start();
            changeAnimationView(ApiConstants.MotionAnimPath.NORMAL);
            tipsView.setText("");
        }

        @Override
        public void onDetectComplete(int code,RePaFaceDetectFrame[] detectFrameList) {
            // The flag is set first so later preview frames stop reaching the recorder, and the
            // timer is cancelled so a timeout cannot finish the activity while the backend request
            // is pending.
            isDetectComplete = true ;
            timer.cancel();
            // Only element 0 is used, both for the result and for the backend request.
            detectAllDoneFaceInfo = detectFrameList[0];
            requestBackendSilenceBiap(detectFrameList[0]);
            byte[] image = detectFrameList[0].imageFrame;
            Bitmap bitmap = BitmapUtil.bytes2Bitmap(image);
            Log.i("test","image length="+image.length);
            // The three files share one timestamp prefix, so the image, its digest and its base64
            // text can be matched up afterwards.
            if (sharedPreferences.getBoolean("saveFaceImg", false)) {
                //保存图片
                String now = AppUtils.getNowDate();
                FileUtils.saveBitmap(bitmap, sdkCacheDir.getAbsolutePath(), now + "_face.jpg");
                //图片哈希
                FileUtils.writeTxtToFile(detectFrameList[0].imageDigest, sdkCacheDir.getAbsolutePath(), "/" + now + "_imgDigest.txt");
                //保存图片的base64编码
                FileUtils.writeTxtToFile(detectFrameList[0].imageBase64, sdkCacheDir.getAbsolutePath(), "/" + now + "_imgBase64.txt");
            }
        }

        @Override
        public void onDetectProgress(int code, float progress) {
            Log.i(TAG,"onDetectProgress,"+progress+" ; "+code);
            // The detector's progress value is passed straight to the arc view.
            updateArcViewProgress(progress);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_face_detect_new;
    }

    @Override
    protected void baseInit(Bundle savedInstanceState) {
        // initView runs first so the views, preferences and cache directory exist before the
        // worker thread can start detection and deliver callbacks.
        initView();
        //在子线程初始化人脸检测
        initFaceDetectorInThread();
        initRes();
    }

    @Override
    protected void initStatusBar() {
        temp = findViewById(R.id.temp);
    }

    private void initView() {
        FrameLayout frameLayout = findViewById(R.id.fl_preview);
        mSwitch = findViewById(R.id.tool_switch);
        mSwitchAurora = findViewById(R.id.tool_switch_aurora);
        // The two sound switches mirror each other because only one of them is visible at a time.
        // Setting the other switch calls its listener, but CompoundButton ignores setChecked when
        // the state is unchanged, so the echo stops after one round.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                soundPlayUtils.setEnable(b);
                mSwitchAurora.setChecked(b);
            }
        });
        mSwitchAurora.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                soundPlayUtils.setEnable(b);
                mSwitch.setChecked(b);
            }
        });
        mAnimationView = findViewById(R.id.lav_animation);
        mWaveView = findViewById(R.id.wv_wave);
        tipsView = findViewById(R.id.tv_detect_tips);
        mLogoView = findViewById(R.id.iv_logo);
        mTipsBackView = findViewById(R.id.tv_back_tips);
        // Both back labels, one for each style, open the same back dialog.
        mTipsBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackDialog();
            }
        });
        mTipsBackReAuroraView = findViewById(R.id.tv_back_tips_aurora);
        mTipsBackReAuroraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBackDialog();
            }
        });
        auroraView = findViewById(R.id.aurora_bg);
        drawArcView = findViewById(R.id.drawArcView);
        initPreviewView(frameLayout);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        //保存文件的目录以sdk版本号命名
        sdkCacheDir = new File(getExternalFilesDir(null), RePAFaceDetectorManager.getInstance().getVersion());
        if (!sdkCacheDir.exists()) {
            sdkCacheDir.mkdirs();
        }
        //开启保存人脸视频时，录制预览画面
        if (sharedPreferences.getBoolean("saveFaceVideo", false)) {
            // The recorder is created only when saveFaceVideo is on; otherwise it stays null, and
            // onPreviewFrame and onDestroy skip it.
            videoRecorderHelper = new VideoRecorderHelper();
            videoRecorderHelper.prepareAndStart(new File(getExternalFilesDir(null), "video/face.mp4"));
        }
    }

    private void initPreviewView(FrameLayout frameLayout) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        int width = size.x;
        // The preview is full screen width with a 4:3 height in integer arithmetic; for example, a
        // width of 1080 gives a height of 1080*4/3 = 1440.
        int height = size.x * 4 / 3;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        cameraSurfaceView = new CameraSurfaceView(this);
        // 预览宽高比为4:3
        cameraSurfaceView.initPreview(frameLayout, params);
        // Registers this activity, so every camera frame arrives in onPreviewFrame.
        cameraSurfaceView.setPreviewCallback(FaceDetectActivity.this);
        //以预览区域中心为圆心画圆弧
        drawArcView.setCirclePosition((float) width / 2, (float) height / 2);
        //圆形极光位置
        auroraView.setCircleXY(drawArcView.getCircleX(), drawArcView.getCircleY());
        // The aurora circle copies the arc's centre and radius, so this must come after
        // setCirclePosition.
        auroraView.setCircleRadius(drawArcView.getRadius());
        //极光的背景颜色监听，非0时切换为极光样式
        auroraView.setAuroraColorChangeListener(new ReAuroraView.AuroraColorChangeListener() {
            @Override
            public void onDrawColor(int color) {
                // Any non-zero aurora colour switches to the aurora style, and colour 0 switches
                // back to normal.
                changeAuroraMode(color != 0);
            }
        });
    }

    private void initFaceDetectorInThread(){
        // Detector setup runs off the UI thread; startFaceDetect later posts back to the UI thread
        // itself.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                initFaceDetector();
            }
        });
    }

    private void initFaceDetector(){
        //初始化人脸检测管理器
        detector = RePAFaceDetectorManager.getInstance();
        // 设置是否可以打印log,true 打印
        detector.setLoggerEnable(false);
        //初始化是否成功
        isInitSuccess = detector.initFaceDetector(this);
        Log.i(TAG, "initFaceDetector--initSuccess=" + isInitSuccess);
        // On failure the dialog is posted to the UI thread and the method returns without a
        // listener or a start. isInitSuccess stays false, so frames are never forwarded.
        if (!isInitSuccess) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(SimpleDialog.SDK_INIT_FAILED_ERROR);
                }
            });
            return;
        }
        //设置检测监听
        detector.setOnFaceDetectorListener(onPaFaceDetectorListener);
        // The listener is registered before detection starts, so no callback arrives without a
        // receiver.
        startFaceDetect();
    }

    /**
     * Runs on the executor; frames without pixel data are skipped.
     */
    private void saveTipsFrame(int tipCode, RePaFaceDetectFrame frame) {
        if(frame == null || frame.frame ==null){
            return;
        }
        //保存提示对应的摄像头画面
        Bitmap bitmap = BitmapUtil.getBitmap(frame.frameWidth, frame.frameHeight, frame.frame, frame.frameOri, 80);
        Log.i("test","image length="+frame.frame.length);
        String name = null;
        // The name depends only on the code, so a repeated tip overwrites its earlier image. Codes
        // without a name here, such as 2002, produce no file.
        if (tipCode == 2019) {
            name = "cover_mouth_" + tipCode + "_.jpg";
        } else if (tipCode == 2018) {
            name = "cover_eye_" + tipCode + "_.jpg";
        } else if (tipCode == 2020) {
            name = "cover_face_" + tipCode + "_.jpg";
        } else if (tipCode == 2014) {
            name = "too_far_" + tipCode + "_.jpg";
        } else if (tipCode == 2015) {
            name = "too_close_" + tipCode + "_.jpg";
        } else if (tipCode == 2013) {
            name = "too_blur_" + tipCode + "_.jpg";
        } else if (tipCode == 2003) {
            name = "multi_face_" + tipCode + "_.jpg";
        } else if (tipCode == 2004) {
            name = "face_no_center_" + tipCode + "_.jpg";
        } else if (tipCode == 2005) {
            name = "yaw_left_" + tipCode + "_.jpg";
        } else if (tipCode == 2006) {
            name = "yaw_right_" + tipCode + "_.jpg";
        } else if (tipCode == 2007) {
            name = "roll_left_" + tipCode + "_.jpg";
        } else if (tipCode == 2008) {
            name = "roll_right_" + tipCode + "_.jpg";
        } else if (tipCode == 2009) {
            name = "pitch_up_" + tipCode + "_.jpg";
        } else if (tipCode == 2010) {
            name = "pitch_down_" + tipCode + "_.jpg";
        } else if (tipCode == 2011) {
            name = "too_dark_" + tipCode + "_.jpg";
        } else if (tipCode == 2012) {
            name = "too_bright_" + tipCode + "_.jpg";
        }
        if (bitmap != null && name != null) {
            FileUtils.saveBitmap(bitmap, sdkCacheDir.getAbsolutePath(), name);
        }
    }

    /**
     * Runs on the executor and writes every non-null frame of the interrupt into the video
     * subfolder. For an unlisted code the prefix stays null, and string concatenation writes it as
     * the text null.
     */
    private void saveInterruptFrames(int errorCode, List<RePaFaceDetectFrame> faceDetectFrameList) {
        String interruptPrefix = null;
        if (errorCode == 3004) {
            interruptPrefix = "video_action_error_" + errorCode + "_";
        } else if (errorCode == 3003) {
            interruptPrefix = "video_tracking_error_" + errorCode + "_";
        } else if (errorCode == 3002) {
            interruptPrefix = "video_aurora_error_" + errorCode + "_";
        } else if (errorCode == 3001) {
            interruptPrefix = "video_live_error_" + errorCode + "_";
        } else if (errorCode == 3005) {
            interruptPrefix = "video_splice_error_" + errorCode + "_";
        } else if (errorCode == 3006) {
            interruptPrefix = "video_aurora_data_invalid_" + errorCode + "_";
        }
        //保存视频动作帧
        for (int i = 0; i < faceDetectFrameList.size(); i++) {
            RePaFaceDetectFrame frame = faceDetectFrameList.get(i);
            if(frame == null || frame.frame ==null){
                continue;
            }
            Bitmap videoFeatureImg = BitmapUtil.getBitmap(frame.frameWidth, frame.frameHeight, frame.frame, frame.frameOri, 100);
            // The index is zero-padded up to 9; for example, i=3 gives "03" and i=12 gives "12",
            // so file names sort in frame order.
            FileUtils.saveBitmap(videoFeatureImg, sdkCacheDir.getAbsolutePath() + "/video", interruptPrefix + ((i <= 9) ? "0" + i : i) + ".jpg");
            //如果是判定非活，保存一张截取的图片
            if (i == 0 && errorCode == 3001&&frame.imageBase64!=null) {
                // Only the first frame of a 3001 interrupt with base64 data produces this extra
                // image.
                Bitmap liveImg =  BitmapUtil.base64Img2Bitmap(frame.imageBase64);
                FileUtils.saveBitmap(liveImg, sdkCacheDir.getAbsolutePath() + "/video", interruptPrefix + "live_failed.jpg");
            }

        }

    }


    /**
     * Always posts to the UI thread, whether called from the init worker, onResume or a dialog
     * button, and it restarts the timeout with each start.
     */
    private void startFaceDetect(){
        //设置检测动作，开启人脸检测
        runOnUiThread(new Runnable() {
            @Override
            public void run() {//随机获取检测动作
                try {
                    int detectType = ApiConstants.getMode();
                    if (detectType == ApiConstants.DetectMode.MODE_ACTION) {//只做活体动作
                        // The four motions are shuffled and the first getDetectNum are kept; for
                        // example, a count of 2 gives two distinct motions in random order.
                        List<Integer> detectMotionList = new ArrayList<>(4);
                        detectMotionList.add(1002);
                        detectMotionList.add(1003);
                        detectMotionList.add(1004);
                        detectMotionList.add(1005);
                        Collections.shuffle(detectMotionList);
                        detector.setMotions(detectMotionList.subList(0, ApiConstants.getDetectNum()));
                    } else if (detectType == ApiConstants.DetectMode.MODE_AURORA) {//极光+动作
                        //使用极光+动作
                        detector.setAuroraBg(auroraView);
                        // Aurora mode uses the same four motions, but the detector is given the
                        // aurora view as its background first.
                        List<Integer> mDetectMotionList = new ArrayList<>(4);
                        mDetectMotionList.add(1003);
                        mDetectMotionList.add(1002);
                        mDetectMotionList.add(1005);
                        mDetectMotionList.add(1004);
                        Collections.shuffle(mDetectMotionList);
                        List<Integer> actionList = mDetectMotionList.subList(0, ApiConstants.getDetectNum());
                        // Adding to the subList writes through to its backing list, and the second
                        // shuffle places 1006 at a random position; for example, a count of 2
                        // yields three entries. Modes other than these two set no motions here.
                        actionList.add(1006);
                        Collections.shuffle(actionList);
                        detector.setMotions(actionList);
                    }
                    // Detection and the 25-second timeout start together.
                    detector.startFaceDetect();
                    timer.start();
                }catch (Exception e){
                    // Any exception is only logged, so detection stays stopped. For example,
                    // subList throws when the count is above four, in which case startFaceDetect
                    // is never reached.
                    Log.e(TAG,"startFaceDetect exception:"+e.getMessage());
                }
            }
        });
    }

    @Override
    public void onPreviewFrame(byte[] data) {
        // Frames are forwarded only when the camera opened and the detector initialised
        // successfully.
        if (cameraCanUse && isInitSuccess) {
            previewCount++;
            if (previewCount > 10) { // 跳过预览的前10帧
                // 将预览帧交给人脸检测器去检测--识别 活体
                detector.detectPreviewFrame(previewCount, data,
                        cameraSurfaceView.getCameraMode(),
                        cameraSurfaceView.getCameraOri(),
                        cameraSurfaceView.getCameraWidth(),
                        cameraSurfaceView.getCameraHeight());
                // The recorder gets the same raw bytes as the detector, but only until detection
                // completes.
                if( !isDetectComplete && videoRecorderHelper != null){
                    videoRecorderHelper.sendYuvData(data);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraSurfaceView != null) {
            // The camera is reopened on every resume; if it fails, the error dialog is shown and
            // frames stay blocked.
            cameraCanUse = cameraSurfaceView.openCamera();
            if (cameraCanUse) {
                cameraSurfaceView.startPreview();
            } else {
                showErrorDialog(SimpleDialog.CAMERE_OPEN_ERROR);
            }
        }
        // While a dialog is showing, detection is left stopped; the dialog's buttons decide
        // whether it restarts.
        if(mDialog!=null&&mDialog.isShowing()){
            return;
        }
        // isPause is set only after a successful init, so the first resume does not start
        // detection; the init worker does that instead.
        if(isPause){
            startFaceDetect();
            isPause = false;
        }
        // The arc is cleared on every resume, including when detection is not restarted.
        updateArcViewProgress(0);
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        // The detector is touched only if it initialised. The timer is cancelled so a timeout
        // cannot finish the activity in the background.
        if (isInitSuccess) {
            detector.stopFaceDetect();
            timer.cancel();
            isPause = true;
        }
        if (cameraSurfaceView != null) {
            cameraSurfaceView.stopPreview();
        }
        changeAnimationView(ApiConstants.MotionAnimPath.NORMAL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        // The camera is released only if the last open succeeded.
        if (cameraCanUse) {
            if(cameraSurfaceView != null){
                cameraSurfaceView.stopPreview();
                cameraSurfaceView.release();
            }
        }

        if(isInitSuccess){//如果初始化成功 释放资源
            detector.release();
        }
        if (mAnimationView != null) {
            mAnimationView.cancelAnimation();
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        // The timer is set to null afterwards, and the null checks in showErrorDialog and
        // showBackDialog then skip it.
        try {
            timer.cancel();
            timer=null;
        }catch (Exception e){
            Log.e(TAG,"timer.cancel() error.",e);
        }
        if(videoRecorderHelper != null){
            videoRecorderHelper.quitSafely();
        }
    }

    /**
     * 请求后端静默活体检测
     */
    public void requestBackendSilenceBiap(RePaFaceDetectFrame faceFrame) {
        // waveLoadingStart also cancels the timeout, so a slow backend answer cannot trigger the
        // timeout error.
        waveLoadingStart();
        showTips(Tips.getDescription(Tips.NET_REQUEST), ApiConstants.DetectTipsColor.BLACK);
        BackendSilentLiveRequest liveRequest = new BackendSilentLiveRequest();
        liveRequest.requestSDKbiap(faceFrame, new OnBackengSilentLiveListener() {
            @Override
            public void onFailed(String msg) {
                // Result callbacks post to the UI thread before touching the wave view or
                // finishing the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waveLoadingStop(false, SimpleDialog.SDK_BIAP_NETWORK_ERROR);
                        Log.e(TAG, "requestBackendSilenceBiap on failed," + msg);
                    }
                });
            }


            @Override
            public void onSuccess(boolean isAlive) {
                Log.e(TAG, "requestSDKBiap onSuccess, isAlive=" + isAlive);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both branches pass FACE_DETECT_UNALIVE, but it is used only when isAlive
                        // is false; a network failure uses SDK_BIAP_NETWORK_ERROR instead.
                        if (isAlive) {
                            waveLoadingStop(true, SimpleDialog.FACE_DETECT_UNALIVE);
                        } else {
                            waveLoadingStop(false, SimpleDialog.FACE_DETECT_UNALIVE);
                        }
                    }
                });
            }
        });
    }
    /**
     * One shared 25 000 ms countdown whose 500 ms ticks do nothing. It is started by
     * startFaceDetect and onDetectMotionDone, and cancelled by completion, pause, the dialogs and
     * waveLoadingStart.
     */
    private CountDownTimer timer = new CountDownTimer(25000, 500) {//检测超时计时器
        @Override
        public void onTick(long millisUntilFinished) {
        }
        @Override
        public void onFinish() {
            toErrorResultPage(SimpleDialog.FACE_DETECT_TIME_OUT);
        }
    };
    private void waveLoadingStart(){
        // Resets the animation, puts the wave into status 0 and stops the timeout while the
        // backend request runs.
        changeAnimationView(ApiConstants.MotionAnimPath.NORMAL);
        mWaveView.changeStatus(0);
        timer.cancel();
    }


    /**
     * 等待动画结束后返回检测结果
     */
    private void waveLoadingStop( final boolean success, final int errorType) {
        // The finish listener is registered before changeStatus(2), so the end of the animation is
        // not missed. Success returns a bundle under "result" with the live flag and the saved
        // frame, and failure goes through toErrorResultPage.
        mWaveView.setOnFinishListener(new WaveAnimationView.OnFinishWaveAnimationListener() {
            @Override
            public void finish() {
                mWaveView.getHandler().removeCallbacksAndMessages(-1);
                if (success) {
                    Intent data = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(FaceDetectModule.EXTRA_IS_LIVE, true);
                    bundle.putSerializable(FaceDetectModule.EXTRA_FACE_FRAME, detectAllDoneFaceInfo);
                    data.putExtra("result", bundle);
                    setResult(RESULT_OK, data);
                    FaceDetectActivity.this.finish();
                } else {
                    toErrorResultPage(errorType);
                }

            }
        });
        mWaveView.changeStatus(2);
    }

    /**
     * Compositions are loaded synchronously once, so changeAnimationView only swaps objects that
     * are already parsed.
     */
    private void initRes() {
        //初始化提示音
        soundPlayUtils = SoundPlayUtils.init(this);
        //初始化动效文件
        mouthComposition = LottieComposition.Factory.fromFileSync(this, ApiConstants.MotionAnimPath.MOUTH);
        nodComposition = LottieComposition.Factory.fromFileSync(this, ApiConstants.MotionAnimPath.NOD);
        shakeComposition = LottieComposition.Factory.fromFileSync(this, ApiConstants.MotionAnimPath.SHAKE);
        blinkComposition = LottieComposition.Factory.fromFileSync(this, ApiConstants.MotionAnimPath.BLINK);
    }

    /**
     * 根据极光背景状态切换文字和logo样式
     */
    private   void changeAuroraMode(boolean isAurora){
        // Switches between paired views (two back labels, two sound switches) so that exactly one
        // of each pair is visible, and changes the logo and tip colour to match.
        auroraMode = isAurora;
        if(isAurora){//极光状态，背景为彩色，需要切换文字和logo颜色
            mLogoView.setImageResource(R.mipmap.bg_logo_long_color);
            mTipsBackView.setVisibility(View.GONE);
            mTipsBackReAuroraView.setVisibility(View.VISIBLE);
            mSwitch.setVisibility(View.GONE);
            mSwitchAurora.setVisibility(View.VISIBLE);
            tipsView.setTextColor(ContextCompat.getColor(this, R.color.color_white_FFFFFF));
        }else {//正常状态
            mLogoView.setImageResource(R.mipmap.bg_logo_long);
            mTipsBackView.setVisibility(View.VISIBLE);
            mTipsBackReAuroraView.setVisibility(View.GONE);
            mSwitch.setVisibility(View.VISIBLE);
            mSwitchAurora.setVisibility(View.GONE);
            tipsView.setTextColor(ContextCompat.getColor(this, R.color.color_black_000000));
        }
    }

    /**
     * 提示文字
     * @param tipStr
     * @param tipLevel 不同等级的提示文字 1 正常 2 高亮
     */
    private void showTips(String tipStr,int tipLevel){//提示框展示
        // The aurora state overrides the requested level; any level other than BLACK or RED leaves
        // the colour unchanged.
        if (auroraMode) {//极光状态下变白
            tipsView.setTextColor(ContextCompat.getColor(this, R.color.color_white_FFFFFF));
        }else {//区分不同的提示语
            switch (tipLevel){
                case ApiConstants.DetectTipsColor.BLACK:
                    tipsView.setTextColor(ContextCompat.getColor(this, R.color.color_black_000000));
                    break;
                case ApiConstants.DetectTipsColor.RED:
                    tipsView.setTextColor(ContextCompat.getColor(this, R.color.color_red_FF0000));
                    break;
            }
        }
        // Null or empty text keeps the previous tip on screen.
        if (tipStr != null && !"".equals(tipStr)) {
            tipsView.setText(tipStr);
        }
    }
    /**
     * Errors are also returned with RESULT_OK, so the caller must read EXTRA_ERROR_TYPE to tell
     * them from success.
     */
    private void toErrorResultPage(int errorType){
      if(detector != null){
            detector.stopFaceDetect();
        }
        Intent data = new Intent();
        data.putExtra(FaceDetectModule.EXTRA_ERROR_TYPE,errorType);
        setResult(RESULT_OK, data);
        finish();
    }
    /**
     * Detection and the timer are stopped before the already-showing check, so a second error
     * still halts detection even though it shows no new dialog. The left button finishes the
     * activity, and confirm clears mDialog and restarts detection.
     */
    private void showErrorDialog(int errorType){
        changeAuroraMode(false);
        updateArcViewProgress(0);
        if(detector != null){
            detector.stopFaceDetect();
        }
        if(timer !=null){
            timer.cancel();
        }
        if(mDialog!=null&&mDialog.isShowing()){
            return;
        }
        mDialog = new SimpleDialog(errorType);
        mDialog.setOnLeftButtonClickListener(new SimpleDialog.OnLeftButtonClickListener() {
            @Override
            public void onLeftButtonClick() {

                finish();
            }
        });
        mDialog.setOnConfirmClickListener(new SimpleDialog.OnConfirmClickListener() {
            @Override
            public void onConfirmClick() {
                mDialog = null;
                try {
                    startFaceDetect();
                }catch (Exception e){
                    Log.e(TAG,"startFaceDetect error.",e);
                }
            }
        });
        mDialog.show(getSupportFragmentManager(),null);
        changeAnimationView(ApiConstants.MotionAnimPath.NORMAL);
    }
    /**
     * Mirrors showErrorDialog with the buttons reversed: left clears mDialog and restarts
     * detection, and confirm returns RESULT_CANCELED.
     */
    private void showBackDialog(){
        if(detector != null){
            detector.stopFaceDetect();
        }
        if(timer !=null){
            timer.cancel();
        }
        changeAuroraMode(false);
        updateArcViewProgress(0);
        if(mDialog != null && mDialog.isShowing()){
            return;
        }
        mDialog = new SimpleDialog(SimpleDialog.FACE_BACK);
        mDialog.setOnLeftButtonClickListener(new SimpleDialog.OnLeftButtonClickListener() {
            @Override
            public void onLeftButtonClick() {
                mDialog = null;
                try {
                    startFaceDetect();
                }catch (Exception e){
                    Log.e(TAG,"startFaceDetect error.",e);
                }
            }
        });
        mDialog.setOnConfirmClickListener(new SimpleDialog.OnConfirmClickListener() {
            @Override
            public void onConfirmClick() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mDialog.show(getSupportFragmentManager(),null);
        changeAnimationView(ApiConstants.MotionAnimPath.NORMAL);
    }
    public void updateArcViewProgress(float progress) {
        // The arc redraws from whatever progress value the detector reports; dialogs and onResume
        // pass 0 to clear it.
        drawArcView.setProgress(progress);
    }

    private void changeAnimationView(String jsonName){
        // Repeated requests for the same path are ignored, so the animation is not restarted on
        // every tip callback.
        if(jsonName.equals(showJsonName)){
            return;
        }
        try {
            showJsonName = jsonName;
            switch (jsonName){
                case ApiConstants.MotionAnimPath.MOUTH:
                    mAnimationView.setComposition(mouthComposition);
                    mAnimationView.setVisibility(View.VISIBLE);
                    break;
                case ApiConstants.MotionAnimPath.NOD:
                    mAnimationView.setComposition(nodComposition);
                    mAnimationView.setVisibility(View.VISIBLE);
                    break;
                case ApiConstants.MotionAnimPath.BLINK:
                    mAnimationView.setComposition(blinkComposition);
                    mAnimationView.setVisibility(View.VISIBLE);
                    break;
                case ApiConstants.MotionAnimPath.SHAKE:
                    mAnimationView.setComposition(shakeComposition);
                    mAnimationView.setVisibility(View.VISIBLE);
                    break;
                // Any path not matching the four motions hides the view, although it is still set
                // to loop and play below.
                default://""
                    mAnimationView.setVisibility(View.INVISIBLE);
            }
            //无限循环播放
            mAnimationView.setRepeatCount(LottieDrawable.INFINITE);
            mAnimationView.playAnimation();
        }catch (Exception e){
            Log.e(TAG,"changeAnimationView error.",e);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event opens the back dialog; repeated events while the key is
        // held go to the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showBackDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



}
