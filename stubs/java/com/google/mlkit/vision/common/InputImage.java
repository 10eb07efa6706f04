/*
 * Stand-in: ML Kit's com.google.mlkit.vision.common.InputImage (com.google.mlkit:face-detection is
 * not served), with the members the face screen calls: an image made from a camera frame.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap mBitmap;

    private InputImage(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /** The frame must be upright: the stand-in does not turn it by rotationDegrees. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return mBitmap;
    }
}
