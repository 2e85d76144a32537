package com.pelronor.hybird.md.engine.window;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;

import java.util.HashMap;

/**
 * A window: a fragment whose main web view shows the window's page. Frames and frame groups are
 * further pages inside the window; none is opened in this program.
 */
public class MDWindow extends MDFragment {

    private FrameLayout layout;
    private MDWebview mainWebview;
    private final HashMap<String, MDBrowser> frames = new HashMap<>();
    private final HashMap<String, HashMap<String, MDBrowser>> frameGroups = new HashMap<>();

    public static MDWindow newInstance(WindowParam windowParam) {
        Bundle args = new Bundle();
        args.putString("name", windowParam.name);
        args.putString("url", windowParam.url);
        MDWindow window = new MDWindow();
        window.setArguments(args);
        return window;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new FrameLayout(getActivity());
        // Windows are stacked in one container: each covers the ones below it.
        layout.setBackgroundColor(Color.WHITE);
        mainWebview = new MDWebview(getActivity(), getArguments().getString("name"));
        layout.addView(mainWebview);
        mainWebview.loadUrl(getArguments().getString("url"));
        return layout;
    }

    /**
     * The page goes back in its history when it can.
     */
    @Override
    public boolean onBackPressedSupport() {
        if (mainWebview != null && mainWebview.canGoBack()) {
            mainWebview.goBack();
            return true;
        }
        return false;
    }

    public MDWebview getMainWebview() {
        return mainWebview;
    }

    public HashMap<String, MDBrowser> getFrames() {
        return frames;
    }

    public HashMap<String, HashMap<String, MDBrowser>> getFrameGroups() {
        return frameGroups;
    }

    public void removeViewFromCurWindow(View view) {
        layout.removeView(view);
    }
}
