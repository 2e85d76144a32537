/*
 * requestPermissions narrows the request to the permissions not yet held and, when none remain,
 * tells the listener of success at once on the calling thread. Otherwise it adds a RequestFragment
 * that carries the listener and the missing list, and asks for those permissions through it. When
 * the answer arrives, the fragment removes itself and reports either success or the permissions
 * still missing.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions. Permissions already held are granted at once; the others are asked
 * for through a fragment without a view, which receives the user's answer.
 */
public class PermissionUtils {

    /**
     * Every request uses this one code; each request also gets its own fragment, and that fragment
     * receives its own answer.
     */
    private static final int REQUEST_CODE = 1;

    public interface OnPermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(String[] deniedPermissions);
    }

    public static void requestPermissions(FragmentActivity activity, String[] permissions, OnPermissionListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.listener = listener;
        fragment.requested = missing;
        // commitNow attaches the fragment before the next line runs, because a fragment must be
        // attached to an activity before it can request permissions.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    public static class RequestFragment extends Fragment {
        private OnPermissionListener listener;
        private List<String> requested;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // An interrupted request comes back with empty arrays: nothing was granted.
            List<String> denied = new ArrayList<>(requested);
            // Only granted entries are removed from the full requested list, so any permission
            // missing from the result arrays counts as denied; for example, requested [CAMERA,
            // STORAGE] with results [GRANTED, DENIED] leaves [STORAGE].
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    denied.remove(permissions[i]);
                }
            }
            if (denied.isEmpty()) {
                listener.onPermissionGranted();
            } else {
                listener.onPermissionDenied(denied.toArray(new String[0]));
            }
        }
    }
}
