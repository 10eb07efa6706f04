/*
 * Shows, full screen, the image sent in the "image" byte-array extra under the title "QR receipt".
 * The only wired button, discard, closes the dialog with RESULT_OK.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirorel.fedlib.ImageDataRecord;

import java.util.logging.Logger;

public class PopWindowQRpopUp extends Activity implements View.OnClickListener {
    TextView headerpcam;
    ImageButton DiscardBtn;
    ImageView imageFile;
    private static final Logger LOG = Logger.getLogger("global");
    ImageDataRecord mDataItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.popupwindow_camera);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // The factor 1.0 makes the window the full display size in both directions.
        getWindow().setLayout((int) (width * 1.0), (int) (height * 1.0));
        this.DiscardBtn = (ImageButton) findViewById(R.id.DiscardBtn);
        this.DiscardBtn.setOnClickListener(this);

        headerpcam = (TextView) findViewById(R.id.headerpcam);
        headerpcam.setText("QR receipt");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The image view is bound and filled only when the intent has extras.
            this.imageFile = (ImageView) findViewById(R.id.imageFile);
            // Here we can retrieve the extra information with this string as
            // the key.
            byte[] byteArray = getIntent().getByteArrayExtra("image");
            // decodeByteArray returns null for bytes it cannot decode, and setting a null bitmap
            // leaves the view with no image.
            Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            imageFile.setImageBitmap(bmp);
        }
    }

    @Override
    public void onClick(View v) {
        // The result carries only a one-space "result" extra.
        final Intent data = new Intent();

        data.putExtra("result", " ");
        setResult(Activity.RESULT_OK, data);

        finish();
    }
}
