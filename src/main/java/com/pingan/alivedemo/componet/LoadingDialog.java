/*
 * A BaseDialogFragment whose content comes from the dialog_loading layout.
 */
package com.pingan.alivedemo.componet;

import com.pelronor.mdpafacedetector.R;

public class LoadingDialog extends BaseDialogFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_loading;
    }
}
