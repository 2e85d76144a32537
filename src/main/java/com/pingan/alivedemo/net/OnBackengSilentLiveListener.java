/*
 * Callback for the liveness request: either a failure message or the alive flag.
 */
package com.pingan.alivedemo.net;

public interface OnBackengSilentLiveListener {
    void onFailed(String msg);

    void onSuccess(boolean isAlive);
}
