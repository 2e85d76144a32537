/*
 * Base screen for the demo's activities. onCreate turns on left-edge swipe-back, inflates the
 * subclass layout and creates a LoadingDialog, then calls the subclass hooks baseInit and
 * initStatusBar in that order. Launches made through toNextActivity share the isClick flag, so
 * only the first one goes out until onResume clears the flag.
 */
package com.pingan.alivedemo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.pingan.alivedemo.componet.LoadingDialog;
import com.pingan.alivedemo.utils.ScreenUtils;
import com.pelronor.hybird.md.engine.context.MDApplication;

import me.yokeyword.fragmentation_swipeback.SwipeBackActivity;
import me.yokeyword.fragmentation_swipeback.SwipeBackLayout;

public abstract class BaseActivity extends SwipeBackActivity {

    private LoadingDialog mLoadingDialog;
    /**
     * Set by the first toNextActivity call and cleared in onResume, so two fast taps launch one
     * activity: the second tap finds the flag already true.
     */
    private boolean isClick = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setDefault(this);
        setSwipeBackEnable(true);
        getSwipeBackLayout().setEdgeOrientation(SwipeBackLayout.EDGE_LEFT);
        int tempLayoutId = getLayoutId();
        // A layout id of zero or less skips setContentView and leaves the subclass to set its own
        // view. This runs before baseInit, so that hook can already find views.
        if (tempLayoutId > 0) {
            this.setContentView(tempLayoutId);
        }
        // Created before baseInit, so subclasses can reach it through getLoadingDialog during
        // their own setup.
        mLoadingDialog = new LoadingDialog();

        baseInit(savedInstanceState);

        initStatusBar();
    }

    protected void showShortToast(String desc) {
        Toast.makeText(MDApplication.getContext(), desc, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event finishes the screen and is consumed; auto-repeat events from a
        // held key (repeat count above zero) go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取LoadingDialog
     *
     * @return LoadingDialog
     */
    public LoadingDialog getLoadingDialog() {
        return mLoadingDialog;
    }

    synchronized protected void toNextActivity(Class<? extends BaseActivity> classTo, boolean finishSelf, int reqCode) {
        toNextActivity(classTo, null, finishSelf, reqCode);
    }

    synchronized protected void toNextActivity(Class<? extends BaseActivity> classTo, Bundle bundle, boolean finishSelf, int reqCode) {
        if (!isClick) {
            isClick = true;
            openActivity(classTo, bundle, reqCode);
        }
    }

    protected void openActivity(Class<? extends BaseActivity> classTo, Bundle bundle) {
        Intent intentTo = new Intent(this, classTo);
        if (bundle != null) {
            intentTo.putExtras(bundle);
        }
        startActivity(intentTo);

    }

    protected void openActivity(Class<? extends BaseActivity> classTo, Bundle bundle, int reqCode) {
        Intent intentTo = new Intent(this, classTo);
        if (bundle != null) {
            intentTo.putExtras(bundle);
        }
        startActivityForResult(intentTo, reqCode);
    }

    protected abstract void initStatusBar();

    protected abstract int getLayoutId();

    protected abstract void baseInit(Bundle savedInstanceState);

    @Override
    protected void onResume() {
        super.onResume();
        isClick = false;
    }
}
