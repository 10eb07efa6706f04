/*
 * Decides, frame by frame, whether a face seen by ML Kit is steady, frontal, at the right distance
 * and inside a target area, so a capture can proceed, and builds a scaled outline Path of that
 * face for display. updateImageInfo and updateInnerRectangle must run before update, because
 * update reads forDrawingFace, refSize, offset and innerRect. update then picks the largest face
 * and refreshes the pose flags, ending in goodPicture. It also keeps the previous frame's eye
 * positions to measure motion. isImageBrightnessDisparityOverTheThreshold reads BBox and refSize
 * from those calls and can force goodPicture back to false for the current frame.
 */
package com.prirorel.federatedid;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Mutable per-session state: thresholds are fixed in the constructor or derived in
 * updateImageInfo, and every flag reflects the last call to update.
 */
public class FacePose {
    private static final Logger LOG = Logger.getLogger("global");

    /**
     * Data from google face detect
     */
    Path pathToDrawOfContours;
    /**
     * Pixel distance between the left and right eye landmarks of the chosen face, recomputed on
     * every update that finds a face.
     */
    float interPupillaryDistance;

    // paramaters for google face detect

    /**
     * these variable specify the outer boundary of valid face
     */
    float borderThreshold;
    /**
     * Bounds as fractions, from 0.15 to 0.55.
     */
    float sizeToleranceMin;
    float sizeToleranceMax;


    /**
     * Fraction of the reference width that the inter-pupillary distance should match;
     * updateImageInfo multiplies it into interPupillaryConstraint.
     */
    float interPupillaryThresh;
    float interPupillaryConstraint;
    float interPupillaryToleranceLow;
    float interPupillaryToleranceUp;
    /**
     * The multiplier and the upper constant map the distance error onto a progress value between 5
     * and 400.
     */
    float interPupillaryDistanceMultiplyerConstant;
    float interPupillaryDistanceUpperConstant;
    /**
     * Fraction of interPupillaryDistanceUpperConstant (0.85 × 400 = 340) that the progress value
     * must exceed to keep the distance marked good.
     */
    public final float upperThreshForProgressBar;
    boolean useInnerRect;
    float smileProbThresh;
    float leftEyeOpenProbThresh;
    float rightEyeOpenProbThresh;
    float eulerYThreshold;
    float eulerZThreshold;

    float zoomlevel;
    float distanceFromCenterThresh;

    // threshold to see how close two consecutive frames are such that we can proceed to click picture
    float motionXThresh;
    float motionYThresh;
    float motionZThresh;

    /** Intensity difference must be below this */
    float intensityThresh;
    boolean useIntensityThresh ;
    boolean faceTooClose = false;
    boolean faceTooFar;
    /**
     * Value from 5 to 400, where 400 means the eye distance exactly matches
     * interPupillaryConstraint at the current zoom.
     */
    float progressBarControllerForDistance;
    boolean interPupillaryDistanceGood;
    boolean goodTilt;
    boolean insideRect;
    boolean goodPicture;
    boolean faceDetected;
    boolean outOfFrame;
    boolean motion;
    boolean intensityDiffTooMuch;
    boolean smiling;
    boolean eyesOpen;
    boolean fastMode;
    boolean goodScale;
    boolean centered;
    boolean done;

    /**
     * These variables specify for proceeding to click picture
     */
     PointF borderConstraint;
     PointF refCenter;
     PointF refSize;
     PointF last_centre;
     PointF current_centre;


    private RectF innerRect;
    Rect BBox;
     PointF previousFaceSize;
     PointF last_left_eye;
     PointF current_left_eye;
     PointF last_right_eye;
     PointF current_right_eye;

    /**
     * Flat list of index pairs into pointsFaceContours; update reads it two entries at a time and
     * draws one segment per pair.
     */
    Integer[] pointsToJoin;
    /**
     * Scaled contour points in the order ML Kit returns them across all contours; the 133 slots
     * cover the largest index in pointsToJoin (132).
     */
    PointF[] pointsFaceContours;

