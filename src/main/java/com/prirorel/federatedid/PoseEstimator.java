/*
 * Turns a list of 2-D points into a feature vector and scores it with two XGBoost predictors read
 * from the app's assets. loadModel must run before predictFaceExp, which calls featurize: points
 * from index 35 on are scaled into the bounding box of all points, and their pairwise distances
 * are appended. featurize also replaces faceBBOX with a padded copy of that box.
 */
package com.prirorel.federatedid;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import biz.k11i.xgboost.Predictor;
import biz.k11i.xgboost.util.FVec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class PoseEstimator {
    protected AssetManager assetManager;
    Context CTX;
    private Predictor model_1;
    private Predictor model_2;
    public RectF faceBBOX;

    private final int MAX_PIXEL_COORDINATE = 10000;
    private final int MIN_PIXEL_COORDINATE = -1;

    public PoseEstimator(Context context) {
        CTX = context;
        faceBBOX = new RectF(0, 0, 0, 0);
    }
    /**
     * Each model loads on its own. An IOException is printed and leaves that predictor null, and
     * predictFaceExp then throws NullPointerException when it reaches it.
     */
    public void loadModel() {
        assetManager = CTX.getAssets();
        try {
            model_1 = new Predictor(assetManager.open("model_1"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            model_2 = new Predictor(assetManager.open("model_2"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public float euclidianDistance(PointF p1, PointF p2) {
        return (float)Math.sqrt(Math.pow((p2.y - p1.y),2)+Math.pow((p2.x-p1.x),2));
    }

    static float[] f_concatenate(float[] A, float[] B) {
        float[] C = Arrays.copyOf(A, A.length + B.length);
        System.arraycopy(B, 0, C, A.length, B.length);
        return C;
    }

    /**
     * Fills the upper triangle of the distance matrix row by row, so three points give d(0,1),
     * d(0,2), d(1,2). The output always has 4752 slots; with n points only the first n(n-1)/2 are
     * written and the rest stay 0.
     */
    public float[] pdist(ArrayList<PointF> points) {
        float[] distVec = new float[4752];
        int k = 0;
        for (int i = 0; i < points.size(); i++) {
            for (int j = 0; j < points.size(); j++) {
                if (i-j < 0 ) {
                    distVec[k] = euclidianDistance(points.get(i), points.get(j));
                    k += 1;
                }
            }
        }
        return distVec;
    }

    public float[] featurize(ArrayList<PointF> points) {
        ArrayList<PointF> arr_p = new ArrayList<PointF>();
        float[] minmax_p = new float[192];

        RectF bbox = BBox(points);
        // Example: a box from 100,200 to 300,400 gives faceBBOX 95,145 to 305,410, padded most at
        // the top.
        faceBBOX = new RectF(bbox.left-5.f,bbox.top-55.f, bbox.right+5.f,bbox.bottom+10.f);
        float width = bbox.width();
        float height = bbox.height();
        // Each point from index 35 on fills two slots, so the 192-slot array holds at most 96 of
        // them. Coordinates become fractions of the box, e.g. x=150 in a box from 100 to 300 gives
        // 0.25.
        for (int i = 35; i < points.size(); i++){
            float x = (points.get(i).x-bbox.left)/width;
            float y = (points.get(i).y-bbox.top)/height;
            minmax_p[(i-35)*2] = x;
            minmax_p[(i-35)*2+1] = y;
            arr_p.add(i-35, new PointF(x,y));
        }

        float[] distp = pdist(arr_p);
        return f_concatenate(minmax_p, distp);
    }

    private RectF BBox (ArrayList<PointF> points) {
        // Left and top start at 10000 and right and bottom at -1, so the first point narrows each
        // edge; an empty list returns this inverted box unchanged.
        RectF bbox = new RectF(MAX_PIXEL_COORDINATE, MAX_PIXEL_COORDINATE, MIN_PIXEL_COORDINATE, MIN_PIXEL_COORDINATE);
        for (PointF landmarkPoint : points) {
            if (landmarkPoint.x < bbox.left){
                bbox.left = landmarkPoint.x;
            }
            if (landmarkPoint.y < bbox.top){
                bbox.top = landmarkPoint.y;
            }
            if (landmarkPoint.x > bbox.right){
                bbox.right = landmarkPoint.x;
            }
            if (landmarkPoint.y > bbox.bottom){
                bbox.bottom = landmarkPoint.y;
            }
        }
        return bbox;
    }

    /**
     * Returns {0, 0} if no feature vector is built, else the two raw model outputs; their average
     * is only logged.
     */
    public float[] predictFaceExp(ArrayList<PointF> points){
        float val_1 = 0;
        float val_2 = 0;
        float[] fusedFacePredict = {val_1, val_2};
        float[] feats = featurize(points);
        // The true flag makes the library treat zero entries as missing values, and that includes
        // unwritten pdist slots.
        FVec fvec = FVec.Transformer.fromArray(feats, true);
        if (fvec != null){
            val_1 = (float) model_1.predictSingle(fvec);
            val_2 = (float) model_2.predictSingle(fvec);
            fusedFacePredict[0] = val_1;
            fusedFacePredict[1] = val_2;
            Log.d("Face predictor average", "predictFaceExp: " + (val_1 + val_2)/2);
        }
        return fusedFacePredict;
    }
}
