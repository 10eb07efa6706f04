package com.prirorel.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stands in for the phone's camera, which this host lacks. What the camera sees is the image file
 * (JPEG or PNG) named by the system property "standin.camera.image", read anew at each call, so
 * the tester can point it at another file or replace the file between captures. Unset, or a file
 * that is no image: the camera sees nothing.
 */
public class CameraStandIn {
    public static Bitmap takePicture() {
        String path = System.getProperty("standin.camera.image");
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
