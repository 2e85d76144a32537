package com.pingan.reai.face.entity;

import java.io.Serializable;

/**
 * Stand-in for the face SDK's result frame (the SDK itself can't be had here): the face image as
 * JPEG with its base64 and SHA-256 digest, and the NV21 camera frame it was taken from.
 */
public class RePaFaceDetectFrame implements Serializable {
    public byte[] imageFrame;
    public String imageDigest;
    public String imageBase64;
    public byte[] frame;
    public int frameWidth;
    public int frameHeight;
    public int frameOri;
}
