/*
 * Wraps a frame's MDWebview in a FrameLayout. The web view is added as a child at construction and
 * can be fetched again through getMdWebview.
 */
package com.pelronor.hybird.md.engine.webview.pullrefresh;

import android.content.Context;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * The container of a frame's web view.
 */
public class MDBrowser extends FrameLayout {

    private final MDWebview mdWebview;

    public MDBrowser(Context context, MDWebview mdWebview) {
        super(context);
        this.mdWebview = mdWebview;
        addView(mdWebview);
    }

    public MDWebview getMdWebview() {
        return mdWebview;
    }
}
