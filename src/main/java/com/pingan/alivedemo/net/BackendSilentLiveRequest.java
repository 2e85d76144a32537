/*
 * Sends one face frame to a liveness endpoint as a JSON POST and reports the service's "isAlive"
 * answer. The endpoint is read from the default shared preferences under "livenessUrl" on every
 * call, falling back to ApiConstants.BIAP_LIVENESS_URL. The body holds the frame's imageBase64 and
 * imageDigest fields. A non-200 status or any exception along the way is reported through
 * onFailed. The connection is disconnected in the finally block whichever way the request ends.
 */
package com.pingan.alivedemo.net;

import android.preference.PreferenceManager;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.module.common.ThreadManager;
import com.pingan.alivedemo.common.ApiConstants;
import com.pingan.reai.face.entity.RePaFaceDetectFrame;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the liveness service whether the final face frame is alive. The listener is called on a
 * worker thread.
 */
public class BackendSilentLiveRequest {

    /**
     * Used for the connect and the read timeouts separately, so a slow server can hold the worker
     * for up to about 20 seconds.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Returns at once after posting the work to ThreadManager. The frame's fields are read later,
     * on the worker thread, when the JSON body is built.
     */
    public void requestSDKbiap(final RePaFaceDetectFrame frame, final OnBackengSilentLiveListener listener) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // Read per request, so a changed preference takes effect on the next call
                    // without a restart.
                    String url = PreferenceManager.getDefaultSharedPreferences(MDApplication.getContext())
                            .getString("livenessUrl", ApiConstants.BIAP_LIVENESS_URL);
                    JSONObject body = new JSONObject();
                    body.put("imageBase64", frame.imageBase64);
                    body.put("imageDigest", frame.imageDigest);
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    // Needed before getOutputStream so that the request carries a body.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Closing the stream here finishes the body before getResponseCode sends the
                    // request and waits for the reply.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    // Only 200 counts as success; for example a 204 reply is reported as "HTTP
                    // 204".
                    if (code != HttpURLConnection.HTTP_OK) {
                        listener.onFailed("HTTP " + code);
                        return;
                    }
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        // read returns -1 at end of stream, which ends the loop; with a 4096-byte
                        // buffer it never returns 0.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            reply.write(buffer, 0, n);
                        }
                    }
                    // getBoolean throws a JSONException when the key is missing or not a boolean;
                    // the catch below turns that into onFailed.
                    boolean isAlive = new JSONObject(reply.toString("UTF-8")).getBoolean("isAlive");
                    listener.onSuccess(isAlive);
                } catch (Exception e) {
                    // getMessage can be null, so listeners must accept a null message.
                    listener.onFailed(e.getMessage());
                } finally {
                    // Null when the failure happened before openConnection, for example a
                    // malformed URL.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
