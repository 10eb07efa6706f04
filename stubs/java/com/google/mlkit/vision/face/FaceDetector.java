/*
 * Stand-in: ML Kit's com.google.mlkit.vision.face.FaceDetector (com.google.mlkit:face-detection is
 * not served), the member FaceCaptureNew calls. It finds at most one face by a plain method:
 * - the face is the bounding box of the skin-toned pixels (at least 1% of the image);
 * - each eye is the middle of the dark pixels in its half of the band at 25..50% of the box height
 *   (the person's right eye is on the left of the image), the mouth the span of the dark pixels at
 *   65..95%;
 * - an eye is open as far as its dark pixels fill a tenth of its band; the smile grows with the
 *   mouth's width from 35% to 55% of the face; the head turns (Y) as far as the eyes' middle lies
 *   off the box's middle and tilts (Z) with the line between the eyes;
 * - the 15 contours (133 points, in ML Kit's order) are drawn around these: the face's oval, the
 *   eyebrows over and the rings round the eyes, the lips, the nose and the cheeks.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaceDetector {

    public Task<List<Face>> process(InputImage image) {
        Face face = find(image.getBitmapInternal());
        return Tasks.forResult(face == null ? Collections.emptyList() : Collections.singletonList(face));
    }

    private static Face find(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight(), n = 0;
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        Rect box = new Rect(w, h, 0, 0);
        for (int i = 0; i < px.length; i++) {
            int r = Color.red(px[i]), g = Color.green(px[i]), bl = Color.blue(px[i]);
            if (r > 95 && g > 40 && bl > 20 && r - g > 15 && r > bl && r - Math.min(g, bl) > 15) {
                box.union(i % w, i / w, i % w + 1, i / w + 1);
                n++;
            }
        }
        if (n < w * h / 100) return null;
        float bw = box.width(), bh = box.height(), cx = box.exactCenterX();
        float[] right = dark(px, w, box.left + bw * 0.15f, box.top + bh * 0.25f, cx, box.top + bh * 0.5f);
        float[] left = dark(px, w, cx, box.top + bh * 0.25f, box.left + bw * 0.85f, box.top + bh * 0.5f);
        float[] mouth = dark(px, w, box.left + bw * 0.2f, box.top + bh * 0.65f, box.left + bw * 0.8f, box.top + bh * 0.95f);
        Face face = new Face();
        face.mBox = box;
        face.mRightEye = new FaceLandmark(new PointF(right[1], right[2]));
        face.mLeftEye = new FaceLandmark(new PointF(left[1], left[2]));
        face.mRightEyeOpen = Math.min(1f, 10 * right[0]);
        face.mLeftEyeOpen = Math.min(1f, 10 * left[0]);
        face.mSmiling = Math.max(0f, Math.min(1f, ((mouth[4] - mouth[3]) / bw - 0.35f) / 0.2f));
        face.mEulerY = ((left[1] + right[1]) / 2 - cx) / (bw / 2) * 45;
        face.mEulerZ = (float) Math.toDegrees(Math.atan2(left[2] - right[2], left[1] - right[1]));
        float ew = bw * 0.12f, er = bw * 0.06f, my = (mouth[5] + mouth[6]) / 2, ny = box.top + bh * 0.6f;
        List<FaceContour> c = new ArrayList<>();
        c.add(ring(36, cx, box.exactCenterY(), bw / 2, bh / 2));
        for (float[] eye : new float[][]{left, right}) {
            c.add(line(5, eye[1] - ew, eye[2] - bh * 0.12f, eye[1] + ew, eye[2] - bh * 0.12f));
            c.add(line(5, eye[1] - ew, eye[2] - bh * 0.09f, eye[1] + ew, eye[2] - bh * 0.09f));
        }
        c.add(ring(16, left[1], left[2], er, er));
        c.add(ring(16, right[1], right[2], er, er));
        c.add(line(11, mouth[3], mouth[5], mouth[4], mouth[5]));
        c.add(line(9, mouth[3], my, mouth[4], my));
        c.add(line(9, mouth[3], my, mouth[4], my));
        c.add(line(9, mouth[3], mouth[6], mouth[4], mouth[6]));
        c.add(line(2, cx, right[2], cx, ny));
        c.add(line(3, cx - bw * 0.08f, ny, cx + bw * 0.08f, ny));
        c.add(line(1, box.left + bw * 0.8f, ny, box.left + bw * 0.8f, ny));
        c.add(line(1, box.left + bw * 0.2f, ny, box.left + bw * 0.2f, ny));
        face.mContours = c;
        return face;
    }

    /**
     * The dark pixels (luma below 90) of a region: {share of the region, middle x, middle y, least x,
     * most x, least y, most y}; with none, the region's middle and no width.
     */
    private static float[] dark(int[] px, int w, float x0, float y0, float x1, float y1) {
        float n = 0, sx = 0, sy = 0, minX = x1, maxX = x0, minY = y1, maxY = y0;
        for (int y = (int) y0; y < (int) y1; y++) {
            for (int x = (int) x0; x < (int) x1; x++) {
                int p = px[y * w + x];
                if (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114 >= 90000) continue;
                n++;
                sx += x;
                sy += y;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        if (n == 0) return new float[]{0, (x0 + x1) / 2, (y0 + y1) / 2, (x0 + x1) / 2, (x0 + x1) / 2, (y0 + y1) / 2, (y0 + y1) / 2};
        return new float[]{n / ((x1 - x0) * (y1 - y0)), sx / n, sy / n, minX, maxX, minY, maxY};
    }

    /** n points on an ellipse, clockwise from its top. */
    private static FaceContour ring(int n, float cx, float cy, float rx, float ry) {
        List<PointF> p = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double a = Math.toRadians(i * 360.0 / n - 90);
            p.add(new PointF((float) (cx + rx * Math.cos(a)), (float) (cy + ry * Math.sin(a))));
        }
        return new FaceContour(p);
    }

    /** n points from (x0, y0) to (x1, y1). */
    private static FaceContour line(int n, float x0, float y0, float x1, float y1) {
        List<PointF> p = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            float t = n == 1 ? 0 : i / (n - 1f);
            p.add(new PointF(x0 + (x1 - x0) * t, y0 + (y1 - y0) * t));
        }
        return new FaceContour(p);
    }
}
