/*
 * Shows a modal alert whose title, message, button labels and button visibility are picked by the
 * integer code given to the constructor. initView matches the code against the constants at the
 * bottom and fills the texts, then initEvent wires the left button (tvExit) and right button
 * (tvReStart) to the callbacks registered through the two setters. A click runs the callback and
 * then dismisses; the inherited back-key handling means the back key does not close it. The code
 * also sets the window width in getLayoutParams.
 */
package com.pingan.alivedemo.componet;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelronor.mdpafacedetector.R;

/**
 * Lint requires fragments to have a public no-argument constructor, which the fragment manager uses
 * to restore them; this suppresses that check for the constructor that takes a tag.
 */
@SuppressLint("ValidFragment")
public class SimpleDialog extends BaseDialogFragment {

    /**
     * The code that picks content and width; the no-argument constructor leaves it at 0, which
     * equals FACE_DETECT_TIME_OUT.
     */
    private int tag;
    private TextView tvExit;
    private TextView tvReStart;
    private TextView tvTitle;
    private TextView tvTips;
    private OnLeftButtonClickListener onLeftButtonClickListener;
    private OnConfirmClickListener onConfirmListener;

    public SimpleDialog(int tag) {
        this.tag = tag;
    }

    /**
     * Used by the fragment manager when the activity is recreated. The listeners are not restored and
     * the recreated activity starts over, so the restored dialog closes at once.
     */
    public SimpleDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is non-null only on recreation, when tag and listeners are lost.
        // dismissAllowingStateLoss closes the dialog even though state has already been saved.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_simple;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        tvExit = view.findViewById(R.id.tv_exit);
        tvTitle = view.findViewById(R.id.tv_title);
        tvTips = view.findViewById(R.id.tv_tips);
        tvReStart = view.findViewById(R.id.tv_re_start);

