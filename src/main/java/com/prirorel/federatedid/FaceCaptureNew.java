package com.prirorel.federatedid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.prirorel.fedlib.ImageUtils;
import com.prirorel.stubs.CameraStandIn;

import org.opencv.core.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures a face image, with the camera of CameraActivity (the front camera, its preview
 * mirrored), and answers the screen that opened it:
 * - FacePreCaptureActivity in reference mode: opens it again with "mode", "faceCaptured" and the
 *   image's "path";
 * - FacePreCaptureActivity in verification mode, CreatorOrGranter10 (both send "mode") and
 *   CaptureActivity (sends "cameraUse"): RESULT_OK with "faceCaptured" and the image's path as
 *   "path" and as "data";
 * - the approval or decline of an access request (no "mode" or "cameraUse"): ScreenFlow moves on,
 *   and back goes where ScreenFlow leads back to.
 * Every frame goes through the face detector, FacePose and PoseEstimator; the hint line says what
 * keeps the picture from being good, and the capture takes the last good frame only.
 */
public class FaceCaptureNew extends CameraActivity {
    private static final long FRAME_MS = 200;
    /** Mean brightness (0..1) by which the rest of the frame may outshine the face. */
    private static final float INTENSITY_THRESH = 0.25f;
    /** Above this average of the two model scores the face shows an expression. */
    private static final float EXPRESSION_THRESH = 0.5f;

    private final Handler mFrames = new Handler(Looper.getMainLooper());
    private final Runnable mNextFrame = this::nextFrame;
    private FaceDetector mDetector;
    private FacePose mPose;
    private PoseEstimator mPoseEstimator;
    private TextView mHint;
    private Bitmap mGoodFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nu.pattern.OpenCV.loadLocally();
        mDetector = FaceDetection.getClient(new FaceDetectorOptions.Builder()
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL).build());
        mPose = new FacePose(true, true, INTENSITY_THRESH);
        mPoseEstimator = new PoseEstimator(this);
        mPoseEstimator.loadModel();
        mHint = findViewById(R.id.cameraHint);
        findViewById(R.id.cameraCapture).setOnClickListener(v -> capture());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFrames.post(mNextFrame);
    }

    @Override
    protected void onPause() {
        mFrames.removeCallbacks(mNextFrame);
        super.onPause();
    }

    private void nextFrame() {
        Bitmap frame = CameraStandIn.takePicture();
        if (frame == null) {
            mGoodFrame = null;
            mHint.setText(R.string.camera_no_picture);
            mFrames.postDelayed(mNextFrame, FRAME_MS);
            return;
        }
        mDetector.process(InputImage.fromBitmap(frame, 0)).addOnSuccessListener(faces -> {
            check(frame, faces);
            if (!isFinishing()) mFrames.postDelayed(mNextFrame, FRAME_MS);
        });
    }

    private void check(Bitmap frame, List<Face> faces) {
        int w = frame.getWidth(), h = frame.getHeight();
        Matrix mirror = new Matrix();
        mirror.preScale(-1, 1);
        Bitmap preview = Bitmap.createBitmap(frame, 0, 0, w, h, mirror, false);
        mPreview.setImageBitmap(preview);
        mPose.updateImageInfo(new PointF(w / 2f, h / 2f), new PointF(w, h), new Size(w, h), w);
        mPose.updateInnerRectangle(new RectF(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f));
        mPose.update(faces, true);
        float expression = 0;
        if (mPose.faceDetected) {
            mPose.intensityDiffTooMuch = false;
            mPose.isImageBrightnessDisparityOverTheThreshold(preview);
            ArrayList<PointF> points = new ArrayList<>();
            for (FaceContour contour : faces.get(0).getAllContours()) points.addAll(contour.getPoints());
            float[] scores = mPoseEstimator.predictFaceExp(new ArrayList<>(points.subList(0, 131)));
            expression = (scores[0] + scores[1]) / 2;
        }
        int hint = !mPose.faceDetected ? R.string.face_none
                : mPose.faceTooFar ? R.string.face_too_far
                : mPose.faceTooClose ? R.string.face_too_close
                : !mPose.insideRect || !mPose.centered ? R.string.face_off_centre
                : !mPose.goodTilt ? R.string.face_tilted
                : !mPose.eyesOpen ? R.string.face_eyes_closed
                : mPose.smiling || expression > EXPRESSION_THRESH ? R.string.face_expression
                : mPose.intensityDiffTooMuch ? R.string.face_uneven_light
                : !mPose.goodPicture ? R.string.face_hold_still
                : R.string.face_ready;
        mGoodFrame = hint == R.string.face_ready ? frame : null;
        mHint.setText(hint);
    }

    private void capture() {
        if (mGoodFrame == null) {
            Toast.makeText(this, mHint.getText(), Toast.LENGTH_LONG).show();
            return;
        }
        onPictureTaken(ImageUtils.saveImageasJpeg(this, mGoodFrame));
    }

    private boolean isScreenFlow() {
        return !getIntent().hasExtra("mode") && !getIntent().hasExtra("cameraUse");
    }

    @Override
    protected void onPictureTaken(String path) {
        if (FacePreCaptureActivity.REFERENCE_CAPTURE_MODE.equals(getIntent().getStringExtra("mode"))) {
            Intent intent = new Intent(this, FacePreCaptureActivity.class);
            intent.putExtra("mode", FacePreCaptureActivity.REFERENCE_CAPTURE_MODE);
            intent.putExtra("faceCaptured", true);
            intent.putExtra("path", path);
            startActivity(intent);
        } else if (isScreenFlow()) {
            ScreenFlow.getInstance().movetoNextScreen(this);
        } else {
            Intent data = new Intent();
            data.putExtra("faceCaptured", true);
            data.putExtra("path", path);
            data.putExtra("data", path);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (isScreenFlow()) {
            ScreenFlow.getInstance().movetoPreviousScreen(this);
        }
        super.onBackPressed();
    }
}
