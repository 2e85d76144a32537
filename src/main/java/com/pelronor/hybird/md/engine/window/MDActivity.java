/*
 * Hosts the hybrid web windows as fragments inside one activity. onCreate fixes fragment
 * visibility after a restart, builds an MDFragmentManager over the container id a subclass
 * supplies, registers with MDWindowManager and reads any mdlife deep link from the launching
 * intent. Back presses are resolved in a fixed order: an open photo browser view, then the top
 * non-root window's own handler, then the fragment back stack, then the root web view's history,
 * and only then finishing the activity. Activity results go first to modules registered for them,
 * then to the static file-chooser callback that web views set.
 */
package com.pelronor.hybird.md.engine.window;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.pelronor.CallbackRegistry;
import com.pelronor.WebViewUtils;
import com.pelronor.WebViewJsUtils;
import com.pelronor.MDWindowManager;
import com.pelronor.ToastUtils;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.webview.pullrefresh.MDBrowser;
import com.pelronor.AppStateManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class MDActivity extends FragmentActivity {

    /**
     * Time in milliseconds of the last back press that showed the exit toast; a second press
     * within 2000 ms of it finishes the activity.
     */
    private long exitTime = 0;
    /**
     * Set only when the double-press exit finishes the activity, so that onDestroy then ends the
     * whole process.
     */
    private boolean exit = false;
    /**
     * When false, back exits on the first press and onDestroy keeps the web views; read from the
     * launching intent, default true.
     */
    public boolean isShowSplashActivity = true;

    private MDFragmentManager mdFragmentManager;

    /**
     * Modules waiting for the next onActivityResult; created lazily and emptied after each
     * delivery, and because it is a set a module registered twice is still called once.
     */
    private HashSet<MDModule> onResultModuleLists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only acts when the system is restoring saved state; on a fresh start it does nothing.
        handleSaveInstancState(savedInstanceState);
        mdFragmentManager = new MDFragmentManager(this,setContainerViewId());
        MDWindowManager.getInstance().registerActivity(this);

        setSchemeData(getIntent());
        isShowSplashActivity  = getIntent().getBooleanExtra("isShowSplashActivity", true);
        // Stores the navigation bar height in a shared static constant for the rest of the engine
        // to read.
        MDConstants.NAVIGATIONBAR_BAR_HEIGHT = MDNativeUtils.getNavBarHeight(this);
    }

    /**
     * 当已经启动过此Activity的时候，启动这个Activity，就会走onNewIntent
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() still returns the old intent here, so the new intent is parsed directly.
        setSchemeData(intent);
    }

    private void setSchemeData(Intent intent){
        if(intent == null){
            return;
        }
        Uri uri = intent.getData();
        if(uri != null){
            String schemeName = uri.getScheme();
            if("mdlife".equals(schemeName)){
                String urlPart = uri.getSchemeSpecificPart();
                String uriString = null;
                if (urlPart.startsWith("//")) {
                    uriString = urlPart.substring("//".length());
                } else {
                    uriString = urlPart;
                }
                // Calls the String overload, which stores the value and pushes it into every web
                // view.
                setSchemeData(uriString);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The foreground flag is set here and cleared in onPause, so it is true only while this
        // activity is resumed.
        MDModlueUtil.setAppForeground(true);

        AppStateManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MDModlueUtil.setAppForeground(false);

        AppStateManager.getInstance().onPause(this);
    }

    protected void handleSaveInstancState(Bundle savedInstanceState) {
        // 防止Activity重启后fragment重影问题
        if (savedInstanceState != null) {
            // Walks the restored fragments from last to first: the last non-null one is shown and
            // every earlier one hidden, in one transaction; for example [A, B, null] leaves B
            // shown and A hidden.
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if (fragmentList != null && fragmentList.size() > 0) {
                boolean isFindActiveFragment = false;
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                for (int i = fragmentList.size() - 1; i >= 0; i--) {
                    if (fragmentList.get(i) == null) {// 解决重启后出现的空transaction
                        continue;
                    }
                    if (!isFindActiveFragment) {
                        isFindActiveFragment = true;
                        ft.show(fragmentList.get(i));
                    } else {
                        ft.hide(fragmentList.get(i));
                    }
                }
                ft.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 全屏播放、图片大图查看功能阻止back按键
        if(MDModlueUtil.PHOTOBROWSER_VIEW != null){
            MDWindow topWindow = this.getTopWindow();
            MDWindowManager.getInstance().getWindowHolder(topWindow).getWindow().removeViewFromCurWindow(MDModlueUtil.PHOTOBROWSER_VIEW);
            MDModlueUtil.PHOTOBROWSER_VIEW = null;
            return;
        }

        MDFragment topFragment = this.getTopWindow();
        // The root window is skipped so its back press falls through to the web view history
        // below; any other window consumes the press by returning true.
        if (topFragment != null && !"root".equals(topFragment.getTag())) {
            boolean isHandled = topFragment.onBackPressedSupport();
            if (isHandled) {
                return;
            }
        }

        // More than one back stack entry means a window sits above the root, so it is popped;
        // otherwise the root web view's history is walked before leaving.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            mdFragmentManager.back();
        } else {
            MDWindow mdWindow = mdFragmentManager.findWindowFragment("root");
            if (mdWindow != null) {
                WebView webView = mdWindow.getMainWebview();
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finishOrExitActivity();
                }
            } else {
                finishOrExitActivity();
            }
        }
    }

    private void finishOrExitActivity(){
        // Double-press exit: a press at t=10000 shows the toast and stores 10000; a press at
        // t=11500 (1500 ms later, not over 2000) finishes; a press at t=12500 instead would show
        // the toast again.
        if(isShowSplashActivity){
            long currentTime = System.currentTimeMillis();
            if ((currentTime - exitTime) > 2000) {
                ToastUtils.show("再按一次返回退出程序");// 显示一个Toast
                exitTime = currentTime;

            } else {
                finish();
                exit = true;
            }
        }else{
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is sent as a "keymenu" event to the top window by name, and the key still
        // goes on to default handling.
        if(keyCode == KeyEvent.KEYCODE_MENU){
            String windowName = getMdFragmentManager().getTopWindowName();
            getMdFragmentManager().dispatchEvent("keymenu", windowName);
        }
        return super.onKeyDown(keyCode, event);
    }

    public MDFragmentManager getMdFragmentManager() {
        return mdFragmentManager;
    }

    public MDWindow getTopWindow(){
        return mdFragmentManager.getTopWindowFragment();
    }

    public MDWindow findWindow(String name){
        return mdFragmentManager.findWindowFragment(name);
    }

    public void pop(){
        mdFragmentManager.back();
    }
    public void startWindow(WindowParam windowParam){
        mdFragmentManager.dispathcTranscation(windowParam,0,0);
    }

    /**
     * Subclasses return the id of the view that holds the window fragments; called once, in
     * onCreate.
     */
    protected abstract int setContainerViewId();

    @Override
    protected void onDestroy() {
        // 仅在显示启动页时销毁全部WebView
        if(isShowSplashActivity) {
            // Web views are destroyed before super.onDestroy; when isShowSplashActivity is false
            // they are left alive.
            WebViewUtils.destroyAll();
            destroyRootWindow();
        }
        super.onDestroy();
        // Only the double-press exit sets this flag, and the process is ended after
        // super.onDestroy has run.
        if (exit) {
            System.exit(0);
        }
    }

    public void destroyRootWindow(){
        // Destroys the root window's main web view, the web view of each of its frames, and each
        // web view in every frame group; absent maps are skipped.
        MDWindow mdWindow = findWindow("root");
        if (mdWindow != null) {
            // root窗口mainwebview
            MDWebview webview = mdWindow.getMainWebview();
            if (webview != null) {
                WebViewUtils.destroyWebView(webview);
            }
            // 父窗口帧容器formwebview
            HashMap<String, MDBrowser> framesMap = mdWindow.getFrames();
            if (framesMap != null) {
                for (Map.Entry<String, MDBrowser> entry : framesMap.entrySet()) {
                    WebViewUtils.destroyWebView(entry.getValue().getMdWebview());
                }
            }
            // 子窗口formwebview
            HashMap<String, HashMap<String, MDBrowser>> frameGroupsMap = mdWindow.getFrameGroups();
            if (frameGroupsMap != null) {
                for (Map.Entry<String, HashMap<String, MDBrowser>> entry : frameGroupsMap.entrySet()) {
                    for (Map.Entry<String, MDBrowser> entry2 : entry.getValue().entrySet()) {
                        WebViewUtils.destroyWebView(entry2.getValue().getMdWebview());
                    }
                }
            }
        }
    }

    /**
     * Request codes and the pending chooser callback are static; each branch below clears
     * filePathCallback after answering it, so it is answered at most once.
     */
    public static int REQUEST_CODE_ALBUM = 100;
    public static ValueCallback<Uri[]> filePathCallback;
    public static int PHOTO_REQUEST = 98;
    public static int CHOOSE_REQUEST = 99;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Registered modules see every result whatever its request code, before the chooser
        // handling, and the set is then cleared so each registration gets exactly one result.
        if(onResultModuleLists != null){
            for(MDModule module: onResultModuleLists){
                module.onActivityResult(requestCode, resultCode, data);
            }
            onResultModuleLists.clear();
        }

        // Only RESULT_OK and RESULT_CANCELED are handled; any other result code leaves
        // filePathCallback untouched.
        if(resultCode == Activity.RESULT_OK){
            // Album pick: the callback gets a one-element array holding the picked URI, which is
            // null when no data came back.
            if (requestCode == REQUEST_CODE_ALBUM) {
                if (resultCode != Activity.RESULT_OK && filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = null;
                    if (data != null) {
                        imageUri = data.getData();
                    }

                    if(filePathCallback != null) {
                        filePathCallback.onReceiveValue(new Uri[]{imageUri});
                        filePathCallback = null;
                    }
                }
            }else if (requestCode == PHOTO_REQUEST) {
                if(filePathCallback != null) {
                    Uri uri[] = null;
                    if (resultCode == RESULT_OK) {
                        // A camera capture returns no data, or an empty intent, so the URI stored
                        // in MDWebview.imageUri is delivered.
                        if (data == null) {
                            uri = new Uri[]{MDWebview.imageUri};
                        } else {
                            String dataString = data.getDataString();
                            ClipData clipData = data.getClipData();

                            // A multi-select result arrives as ClipData, so three picked items
                            // give a three-element array; otherwise the single data string is
                            // parsed, else the stored camera URI is used.
                            if (clipData != null) {
                                uri = new Uri[clipData.getItemCount()];
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    ClipData.Item item = clipData.getItemAt(i);
                                    uri[i] = item.getUri();
                                }
                            } else if (dataString != null)
                                uri = new Uri[]{Uri.parse(dataString)};
                            else
                                uri = new Uri[]{MDWebview.imageUri};
                        }
                    }
                    filePathCallback.onReceiveValue(uri);
                    filePathCallback = null;
                }
            }else if (requestCode == CHOOSE_REQUEST) {
                // File chooser: one parsed URI when the result carries a data string, otherwise
                // null.
                if(filePathCallback != null){
                    String dataString = null;
                    Uri imageUri[] = null;

                    if(data != null) {
                        dataString = data.getDataString();
                        if(dataString != null)
                            imageUri = new Uri[]{Uri.parse(dataString)};
                    }

                    filePathCallback.onReceiveValue(imageUri);
                    filePathCallback = null;
                }
            }
        }else if(resultCode == Activity.RESULT_CANCELED){
            // Passing null to the WebView file-chooser callback reports that nothing was chosen.
            if(filePathCallback != null){
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * The module is called on the next onActivityResult of this activity only, then dropped from
     * the set.
     */
    public void registerAcitvityForResult(MDModule module){
        if(onResultModuleLists == null){
            onResultModuleLists = new HashSet<>();
        }
        onResultModuleLists.add(module);
    }


    private String schemeData = null;
    public String getSchemeData() {
        // Null or empty scheme data is returned as "".
        if (TextUtils.isEmpty(schemeData)) {
            return "";
        }
        return schemeData;
    }

    public void setSchemeData(final String schemeData) {
        this.schemeData = schemeData;
        // Each web view the fragment manager visits receives the value, which the callback casts
        // back to String.
        getMdFragmentManager().dispatchAllWebView(schemeData, new MDFragmentManager.IDispatchWebView() {
            @Override
            public void dispatch(Object object, MDWebview webview) {
                sendAppParam((String) object, webview);
            }

			public void sendAppParam(final String appParam,
					final MDWebview webview) {
				// Every web view gets appParam set; if a callback id is pending in
				// CallbackRegistry and its name equals this web view's name, that callback is also
				// run with JSON {"appParam": value}.
				WebViewJsUtils.setParam(webview, "appParam", appParam);
				final String callbackId = CallbackRegistry.getCallbackId();
				final String callbackName = CallbackRegistry.getCallbackName();
				if (TextUtils.isEmpty(callbackId)) {
					return;
				}
				if (TextUtils.equals(callbackName, webview.getName())) {
					CallbackInfo info = new CallbackInfo();
					info.callbackId = callbackId;
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("appParam", appParam);
					info.data = MDGsonUtil.getInstance().toJson(map);
					webview.excuteCallback(info);
				}
			}
		});
    }
}
