/*
 * Stand-in for the native face-effects wrapper: it applies no effect and keeps what it was last
 * handed, so that a run can show what reached it. Left out of the packaged jar.
 */
package com.wrapper;

/**
 * Each call overwrites the previous values, so only the latest preview and photo inputs remain;
 * nativeSetup does nothing.
 */
public class fuinterface {

    public static boolean firstFrame;
    public static byte[] previewData, photoData;
    public static int previewTexture, previewFlags, previewWidth, previewHeight;
    public static int photoFlags, photoWidth, photoHeight, photoOrientation;

    public static void nativeSetup () {
        // Nothing native to load here.
    }

    public static void setFirstFrame (boolean first) {
        firstFrame = first;
    }

    public static void SetDualInput (byte[] data, int texture, int flags, int width, int height) {
        previewData = data;
        previewTexture = texture;
        previewFlags = flags;
        previewWidth = width;
        previewHeight = height;
    }

    public static void SetNV21InputPhoto (byte[] data, int flags, int width, int height, int orientation) {
        photoData = data;
        photoFlags = flags;
        photoWidth = width;
        photoHeight = height;
        photoOrientation = orientation;
    }
}
