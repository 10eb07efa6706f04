/*
 * Shows the QR code for the current encounter, stores it as a receipt image, and lets the user
 * either share it or move on. onCreate does all the work once: it marks the last encounter,
 * generates the bitmap, writes it to a file, saves the registration when the email is new and
 * builds the share message. The share and continue buttons only use what onCreate stored. The back
 * key is disabled, so the screen is left through the continue button.
 */
package com.prirorel.federatedid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.UtilsIPRD;

import java.io.File;
import java.util.logging.Logger;

public class GenerateQRActivity extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences prefs;
    Bitmap QRImage;
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    private static final String TAG = "GenerateQRActivity";
    /**
     * Receipt file written in onCreate, which share turns into a content URI. mMessage is likewise
     * built once there, so later encounter changes do not alter what is shared.
     */
    File mDestFilename;
    String mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_q_r);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        Button continueButton = findViewById(R.id.continueButton);
        continueButton.setOnClickListener(this);
        Button shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(this);


        FedLibController.getInstance().setLastEncounterID();

        ImageView image = (ImageView)findViewById(R.id.QRView);
        QRImage = FedLibController.getInstance().generateQRofCurrentEncounter();
        image.setImageBitmap(QRImage);

        mDestFilename = UtilsIPRD.writeTestReceipt(getApplicationContext(), "Receipt.png", QRImage);

        // The registration is saved only when the current email is not yet registered, so an email
        // that is already registered skips the save.
        if(!FedLibController.getInstance().isEmailRegistered(FedLibController.getInstance().getEmail())) {
            FedLibController.getInstance().saveRegistration();
        }

        mMessage = FedLibController.getInstance().getEncounterMessageWithQR();

    }

    /**
     * Left empty so that the back key does nothing. The continue button is the only way out of
     * this screen.
     */
    @Override
    public void onBackPressed() {

    }

    public void share(String message) {
        try {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("image/png");

            share.putExtra(Intent.EXTRA_TITLE, "Send Receipt");
            share.putExtra(Intent.EXTRA_SUBJECT, "Test Receipt");
            share.putExtra(android.content.Intent.EXTRA_TEXT, message);
            // The authority must match a FileProvider declared for this package name plus
            // ".fileProvider", and the file must lie under one of that provider's configured
            // paths. Otherwise getUriForFile throws, and like any failure in this method it is
            // only logged, with no chooser shown.
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplication().getPackageName()+ ".fileProvider", mDestFilename);
            // These flags let the app the user picks open the receipt through the content URI.
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, contentUri);

            Intent chooser = Intent.createChooser(share, null);
            startActivity(chooser);
        } catch(Exception e) {
            LOG.info("VM Exception while sending image on "+ e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        switch (((Button) v).getId()) {
            case R.id.continueButton:
                // ScreenFlow decides which screen follows this one.
                ScreenFlow.getInstance().movetoNextScreen(this);

                break;
            case R.id.shareButton:
                share(mMessage);
                break;
        }
    }


}
