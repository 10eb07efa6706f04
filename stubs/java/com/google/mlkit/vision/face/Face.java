/*
 * Stand-in: ML Kit's com.google.mlkit.vision.face.Face (com.google.mlkit:face-detection is not
 * served), with the members FacePose and FaceCaptureNew call. FaceDetector fills it.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.List;

public class Face {
    Rect mBox;
    float mEulerY, mEulerZ;
    Float mSmiling, mLeftEyeOpen, mRightEyeOpen;
    FaceLandmark mLeftEye, mRightEye;
    List<FaceContour> mContours;

    public Rect getBoundingBox() { return mBox; }

    public float getHeadEulerAngleY() { return mEulerY; }

    public float getHeadEulerAngleZ() { return mEulerZ; }

    public Float getSmilingProbability() { return mSmiling; }

    public Float getLeftEyeOpenProbability() { return mLeftEyeOpen; }

    public Float getRightEyeOpenProbability() { return mRightEyeOpen; }

    /** LEFT_EYE or RIGHT_EYE (the stand-in finds no other landmark). */
    public FaceLandmark getLandmark(int type) {
        return type == FaceLandmark.LEFT_EYE ? mLeftEye : type == FaceLandmark.RIGHT_EYE ? mRightEye : null;
    }

    /** ML Kit's 15 contours in ML Kit's order, 133 points in all. */
    public List<FaceContour> getAllContours() { return mContours; }
}
