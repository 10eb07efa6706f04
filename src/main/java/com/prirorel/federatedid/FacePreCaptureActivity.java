/*
 * Runs a face capture screen in one of four modes taken from the intent's "mode" extra, and either
 * launches FaceCaptureNew to take a photo or consumes the path of a photo already taken. onCreate
 * binds the views and then passes the launching intent through onActivityResult, so a first launch
 * and a returned capture go through the same code. In reference mode the captured image is stored
 * as a face record. In verification mode the stored record for guid is fetched and both faces are
 * drawn side by side. FedLibController then compares them on a background thread, and the outcome
 * is posted to the UI thread. The fields faceCaptured, faceVerificationDone and samePerson carry
 * state between these callbacks and onClick, which decides whether to capture, verify, cancel or
 * return the result to the caller.
 */
package com.prirorel.federatedid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirorel.fedlib.DataItem;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.ImageUtils;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * One click handler serves the skip, capture and back buttons, routed by view id in onClick.
 */
public class FacePreCaptureActivity extends AppCompatActivity implements View.OnClickListener{
    private static final int TAKE_PICTURE = 1;

    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    private Context mCtx;

    /**
     * These mode values are compared with equals against the incoming "mode" extra and are also
     * put into outgoing intents as that same extra.
     */
    public static String REFERENCE_CAPTURE_MODE = "referenceCapture";
    public static String VERIFICATION_MODE = "verificationMode";
    public static String PERMISSION_CAPTURE_MODE_CREATOR = "permissionCaptureCreator";
    public static String PERMISSION_CAPTURE_MODE_GRANTER = "permissionCaptureGranter";
    /**
     * Identifies the stored record fetched in verification mode; it is set from the "guid" extra
     * whenever a bundle carries one.
     */
    String guid;
    byte [] imgByte;
    /**
     * currentFace holds the newly captured image and oldFace the stored one; both are
     * Base64-encoded on a background thread, so both must be set before verification starts.
     */
    byte[] currentFace;
    byte[] oldFace;
    /**
     * faceCaptured comes from the incoming bundle; samePerson is only ever set to true, so once a
     * match is seen it stays true for this activity instance; faceVerificationDone switches the
     * skip button from cancel to continue.
     */
    boolean faceCaptured= false;
    boolean samePerson = false;
    boolean faceVerificationDone = false;

    private Button preferenceSettingButton;
    TextView header, verificationTextView;
    private Button backButton;
    ImageView image;
    Button skipCaptureButton;
    Button faceCaptureButton;
    SharedPreferences prefs;
    /**
     * Defaults to true when the preference is absent; when true, the score text from verification
     * is appended to the result message.
     */
    private Boolean displayFaceMatchScore;
    TextView dateNowTextView, dateThenTextView;
    /**
     * dateThen is the stored record's time, formatted with the biometric date pattern; it stays
     * null if the fetched record had no image.
     */
    private String dateNow, dateThen;
    String faceCaptureMode;
    ProgressBar mCyclicProgressBar;
    CustomDialog customDialog;

    private CameraMode mCamMode = CameraMode.FACE_CAPTURE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCtx = getApplicationContext();
        setContentView(R.layout.activity_face_precapture_for_biometerics_doc);

        mCyclicProgressBar = findViewById(R.id.progressBar_cyclic);

        preferenceSettingButton = findViewById(R.id.preferenceSettingButton);
        preferenceSettingButton.setVisibility(View.INVISIBLE);

        skipCaptureButton = findViewById(R.id.skip);
        skipCaptureButton.setOnClickListener(this);
        faceCaptureButton = findViewById(R.id.capture_biometeric);
        faceCaptureButton.setOnClickListener(this);
        backButton = findViewById(R.id.backBtn);
        backButton.setOnClickListener(this);

        Intent intent = getIntent();
        header = findViewById(R.id.headerpcam);
        verificationTextView = findViewById(R.id.verificationText);

        dateNowTextView = findViewById(R.id.date_now);
        dateThenTextView = findViewById(R.id.date_then);
        // Private preferences file holding display options such as whether to show the match
        // score.
        prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        displayFaceMatchScore = prefs.getBoolean("displayFaceMatchScore", true);

