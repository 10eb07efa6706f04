/*
 * Stand-in: biz.k11i:xgboost-predictor's biz.k11i.xgboost.util.FVec (not served), the members
 * PoseEstimator calls: a feature vector whose missing values read as NaN.
 */
package biz.k11i.xgboost.util;

public interface FVec {
    double fvalue(int index);

    class Transformer {
        /** With treatsZeroAsNA, a 0 counts as missing; so does an index past the end. */
        public static FVec fromArray(float[] values, boolean treatsZeroAsNA) {
            return i -> i >= values.length || (treatsZeroAsNA && values[i] == 0) ? Double.NaN : values[i];
        }
    }
}
