/*
 * Builds dialog fragments that inflate a subclass-supplied layout into a centered dialog and
 * consume the back key. onCreateView first applies the cancel flags and key listener to the
 * dialog, then inflates getLayoutResId() and passes the view to initView. onActivityCreated then
 * installs weak-reference dismiss and cancel listeners and sizes the window. Subclasses supply the
 * layout and may override the cancel flags, initView and getLayoutParams to change content, cancel
 * behavior and width.
 */
package com.pingan.alivedemo.componet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * @desc 面向返回监听的弹框基类
 */
public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener {

    protected String TAG = getClass().getSimpleName();

    private DialogDismissListener dialogDismissListener;
    private DialogCancelListener dialogCancelListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // getDialog() is null when the fragment is not shown as a dialog, and setDialogAttributes
        // then does nothing.
        setDialogAttributes(getDialog());
        View view = inflater.inflate(getLayoutResId(), container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These listeners are installed after super.onActivityCreated, which sets the dialog's own
        // cancel and dismiss listeners, so these are the ones left in place. Each holds the
        // fragment only weakly and forwards to its onDismiss/onCancel, so the dialog's listeners
        // do not keep the fragment reachable.
        if (getDialog() != null) {
            dialogDismissListener = new DialogDismissListener(this);
            dialogCancelListener = new DialogCancelListener(this);
            getDialog().setOnDismissListener(dialogDismissListener);
            getDialog().setOnCancelListener(dialogCancelListener);
        }
        setWindowStyle();
    }

    protected void setDialogAttributes(Dialog mDialog) {
        if (mDialog != null) {
            mDialog.setCanceledOnTouchOutside(getCanceledOnTouchOutside());
            mDialog.setCancelable(getCancelable());
            mDialog.setOnKeyListener(this);
        }
    }

    private void setWindowStyle() {
        // Any of these can be missing, for example when the fragment is not shown as a dialog or
        // is detached; styling is then skipped.
        if (getDialog() == null || getActivity() == null || getDialog().getWindow() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        View decorView = window.getDecorView();
        // The 30 px decor padding, together with the transparent background, leaves a transparent
        // margin around the content.
        decorView.setPadding(30, 30, 30, 30);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        window.setAttributes(getLayoutParams(window.getAttributes(), dm));
    }

    /**
     * This is the default sizing and can be overridden. Width is three quarters of the screen
     * width, computed with int arithmetic (1080 px gives 3 * 1080 / 4 = 810), and height is left
     * unchanged. A null input returns fresh default params without that width.
     */
    protected WindowManager.LayoutParams getLayoutParams(WindowManager.LayoutParams layoutParams, DisplayMetrics dm) {
        if (layoutParams == null) {
            return new WindowManager.LayoutParams();
        }
        layoutParams.width = 3 * dm.widthPixels / 4;
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != dialogDismissListener) {
            dialogDismissListener = null;
        }
        if (null != dialogCancelListener) {
            dialogCancelListener = null;
        }
    }

    // 默认不可取消，不能让弹窗随意消失
    protected boolean getCancelable() {
        return false;
    }

    protected boolean getCanceledOnTouchOutside() {
        return false;
    }

    // 为了让弹框更灵活，传入资源
    protected abstract int getLayoutResId();

    // 为了让弹框更灵活，传入view，由继承本类的弹框填充自己的控件
    protected void initView(View view) {

    }

    /**
     * Forwards cancel events through a WeakReference; once the fragment has been collected, the
     * event is ignored. DialogDismissListener does the same for dismiss.
     */
    public static class DialogCancelListener implements DialogInterface.OnCancelListener {
        private WeakReference<BaseDialogFragment> leakDialogFragmentWeakReference;

        DialogCancelListener(BaseDialogFragment baseDialogFragment) {
            this.leakDialogFragmentWeakReference = new WeakReference<>(baseDialogFragment);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            BaseDialogFragment baseDialogFragment = leakDialogFragmentWeakReference.get();
            if (null != baseDialogFragment) {
                baseDialogFragment.onCancel(dialog);
            }
        }
    }

    public static class DialogDismissListener implements DialogInterface.OnDismissListener {
        private WeakReference<BaseDialogFragment> leakDialogFragmentWeakReference;

        DialogDismissListener(BaseDialogFragment baseDialogFragment) {
            this.leakDialogFragmentWeakReference = new WeakReference<>(baseDialogFragment);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            BaseDialogFragment baseDialogFragment = leakDialogFragmentWeakReference.get();
            if (null != baseDialogFragment) {
                baseDialogFragment.onDismiss(dialog);
            }
        }
    }

    /**
     * 按键回调，返回键一律拦截
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // True for the back key, so both its down and up events are consumed and the key never
        // closes the dialog. Every other key returns false and is handled normally.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

}