        // Process the launching intent the same way as a returned capture result
        onActivityResult(RESULT_OK, RESULT_OK, getIntent());
    }

    /**
     * Decodes both images and draws the stored one at x 0 and the current one 25 pixels to the
     * right of it. The canvas is as tall as the taller image. If the current image is wider, the
     * canvas width is the sum of both widths; otherwise it is twice the stored width. Example:
     * stored 300x400 and current 320x380 give a 620x400 canvas, with the current image starting at
     * x 325.
     */
    private void combineImagesAndDisplay(byte[] currentFaceBytes, byte[] storedFaceBytes){
        Bitmap currentBitmap = BitmapFactory.decodeByteArray(currentFaceBytes,0,currentFaceBytes.length);
        Bitmap storedBitmap = BitmapFactory.decodeByteArray(storedFaceBytes,0,storedFaceBytes.length);

        Bitmap combined = Bitmap.createBitmap(currentBitmap.getWidth() > storedBitmap.getWidth() ? currentBitmap.getWidth()+storedBitmap.getWidth() : storedBitmap.getWidth()+storedBitmap.getWidth(),
                currentBitmap.getHeight() > storedBitmap.getHeight() ? currentBitmap.getHeight() : storedBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(combined);
        canvas.drawBitmap(storedBitmap,0f,0f,null);
        canvas.drawBitmap(currentBitmap, 25 + storedBitmap.getWidth(), 0f, null);
        // View changes are posted through runOnUiThread so they run on the UI thread whatever
        // thread calls this method.
        runOnUiThread(new Runnable() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void run() {
                image.setImageBitmap(combined);
                // Puts the screen into a waiting state: skip is greyed, disabled and relabelled
                // Continue, and the capture button is hidden until setTextForVerification
                // re-enables or shows them.
                skipCaptureButton.setText(R.string.continueText);
                skipCaptureButton.setBackground(new ColorDrawable(Color.GRAY));
                skipCaptureButton.setEnabled(false);

                faceCaptureButton.setVisibility(View.INVISIBLE);
                verificationTextView.setText(R.string.verifying_biometric_wait);

                dateThenTextView.setText(dateThen);
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(getString(R.string.date_display_format_biometric));
                LocalDateTime now = LocalDateTime.now();
                dateNowTextView.setText(R.string.now);

                dateThenTextView.setVisibility(View.VISIBLE);
                dateNowTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The StringBuffer is handed to the library's verifyFace and later shown as the score.
     * StringBuffer is synchronized, and it is filled on a background thread and read on the UI
     * thread.
     */
    private void verifyFace() {
        StringBuffer sb = new StringBuffer();
        customDialog = new CustomDialog(this, "Verifying Face", true);
        customDialog.startLoadingDialog();
        // runAsync runs the comparison off the UI thread. thenRun only runs if that stage
        // completes normally, and only then is the result shown.
        CompletableFuture.runAsync(new Runnable() {
            @Override
            public void run() {
                ((ApplicationClass)FacePreCaptureActivity.this.
                        getApplicationContext()).showProgressBar(true, mCyclicProgressBar);
                // Flag 0 is Base64.DEFAULT, which wraps the output with line breaks.
                String faceCurrent_base64 = Base64.encodeToString(currentFace,0);
                String faceStored_base64 = Base64.encodeToString(oldFace,0);
                boolean ver_result = FedLibController.getInstance().verifyFace(faceCurrent_base64, faceStored_base64, "", sb);
                if(ver_result) {
                    samePerson = true;
                }
                // Set before the UI update, so onResume and onClick already treat verification as
                // finished.
                faceVerificationDone = true;
            }
        }).thenRun(new Runnable() {
            @Override
            public void run() {
                setTextForVerification(samePerson, sb);
            }
        });
    }

    /**
     * Called once verification has finished. It re-enables skip, which now acts as Continue,
     * because onClick sees faceVerificationDone and returns the result instead of cancelling.
     */
    private void setTextForVerification(boolean isSamePerson, StringBuffer sb_score) {
        faceVerificationDone = true;
        runOnUiThread(new Runnable() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void run() {
                ((ApplicationClass)FacePreCaptureActivity.this.
                        getApplicationContext()).showProgressBar(false, mCyclicProgressBar);

                skipCaptureButton.setBackground(getDrawable(R.drawable.blue_background));
                skipCaptureButton.setEnabled(true);
                verificationTextView.setTextSize(20);

                if(isSamePerson) {
                    verificationTextView.setText(R.string.same_person_found);
                    // Appends the score in parentheses to the message, e.g. the same-person text
                    // followed by " (" + score + ")".
                    if(displayFaceMatchScore) {
                        String text = verificationTextView.getText().toString();
                        verificationTextView.setText(text + " (" + sb_score.toString() + ")");
                    }
                    verificationTextView.setTextColor(getColor(R.color.green_biometeric_capture));
                    // Closes the loading dialog opened in verifyFace, showing the outcome text in
                    // the matching colour.
                    customDialog.stopProgressWithColor("Biometric Matched", getColor(R.color.green_biometeric_capture));
                } else {
                    verificationTextView.setText(R.string.different_people);
                    if(displayFaceMatchScore) {
                        String text = verificationTextView.getText().toString();
                        verificationTextView.setText(text + " (" + sb_score.toString() + ")");
                    }
                    verificationTextView.setTextColor(getColor(R.color.red_biometerics_capture));
                    customDialog.stopProgressWithColor("Biometric not matched", getColor(R.color.red_biometerics_capture));
                }
                // The capture button reappears as Continue; with both flags set, clicking it
                // returns samePerson to the caller.
                faceCaptureButton.setText(R.string.continueText);
                faceCaptureButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // image is bound here rather than in onCreate; because onCreate routes through this
        // method, it is bound before it is used.
        image = findViewById(R.id.imageFile);
        // Logged before the bundle is read, so it shows the previous mode, which is null on the
        // first call.
        LOG.info("Returned from Facecapture mode is now : "+faceCaptureMode);

        if(resultCode == RESULT_OK) {
            Bundle mBundle = data.getExtras();
            if(mBundle==null) {
                faceCaptureMode = REFERENCE_CAPTURE_MODE;
                return;
            } else {
                // Each extra only overrides its field when present; otherwise the value from an
                // earlier call is kept.
                if(mBundle.containsKey("mode")) {
                    faceCaptureMode = mBundle.getString("mode");
                }
                if(mBundle.containsKey("faceCaptured")) {
                    faceCaptured = mBundle.getBoolean("faceCaptured");
                }
                if(mBundle.containsKey("guid")) {
                    guid = mBundle.getString("guid");
                }
                // A mode must have arrived in this bundle or an earlier one, since equals is
                // called on faceCaptureMode.
                if(faceCaptureMode.equals(PERMISSION_CAPTURE_MODE_CREATOR)) {
                    header.setText(R.string.header_creator_biometric_capture);
                    verificationTextView.setText(R.string.instructions_biometric);
                } else if(faceCaptureMode.equals(PERMISSION_CAPTURE_MODE_GRANTER)) {
                    header.setText(R.string.header_granter_biometric_capture);
                    verificationTextView.setText(R.string.instructions_biometric);
                } else if(faceCaptureMode.equals(REFERENCE_CAPTURE_MODE)) {
                    header.setText(R.string.header_reference_biometric_capture);
                } else if(faceCaptureMode.equals(VERIFICATION_MODE)) {
                    header.setText(R.string.header_verification_biometric_capture);
                    verificationTextView.setText(R.string.instructions_biometric_verification);
                }
                // The instructions already set above are replaced with the captured message in
                // every mode except reference, which keeps its header text.
                if (faceCaptured){ // If the face has been captured already and is ready.
                    if(faceCaptureMode.equals(PERMISSION_CAPTURE_MODE_CREATOR)) {
                        verificationTextView.setText(R.string.biometeric_captured);
                    } else if(faceCaptureMode.equals(PERMISSION_CAPTURE_MODE_GRANTER)) {
                        verificationTextView.setText(R.string.biometeric_captured);
                    } else if(faceCaptureMode.equals(VERIFICATION_MODE)) {
                        verificationTextView.setText(R.string.biometeric_captured);
                    }

                    // Without a path nothing is loaded and the screen keeps the texts set above.
                    String filePath = (String)mBundle.get("path");
                    if(filePath == null) {
                        return;
                    } else {
                        Bitmap bitmapFileFromFullPath = ImageUtils.readImageAndAlignExif(filePath);
                        // The decoded bitmap is turned into bytes, which are either stored as a
                        // record or compared against the stored face.
                        imgByte = CaptureActivity.convertBitmapToByteArray(bitmapFileFromFullPath);

                        if(faceCaptureMode.equals(REFERENCE_CAPTURE_MODE)) {
                            // The bytes are saved as a face record and previewed. Because
                            // faceCaptured is true, the next click returns RESULT_OK to the
                            // caller.
                            FedLibController.getInstance().addFaceDataRecord(imgByte);
                            image.setImageBitmap(bitmapFileFromFullPath);

                            header.setText(R.string.photo_success);
                            faceCaptureButton.setText(R.string.continueText);
                        } else if(faceCaptureMode.equals(VERIFICATION_MODE)) {
                            if(mBundle.getString("guid") != null) {
                                guid = mBundle.getString("guid");
                            }
                            // The record fetched for guid must exist. If it has no image, oldFace
                            // and dateThen keep their earlier values.
                            DataItem item = FedLibController.getInstance().fetchResultDataRecordByID(guid);
                            if(item.getmImage() != null) {
                                oldFace = item.getmImage();
                                Date date = new Date(item.getTime());
                                SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_display_format_biometric));
                                dateThen = formatter.format(date);
                            }

                            // The faces are shown first, and currentFace is assigned before
                            // verifyFace, because the background task encodes currentFace.
                            combineImagesAndDisplay(imgByte, oldFace);
                            currentFace = imgByte;

                            // Verification starts automatically after a capture, so onClick's own
                            // verify branch only runs if a click arrives before this sets
                            // faceVerificationDone.
                            verifyFace();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The background task shows the progress bar; on returning to this screen after
        // verification it is hidden again.
        if (faceVerificationDone) {
            ((ApplicationClass)FacePreCaptureActivity.this.
                    getApplicationContext()).showProgressBar(false, mCyclicProgressBar);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Once verification is done the skip button reads Continue and hands on the result, as
        // the capture button does.
        if(id == R.id.skip && !faceVerificationDone) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.capture_biometeric || id == R.id.skip) {
            // Like onActivityResult, this relies on faceCaptureMode having been set from a "mode"
            // extra.
            if(faceCaptureMode.equals(REFERENCE_CAPTURE_MODE)) {
                if(!faceCaptured) {
                    // Without a reference photo, this starts the capture screen with startActivity
                    // and finishes itself instead of waiting for a result.
                    Intent intent = new Intent(this, FaceCaptureNew.class);
                    intent.putExtra("mode", REFERENCE_CAPTURE_MODE);
                    startActivity(intent);
                    finish();
                    return;

                } else {
                    Intent intent = new Intent();
                    intent.putExtra("mode", REFERENCE_CAPTURE_MODE);
                    setResult(RESULT_OK, intent);
                    finish();
                    return;
                }
            } else if(faceCaptureMode.equals(VERIFICATION_MODE)){
                StringBuffer sb_score = new StringBuffer();
                if(!faceCaptured) {
                    Intent intent = new Intent(this, FaceCaptureNew.class);
                    intent.putExtra("mode", VERIFICATION_MODE);
                    // Request code 7 brings the capture back through onActivityResult, which reads
                    // the photo path and starts verification.
                    startActivityForResult(intent, 7);
                    return;
                } else if(faceCaptured && (!faceVerificationDone)) {
                    LOG.info("Face Verification Started >>>>>>>>>>>>>>>>>>>>");
                    // Repeats verifyFace's steps with a local score buffer but opens no loading
                    // dialog.
                    CompletableFuture.runAsync(new Runnable() {
                        @Override
                        public void run() {
                            ((ApplicationClass)FacePreCaptureActivity.this.
                                    getApplicationContext()).showProgressBar(true, mCyclicProgressBar);
                            String faceCurrent_base64 = Base64.encodeToString(currentFace,0);
                            String faceStored_base64 = Base64.encodeToString(oldFace,0);
                            boolean ver_result = FedLibController.getInstance().verifyFace(faceCurrent_base64, faceStored_base64, "", sb_score);
                            if(ver_result) {
                                samePerson = true;
                            }
                            faceVerificationDone = true;
                        }
                    }).thenRun(new Runnable() {
                        @Override
                        public void run() {
                            LOG.info("Face Verification Ended >>>>>>>>>>>>>>>>>>>>");
                            setTextForVerification(samePerson, sb_score);
                        }
                    });
                } else if (faceVerificationDone && faceCaptured) {
                    // The caller receives the verification outcome in the "samePerson" extra.
                    Intent intent = new Intent();
                    intent.putExtra("mode", VERIFICATION_MODE);
                    intent.putExtra("samePerson", samePerson);
                    setResult(RESULT_OK, intent);
                    finish();
                    return;
                }
            }
        } else if (id == R.id.backBtn) {
            // Back always cancels, whatever state the capture or verification is in.
            setResult(RESULT_CANCELED);
            finish();
        }

    }
}