    Size forDrawingFace;
    /**
     * Horizontal centre of the drawing area, set to half the width passed to updateImageInfo.
     */
    int offset;

    /**
     * Starts with outOfFrame, faceTooFar and motion true, so no picture counts as good until
     * update has seen a face that passes every check.
     */
    FacePose(boolean useRefRect, boolean useIntensityThresh, float intensityThresh) {
        LOG.info("FacePose constructor entered");
        pointsToJoin = new Integer[]{0,35,35,40,35,38,38,33,33,36,1,50,1,48,48,3,3,46,126,130,126,128,129,130,129,128,127,130,127,128,128,131,129,132,129,88,129,98,121,18,121,20,121,16,20,88,16,98,29,56,28,56,56,131,7,80,8,80,80,132,27,131,26,131,28,131,8,132,9,132,10,132,24,88,23,88,22,88,88,25,88,64,25,131,88,131,98,132,12,98,13,98,14,98,98,11,98,72,11,132};
        pointsFaceContours = new PointF[133];
        borderConstraint = new PointF(0.1f, 0.1f);
        refCenter = new PointF(0,0);
        refSize = new PointF(0,0);
        interPupillaryDistance = 0.0f;
        current_centre = new PointF(0,0);
        last_centre = new PointF(0,0);
        last_left_eye = new PointF(0,0);
        current_left_eye = new PointF(0,0);
        last_right_eye = new PointF(0,0);
        current_right_eye = new PointF(0,0);
        previousFaceSize = new PointF(0,0);
        BBox = new Rect(0,0,0,0);
        progressBarControllerForDistance = 0.01f;
        this.intensityThresh = intensityThresh;
        borderThreshold = 0.0f;
        sizeToleranceMin = 0.15f;
        sizeToleranceMax = 0.55f;


        interPupillaryThresh = 0.18f;
        interPupillaryConstraint = 1.0f;
        interPupillaryToleranceLow = 0.1f;
        interPupillaryToleranceUp = 0.4f;
        interPupillaryDistanceMultiplyerConstant = 5000;
        interPupillaryDistanceUpperConstant = 400;
        upperThreshForProgressBar = 0.85f;
        zoomlevel = 1.0f;
        faceDetected = false;
        outOfFrame = true ;
        faceTooFar = true;
        insideRect = false;
        goodTilt = false;
        smileProbThresh = 0.6f;
        eulerYThreshold = 5;
        eulerZThreshold = 5;
        goodPicture = false;
        distanceFromCenterThresh = 1.0f;
        motion = true;
        interPupillaryDistanceGood = false;
        intensityDiffTooMuch = false;
        smiling = false;
        done = false;
        fastMode = true;
        goodScale = false;
        centered = false;
        offset = 0;
        useInnerRect = useRefRect;
        this.useIntensityThresh = useIntensityThresh;
        leftEyeOpenProbThresh = 0.75f;
        rightEyeOpenProbThresh = 0.75f;
        eyesOpen = false;
    }




