/*
 * Receives each raw camera preview frame as a byte array.
 */
package com.pingan.alivedemo.cameraview.impl;

public interface PreviewCallback {
    void onPreviewFrame(byte[] data);
}
