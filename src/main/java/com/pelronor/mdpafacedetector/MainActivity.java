package com.pelronor.mdpafacedetector;

import android.os.Bundle;

import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;
import com.pelronor.hybird.module.FaceDetectModule;

/**
 * The launcher: opens the "root" window on the app's own page, from which the page calls
 * FaceDetectModule.
 */
public class MainActivity extends MDActivity {

    public static final String ROOT_URL = "file:///android_asset/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MDWebview.registerModule("FaceDetectModule", FaceDetectModule.class);
        // After a restart the fragment manager brings the windows back itself.
        if (savedInstanceState == null) {
            WindowParam root = new WindowParam();
            root.name = "root";
            root.url = ROOT_URL;
            startWindow(root);
        }
    }

    @Override
    protected int setContainerViewId() {
        return R.id.container;
    }
}