    /**
     * Processes one detection result: picks a face, draws it, and updates distance, framing,
     * motion, expression and tilt flags. An empty list clears the capture flags and returns
     * without touching the stored eye positions.
     */
    public void update(List<Face> facesConverted,boolean usingFrontCam) {
        Face face = null;
        if (facesConverted.size() > 0) {
            faceDetected = true;

            // go through all faces detected and detect the biggest face
            for (int i = 0; i < facesConverted.size(); i++) {
                // The face whose bounding box has the largest area wins; on ties the earlier face
                // is kept because the comparison is strict.
                Rect temp_bbox = facesConverted.get(i).getBoundingBox();
                if (face == null)
                    face = facesConverted.get(i);
                else {
                    if ((temp_bbox.width() * temp_bbox.height()) > (face.getBoundingBox().height() * face.getBoundingBox().width())) {
                        face = facesConverted.get(i);
                    }
                }
            }
            pathToDrawOfContours = new Path();
            PointF scaledPointPosition;
            // Scales the face box width to forDrawingFace.width, so a 200 px wide box drawn into a
            // 600 px area gets factor 3.
            double scalingFactor = forDrawingFace.width / face.getBoundingBox().width();
            float XExaggerationFactor = (float) scalingFactor;
            // The Y factor multiplies the X factor by the drawing area's width-to-height ratio, so
            // a 600×800 area turns X factor 3 into Y factor 2.25.
            float YExagerationFactor = (float) (forDrawingFace.width / forDrawingFace.height) * XExaggerationFactor;
            float offsetOfY = 40;
            // Outline frame centred horizontally on offset, starting at the top, with its height
            // scaled by the Y factor plus 40 px of padding.
            RectF facePositonRectangle = new RectF( offset- face.getBoundingBox().width() * XExaggerationFactor / 2, 0, offset + face.getBoundingBox().width() * XExaggerationFactor / 2, (face.getBoundingBox().height() * YExagerationFactor + offsetOfY));
            pathToDrawOfContours.addRect(facePositonRectangle, Path.Direction.CW);
            int point_index = 0;
            for (FaceContour contour : face.getAllContours()) {
                Path p = new Path();
                int save_path_index = 0;
                for (PointF pointPosition : contour.getPoints()) {

                    if (!usingFrontCam) {
                        scaledPointPosition = new PointF(0, 0);
                        // Points are placed relative to the box centre so the drawn face is always
                        // centred on the frame, wherever the face sits in the camera image.
                        scaledPointPosition.x = (pointPosition.x - face.getBoundingBox().centerX()) * XExaggerationFactor;
                        scaledPointPosition.x = facePositonRectangle.centerX() + scaledPointPosition.x;
                        // Y is measured from the box top, so the top of the face maps to y = 0 of
                        // the drawing.
                        scaledPointPosition.y = pointPosition.y * YExagerationFactor - (face.getBoundingBox().top * YExagerationFactor);

                    } else {
                        // front camera image is mirrored, so the x offset from the centre is flipped
                        float D = (face.getBoundingBox().centerX() - pointPosition.x);
                        scaledPointPosition = new PointF(0, 0);
                        scaledPointPosition.x = (D) * XExaggerationFactor;
                        scaledPointPosition.x = facePositonRectangle.centerX() + scaledPointPosition.x;

                        D = pointPosition.y;
                        scaledPointPosition.y = D * YExagerationFactor - (face.getBoundingBox().top * YExagerationFactor);
                    }
                    // The first point of each contour starts a new sub-path; later points extend
                    // it. Every point is also stored for the joining pass.
                    if (save_path_index == 0) {
                        p.moveTo(scaledPointPosition.x, scaledPointPosition.y);
                        pointsFaceContours[point_index] = new PointF(scaledPointPosition.x,scaledPointPosition.y);
                    } else {
                        p.lineTo(scaledPointPosition.x, scaledPointPosition.y);
                        pointsFaceContours[point_index] = new PointF(scaledPointPosition.x,scaledPointPosition.y);
                    }
                    save_path_index += 1;
                    point_index+=1;
                }
                if (!p.isEmpty())
                    pathToDrawOfContours.addPath(p);
            }
            // pointsToJoin holds pairs of contour point indices to connect with a line
            for(int i=0;i<pointsToJoin.length;i++){
                    try {
                        Path p = new Path();
                        p.moveTo(pointsFaceContours[pointsToJoin[i]].x, pointsFaceContours[pointsToJoin[i]].y);
                        p.lineTo(pointsFaceContours[pointsToJoin[i + 1]].x, pointsFaceContours[pointsToJoin[i + 1]].y);
                        pathToDrawOfContours.addPath(p);
                        // Together with the loop's own increment, this advances by two so each
                        // pair of entries is read once.
                        i++;
                    }catch(IndexOutOfBoundsException e){}
                }
            pathToDrawOfContours.close();

            // now calculate distance between two eyes
            if (face.getLandmark(FaceLandmark.LEFT_EYE) != null) {
              // If a landmark is missing, the previous frame's position stays, so the distance and
              // motion use stale but defined values.
              current_left_eye = face.getLandmark(FaceLandmark.LEFT_EYE).getPosition();
            }
            if (face.getLandmark(FaceLandmark.RIGHT_EYE) != null) {
              current_right_eye = face.getLandmark(FaceLandmark.RIGHT_EYE).getPosition();
            }
            interPupillaryDistance = euclidianDistance(current_right_eye, current_left_eye);

            // map the inter-pupillary distance onto the distance progress bar
            try {
                // Compares inverse distances so the zoom level scales the error. With refSize.x
                // 1000 the constraint is 180: an eye distance of 180 gives 400, and 100 gives
                // |0.01 − 0.00556| × 5000 ≈ 22.2, so 377.8.
                progressBarControllerForDistance = (interPupillaryDistanceUpperConstant)- Math.min(Math.abs(zoomlevel / interPupillaryDistance - zoomlevel / interPupillaryConstraint) * interPupillaryDistanceMultiplyerConstant, interPupillaryDistanceUpperConstant);
            } catch (ArithmeticException e) {
                progressBarControllerForDistance = 0.0f;
            }

            // Floors the value at 5; with a zero eye distance the float division yields infinity,
            // the min caps the term at 400, and this floor then applies.
            progressBarControllerForDistance = Math.max(progressBarControllerForDistance, 5);		}
        else
        {
            faceDetected  = false;
            goodPicture = false;
            goodTilt = false;
            motion = true;
            goodScale = false;
            centered = false;
            interPupillaryDistanceGood = false;
            return;
        }
        // Motion tolerance grows with the square root of the face size: a 400 px wide box at zoom
        // 1 gives √20 ≈ 4.47 px.
        motionXThresh = (float) Math.sqrt(0.05f * zoomlevel * face.getBoundingBox().width());
        motionYThresh = (float) Math.sqrt(0.05f * zoomlevel * face.getBoundingBox().height());
        motionZThresh = 0.05f * zoomlevel * face.getBoundingBox().width() * face.getBoundingBox().height();

        float previousFaceSizeWidth =previousFaceSize.x;
        float previousFaceSizeHeight= previousFaceSize.y;
        BBox = face.getBoundingBox();
        // check if the BBox is with the borders or reaches the border of the device screen
        outOfFrame = BBox.left <= 0
            || BBox.top <= 0
            || BBox.bottom > borderConstraint.y  // p.y is border_y used here for checking outofBorder
            || BBox.right > borderConstraint.x;
        // True when the box lies within innerRect on all four sides, and also whenever the box is
        // at least as wide or as tall as innerRect.
        insideRect = !((BBox.left < innerRect.left) || (BBox.top < innerRect.top) || (BBox.bottom > innerRect.bottom) || (BBox.right > innerRect.right)) || !(BBox.width() < innerRect.width()) || !(BBox.height() < innerRect.height());

        current_centre.x = face.getBoundingBox().centerX();
        current_centre.y = face.getBoundingBox().centerY();
        // Average distance the two eyes moved since the last frame; it is flagged as motion if it
        // exceeds either the width-based or the height-based tolerance.
        float eye_displacement = Math.abs(euclidianDistance(last_left_eye, current_left_eye) + euclidianDistance(last_right_eye, current_right_eye))/2;

        if (eye_displacement > motionXThresh || eye_displacement > motionYThresh)
            motion = true;
        else
            motion = false;

        // Smiling and eyesOpen change only when ML Kit supplies the probabilities; otherwise the
        // last values carry over.
        if (face.getSmilingProbability() != null)
            smiling = face.getSmilingProbability() > smileProbThresh;
        if (face.getLeftEyeOpenProbability() != null && face.getRightEyeOpenProbability() != null)
            eyesOpen = (face.getLeftEyeOpenProbability() > leftEyeOpenProbThresh && face.getRightEyeOpenProbability() > rightEyeOpenProbThresh);

        // Hysteresis on the previous goodPicture: to become good the value must pass 0.90 × 400 =
        // 360, but once the picture is good it stays so while above 340, which avoids flicker near
        // the limit.
        if (progressBarControllerForDistance > (upperThreshForProgressBar +0.05) *  interPupillaryDistanceUpperConstant && goodPicture == false)
            interPupillaryDistanceGood = true;
        else
            interPupillaryDistanceGood = progressBarControllerForDistance > upperThreshForProgressBar *  interPupillaryDistanceUpperConstant && goodPicture == true;

        int distanceOfPointFromBorder = 0;
        int check_val = 0;
        // Any edge of the box beyond refSize or left of or above 0 marks the face as too close,
        // whatever the eye distance.
        check_val = (BBox.right > refSize.x || BBox.left < distanceOfPointFromBorder) ? 1 : check_val;
        check_val = (BBox.bottom > refSize.y || BBox.top < distanceOfPointFromBorder) ? 1 : check_val;
        // With a constraint of 180, the face is too close above 180 × 1.4 = 252 and too far below
        // 180 × 0.9 = 162.
        faceTooClose = (interPupillaryDistance >interPupillaryConstraint + interPupillaryToleranceUp * interPupillaryConstraint ) || check_val == 1;
        faceTooFar = interPupillaryDistance < interPupillaryConstraint - (interPupillaryToleranceLow * interPupillaryConstraint);
        goodTilt = Math.abs(face.getHeadEulerAngleZ()) < eulerZThreshold && Math.abs(face.getHeadEulerAngleY()) < eulerYThreshold;
        float current_distanceFromCenterThresh = euclidianDistance(refCenter,current_centre);
        // Centered when the box centre is within 5 % of the reference diagonal of refCenter, as
        // derived in updateImageInfo.
        centered = !(current_distanceFromCenterThresh > distanceFromCenterThresh);

        // The inner rectangle mode checks insideRect, otherwise the full-frame border check is
        // used; both require open eyes, no smile, low head yaw and roll, no motion and a good eye
        // distance.
        if(useInnerRect) {
            goodPicture = (faceDetected && eyesOpen && !smiling && goodTilt && !motion && interPupillaryDistanceGood && insideRect);
        }else
            goodPicture = (faceDetected && eyesOpen && !smiling && goodTilt && !motion && interPupillaryDistanceGood && !outOfFrame);

        // Stored for later frames; within update its old value is only copied into locals.
        previousFaceSize = new PointF(face.getBoundingBox().width(),face.getBoundingBox().height());
        // save current variables as last variables

        last_right_eye = current_right_eye;
        last_left_eye = current_left_eye;
        last_centre.x = face.getBoundingBox().centerX();
        last_centre.y = face.getBoundingBox().centerY();
    }

