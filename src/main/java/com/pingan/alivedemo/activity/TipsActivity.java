/*
 * Shows the pre-detection notice for the mode held in ApiConstants by choosing the picture, title
 * and introduction text, and offers a continue button and a back link. Continue starts
 * FaceDetectActivity for a result through the base class's guarded launch. Whatever that screen
 * returns is passed straight back to this activity's caller, and then this screen closes.
 */
package com.pingan.alivedemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pingan.alivedemo.common.ApiConstants;
import com.pelronor.mdpafacedetector.R;

/**
 * 告知页面Activity
 */
public class TipsActivity extends BaseActivity implements View.OnClickListener {

    public static final   String EXTRA_FROM_MAIN   = "extra_from_main";
    private static final  String TAG               = "TipsActivity";
    /**
     * Request code used when FaceDetectActivity is started from here.
     */
    public static final int FACEDETECTWHAT = 0x88;

    private Button       mContinueButton;

    //倒计时
    private CountDownTimer timer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Each one-second tick keeps the button disabled and shows the whole seconds left by
            // integer division; for example, 2400 ms remaining shows 2.
            mContinueButton.setEnabled(false);
            mContinueButton.setText(getString(R.string.act_tips_btn_disable, String.valueOf(millisUntilFinished / 1000)));
        }

        @Override
        public void onFinish() {
            // After the full three seconds the button is enabled again with its normal label.
            mContinueButton.setEnabled(true);
            mContinueButton.setText(R.string.act_tips_btn);
        }
    };


    @Override
    protected int getLayoutId() {
        return R.layout.activity_tips_new;
    }

    @Override
    protected void baseInit(Bundle savedInstanceState) {
        initView();
        getIntent().getBooleanExtra(EXTRA_FROM_MAIN, false);

        // The button starts enabled with its normal label, so continue can be tapped at once.
        mContinueButton.setEnabled(true);
        mContinueButton.setText(R.string.act_tips_btn);
    }

    @Override
    protected void initStatusBar() {
        findViewById(R.id.temp);
    }

    /**
     * 页面布局初始化
     */
    private void initView() {
        ImageView iv_tips_show = findViewById(R.id.iv_tips_show);
        TextView tv_tips_mode = findViewById(R.id.tv_tips_mode);
        TextView tv_tips_introduction = findViewById(R.id.tv_tips_introduction);
        TextView tv_back = findViewById(R.id.tv_back_tips);
        mContinueButton = findViewById(R.id.btn_continue);
        tv_back.setOnClickListener(this);
        mContinueButton.setOnClickListener(this);
        findViewById(R.id.iv_setting).setOnClickListener(this);
        // Any mode other than the three listed, such as MODE_CUSTOM, leaves the picture and texts
        // defined by the layout.
        switch (ApiConstants.getMode()) {
            case ApiConstants.DetectMode.MODE_SILENCE://静默模式
                iv_tips_show.setImageResource(R.mipmap.tips_silence);
                tv_tips_mode.setText(R.string.act_tips_title_silence);
                tv_tips_introduction.setText(R.string.act_tips_info_silence);
                break;
            case ApiConstants.DetectMode.MODE_ACTION://动作模式
                iv_tips_show.setImageResource(R.mipmap.tips_action);
                tv_tips_mode.setText(R.string.act_tips_title_action);
                tv_tips_introduction.setText(R.string.act_tips_info_action);
                break;
            case ApiConstants.DetectMode.MODE_AURORA://炫彩模式
                iv_tips_show.setImageResource(R.mipmap.tips_aurora);
                tv_tips_mode.setText(R.string.act_tips_title_aurora);
                tv_tips_introduction.setText(R.string.act_tips_info_aurora);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_back_tips) {
            this.finish();
        } else if (i == R.id.btn_continue) {
            // Because the launch goes through toNextActivity, repeated taps before this screen
            // resumes start only one detection screen.
            toNextActivity(FaceDetectActivity.class, true, FACEDETECTWHAT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result code and data are forwarded unchanged for any request code, so the caller
        // sees the detection outcome as if it had started FaceDetectActivity itself.
        setResult(resultCode, data);
        finish();
    }
}
