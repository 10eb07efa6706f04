package com.prirorel.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Stands in for the phone's image picker (the gallery or files app that answers ACTION_GET_CONTENT
 * for images), which this host lacks. The user picks the image file named by the system property
 * "standin.picker.image", read anew at each pick; unset, the user backs out without picking.
 */
public class PickerStandInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = System.getProperty("standin.picker.image");
        if (path != null)
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        finish();
    }
}
