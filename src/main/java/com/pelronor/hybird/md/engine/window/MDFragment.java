package com.pelronor.hybird.md.engine.window;

import android.support.v4.app.Fragment;

public class MDFragment extends Fragment {

    /**
     * Offered the back key before the activity handles it; true when the fragment consumed it.
     */
    public boolean onBackPressedSupport() {
        return false;
    }
}
