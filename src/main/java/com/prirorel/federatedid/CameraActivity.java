package com.prirorel.federatedid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirorel.fedlib.ImageUtils;
import com.prirorel.stubs.CameraStandIn;

/**
 * Takes a photo. The preview shows what the camera sees; the capture button saves the picture
 * with ImageUtils.saveImageasJpeg and returns RESULT_OK with its file path as "path"
 * (ReportActivity, PopWindowBarcodeNoteCamera) and as "data" (CaptureActivity). Back returns
 * nothing. The camera is CameraStandIn.
 */
public class CameraActivity extends AppCompatActivity {
    ImageView mPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mPreview = findViewById(R.id.cameraPreview);
        findViewById(R.id.cameraCapture).setOnClickListener(v -> capture());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPreview.setImageBitmap(CameraStandIn.takePicture());
    }

    private void capture() {
        Bitmap picture = CameraStandIn.takePicture();
        if (picture == null) {
            Toast.makeText(this, R.string.camera_no_picture, Toast.LENGTH_LONG).show();
            return;
        }
        onPictureTaken(ImageUtils.saveImageasJpeg(this, picture));
    }

    protected void onPictureTaken(String path) {
        Intent data = new Intent();
        data.putExtra("path", path);
        data.putExtra("data", path);
        setResult(RESULT_OK, data);
        finish();
    }
}
