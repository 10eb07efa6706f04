/*
 * Stand-in: ML Kit's com.google.mlkit.vision.face.FaceDetectorOptions (not served), the members
 * FaceCaptureNew calls. The stand-in detector always gives landmarks, contours and the
 * classification, which is what the screen asks for.
 */
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CONTOUR_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    public static class Builder {
        public Builder setLandmarkMode(int mode) { return this; }

        public Builder setContourMode(int mode) { return this; }

        public Builder setClassificationMode(int mode) { return this; }

        public FaceDetectorOptions build() { return new FaceDetectorOptions(); }
    }
}
