package com.pelronor.hybird.md.engine.window;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.pelronor.hybird.md.engine.entity.WindowParam;
import com.pelronor.hybird.md.engine.webview.MDWebview;

/**
 * Opens windows as fragments on the back stack, each tagged and named with the window's name, and
 * finds them and their web views again.
 */
public class MDFragmentManager {

    private final FragmentActivity activity;
    private final int containerViewId;

    public MDFragmentManager(FragmentActivity activity, int containerViewId) {
        this.activity = activity;
        this.containerViewId = containerViewId;
    }

    private FragmentManager fragmentManager() {
        return activity.getSupportFragmentManager();
    }

    /**
     * Adds the window on top of the others (they stay below it) and runs the transaction at once.
     */
    public void dispathcTranscation(WindowParam windowParam, int enterAnim, int exitAnim) {
        fragmentManager().beginTransaction()
                .setCustomAnimations(enterAnim, exitAnim, enterAnim, exitAnim)
                .add(containerViewId, MDWindow.newInstance(windowParam), windowParam.name)
                .addToBackStack(windowParam.name)
                .commit();
        fragmentManager().executePendingTransactions();
    }

    public void back() {
        fragmentManager().popBackStackImmediate();
    }

    public MDWindow findWindowFragment(String name) {
        return (MDWindow) fragmentManager().findFragmentByTag(name);
    }

    public MDWindow getTopWindowFragment() {
        int count = fragmentManager().getBackStackEntryCount();
        return count == 0 ? null : findWindowFragment(fragmentManager().getBackStackEntryAt(count - 1).getName());
    }

    public String getTopWindowName() {
        MDWindow topWindow = getTopWindowFragment();
        return topWindow == null ? null : topWindow.getTag();
    }

    /**
     * Sends the event to the page of the named window.
     */
    public void dispatchEvent(String event, String windowName) {
        MDWindow window = findWindowFragment(windowName);
        if (window != null && window.getMainWebview() != null) {
            window.getMainWebview().callJs("mdEvent", event);
        }
    }

    /**
     * Hands the object to each window's web view.
     */
    public void dispatchAllWebView(Object object, IDispatchWebView dispatcher) {
        for (Fragment fragment : fragmentManager().getFragments()) {
            if (fragment instanceof MDWindow && ((MDWindow) fragment).getMainWebview() != null) {
                dispatcher.dispatch(object, ((MDWindow) fragment).getMainWebview());
            }
        }
    }

    public interface IDispatchWebView {
        void dispatch(Object object, MDWebview webview);
    }
}
