/*
 * Stand-in: org.opencv.android.Utils of OpenCV's Android SDK, whose Android natives can't load on
 * this host; the members FacePose calls, on the served OpenCV (org.openpnp:opencv). As on Android,
 * a bitmap is an RGBA Mat (CV_8UC4); a 1-, 3- or 4-channel Mat goes back into a bitmap of its size.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[px.length * 4];
        for (int i = 0; i < px.length; i++) {
            rgba[i * 4] = (byte) Color.red(px[i]);
            rgba[i * 4 + 1] = (byte) Color.green(px[i]);
            rgba[i * 4 + 2] = (byte) Color.blue(px[i]);
            rgba[i * 4 + 3] = (byte) Color.alpha(px[i]);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        Mat rgba = new Mat();
        if (mat.channels() == 1) Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        else if (mat.channels() == 3) Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        else mat.copyTo(rgba);
        byte[] b = new byte[(int) rgba.total() * 4];
        rgba.get(0, 0, b);
        int[] px = new int[b.length / 4];
        for (int i = 0; i < px.length; i++) {
            px[i] = Color.argb(b[i * 4 + 3] & 255, b[i * 4] & 255, b[i * 4 + 1] & 255, b[i * 4 + 2] & 255);
        }
        bmp.setPixels(px, 0, rgba.cols(), 0, 0, rgba.cols(), rgba.rows());
    }
}