    /**
     * Sets the reference frame: refSize becomes the border limit and the base of the eye-distance
     * target, and width / 2 is the drawing centre.
     */
    public void updateImageInfo(PointF refCenter ,PointF refSize,Size forDrawingFace,int width) {
        this.refCenter = refCenter;
        this.refSize = refSize;
        // Five percent of the reference diagonal: a 1000×2000 reference gives √(50² + 100²) ≈
        // 111.8 px.
        distanceFromCenterThresh = (float) (Math.sqrt(this.refSize.x * 5 / 100.0f * this.refSize.x * 5 / 100.0f + this.refSize.y * 5 / 100.0f * this.refSize.y * 5 / 100.0f));
        this.borderConstraint.x = this.refSize.x ;
        this.borderConstraint.y = this.refSize.y ;
        // Target eye distance in pixels, e.g. 0.18 × 1000 = 180 for a 1000 px wide reference.
        this.interPupillaryConstraint =  interPupillaryThresh * this.refSize.x;
        this.forDrawingFace = forDrawingFace;
        this.offset = width/2;
    }
    public void updateInnerRectangle(RectF innerRect) {
        this.innerRect = innerRect;
    }

    /**
     * Straight-line distance between two points, used for eye spacing, eye motion and centring.
     */
    public float euclidianDistance(PointF p1, PointF p2)
    {
        return (float) Math.sqrt(Math.pow(p2.y - p1.y, 2)
                + Math.pow(p2.x - p1.x, 2));
    }

public void updateZoomlevel(float zoomlevel)
{
    this.zoomlevel = zoomlevel;
}



