/*
 * Process-wide static settings for the demo: the selected detection mode and the number of
 * detection points, read and replaced through static getters and setters, plus constant codes and
 * file names. The setters store any value without checks, so a mode such as 5 sends TipsActivity
 * to its default branch.
 */
package com.pingan.alivedemo.common;

/**
 * 存储请求颞部相关信息
 */
public class ApiConstants {

    //可以修改为您自己的服务
    public static final String BIAP_LIVENESS_URL = "https://auth-test.example:10565/dev-auth-web/biap/demo/acticatecode/sdkbiodetect";

    /**
     * Starts at 2 and keeps the last value given to setDetectNum.
     */
    private static int detectNum = 2;//检测点个数,默认2个
    private static int sMode = DetectMode.MODE_ACTION;//默认检测模式

    public final class DetectMode {
        public static final int MODE_SILENCE = 0; //静默模式
        public static final int MODE_ACTION  = 1; //动作模式
        public static final int MODE_AURORA  = 2; //炫彩模式
        public static final int MODE_CUSTOM  = 3; //自定义动作模式
    }

    public static int getMode() {
        return sMode;
    }

    //动画JSON文件存放路径
    public final class MotionAnimPath {
        public static final String NORMAL = "";
        public static final String BLINK  = "blink.json";
        public static final String NOD    = "nod.json";
        public static final String MOUTH  = "mouth.json";
        public static final String SHAKE  = "shake.json";
    }

    //提示语颜色
    public final class DetectTipsColor {
        public static final int BLACK = 1;
        public static final int RED   = 2;
    }

    public static void setDetectNum(int num) {
        detectNum = num;
    }

    public static int getDetectNum() {
        return detectNum;
    }

    public static void setMode(int mode) {
        sMode = mode;
    }

}
