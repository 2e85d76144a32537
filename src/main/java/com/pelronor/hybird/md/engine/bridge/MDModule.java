package com.pelronor.hybird.md.engine.bridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.pelronor.MDWindowManager;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.md.engine.window.MDActivity;

/**
 * Base of the native modules a page calls through its web view's bridge. A module is made once per
 * web view with the web view's activity and answers the page through excuteCallback.
 */
public abstract class MDModule {

    protected Context context;
    protected MDWebview webview;

    public MDModule(Context context, MDWebview webview) {
        this.context = context;
        this.webview = webview;
    }

    public void setPermiss(String[] permissions, PermissionUtils.OnPermissionListener listener) {
        PermissionUtils.requestPermissions((FragmentActivity) context, permissions, listener);
    }

    /**
     * Tells the user that the named permission is missing, with the reason when one is given.
     */
    public void showPermissionDialog(String permissionName, String reason) {
        new AlertDialog.Builder(context)
                .setTitle("权限申请")
                .setMessage("需要" + permissionName + "才能使用此功能，请在系统设置中开启。" + reason)
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Registers this module with the host activity first, so that the result reaches onActivityResult.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        MDActivity activity = MDWindowManager.getInstance().getActivity();
        activity.registerAcitvityForResult(this);
        activity.startActivityForResult(intent, requestCode);
    }

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public void excuteCallback(CallbackInfo callbackInfo) {
        webview.excuteCallback(callbackInfo);
    }

    public abstract void excuteCallback(String callbackId, String data, String error);
}
