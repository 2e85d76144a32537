/*
 * Plain holder pairing an integer code with a FaceDetectInfo, null until set.
 */
package com.pelronor.hybird.module.model;

public class FaceDetectResult {
    public int code;
    public FaceDetectInfo faceDetectInfo;
}
