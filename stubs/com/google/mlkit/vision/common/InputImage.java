/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit vision-common; the barcode model behind it is
 * native Android code and does not run on the JVM): the luminance of a camera frame and its size.
 */
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

public final class InputImage {
    public final byte[] luminance;
    public final int width;
    public final int height;
    public final int rotationDegrees;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    /** A YUV_420_888 camera frame: its Y plane is the luminance. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane y = image.getPlanes()[0];
        ByteBuffer buffer = y.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] luminance = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                luminance[row * width + col] = buffer.get(row * y.getRowStride() + col * y.getPixelStride());
            }
        }
        return new InputImage(luminance, width, height, rotationDegrees);
    }
}
