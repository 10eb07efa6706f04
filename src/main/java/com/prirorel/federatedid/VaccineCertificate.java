/*
 * Shows a vaccination certificate built from two intent extras. certDataClient is a JSON document,
 * read with Jackson into CertificateData, that fills the name, age, address, vaccinator and
 * facility fields. certDataResponse is drawn as a 500 by 500 QR code. The save button snapshots
 * the certificate view and stores it through FedLibController, then opens ReportActivity. The
 * share button writes the snapshot to a PNG file and offers it to other apps through a
 * FileProvider URI. A progress bar shows while the certificate is built.
 */
package com.prirorel.federatedid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirorel.fedlib.CertificateData;
import com.prirorel.fedlib.CertificateEvidence;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.QRCode;
import com.prirorel.fedlib.UtilsIPRD;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class VaccineCertificate extends AppCompatActivity implements View.OnClickListener {


    Button backBtn,sveBtn;
    ImageButton mShareButton;

    /**
     * Set during instance initialisation, so it holds the runtime class name.
     */
    String TAG =VaccineCertificate.this.getClass().getName();
    private static final int SUCCESS_CODE = 200;

    TextView name,dob,residingAt,vaccinatedAt,vaccinatedByPerson,VaccineName,vaccineDoseName;
    ImageView barCodeImage;

    View certificateView;

    ProgressBar mCyclicProgressBar ;
    private TextView lonInPerson, headerpcam, verifiedIDValue;
    Button preferenceSettingButton; // SettingButton



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vaccine_certificate);

        lonInPerson = (TextView) findViewById(R.id.lonInPerson);
        // The header shows the signed-in email and a fixed title; the settings button is hidden
        // but keeps its space in the layout.
        lonInPerson.setText(FedLibController.getInstance().getEmail());

        headerpcam = (TextView) findViewById(R.id.headerpcam);
        headerpcam.setText("Certificate");

        preferenceSettingButton = (Button) findViewById(R.id.preferenceSettingButton);
        preferenceSettingButton.setVisibility(View.INVISIBLE);

        mCyclicProgressBar = (ProgressBar)findViewById(R.id.progressBar_cyclic123);

        backBtn=findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        sveBtn = findViewById(R.id.sveBtn);
        sveBtn.setOnClickListener(this);
        certificateView = findViewById(R.id.certificate_image);

        mShareButton = findViewById(R.id.shareButton);
        mShareButton.setOnClickListener(this);

        barCodeImage = findViewById(R.id.barCodeImage);
        name = findViewById(R.id.name);

        dob = findViewById(R.id.dob);
        residingAt = findViewById(R.id.residingAt);
        vaccinatedAt = findViewById(R.id.vaccinatedAt);

        vaccinatedByPerson = findViewById(R.id.vaccinatedByPerson);
        VaccineName = findViewById(R.id.VaccineName);
        vaccineDoseName = findViewById(R.id.vaccineDoseName);
        name = findViewById(R.id.name);
        dob = findViewById(R.id.dob);
        residingAt = findViewById(R.id.residingAt);
        vaccinatedAt = findViewById(R.id.vaccinatedAt);

        verifiedIDValue = findViewById(R.id.textView29);
        // The verifier id is shown only when it is non-empty; when it is null or empty, the text
        // is cleared.
        if(FedLibController.getInstance().getVaccineVerifierID() != null && FedLibController.getInstance().getVaccineVerifierID().length() > 0 ){
            verifiedIDValue.setText(FedLibController.getInstance().getVaccineVerifierID());
        }
        else{
            verifiedIDValue.setText("");
        }
        // Runs on the UI thread during onCreate, so the progress bar calls inside it take effect
        // at once rather than being queued.
        generateQrCertificate();
        vaccineDoseName.setText(FedLibController.getInstance().getmVaccineName());

    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onResume() {
        super.onResume();


    }

    void shareQRImage() {

        // The snapshot needs certificateView to have been laid out: a width or height of 0 makes
        // Bitmap.createBitmap throw, and that happens outside the try below.
        Bitmap mBitmap = loadBitmapFromView(certificateView);
        File mFile = UtilsIPRD.writeTestReceipt(getApplicationContext(), "certificate.png", mBitmap);
        FedLibController.getInstance().getEncounterMessageWithQR();

        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_TITLE, "Send Receipt");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Vaccination Certificate");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Vaccination Certificate");
            // getUriForFile needs a provider registered under the package name plus
            // ".fileProvider" whose paths cover the file; otherwise it throws, and the catch only
            // prints the trace. The grant flags let the chosen app read the file through this URI.
            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), getApplication().getPackageName() + ".fileProvider", mFile);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            startActivity(Intent.createChooser(shareIntent, null));

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Draws the view's current content into a new ARGB_8888 bitmap of the same size, at 4 bytes
     * per pixel: a 1080 by 1600 view takes 6,912,000 bytes. layout is called with the view's own
     * bounds, so its position does not change.
     */
    public static Bitmap loadBitmapFromView(View v) { // utility function
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                // The task given to AsyncTask's executor only starts a new thread, and that thread
                // is the one that opens ReportActivity.
                Runnable r = () -> {
                    Intent intent = new Intent(this, ReportActivity.class);
                    startActivity(intent);
                };

                AsyncTask.execute(() -> new Thread(r).start());

                break;

            case R.id.sveBtn: {
                // Disabled before the save starts so a second tap cannot store the record twice;
                // nothing in this class enables it again.
                sveBtn.setClickable(false);
                // store the encounter in the health journal
                Runnable barcodeDSave = () -> {
                    // A snapshot of the certificate view is stored as PNG next to the barcode
                    // data, comment, vaccine name and image held by FedLibController, with the
                    // server's signed certificate. PNG is lossless, so the quality value 100 has
                    // no effect.
                    Bitmap mBitmap = loadBitmapFromView(certificateView);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mBitmap.compress(Bitmap.CompressFormat.PNG , 100, stream);
                    byte[] imageBytes = stream.toByteArray();

                    // FedLibController's barcode data, comment, vaccine name and image are read
                    // when the thread runs, not when the button was tapped.
                    FedLibController.getInstance().addBarcodeDataRecord( FedLibController.getInstance().getmBarcodeData(),
                            FedLibController.getInstance().getmCommentBarcode(), FedLibController.getInstance().getmVaccineName(),
                            FedLibController.getInstance().getmVaccineImage(), imageBytes, getIntent().getStringExtra("certDataResponse"));

                    Intent reportIntent = new Intent(this, ReportActivity.class);
                    startActivity(reportIntent);

                };
                AsyncTask.execute(() -> new Thread(barcodeDSave).start());

                break;
            }

            case R.id.shareButton:{
                shareQRImage();
                break;
            }

        }

    }


    /**
     * Posts to the UI thread, so it can be called from any thread; false uses INVISIBLE, which
     * keeps the bar's space in the layout.
     */
    public void showProgressBar(final boolean b) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("Value of display flag: ", Boolean.toString(b));
                if(b == true){
                    mCyclicProgressBar.setVisibility(View.VISIBLE);
                }else{
                    mCyclicProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void generateQrCertificate() {
        showProgressBar(true);
        Bundle b = getIntent().getExtras();
        // When the extras are missing, or certDataClient is null or empty, nothing is filled in
        // and the progress bar stays visible.
        if (b != null) {
            if(b.getString("certDataClient") != null && b.getString("certDataClient").length() > 0) {
                String certInput = b.getString("certDataClient");
                String certResponse = b.getString("certDataResponse");

                System.out.println(">> " + certResponse);

                //=========Client side//

                ObjectMapper mapperClientSide = new ObjectMapper();
                try {
                    // JSON string to Java object
                    CertificateData certJsonCertData = mapperClientSide.readValue(certInput, CertificateData.class);
                    name.setText(certJsonCertData.getCredentialSubject().getName());
                    dob.setText(certJsonCertData.getCredentialSubject().getAge());
                    // The address joins city, region and postal code with spaces, for example
                    // "Springfield IL 62701"; a null part appears as the text "null".
                    residingAt.setText(certJsonCertData.getCredentialSubject().getAddress1().getCity() + " " + certJsonCertData.getCredentialSubject().getAddress1().getAddressRegion() +
                            " " + certJsonCertData.getCredentialSubject().getAddress1().getPostalCode());
                    // The vaccinator comes from the first evidence entry, and the facility from
                    // the last. With three entries that is index 0 and index 2, and the facility
                    // name is followed by a newline and the issuance date. With no evidence
                    // both stay empty.
                    if (certJsonCertData.getEvidence() != null && certJsonCertData.getEvidence().size() > 0) {
                        vaccinatedByPerson.setText(certJsonCertData.getEvidence().get(0).getFacility().getVaccinatedBy());
                        vaccinatedAt.setText(certJsonCertData.getEvidence().get(certJsonCertData.getEvidence().size() - 1).getFacility().getName() + "\n" + certJsonCertData.getIssuanceDate());

                    }
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether or not parsing failed, so the bar is hidden before the QR code
                    // is drawn.
                    showProgressBar(false);
                }

                try {
                    // The QR code is drawn from certResponse even when the JSON parse failed; a
                    // null bitmap leaves the image view unchanged, and any exception is only
                    // printed.
                    Bitmap bitmap = QRCode.encodeAsBitmap(certResponse, 500, 500);
                    if (bitmap != null) {
                        barCodeImage.setImageBitmap(bitmap);//set image
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }

            }
        }
    }
}
