package com.pelronor.hybird.md.engine.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelronor.CallbackRegistry;
import com.pelronor.WebViewJsUtils;
import com.pelronor.WebViewUtils;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.window.MDActivity;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

/**
 * A window's web view. Its page reaches native modules through the "MDBridge" object, and native
 * code reaches the page by calling the page's functions mdCallback, mdSetParam and mdEvent.
 */
public class MDWebview extends WebView {

    private static final String TAG = "MDWebview";
    private static final HashMap<String, Class<? extends MDModule>> MODULE_CLASSES = new HashMap<>();

    /**
     * The file the camera writes the photo the page asked for to; MDActivity hands it to the page.
     */
    public static Uri imageUri;

    private final String name;
    private final HashMap<String, MDModule> modules = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Makes a module callable from pages under the given name.
     */
    public static void registerModule(String moduleName, Class<? extends MDModule> moduleClass) {
        MODULE_CLASSES.put(moduleName, moduleClass);
    }

    public MDWebview(Context context, String name) {
        super(context);
        this.name = name;
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), "MDBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A page opened after the app was started by a link still gets its appParam.
                WebViewJsUtils.setParam(MDWebview.this, "appParam", ((MDActivity) getContext()).getSchemeData());
            }
        });
        setWebChromeClient(new FileChooserClient());
        WebViewUtils.add(this);
    }

    public String getName() {
        return name;
    }

    public void excuteCallback(CallbackInfo callbackInfo) {
        callJs("mdCallback", callbackInfo.callbackId, callbackInfo.data, callbackInfo.error);
    }

    /**
     * Calls a function of the page with string arguments, on the UI thread.
     */
    public void callJs(String function, String... args) {
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            script.append(i == 0 ? "" : ",").append(JSONObject.quote(args[i]));
        }
        final String js = script.append(')').toString();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(js, null);
            }
        });
    }

    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Calls the module's method(params, callbackId), making the module on its first call. A failed
     * call answers the page's callback with the error.
     */
    private void callModule(String moduleName, String method, String params, String callbackId) {
        try {
            MDModule module = modules.get(moduleName);
            if (module == null) {
                module = MODULE_CLASSES.get(moduleName).getConstructor(Context.class, MDWebview.class)
                        .newInstance(getContext(), this);
                modules.put(moduleName, module);
            }
            module.getClass().getMethod(method, String.class, String.class).invoke(module, params, callbackId);
        } catch (Exception e) {
            Log.e(TAG, "call " + moduleName + "." + method + " failed", e);
            CallbackInfo info = new CallbackInfo();
            info.callbackId = callbackId;
            info.error = "call " + moduleName + "." + method + " failed: " + e;
            excuteCallback(info);
        }
    }

    private class Bridge {
        @JavascriptInterface
        public void call(final String moduleName, final String method, final String params, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callModule(moduleName, method, params, callbackId);
                }
            });
        }

        /**
         * The callback that mdlife links fire in this page.
         */
        @JavascriptInterface
        public void registerCallback(String callbackId) {
            CallbackRegistry.register(callbackId, name);
        }
    }

    /**
     * Answers the page's file inputs: a capture goes to the camera, images to the album, anything
     * else to the system chooser. MDActivity.onActivityResult hands the result to filePathCallback.
     */
    private class FileChooserClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            Activity activity = (Activity) getContext();
            MDActivity.filePathCallback = callback;
            String[] acceptTypes = params.getAcceptTypes();
            if (params.isCaptureEnabled()) {
                File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
                imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photo);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                activity.startActivityForResult(intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), MDActivity.PHOTO_REQUEST);
            } else if (acceptTypes.length > 0 && acceptTypes[0].startsWith("image/")) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityForResult(intent, MDActivity.REQUEST_CODE_ALBUM);
            } else {
                activity.startActivityForResult(Intent.createChooser(params.createIntent(), null), MDActivity.CHOOSE_REQUEST);
            }
            return true;
        }
    }
}
