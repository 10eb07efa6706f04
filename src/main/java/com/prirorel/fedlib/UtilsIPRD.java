package com.prirorel.fedlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.Patterns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Static helpers of the library: ids, md5 sums, dates in epoch seconds, files and permission names.
 */
public class UtilsIPRD {

    public static String getGUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The first 24 hex digits of the id's md5, upper case (the receipt prints them as two lines of
     * 6-6 characters; a short id typed in is upper-cased).
     */
    public static String getShortIDFromGUID(String guid) {
        return md5Bytes(guid.getBytes()).substring(0, 24).toUpperCase();
    }

    /**
     * Lower-case hex, the form Drive reports as md5Checksum.
     */
    public static String md5Bytes(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the file cannot be read.
     */
    public static byte[] getbytesFromFile(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            Log.e("UtilsIPRD", "Cannot read " + path, e);
            return null;
        }
    }

    /**
     * Writes the bitmap as a PNG into the app's cache directory, where the FileProvider shares it.
     */
    public static File writeTestReceipt(Context context, String fileName, Bitmap bitmap) {
        File file = new File(context.getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("UtilsIPRD", "Cannot write " + file, e);
        }
        return file;
    }

    /**
     * The names the screens switch on for a ReadWritePermission value.
     */
    public static String getPermTypeStr(int permission) {
        switch (permission) {
            case 1: return "ExpiredPermission";
            case 2: return "ReadPermission";
            case 3: return "WritePermission";
            case 4: return "Custodian";
            default: return "NoPermission";
        }
    }

    /** Now, in seconds since the epoch. */
    public static long getCurrentDateEpoch() {
        return System.currentTimeMillis() / 1000L;
    }

    public static long getOneDayEpoch() {
        return 24L * 60 * 60;
    }

    public static long getOneWeekEpoch() {
        return 7 * getOneDayEpoch();
    }

    public static long getOneMonthEpoch() {
        return 30 * getOneDayEpoch();
    }

    /**
     * A time in milliseconds as a date; 0 (no expiry set) gives "".
     */
    public static String getReadableDateFromEpoch(long millis) {
        if (millis == 0)
            return "";
        return new SimpleDateFormat("dd-MMM-yyyy").format(new Date(millis));
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
    }

    public static boolean emailValidator(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
