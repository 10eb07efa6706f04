package com.prirorel.fedlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.media.Image;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageUtils {
    /**
     * Scales to width and height with filtering on.
     */
    public static Bitmap resizeBitMap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Always writes the same capResImage.jpg in internal storage, so each call overwrites the
     * last. Quality is 100. The path is returned even when the write failed.
     */
    public static String saveImageasJpeg(Context context, Bitmap bmp) // Internal file.
    {
        File imageFile = getFileInternal(context);
        if (imageFile==null)
            return null;

        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("storeImage", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("storeImage", "Error accessing file: " + e.getMessage());
        }

        return imageFile.getAbsolutePath();
    }

    public static File getFileInternal(Context context)
    {
        String folderDir = context.getFilesDir().getAbsolutePath();
        return new File(folderDir + File.separator + "capResImage.jpg");
    }

    /**
     * If the EXIF data cannot be read, the bitmap is returned unrotated. The result is null when
     * decoding fails or rotation runs out of memory.
     */
    public static Bitmap readImageAndAlignExif(String imageFilePath){
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(imageFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Assigning default value as undefined in case ei is null
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;

        if(ei != null) {
            // Getting the orientation of the clicked by user image
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        }

        // Generating the bitmap of the clicked image
        Bitmap ImageBitmap = BitmapFactory.decodeFile(imageFilePath);

        // Creating a rotated bitmap according to the orientation in the Exif of image
        if(ei != null && ImageBitmap != null) {
            ImageBitmap = rotateBitmap(ImageBitmap, orientation);
        }

        return ImageBitmap;
    }

    /**
     * On success the input bitmap is recycled, so callers must use only the returned one. On
     * OutOfMemoryError it returns null and leaves the input intact. Unknown orientations return
     * the input unchanged.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                // If image is in the normal position we don't need to rotate it
                return bitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                // If image is flipped we need to flip it horizontally to
                // set it in the normal position
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                // If the orientation of the image is rotated by 180 degree
                // we rotate it around its center by 180 degree to correct it
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // If image is flipped vertically we rotate it by 180 degree
                // and flip it horizontally to set it in the normal position
                matrix.setRotate(180);
                // postScale applies after the rotation; swapping the order would give a different
                // transform.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // If image is transposed we rotate it by 90 degree and
                // flip it horizontally to set it in the normal position
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                // If orientation of image is rotated by 90 degree than we
                // rotate it by 90 degree around its center to correct
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                // If image is transversely rotated again we rotate it left by 90 degree and
                // flip it horizontally to set it in the normal position
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // If orientation of image is rotated by 270 degree than we
                // rotate it left by 90 degree around its center to correct
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        try {
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            return bmRotated;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] imageToByteArray(Image image) {
        if (image.getFormat()== ImageFormat.JPEG) {
            // A JPEG Image has one plane that already holds the compressed bytes.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] data = new byte[buffer.capacity()];
            buffer.get(data);
            return data;
        } else if (image.getFormat()== ImageFormat.YUV_420_888) {
            return NV21toJPEG(
                    YUV_420_888toNV21(image),
                    image.getWidth(), image.getHeight());

        }
        return null;
    }

    /**
     * Copies the Y plane and then plane 2 only; plane 1 is never read. The output is valid NV21
     * only when plane 2 holds interleaved V/U bytes with no row padding. For 640x480, NV21 needs
     * 307200 Y bytes plus 153600 VU bytes.
     */
    private static byte[] YUV_420_888toNV21(Image image) {
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
        int ySize = yBuffer.remaining();
        int vSize = vBuffer.remaining();
        byte[] nv21 = new byte[ySize + vSize ];
        yBuffer.get(nv21, 0, ySize);
        vBuffer.get(nv21, ySize, vSize);
        return nv21;
    }

    private static byte[] NV21toJPEG(byte[] nv21, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        // Compresses the full frame at quality 100 with default strides.
        yuv.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        return out.toByteArray();
    }
}
