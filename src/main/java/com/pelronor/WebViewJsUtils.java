package com.pelronor;

import com.pelronor.hybird.md.engine.webview.MDWebview;

public class WebViewJsUtils {

    /**
     * Hands a named parameter to the page through its mdSetParam function.
     */
    public static void setParam(MDWebview webview, String name, String value) {
        webview.callJs("mdSetParam", name, value);
    }
}
