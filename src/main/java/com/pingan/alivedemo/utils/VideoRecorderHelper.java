/*
 * Records camera preview frames to an MP4 file. prepareAndStart starts a private HandlerThread
 * that sets up an AVC encoder at preview size and a muxer on the given file. sendYuvData copies
 * each NV21 frame and posts it to that thread for encoding. quitSafely queues end-of-stream,
 * drains, releases and stops the thread. Every codec and muxer access happens in tasks posted to
 * that one thread, so they run in call order without locking. prepareAndStart must run once before
 * the other calls: a HandlerThread cannot be started twice. If encoder setup fails, later frames
 * are dropped.
 */
package com.pingan.alivedemo.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.pingan.alivedemo.cameraview.surfaceview.CameraSurfaceView;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Encodes NV21 preview frames to H.264 and muxes them into an MP4 file, all on its own thread.
 */
public class VideoRecorderHelper {

    private static final String TAG = "VideoRecorderHelper";
    private static final int WIDTH = CameraSurfaceView.PREVIEW_WIDTH;
    private static final int HEIGHT = CameraSurfaceView.PREVIEW_HEIGHT;
    /**
     * Used for timestamps and the format hint, not for pacing: frame k gets a presentation time of
     * k * 40000 microseconds.
     */
    private static final int FPS = 25;
    /**
     * 10 ms, the wait for a free codec buffer in microseconds.
     */
    private static final long TIMEOUT_US = 10000;

    private final HandlerThread thread = new HandlerThread(TAG);
    private Handler handler;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * -1 until the muxer has a track and has been started.
     */
    private int track = -1;
    /**
     * Frames queued so far; it drives the presentation timestamps.
     */
    private long frameCount;

    public void prepareAndStart(final File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // The thread must be running before getLooper, which blocks until its looper exists.
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                    // Four bits per pixel per second; at 640x480 that would be 1228800 bit/s.
                    format.setInteger(MediaFormat.KEY_BIT_RATE, WIDTH * HEIGHT * 4);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
                    // Requests a key frame every second.
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                    codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    codec.start();
                    // Created after the codec starts, so if the file cannot be opened, release in
                    // the catch stops the already running codec.
                    muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (Exception e) {
                    Log.e(TAG, "no video encoder, nothing is recorded.", e);
                    release();
                }
            }
        });
    }

    public void sendYuvData(byte[] nv21) {
        // Frames sent before prepareAndStart are dropped.
        if (handler == null) {
            return;
        }
        // The copy is swapped in place below and queued later, so the caller's buffer is neither
        // changed nor needed after this returns.
        final byte[] frame = nv21.clone();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Null after a failed setup, an encode error or release; the frame is then
                // discarded.
                if (codec == null) {
                    return;
                }
                // NV21 keeps V before U, the encoder's NV12 wants U first.
                for (int i = WIDTH * HEIGHT; i + 1 < frame.length; i += 2) {
                    byte v = frame[i];
                    frame[i] = frame[i + 1];
                    frame[i + 1] = v;
                }
                try {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        // Copies at most what the input buffer holds, so a smaller buffer receives
                        // a truncated frame.
                        int size = Math.min(frame.length, buffer.remaining());
                        buffer.put(frame, 0, size);
                        // Post-increment gives the first frame time 0, the second 40000
                        // microseconds, and so on.
                        codec.queueInputBuffer(index, 0, size, frameCount++ * 1000000L / FPS, 0);
                    }
                    // A non-blocking drain after each frame writes whatever output is ready
                    // without stalling the thread.
                    drain(false);
                } catch (Exception e) {
                    Log.e(TAG, "encode error.", e);
                    // Leaves codec null, so all later frames are skipped.
                    release();
                }
            }
        });
    }

    public void quitSafely() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (codec != null) {
                    try {
                        // If no input buffer frees within 10 ms, end-of-stream is not queued and
                        // the drain is skipped; release still runs.
                        int index = codec.dequeueInputBuffer(TIMEOUT_US);
                        if (index >= 0) {
                            // The end-of-stream time follows the last frame's: after 3 frames it
                            // is 120000 microseconds.
                            codec.queueInputBuffer(index, 0, 0, frameCount * 1000000L / FPS,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            drain(true);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "finish error.", e);
                    }
                }
                // release runs before the looper quits, so codec and muxer are freed even when
                // finishing failed.
                release();
                // Tasks already queued still run; later posts are dropped.
                thread.quitSafely();
            }
        });
    }

    private void drain(boolean endOfStream) {
        // idle counts only empty polls in end-of-stream mode, so finishing gives up after 50 polls
        // of 10 ms without output.
        for (int idle = 0; idle < 50; ) {
            // A timeout of 0 while recording returns at once when no output is ready.
            int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
                idle++;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format is known here, so the track can be added and the muxer
                // started.
                startMuxer();
            } else if (index >= 0) {
                // Codec-config buffers are skipped because the track format added to the muxer
                // already carries that data.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    // Also called here in case a sample arrives before a format-change notice; the
                    // track check makes repeats harmless.
                    startMuxer();
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    muxer.writeSampleData(track, buffer, info);
                }
                // Every output buffer goes back to the codec, including skipped config buffers, or
                // the codec would run out of them.
                codec.releaseOutputBuffer(index, false);
                // The end-of-stream flag marks the last buffer, so draining stops here.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void startMuxer() {
        // MediaMuxer accepts addTrack only before start, and start only once, so this runs at most
        // once per recording.
        if (track < 0) {
            track = muxer.addTrack(codec.getOutputFormat());
            muxer.start();
        }
    }

    private void release() {
        // Codec and muxer are released in separate try blocks, so a failing codec stop still lets
        // the muxer be released.
        try {
            if (codec != null) {
                codec.stop();
                codec.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "codec release error.", e);
        }
        try {
            if (muxer != null) {
                // MediaMuxer.stop throws on a muxer that was never started, for example when no
                // frame was encoded.
                if (track >= 0) {
                    muxer.stop();
                }
                muxer.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "muxer release error.", e);
        }
        // Nulling both makes later posted tasks skip their work and a repeated release a no-op.
        codec = null;
        muxer = null;
    }
}