    /**
     * Compares the mean luma inside the last face box with the rest of the image. If the
     * surroundings are brighter than the face by more than intensityThresh, it sets
     * intensityDiffTooMuch and clears goodPicture. It should run after update for the same frame,
     * since the next update recomputes goodPicture.
     */
    public void isImageBrightnessDisparityOverTheThreshold(Bitmap bp) {
        // compares the mean luminance inside the face box with the rest of the image and flags a too large difference
        Mat src = new Mat();
        Mat yuvImage=new Mat();
        Mat channel0 = new Mat();
        Mat channel1 = new Mat();
        Mat channel2 = new Mat();
        Mat faceIntensity = new Mat();
        Mat surroundIntensity = new Mat();
        Mat dst = new Mat();
        Utils.bitmapToMat(bp, src);
        Imgproc.cvtColor(src, yuvImage, Imgproc.COLOR_RGB2YUV);
        List<Mat> channels = new ArrayList<Mat>(3);
        channels.add(channel0);
        channels.add(channel1);
        channels.add(channel2);
        Core.split(yuvImage, channels);
        // The Y channel of the YUV conversion serves as brightness.
        Mat intensity = channels.get(0);
        Mat faceMask = new Mat(intensity.rows(), intensity.cols(), 0, Scalar.all(0));
        Mat surroundMask = new Mat(intensity.rows(), intensity.cols(), 0, Scalar.all(255));
        int thickness = -1;
        // The box's horizontal range is mirrored about refSize.x, and the two ends are ordered so
        // x is the smaller; a box from 100 to 300 with refSize.x 1000 becomes 700 to 900.
        int x = (int)(refSize.x-BBox.left), y = 0;

        if((int)(refSize.x-BBox.left)<(int)(refSize.x-BBox.right)){
            x=(int)(refSize.x-BBox.left);
            y=(int)(refSize.x-BBox.right);
        }
        else if((int)(refSize.x-BBox.left)>(int)(refSize.x-BBox.right)){
            x=(int)(refSize.x-BBox.right);
            y=(int)(refSize.x-BBox.left);
        }

        Point p1 = new Point(x, BBox.top);
        Point p2 = new Point(y, BBox.bottom);
        // A thickness of −1 fills the rectangle, so the face mask is 255 inside the box and the
        // surround mask is 255 everywhere else.
        Imgproc.rectangle(faceMask, p1, p2, new Scalar(255, 255, 255), thickness);
        // surroundMask is the whole image minus the face box.
        Imgproc.rectangle(surroundMask, p1, p2, new Scalar(0, 0, 0), thickness);
        intensity.copyTo(faceIntensity, faceMask);
        intensity.copyTo(surroundIntensity, surroundMask);
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap faceBitmap = Bitmap.createBitmap(faceIntensity.cols(), faceIntensity.rows(), conf);
        Utils.matToBitmap(faceIntensity, faceBitmap);
        Bitmap surroundBitmap = Bitmap.createBitmap(surroundIntensity.cols(), surroundIntensity.rows(), conf);
        Utils.matToBitmap(surroundIntensity, surroundBitmap);
        // Mask pixels are 255, so dividing the masked luma sum by the mask sum gives the mean
        // scaled to 0–1; face mean 102 and surround 153 give 0.4 and 0.6.
        float mean_intensity_face = (float)(Core.sumElems(faceIntensity).val[0]/Core.sumElems(faceMask).val[0]);
        float mean_intensity_surround = (float)(Core.sumElems(surroundIntensity).val[0]/Core.sumElems(surroundMask).val[0]);
        // Signed difference: only a surround brighter than the face can exceed the threshold, so
        // with 0.6 − 0.4 = 0.2 and a threshold of 0.15 the flag is set.
        float intensity_difference=mean_intensity_surround-mean_intensity_face;
        if(intensity_difference > this.intensityThresh ){
            this.intensityDiffTooMuch =true;
            goodPicture =false;
        }

    }

}
