package com.pelronor;

/**
 * The callback a page registered for mdlife links, and the name of that page's web view.
 */
public class CallbackRegistry {

    private static String callbackId;
    private static String callbackName;

    public static void register(String id, String webviewName) {
        callbackId = id;
        callbackName = webviewName;
    }

    public static String getCallbackId() {
        return callbackId;
    }

    public static String getCallbackName() {
        return callbackName;
    }
}
