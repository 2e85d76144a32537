package com.pelronor.hybird.md.engine.util;

public class MDConstants {
    /**
     * Height of the navigation bar in px, written by MDActivity.onCreate.
     */
    public static int NAVIGATIONBAR_BAR_HEIGHT = 0;
}