        // The codes fall into a few layouts. FACE_ATTACK shows only a right-hand confirm button.
        // Face errors, the two network errors and FACE_DETECT_TIME_OUT show exit plus retry.
        // FACE_BACK shows cancel plus confirm. Auth, init, token and camera errors and
        // SDK_RESULT_TIPS show only the left button. A code matching no branch keeps the texts and
        // visibility defined in the layout.
        if (tag == FACE_ATTACK) {
            tvTitle.setText(R.string.warning_dialog_illegal_title);
            tvTips.setText(R.string.warning_dialog_attack_tips);
            // Only the right button is visible here, so the caller needs an OnConfirmClickListener
            // to close the dialog.
            tvExit.setText("");
            tvReStart.setText(R.string.warning_dialog_confirm);
            tvExit.setVisibility(View.GONE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == FACE_DETECT_TIME_OUT) {
            tvTitle.setText(R.string.warning_dialog_timeout_title);
            tvTips.setText(R.string.warning_dialog_detect_timeout_tips);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == FACE_DETECT_UNALIVE) {
            tvTitle.setText(R.string.warning_dialog_illegal_title);
            tvTips.setText(R.string.warning_dialog_unalive_tips);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == FACE_DETECT_AURORA_ERROR) {
            tvTitle.setText(R.string.warning_dialog_illegal_title);
            tvTips.setText(R.string.warning_dialog_aurora_error_tips);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == FACE_DETECT_AURORA_DATA_INVALID) {
            tvTitle.setText(R.string.warning_dialog_illegal_title);
            tvTips.setText(R.string.warning_dialog_aurora_data_invalid_tips);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == FACE_SPLICE_ERROR) {
            tvTitle.setText(R.string.warning_dialog_illegal_title);
            tvTips.setText(R.string.warning_dialog_splice_error_tips);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == FACE_ACTION_ERROR) {
            tvTitle.setText(R.string.warning_dialog_illegal_title);
            tvTips.setText(R.string.warning_dialog_action_error_tips);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == FACE_BACK) {
            tvTitle.setText(R.string.warning_dialog_exit_title);
            tvTips.setText(R.string.warning_dialog_exit_tips);
            tvExit.setText(R.string.warning_dialog_cancel);
            tvReStart.setText(R.string.warning_dialog_confirm);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if (tag == SDK_AUTH_ILLEGAL_ERROR) {
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_auth_illegal_tips);
            tvExit.setText(R.string.warning_dialog_back_to_retry);
            // With tvReStart gone, closing depends on OnLeftButtonClickListener; tvReStart's text
            // is never set and keeps its layout value.
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.GONE);
        } else if (tag == SDK_AUTH_FAILED_ERROR) {
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_auth_failed_tips);
            tvExit.setText(R.string.warning_dialog_back_to_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.GONE);
        } else if (tag == SDK_INIT_FAILED_ERROR) {
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_sdk_init_failed_tips);
            tvExit.setText(R.string.warning_dialog_back_to_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.GONE);
        } else if (tag == SDK_INIT_TOKEN_UNAVAILABLE) {
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_token_invaild_tips);
            tvExit.setText(R.string.warning_dialog_back_to_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.GONE);
        } else if (tag == SDK_RESULT_TIPS) {
            // This is also the only code that gets the wider 5/6 window in getLayoutParams.
            tvTitle.setText(R.string.act_result_detail_dialog_title);
            tvTips.setText(R.string.act_result_detail_dialog_tips);
            tvExit.setText(R.string.act_result_detail_dialog_confirm);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.GONE);
        } else if(tag == SDK_TOKEN_TIME_OUT){
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_token_time_out);
            tvExit.setText(R.string.warning_dialog_back_to_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.GONE);
        } else if(tag == SDK_BIAP_NETWORK_ERROR){
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_biap_network_error);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if(tag == SDK_BILLING_NETWORK_ERROR){
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_billing_network_error);
            tvExit.setText(R.string.warning_dialog_exit);
            tvReStart.setText(R.string.warning_dialog_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.VISIBLE);
        } else if(tag == CAMERE_OPEN_ERROR){
            tvTitle.setText(R.string.warning_dialog_tips_title);
            tvTips.setText(R.string.warning_dialog_camera_error);
            tvExit.setText(R.string.warning_dialog_back_to_retry);
            tvExit.setVisibility(View.VISIBLE);
            tvReStart.setVisibility(View.GONE);
        }

        // Runs after the texts are set and wires both buttons whichever branch ran, including a
        // hidden button.
        initEvent();
    }

    @Override
    protected WindowManager.LayoutParams getLayoutParams(WindowManager.LayoutParams layoutParams, DisplayMetrics dm) {
        if (layoutParams == null) {
            return new WindowManager.LayoutParams();
        }
        // SDK_RESULT_TIPS takes 5/6 of the screen width (1080 px gives 900) and every other code
        // takes 3/4 (810). The multiplication happens first in int arithmetic, so 1081 px gives
        // 5405 / 6 = 900.
        if(tag == SDK_RESULT_TIPS){
            layoutParams.width = 5 * dm.widthPixels / 6;
        } else{
            layoutParams.width = 3 * dm.widthPixels / 4;
        }
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    private void initEvent() {
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOnLeftButtonClickListener(onLeftButtonClickListener);
                // The field is read at click time, so a listener can be registered before or after
                // showing. With none registered, the click does nothing and the dialog stays open.
                if (onLeftButtonClickListener != null) {
                    onLeftButtonClickListener.onLeftButtonClick();
                    // dismiss() runs after the callback, so isShowing() is still true inside it.
                    dismiss();
                }
            }
        });

        tvReStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOnConfirmClickListener(onConfirmListener);
                if (onConfirmListener != null) {
                    onConfirmListener.onConfirmClick();
                    dismiss();
                }
            }
        });
    }

    /**
     * Callback for tvExit, whose label depends on the code: exit, cancel, back to retry, or the
     * result-tips confirm.
     */
    public interface OnLeftButtonClickListener {
        void onLeftButtonClick();
    }

    /**
     * Callback for tvReStart, labelled retry or confirm.
     */
    public interface OnConfirmClickListener {
        void onConfirmClick();
    }

    public void setOnLeftButtonClickListener(OnLeftButtonClickListener onLeftButtonClickListener) {
        this.onLeftButtonClickListener = onLeftButtonClickListener;
    }

    public void setOnConfirmClickListener(OnConfirmClickListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;

    }

    /**
     * False until the dialog exists or once it is gone, when getDialog() is null.
     */
    public boolean isShowing() {
        return getDialog() == null ? false : getDialog().isShowing();
    }

    /**
     * The codes are not contiguous and only need to be distinct, since initView takes the first
     * matching branch; the same code also decides the width.
     */
    public static final int FACE_DETECT_TIME_OUT = 0;
    public static final int FACE_BACK = 1;
    public static final int FACE_ATTACK = 21;
    public static final int FACE_DETECT_UNALIVE = 22;
    public static final int FACE_DETECT_AURORA_ERROR = 23;
    public static final int FACE_DETECT_AURORA_DATA_INVALID = 24;
    public static final int FACE_SPLICE_ERROR = 25;
    public static final int FACE_ACTION_ERROR = 26;
    public static final int SDK_AUTH_ILLEGAL_ERROR = 5;
    public static final int SDK_AUTH_FAILED_ERROR = 6;
    public static final int SDK_INIT_FAILED_ERROR = 7;
    public static final int SDK_INIT_TOKEN_UNAVAILABLE = 8;
    public static final int SDK_TOKEN_TIME_OUT = 9;
    public static final int SDK_BIAP_NETWORK_ERROR = 10;
    public static final int CAMERE_OPEN_ERROR = 11;
    public static final int SDK_BILLING_NETWORK_ERROR = 12;
    public static final int SDK_RESULT_TIPS = 101;
}
