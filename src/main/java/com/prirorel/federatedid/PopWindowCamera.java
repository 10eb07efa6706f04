/*
 * Shows a stored record's image in a pop-up window sized to 80% by 70% of the screen. In View mode
 * onCreate fetches the record by the id in the data extra and decodes its bytes. For a barcode
 * record the certificate QR is preferred over the photo and makes the share button and label
 * visible; image and face records show their own image. A pinch gesture, routed through
 * onTouchEvent to ScaleListener, zooms the image between 1x and 10x. Share writes the bitmap to a
 * PNG file and offers it to other apps through a chooser; Discard returns RESULT_OK and closes the
 * window.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.prirorel.fedlib.BarcodeDataRecord;
import com.prirorel.fedlib.DATA_TYPE;
import com.prirorel.fedlib.DataItem;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.UtilsIPRD;

import java.io.File;
import java.util.logging.Logger;

public class PopWindowCamera extends Activity implements View.OnClickListener
{
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    boolean mViewmode = false;
    DataItem mDataItem = null;
    ImageButton DiscardBtn, shareBtn;
    ImageView imageFile;
    /**
     * Bitmap decoded in onCreate; it stays null when no image is present, and the share click then
     * does nothing.
     */
    Bitmap imageBitmap = null;
    private TextView shareText;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Current zoom applied to both axes of imageFile, kept between 1 and 10 by onScale.
     */
    private float mScaleFactor = 1.0f;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.popupwindow_camera);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        getWindow().setLayout((int)(width*.8), (int)(height*.7));

        DiscardBtn = (ImageButton) findViewById(R.id.DiscardBtn);
        DiscardBtn.setOnClickListener(this);
        shareBtn = (ImageButton) findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(this);
        shareText = (TextView) findViewById(R.id.shareText);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // An Edit action passes this check but, without view mode, loads nothing and creates
            // no gesture detector.
            if ((extras.getString("action_name").equalsIgnoreCase("View")) ||  (extras.getString("action_name").equalsIgnoreCase("Edit")))
            {
                // update UI from intent --- pick the data item id and show the data
                if((extras.getString("action_name").equalsIgnoreCase("View")) )
                    mViewmode = true;

                if(mViewmode)
                {
                    String id = extras.getString("data");
                    mDataItem = FedLibController.getInstance().fetchResultDataRecordByID(id);
                    imageFile = findViewById(R.id.imageFile);
                    // The id must match a stored record, because the type checks below read
                    // mDataItem directly.
                    if(mDataItem.getmDataType() == DATA_TYPE.BarcodeDataRecord)
                    {
                        BarcodeDataRecord barcodeDataRecord=(BarcodeDataRecord) mDataItem;
                        // A certificate QR takes priority over the captured photo, and only the QR
                        // case enables sharing.
                        if(barcodeDataRecord.getmCertificateQR()!=null) {

                            imageBitmap = BitmapFactory.decodeByteArray(barcodeDataRecord.getmCertificateQR(), 0, barcodeDataRecord.getmCertificateQR().length);
                            shareBtn.setVisibility(View.VISIBLE);
                            shareBtn.setEnabled(true);
                            shareText.setVisibility(View.VISIBLE);
                            // fetch the QR from DB and display it
                        } else if(barcodeDataRecord.getmImage() != null){
                            imageBitmap = BitmapFactory.decodeByteArray(barcodeDataRecord.getmImage(), 0, barcodeDataRecord.getmImage().length);
                        }
                        // If neither byte array is present, a null bitmap is set and the view
                        // stays empty.
                        imageFile.setImageBitmap(imageBitmap);
                        // fetch the image from DB and display it
                    }
                    else if (mDataItem.getmDataType() == DATA_TYPE.ImageDataRecord) {
                        // Image and face records are decoded the same way, from getmImage.
                        imageBitmap = BitmapFactory.decodeByteArray(mDataItem.getmImage(), 0, mDataItem.getmImage().length);
                        imageFile.setImageBitmap(imageBitmap);
                    }
                    else if (mDataItem.getmDataType() == DATA_TYPE.FaceDataRecord) {
                        imageBitmap = BitmapFactory.decodeByteArray(mDataItem.getmImage(), 0, mDataItem.getmImage().length);
                        imageFile.setImageBitmap(imageBitmap);
                    }
                    scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
                }

            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.DiscardBtn: {
                // Same placeholder result as the discard in the barcode pop-up.
                Intent intent = new Intent();
                intent.putExtra("result", " ");
                setResult(RESULT_OK, intent);
                finish();
            }
                break;
            case R.id.shareBtn: {
                if(imageBitmap!=null){
                    shareCertificateImage(imageBitmap);
                }
            }
                break;
        }


    }


    /**
     * Saves the bitmap as certificate.png through UtilsIPRD, then sends it with ACTION_SEND as a
     * PNG stream. The URI comes from FileProvider with the package name plus .fileProvider as
     * authority, which must match a provider the app declares. Read and write grants let the
     * receiving app open the file, and any exception is only printed, so a failed share shows
     * nothing to the user.
     */
    void shareCertificateImage(Bitmap bitmap) {

        // write the bitmap to a file that can be shared
        File file = UtilsIPRD.writeTestReceipt(getApplicationContext(),"certificate.png",bitmap);
        FedLibController.getInstance().getEncounterMessageWithQR();
        try {
            Intent intent = new Intent();
            intent.setAction(intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(intent.EXTRA_TITLE, "Send Receipt");
            intent.putExtra(intent.EXTRA_SUBJECT, "Vaccination Certificate");
            intent.putExtra(intent.EXTRA_TEXT, "Vaccination Certificate");
            Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                    getApplication().getPackageName() + ".fileProvider",
                    file);
            intent.setFlags(intent.FLAG_GRANT_READ_URI_PERMISSION | intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);


            // A null title lets the system chooser use its default heading.
            Intent shareIntent = Intent.createChooser(intent, null);
           startActivity(shareIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // the detector only exists in view mode
        if (scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(motionEvent);
        }
        // Every touch is consumed, whether or not a detector exists.
        return true;
    }
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each gesture step multiplies the zoom and then clamps it: from 1.0, steps of 4 and 3
            // give 12, which is stored as 10; a step of 0.5 from 1.0 gives 0.5, which is stored as
            // 1.0.
            mScaleFactor*=detector.getScaleFactor();
            mScaleFactor=Math.max(1.0f,Math.min(mScaleFactor,10.0f));
            imageFile.setScaleX(mScaleFactor);
            imageFile.setScaleY(mScaleFactor);
            // Returning true marks the step as handled, so the detector measures the next factor
            // from the current span instead of accumulating movement.
            return true;
        }
    }
}
