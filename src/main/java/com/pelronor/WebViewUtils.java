package com.pelronor;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's live web views so that they can all be destroyed when the app ends.
 */
public class WebViewUtils {

    private static final List<WebView> WEB_VIEWS = new ArrayList<>();

    public static void add(WebView webView) {
        WEB_VIEWS.add(webView);
    }

    public static void destroyAll() {
        for (WebView webView : new ArrayList<>(WEB_VIEWS)) {
            destroyWebView(webView);
        }
    }

    /**
     * Takes the web view out of its parent and destroys it, once.
     */
    public static void destroyWebView(WebView webView) {
        if (webView == null || !WEB_VIEWS.remove(webView)) {
            return;
        }
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
    }
}
