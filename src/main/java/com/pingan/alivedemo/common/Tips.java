/*
 * Maps a numeric prompt code from detection to a localized message string, looking each one up
 * through the application context that MDApplication supplies, so that context must exist before
 * any call. The codes fall into three groups: 1023 for a network request problem, 1001 to 1006 for
 * prompts, and 2001 to 2022 for face detection states. Any other code yields an empty string. The
 * class holds no state and has only the one static method.
 */
package com.pingan.alivedemo.common;

import android.util.Log;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.mdpafacedetector.R;

/**
 * 提示信息转换成本地化的描述
 */
public class Tips {
    //网络请求异常错误码
    public static final int                NET_REQUEST                           = 1023;


    /**
     * Throwing here makes any attempt to create an instance fail, including through reflection.
     */
    private Tips() {
        throw new UnsupportedOperationException();
    }

    /**
     * 根据错误代码获取详细描述（带语境上下文的描述）
     *
     * @param errorCode 错误代码
     * @return 详细描述
     */
    public static String getDescription(int errorCode) {
        // Every incoming code is logged before the lookup, unknown codes included.
        Log.i("getDescription", errorCode + "");
        // Each case returns directly, so no case falls through. The strings are resolved on every
        // call, so they follow the current locale configuration.
        switch (errorCode) {
            //网络请求相关提示信息
            case NET_REQUEST: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_net_live);
            }
            // Codes 1001 and 2001 resolve to the same normal prompt string, so the message alone
            // does not show which group a code came from.
            case 1001: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_normal);
            }
            case 1002: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_open_mouth);
            }
            case 1003: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_blink_eye);
            }
            case 1004: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_shake_head);
            }
            case 1005: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_nod_head);
            }
            case 1006: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_aurora);
            }


            //动作和静默检测
            case 2001: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_normal);
            }
            case 2002: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_no_face);
            }
            case 2003: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_multi_face);
            }
            case 2004: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_center_no_face_error);
            }
            case 2005: {
                // Codes 2005 through 2010 map to three pairs of pose strings: yaw left and right,
                // roll left and right, and pitch up and down.
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_face_yaw_left);
            }
            case 2006: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_face_yaw_right);
            }
            case 2007: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_face_roll_left);
            }
            case 2008: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_face_roll_right);
            }
            case 2009: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_face_pitch_up);
            }
            case 2010: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_face_pitch_down);
            }
            case 2011: {
                // Codes 2011 to 2015 cover lighting, blur and distance, and codes 2016 to 2020
                // cover mouth, eye and face problems.
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_too_dark);
            }
            case 2012: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_too_bright);
            }
            case 2013: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_too_fuzzy);
            }
            case 2014: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_too_close);
            }
            case 2015: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_too_far);
            }
            case 2016: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_open_mouth_error);
            }
            case 2017: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_close_eye_error);
            }
            case 2018: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_cover_eye);
            }
            case 2019: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_cover_mouth);
            }
            case 2020: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_cover_face);
            }
            case 2021: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_gravity_pose_error);
            }

            case 2022: {
                return MDApplication.getContext().getString(R.string.act_face_detect_tips_return_to_center);
            }

            // An unknown code, for example 0 or 1007, returns an empty string rather than null, so
            // callers can display or compare the result without a null check.
            default: {
                return "";
            }
        }
    }
}
