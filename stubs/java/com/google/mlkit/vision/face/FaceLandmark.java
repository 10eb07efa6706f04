/*
 * Stand-in: ML Kit's com.google.mlkit.vision.face.FaceLandmark (not served), the members FacePose
 * calls: the eyes (the person's left and right) and their position in the image.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {
    public static final int LEFT_EYE = 4;
    public static final int RIGHT_EYE = 10;

    private final PointF mPosition;

    FaceLandmark(PointF position) {
        mPosition = position;
    }

    public PointF getPosition() { return mPosition; }
}
