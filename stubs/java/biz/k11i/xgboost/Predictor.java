/*
 * Stand-in: biz.k11i:xgboost-predictor's biz.k11i.xgboost.Predictor (not served), the members
 * PoseEstimator calls. The model is read in XGBoost's plain text dump ("booster[0]:" then one node a
 * line: "0:[f12<0.5] yes=1,no=2,missing=1" or "1:leaf=-0.4") and scored as binary:logistic: the
 * sigmoid of the sum of the leaves reached.
 */
package biz.k11i.xgboost;

import biz.k11i.xgboost.util.FVec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Predictor {
    private static final Pattern SPLIT = Pattern.compile("(\\d+):\\[f(\\d+)<([^\\]]+)\\] yes=(\\d+),no=(\\d+),missing=(\\d+)");
    private static final Pattern LEAF = Pattern.compile("(\\d+):leaf=(\\S+)");

    /** Per tree, node id to {leaf} or {feature, threshold, yes, no, missing}. */
    private final List<Map<Integer, double[]>> mTrees = new ArrayList<>();

    public Predictor(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            Matcher m;
            if (line.startsWith("booster[")) {
                mTrees.add(new HashMap<>());
            } else if ((m = SPLIT.matcher(line)).matches()) {
                mTrees.get(mTrees.size() - 1).put(Integer.parseInt(m.group(1)), new double[]{Integer.parseInt(m.group(2)),
                        Double.parseDouble(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6))});
            } else if ((m = LEAF.matcher(line)).matches()) {
                mTrees.get(mTrees.size() - 1).put(Integer.parseInt(m.group(1)), new double[]{Double.parseDouble(m.group(2))});
            } else if (!line.isEmpty()) {
                throw new IOException("not an XGBoost text dump: " + line);
            }
        }
    }

    public double predictSingle(FVec feat) {
        double margin = 0;
        for (Map<Integer, double[]> tree : mTrees) {
            double[] node = tree.get(0);
            while (node.length > 1) {
                double v = feat.fvalue((int) node[0]);
                node = tree.get((int) (Double.isNaN(v) ? node[4] : v < node[1] ? node[2] : node[3]));
            }
            margin += node[0];
        }
        return 1 / (1 + Math.exp(-margin));
    }
}
