/*
 * Plain mutable holder with public fields and no behavior.
 */
package com.pelronor.hybird.module.model;

public class FaceDetectInfo {
    public boolean hasFace;
    public int width;
    public int height;
    public String base64;
}
