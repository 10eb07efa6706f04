/*
 * Stand-in: ML Kit's com.google.mlkit.vision.face.FaceContour (not served), the member FacePose and
 * FaceCaptureNew call: the points of one contour in the image.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.List;

public class FaceContour {
    private final List<PointF> mPoints;

    FaceContour(List<PointF> points) {
        mPoints = points;
    }

    public List<PointF> getPoints() { return mPoints; }
}
