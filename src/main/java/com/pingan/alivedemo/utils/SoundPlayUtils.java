/*
 * A process-wide singleton created by init loads whichever tip_<n> raw resources exist into a
 * one-stream SoundPool. The static play method looks up a prompt number and plays its sound at
 * full volume. It does nothing before init, while disabled, or for numbers that have no loaded
 * sound.
 */
package com.pingan.alivedemo.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays the detection prompt sounds res/raw/tip_<n>.
 */
public class SoundPlayUtils {

    /**
     * Only these prompt numbers are looked up; play with any other number does nothing.
     */
    private static final int[] TIPS = {1, 2, 3, 4, 5, 6, 7, 8, 12, 13, 14, 15, 16, 18, 19};
    private static volatile SoundPlayUtils instance;

    private final SoundPool soundPool;
    // Prompt number -> SoundPool sound id.
    private final SparseIntArray sounds = new SparseIntArray();
    private volatile boolean enable = true;

    private SoundPlayUtils(Context context) {
        soundPool = new SoundPool.Builder().setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .build();
        for (int n : TIPS) {
            // getIdentifier returns 0 when the resource is absent, and such prompts are skipped.
            int resId = context.getResources().getIdentifier("tip_" + n, "raw", context.getPackageName());
            if (resId != 0) {
                // SoundPool.load is asynchronous, so a play call made before loading finishes may
                // stay silent.
                sounds.put(n, soundPool.load(context, resId, 1));
            }
        }
    }

    public static synchronized SoundPlayUtils init(Context context) {
        if (instance == null) {
            // The application context is stored in the SoundPool loads instead of a possibly
            // short-lived activity.
            instance = new SoundPlayUtils(context.getApplicationContext());
        }
        return instance;
    }

    public static void play(int n) {
        // Reads the volatile field once, so the null check and the use see the same instance.
        SoundPlayUtils utils = instance;
        if (utils != null && utils.enable && utils.sounds.indexOfKey(n) >= 0) {
            // Left and right volume 1, priority 0, loop 0 (play once), normal rate 1.
            utils.soundPool.play(utils.sounds.get(n), 1, 1, 0, 0, 1);
        }
    }

    /**
     * An instance method, so callers need the object returned by init; it affects the next play
     * call.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
