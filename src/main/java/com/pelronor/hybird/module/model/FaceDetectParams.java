/*
 * Plain holder of two integer settings, with public fields only.
 */
package com.pelronor.hybird.module.model;

public class FaceDetectParams {
    public int detectNum;
    public int detectMode;
}
