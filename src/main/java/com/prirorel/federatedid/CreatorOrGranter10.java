/*
 * Runs a step-by-step setup screen for folder custodian details: email, phone, OTP check, PIN and
 * face photo. If cached custodian data exists, it first shows a read-only summary. The static
 * SCREEN_NAME holds the current step. The continue and skip buttons call Screen.invoke, which
 * checks input, writes values to both the ApplicationClass cache and FedLibController, and picks
 * the next step name. setVisibility then redraws the controls from the whatToDisp table. While the
 * user types, text watchers push values into FedLibController, so invoke can later test flags such
 * as isCreatorPinSet. The last step saves the cache, uploads on a background thread and hands off
 * to ScreenFlow.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.chaos.view.PinView;
import com.google.android.material.navigation.NavigationView;
import com.hbb20.CountryCodePicker;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.ImageUtils;
import com.prirorel.fedlib.UtilsIPRD;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the continue, skip and back buttons, and as the drawer's item
 * listener. Step changes happen only through onClick, back_screen and the delayed click that the
 * OTP watcher fires.
 */
public class CreatorOrGranter10 extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    String TAG = this.getClass().getName();
    private Button continueButton, backBtn;
    Context ctx;
    // screen controls
    private TextView headerpcam, creator_granter_label, creator_granter_image_label, lonInPerson, creator_granter_phone_label, creator_granter_pin_label, otp_phone_no, otp_phone_text;
    EditText phone_text, email_text, set_pin_text_1, set_pin_text_2;
    PinView otp_validation_text;
    CountryCodePicker ccp_text;
    private Button face_biometrics_btn;
    private ImageView faceImageView; //faceimage
    private TextView reSendOTP;
    /**
     * Step name shared by every callback here; the controls shown, the header text and whether
     * values go to the creator fields all depend on it. Because it is static, it outlives this
     * instance and is reset in onCreate. Creator steps end in "_creator"; the summary step
     * contains "custodian"; the empty string marks the end of the flow.
     */
    public static String SCREEN_NAME;
    /**
     * Maps each step name to the control keys that setVisibility shows. It is filled by
     * setDisplayItems, which must run before the first setVisibility call, because a step with no
     * entry yields a null list.
     */
    public final Map<String, List<String>> whatToDisp = new HashMap<String, List<String>>();
    /**
     * Maps each step name to the title shown in headerpcam. It is filled together with whatToDisp
     * in setDisplayItems.
     */
    public final Map<String, String> Screen_header = new HashMap<>();
    /**
     * Request code checked first in onActivityResult. A result for it with null data just returns.
     */
    private static final int SUCCESS_CODE = 200;

    private RadioGroup radiogroup;
    private RadioButton radio1day, radio1week, radio1month;

    private CheckedTextView phone_verified, pin_present, face_present;
    private TextView phone_number, email, validity, phone_number_display, email_display, validity_display;
    private Button preferenceSettingButton, skipButton;
    ProgressBar mCyclicProgressBar;
    Activity mCurrActivity;
    /**
     * Lets onBackPressed tell a user back press, which steps the wizard backwards, from the
     * re-entry made by back_screen on the first step, which must really close the activity.
     */
    Boolean isBackPress = false;
    /**
     * Request code given to startActivityForResult for the face capture screen. onActivityResult
     * matches on it to take the captured image path.
     */
    private static int LAUNCH_FACE_BIOMETERIC_CAPTURE = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.creator_or_granter10_fltr);
        mCurrActivity = this;
        ctx = getApplicationContext();

        face_present = findViewById(R.id.face_present);
        pin_present = findViewById(R.id.pin_number_present);
        phone_verified = findViewById(R.id.custodian_phone_verified);
        phone_number_display = findViewById(R.id.custodian_phone_display);
        phone_number = findViewById(R.id.custodian_phone_number);
        email_display = findViewById(R.id.custodian_email_display);
        email = findViewById(R.id.custodian_email);
        validity_display = findViewById(R.id.custodian_validity_period_display);
        validity = findViewById(R.id.custodian_validity_period);
        radio1day = findViewById(R.id.radio1day);
        radio1week = findViewById(R.id.radio1week);
        radio1month = findViewById(R.id.radio1month);
        radiogroup = findViewById(R.id.radioGroup);

        otp_phone_text = findViewById(R.id.otp_phone_num_text);
        otp_phone_no = findViewById(R.id.otp_phone_num);

        // The cache is loaded before its size is checked. So the summary step appears only when an
        // earlier run left custodian data there, for example through addCustodianDataToCache in
        // the final step.
        ApplicationClass app = ((ApplicationClass) getApplicationContext());

        // Show stored custodian data if there is any, otherwise start with the email screen
        app.getCustodianDataFromCache();
        if (app.getCustodianDataMapSize() > 0) {
            SCREEN_NAME = "Show_data_custodian";
        } else {
            SCREEN_NAME = "Email_creator";
        }

        lonInPerson = findViewById(R.id.lonInPerson);
        // Shows the signed-in account's email from FedLibController. The same value is copied into
        // the creator email below and prefilled into the email field by setVisibility.
        lonInPerson.setText(FedLibController.getInstance().getEmail());
        headerpcam = findViewById(R.id.headerpcam);
        creator_granter_label = findViewById(R.id.creator_granter_label);

        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        continueButton = findViewById(R.id.continueButton);
        continueButton.setOnClickListener(this);

        skipButton = findViewById(R.id.skipButton);
        skipButton.setOnClickListener(this);

        mCyclicProgressBar = findViewById(R.id.progressBar_cyclic);

        // Default branch for ScreenFlow. movetoNextScreen at the end of this wizard reads it to
        // pick the following activity.
        ScreenFlow.mScreenFlow_others = ScreenFlow.SCREENFLOW_OTHERS.OTHER_APPROVE; // Default

        // Get OTP control and set Pin view parameters
        otp_validation_text = findViewById(R.id.otp_validation_text);
        // Styles the OTP box before any listener is attached. Its item count of 4 is the length at
        // which the OTP watcher below runs verification.
        setPinView(otp_validation_text);

        set_pin_text_1 = findViewById(R.id.set_pin_text_1);
        set_pin_text_2 = findViewById(R.id.set_pin_text_2);

        ccp_text = findViewById(R.id.ccp_text);

        phone_text = findViewById(R.id.phone_text);

        reSendOTP = findViewById(R.id.reSendOTP);

        // Set navigatoin view
        preferenceSettingButton = findViewById(R.id.preferenceSettingButton);
        setNavigationViewListener();

        // The settings button opens the navigation drawer from the end edge.
        // onNavigationItemSelected closes it after any item is handled.
        preferenceSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = findViewById(R.id.drawerLayout);
                drawer.openDrawer(GravityCompat.END);
            }
        });

        email_text = findViewById(R.id.email_text);

        face_biometrics_btn = findViewById(R.id.face_biometrics_btn);
        faceImageView = findViewById(R.id.face_image_view); //for live face image

        creator_granter_image_label = findViewById(R.id.creator_granter_image_label); //for live face image
        creator_granter_phone_label = findViewById(R.id.creator_granter_phone_label);
        creator_granter_pin_label = findViewById(R.id.creator_granter_pin_label);

        // Summary mode: the continue button is relabelled for updating, the stored values are
        // shown, and the entry controls are hidden. Screen.invoke later reverses this when the
        // user chooses to update.
        if (SCREEN_NAME.equals("Show_data_custodian")) {
            continueButton.setText(getString(R.string.update_custodian_data));
            setVisibilityForCustodianDataMainScreen(true);
            setVisibilityForNonCustodianData(false);

            // A leading "+" is added only when a country code is stored. For example, code "44"
            // with number "7700900123" displays as "+447700900123", while a missing code shows the
            // number without a sign.
            String plusSign = "";
            if (app.getCustodianData("CountryCode") != null &&
                    app.getCustodianData("CountryCode").length() > 0) {
                plusSign = "+"; // Append '+'
            }

            phone_number.setText(plusSign + app.getCustodianData("CountryCode") + app.getCustodianData("PhoneNumber"));
            email.setText(app.getCustodianData("Email"));

            // Validity is stored as text holding an epoch value. The final step writes "0", and
            // UtilsIPRD turns that number into a readable date.
            String storedValidity = app.getCustodianData("Validity");
            long validityLong = Long.parseLong(storedValidity);
            validity.setText(UtilsIPRD.getReadableDateFromEpoch(validityLong));

            // Boolean.parseBoolean gives true only for the text "true", ignoring case. A missing
            // or other value shows as unchecked, and the check drawable follows that state.
            boolean phoneVerified = Boolean.parseBoolean(app.getCustodianData("PhoneVerified"));
            phone_verified.setChecked(phoneVerified);
            if (phoneVerified == true) {
                phone_verified.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.checked_small, 0,
                        0, 0);
            } else {
                phone_verified.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.unchecked_small, 0,
                        0, 0);
            }

            boolean pinSet = Boolean.parseBoolean(app.getCustodianData("PinSet"));
            pin_present.setChecked(pinSet);
            if (pinSet == true) {
                pin_present.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.checked_small, 0,
                        0, 0);
            } else {
                pin_present.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.unchecked_small, 0,
                        0, 0);
            }

            boolean faceCaptured = Boolean.parseBoolean(app.getCustodianData("FaceCaptured"));
            face_present.setChecked(faceCaptured);
            if (faceCaptured == true) {
                face_present.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.checked_small, 0,
                        0, 0);
            } else {
                face_present.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.unchecked_small, 0,
                        0, 0);
            }
        }
        // Prefills phone and country from the values saved by an earlier pass through Set_phone.
        // The check uses contains, so only step names with "creator" or "granter" match; the
        // summary step matches neither.
        if (SCREEN_NAME.contains("creator")) {
            phone_text.setHint(app.getmCreatorPhone());
            phone_text.setText(app.getmCreatorPhone());
            ccp_text.setDefaultCountryUsingNameCode(app.getmCreatorCC());
            ccp_text.resetToDefaultCountry();
        } else if (SCREEN_NAME.contains("granter")) {
            phone_text.setHint(app.getmGranterPhone());
            phone_text.setText(app.getmGranterPhone());
            ccp_text.setDefaultCountryUsingNameCode(app.getmGranterCC());
            ccp_text.resetToDefaultCountry();
        }

        // setDisplayItems fills the maps and setVisibility draws the first step. setVisibility
        // also sets the header again from the now-filled Screen_header.
        headerpcam.setText(Screen_header.get(SCREEN_NAME));

        // Seeds the creator email with the signed-in address, so it is set even if the user never
        // edits the email field.
        FedLibController.getInstance().setCreatorEmail(FedLibController.getInstance().getEmail());
        setDisplayItems();
        setVisibility(SCREEN_NAME);

        //click on resend otp
        reSendOTP.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resending records the typed phone and selected country code as the creator's
                // values, because the OTP watcher verifies against getCreatorPhone and
                // getCreatorCountryCode. GenerateOTP then asks FedLibController for a new code and
                // reports the outcome in a toast.
                final String number = phone_text.getText().toString();
                String cc = ccp_text.getSelectedCountryCode();
                if (SCREEN_NAME.contains("creator") || SCREEN_NAME.contains("custodian")) {
                    FedLibController.getInstance().setCreatorCountryCode(cc);
                    FedLibController.getInstance().setCreatorPhone(number);
                }
                new Thread(()-> new GenerateOTP(ctx, number, cc).execute()).start();
            }
        });

        //launch capture activity
        face_biometrics_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The capture mode extra is added only for creator or custodian steps. The result
                // comes back in onActivityResult under LAUNCH_FACE_BIOMETERIC_CAPTURE.
                Intent i = new Intent(CreatorOrGranter10.this, FaceCaptureNew.class);
                if (SCREEN_NAME.contains("creator") || SCREEN_NAME.contains("custodian")) {
                    i.putExtra("mode", FacePreCaptureActivity.PERMISSION_CAPTURE_MODE_CREATOR);
                }
                startActivityForResult(i, LAUNCH_FACE_BIOMETERIC_CAPTURE);

            }
        });

        //Email
        email_text.addTextChangedListener(new TextWatcher() {
            // Each edit updates the creator email on creator or custodian steps. It always updates
            // the "Email" availability entry, so the value tracks the field even before continue
            // is pressed.
            public void afterTextChanged(Editable s) {
                if (SCREEN_NAME.contains("creator") || SCREEN_NAME.contains("custodian")) {
                    FedLibController.getInstance().setCreatorEmail(s.toString());
                }
                FedLibController.getInstance().setCustodianAvailabilityData("Email", s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) { }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        //phone number
        phone_text.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // A field holding only "0" is emptied, which stops the number from starting with a
                // zero typed as its first digit. Clearing the Editable fires this watcher again
                // with empty text, which takes the else branch. Other text updates the creator
                // phone and country code on creator or custodian steps, plus the availability
                // entries in every case.
                if (s.toString().length() == 1 && s.toString().startsWith("0")) {
                    s.clear();
                } else {
                    if (SCREEN_NAME.contains("creator") || SCREEN_NAME.contains("custodian")) {
                        FedLibController.getInstance().setCreatorPhone(s.toString());
                        FedLibController.getInstance().setCreatorCountryCode(ccp_text.getSelectedCountryCode());
                    }

                    FedLibController.getInstance().setCustodianAvailabilityData("PhoneNumber", s.toString());
                    FedLibController.getInstance().setCustodianAvailabilityData("CountryCode", ccp_text.getSelectedCountryCode());
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) { }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        //Pin 1
        set_pin_text_1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The PIN is stored only while both fields hold the same, non-empty text. The second
                // watcher repeats the check, so a match is caught whichever field is edited last.
                if (s.length() > 0 && set_pin_text_1.getText().toString().equalsIgnoreCase(set_pin_text_2.getText().toString())) {
                    if (SCREEN_NAME.contains("creator") || SCREEN_NAME.contains("custodian")) {
                        FedLibController.getInstance().setCreatorPin(s.toString());
                    }
                    FedLibController.getInstance().setCustodianData("Pin", s.toString());
                    FedLibController.getInstance().setCustodianAvailabilityData("PinSet", Boolean.toString(true));
                }
                // Once the first PIN field holds 4 characters, focus moves on to the confirmation
                // field. This happens whether or not the two fields match yet.
                if (set_pin_text_1.getText().toString().length() == 4) {
                    set_pin_text_2.requestFocus();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        //Pin 2
        set_pin_text_2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Mirror of the first field's check. Setting setCreatorPin here is what later
                // makes isCreatorPinSet pass in the Set_pin step.
                if (s.length() > 0 && set_pin_text_1.getText().toString()
                        .equalsIgnoreCase(set_pin_text_2.getText().toString())) {
                    if (SCREEN_NAME.contains("creator") || SCREEN_NAME.contains("custodian")) {
                        FedLibController.getInstance().setCreatorPin(s.toString());
                    }
                    FedLibController.getInstance().setCustodianData("Pin", s.toString());
                    FedLibController.getInstance().setCustodianAvailabilityData("PinSet", Boolean.toString(true));
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        //otp
        final String[] string_count = {""};
        otp_validation_text.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                string_count[0] = String.valueOf(s.length());
                if (string_count[0].equals("4")) {
                    FedLibController.getInstance().getPhone();
                    if (SCREEN_NAME.contains("creator") || SCREEN_NAME.contains("custodian")) {
                        String creatorPhone = FedLibController.getInstance().getCreatorPhone();
                        String creatorCC = FedLibController.getInstance().getCreatorCountryCode();
                        String enteredOTP_text = s.toString();
                        // Verification uses the creator phone and country code set by the phone
                        // and resend handlers. On success the combined number, for example "1" +
                        // "5550100" as "15550100", is cached as verified, so a later Set_phone
                        // step with the same number skips the OTP step.
                        if (FedLibController.getInstance().verifyOTPCreatorGranter(enteredOTP_text, creatorPhone, creatorCC) == true) {
                            if (SCREEN_NAME.contains("creator") || SCREEN_NAME.contains("custodian")) {
                                app.addVerifiedNumToCache(creatorCC + creatorPhone, false);
                                FedLibController.getInstance().setCreatorPhoneVerified(true);
                            }
                            FedLibController.getInstance().setCustodianData("PhoneVerified", Boolean.toString(true));
                            FedLibController.getInstance().setCustodianAvailabilityData("PhoneVerified", Boolean.toString(true));
                            // The continue click is deferred, so it runs after this watcher
                            // returns. That click goes through Screen.invoke, which then sees
                            // isPhoneVerified as true and moves to the PIN step.
                            continueButtonClickeEvent(continueButton);
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        } else {
                            // A wrong code empties the box. Clearing it re-enters this watcher
                            // with length 0, which does nothing, so the user can type a new code
                            // straight away.
                            otp_validation_text.setText("");
                            Toast.makeText(getApplicationContext(), "Invalid OTP. Please try again", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

    }

    /**
     * Toggles the read-only custodian summary views as a group. INVISIBLE keeps each view's space
     * in the layout rather than collapsing it.
     */
    private void setVisibilityForCustodianDataMainScreen(boolean isVisible) {
        phone_number_display.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        phone_number.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        email_display.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        email.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        phone_verified.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        pin_present.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        face_present.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        validity_display.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        validity.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Toggles every entry control and its label in one call. It is used when entering summary
     * mode, while setVisibility shows controls one step at a time.
     */
    private void setVisibilityForNonCustodianData(boolean isVisible) {
        phone_text.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        ccp_text.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        email_text.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        creator_granter_label.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        creator_granter_image_label.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        creator_granter_phone_label.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        creator_granter_pin_label.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

        set_pin_text_1.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        set_pin_text_2.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        otp_validation_text.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        reSendOTP.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

        face_biometrics_btn.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private void showProgressBar(final boolean flag) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.i("Value of display flag: ", Boolean.toString(flag));
                mCyclicProgressBar.setVisibility((flag ? View.VISIBLE : View.INVISIBLE));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The flag is cleared before the real back press, so the next user back press again steps
        // the wizard backwards through back_screen instead of closing the activity.
        if (isBackPress) {
            isBackPress = false;
            super.onBackPressed();
        } else {
            back_screen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a face capture result that ended in RESULT_OK is handled. Any other request code or
        // result code passes through with no effect.
        if (requestCode == SUCCESS_CODE) {
            if (data == null) {
                return;
            }
        } else if (requestCode == LAUNCH_FACE_BIOMETERIC_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The capture screen returns a file path. The image is read with its EXIF orientation
            // applied, then turned into bytes for storage and into a Bitmap for the preview.
            String imagePath = data.getStringExtra("path");
            Bitmap bitmap = null;
            bitmap = ImageUtils.readImageAndAlignExif(imagePath);
            final Bitmap finalBitmap = bitmap;
            final byte[] face_byte = CaptureActivity.convertBitmapToByteArray(bitmap);

            runOnUiThread(new Runnable() {
                public void run() {
                    faceImageView.setVisibility(View.VISIBLE);
                    creator_granter_image_label.setVisibility(View.VISIBLE);
                    faceImageView.setImageBitmap(finalBitmap);
                }
            });

            // The face bytes are kept as Base64 text under "Face", and the availability store
            // marks FaceCaptured true.
            FedLibController.getInstance().setCustodianData("Face", Base64.getEncoder().encodeToString(face_byte));
            FedLibController.getInstance().setCustodianAvailabilityData("FaceCaptured", Boolean.toString(true));

            // setFaceAvailable(true, true) is what makes isFaceAvailable(true) pass in the capture
            // step when the automatic continue click below reaches Screen.invoke.
            if (SCREEN_NAME.contains("creator") || SCREEN_NAME.contains("custodian")) {
                FedLibController.getInstance().setCreatorFace(face_byte);
                FedLibController.getInstance().setFaceAvailable(true, true);
            }

            // This activity is registered as the active one, because the capture step passes
            // getActiveActivity to ScreenFlow.movetoNextScreen. Then the continue click finishes
            // the wizard without waiting for the user.
            ApplicationClass app = ((ApplicationClass) getApplicationContext());
            app.setmActiveActivity(this);
            // Press continue button
            continueButton.performClick();
        }
    }

    @Override
    public void onClick(final View v) {
        // Every view wired to this listener is a Button, so the cast holds for them. The debouncer
        // drops repeated taps that come too quickly after an earlier one, so a step cannot advance
        // twice from one double tap.
        Button button = (Button) v;
        ApplicationClass app = ((ApplicationClass) getApplicationContext());

        if ((((ApplicationClass) getApplicationContext()).mDebouncedClickListener.canClick(v) == false)) {
            return;
        }

        switch (button.getId()) {
            case R.id.continueButton:
                // Continue and skip share Screen.invoke, which differs only in the isContinue
                // flag. After it changes SCREEN_NAME, setVisibility redraws; an empty name draws
                // no controls and only refreshes the header.
                new Screen().invoke(true);
                System.out.println(" >>>> SCREEN_NAME >>>>" + SCREEN_NAME);
                setVisibility(SCREEN_NAME);
                break;
            case R.id.skipButton:
                new Screen().invoke(false);
                System.out.println(" >>>> SCREEN_NAME >>>>" + SCREEN_NAME);
                setVisibility(SCREEN_NAME);
                break;
            case R.id.backBtn:
                onBackPressed();
                break;
        }
    }

    /**
     * Maps each creator step to its previous step. invisible_all runs first so no control from the
     * step being left stays visible.
     */
    void back_screen() {
        invisible_all();
        isBackPress = false;

        if (SCREEN_NAME.contains("creator") || SCREEN_NAME.contains("custodian")) {
            if (SCREEN_NAME.equalsIgnoreCase("Set_phone_creator")) {
                SCREEN_NAME = "Email_creator";
            } else if (SCREEN_NAME.equalsIgnoreCase("Otp_validate_creator")) {
                SCREEN_NAME = "Set_phone_creator";
            } else if (SCREEN_NAME.equalsIgnoreCase("Set_pin_creator")) {
                // Going back from PIN lands on the phone step, not the OTP step. This matches
                // Screen.invoke, where the OTP step is shown only for unverified numbers.
                SCREEN_NAME = "Set_phone_creator";
            } else if (SCREEN_NAME.equalsIgnoreCase("Capture_biometrics_creator")) {
                SCREEN_NAME = "Set_pin_creator";
            } else if (SCREEN_NAME.equalsIgnoreCase("Email_creator")) {
                // On the first step, or on the summary, back leaves the activity. The flag makes
                // the nested onBackPressed call the framework back press instead of calling
                // back_screen again.
                isBackPress = true;
                onBackPressed();
            } else if (SCREEN_NAME.equalsIgnoreCase("Show_data_custodian")) {
                isBackPress = true;
                onBackPressed();
            }
        }
        if (isBackPress == false) {
            setVisibility(SCREEN_NAME);
        }

        // Step names containing "creator" get the custodian label. Every other name, including the
        // summary, gets the granter label.
        if (SCREEN_NAME.contains("creator")) {
            creator_granter_label.setText(getString(R.string.custodian_label));
        } else {
            creator_granter_label.setText("GRANTER");
        }
        headerpcam.setText(Screen_header.get(SCREEN_NAME));
    }

    /**
     * Redraws a step by hiding all entry controls and then showing those listed for it in
     * whatToDisp. Keys are compared in lower case, so "Continue", "ccp_text", "pin_number_present"
     * and "face_present" match no case and show nothing. ccp_text comes with phone_text instead.
     * An empty name skips the table and only refreshes the header.
     */
    void setVisibility(String val) {
        String action;
        if (val.length() > 0) {
            List<String> lview = whatToDisp.get(val);

            invisible_all();

            for (int i = 0; i < lview.size(); i++) {
                action = lview.get(i);

                switch (action.toLowerCase()) {
                    case "email_text":
                        email_text.setVisibility(View.VISIBLE);
                        email_text.setText(FedLibController.getInstance().getEmail());
                        break;
                    case "phone_text":
                        phone_text.setVisibility(View.VISIBLE);
                        ccp_text.setVisibility(View.VISIBLE);
                        creator_granter_phone_label.setVisibility(View.VISIBLE);
                        phone_text.requestFocus();
                        break;
                    case "otp_validation_text":
                        otp_validation_text.setVisibility(View.VISIBLE);
                        reSendOTP.setVisibility(View.VISIBLE);
                        otp_validation_text.requestFocus();
                        otp_phone_text.setVisibility(View.VISIBLE);
                        otp_phone_no.setVisibility(View.VISIBLE);
                        // Displays the number the code was sent to, built from the custodian
                        // country code and phone number. For example, "44" and "7700900123" show
                        // as "447700900123", without a "+".
                        otp_phone_no.setText(FedLibController.getInstance().getCustodianData("CountryCode") +
                                FedLibController.getInstance().getCustodianData("PhoneNumber"));
                        break;
                    case "set_pin_text_1":
                        set_pin_text_1.setVisibility(View.VISIBLE);
                        creator_granter_pin_label.setVisibility(View.VISIBLE);
                        set_pin_text_1.requestFocus();
                        break;
                    case "set_pin_text_2":
                        set_pin_text_2.setVisibility(View.VISIBLE);
                        break;
                    case "face_biometrics_btn":
                        // Each time the face step is shown, any earlier preview is replaced by the
                        // placeholder image. A fresh capture puts the real image back in
                        // onActivityResult.
                        faceImageView.setImageResource(R.drawable.demo_face_image); //for set default live face image
                        faceImageView.setVisibility(View.VISIBLE);
                        creator_granter_image_label.setVisibility(View.VISIBLE);
                        face_biometrics_btn.setVisibility(View.VISIBLE);
                        break;
                    case "radio1day":
                        radio1day.setVisibility(View.VISIBLE);
                        break;
                    case "radio1week":
                        radio1week.setVisibility(View.VISIBLE);
                        break;
                    case "radio1month":
                        radio1month.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }
        headerpcam.setText(Screen_header.get(SCREEN_NAME));
    }

    /**
     * Hides every entry control that setVisibility can show. Summary views, radio buttons and
     * labels it does not cover keep their current state.
     */
    private void invisible_all() {
        email_text.setVisibility(View.INVISIBLE);
        phone_text.setVisibility(View.INVISIBLE);
        ccp_text.setVisibility(View.INVISIBLE);
        set_pin_text_1.setVisibility(View.INVISIBLE);
        set_pin_text_2.setVisibility(View.INVISIBLE);
        otp_validation_text.setVisibility(View.INVISIBLE);
        reSendOTP.setVisibility(View.INVISIBLE);
        face_biometrics_btn.setVisibility(View.INVISIBLE);
        faceImageView.setVisibility(View.INVISIBLE);
        creator_granter_image_label.setVisibility(View.INVISIBLE);
        creator_granter_phone_label.setVisibility(View.INVISIBLE);
        creator_granter_pin_label.setVisibility(View.INVISIBLE);
        otp_phone_no.setVisibility(View.INVISIBLE);
        otp_phone_text.setVisibility(View.INVISIBLE);
    }

    private String getResourceName(View v) {
        String resourceName = "";
        try {
            resourceName = v.getResources().getResourceName(v.getId());
            resourceName = resourceName.substring(resourceName.lastIndexOf("/") + 1).toLowerCase();
        } catch (NullPointerException npe) {
            return "";
        }

        return resourceName;
    }

    /**
     * Builds the step tables used by setVisibility and the header lookups. Creator and granter
     * steps list the same controls and differ only in their titles.
     */
    private final void setDisplayItems() {
        // The summary step's keys match no case in setVisibility, so showing it just hides the
        // entry controls. The summary views made visible in onCreate stay on screen.
        whatToDisp.put("Show_data_custodian",
                Arrays.asList("pin_number_present",
                        "face_present"
                ));

        // Creator
        whatToDisp.put("Set_pin_creator",
                Arrays.asList("set_pin_text_1", "set_pin_text_2", "Continue"));
        whatToDisp.put("Otp_validate_creator",
                Arrays.asList("otp_validation_text", "Continue"));
        whatToDisp.put("Set_phone_creator",
                Arrays.asList("phone_text", "ccp_text", "Continue"));

        whatToDisp.put("Capture_biometrics_creator",
                Arrays.asList("face_biometrics_btn", "Continue"));

        whatToDisp.put("Email_creator", Arrays.asList("email_text", "Continue"));

        // Granter
        whatToDisp.put("Set_pin_granter", Arrays.asList("set_pin_text_1", "set_pin_text_2", "Continue"));
        whatToDisp.put("Otp_validate_granter", Arrays.asList("otp_validation_text", "Continue"));
        whatToDisp.put("Set_phone_granter", Arrays.asList("phone_text", "ccp_text", "Continue"));
        whatToDisp.put("Capture_biometrics_granter", Arrays.asList("face_biometrics_btn", "Continue"));
        whatToDisp.put("Email_granter", Arrays.asList("email_text", "Continue"));

        Screen_header.put("Set_pin_creator", "Folder Custodian: PIN");
        Screen_header.put("Otp_validate_creator", "Create And Validate OTP");
        Screen_header.put("Set_phone_creator", "Folder Custodian: Phone");
        Screen_header.put("Capture_biometrics_creator", "Folder Custodian: Biometric capture");
        Screen_header.put("Email_creator", "Folder Custodian: Email");

        Screen_header.put("Set_pin_granter", "Folder Granter: PIN");
        Screen_header.put("Otp_validate_granter", "Create And Validate OTP");
        Screen_header.put("Set_phone_granter", "Folder Granter: Phone");
        Screen_header.put("Capture_biometrics_granter", "Folder Granter: Biometric capture");
        Screen_header.put("Email_granter", "Folder Granter: Email");

        Screen_header.put("Show_data_custodian", "Show custodian data");
    }

    /**
     * Posting with a 100 ms delay runs the click from the view's message queue, outside the
     * text-change callback that asked for it.
     */
    private void continueButtonClickeEvent(final Button cont_button) {
        cont_button.postDelayed(new Runnable() {
            @Override
            public void run() {
                cont_button.performClick();
            }
        }, 100);
    }
    
    /**
     * Styles the OTP box. For text and line colours, the second call with a colour state list
     * replaces the single colour set just before it. The item count of 4 fixes the OTP length that
     * the watcher checks.
     */
    private void setPinView(PinView pinView) {
        pinView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme()));

        pinView.setTextColor(
                ResourcesCompat.getColorStateList(getResources(), R.color.line_colors, getTheme()));
        pinView.setLineColor(
                ResourcesCompat.getColor(getResources(), R.color.line_colors, getTheme()));
        pinView.setLineColor(
                ResourcesCompat.getColorStateList(getResources(), R.color.line_colors,
                        getTheme()));

        pinView.setItemCount(4);

        pinView.setItemHeight(getResources().getDimensionPixelSize(R.dimen.pv_pin_view_item_size));
        pinView.setItemWidth(getResources().getDimensionPixelSize(R.dimen.pv_pin_view_item_size));
        pinView.setItemRadius(getResources().getDimensionPixelSize(R.dimen.pv_pin_view_item_radius));
        pinView.setItemSpacing(
                getResources().getDimensionPixelSize(R.dimen.pv_pin_view_item_spacing));
        pinView.setLineWidth(
                getResources().getDimensionPixelSize(R.dimen.pv_pin_view_item_line_width));

        pinView.setAnimationEnable(true);
        pinView.setCursorVisible(true);
        pinView.setCursorColor(
                ResourcesCompat.getColor(getResources(), R.color.line_colors, getTheme()));
        pinView.setCursorWidth(getResources().getDimensionPixelSize(R.dimen.pv_pin_view_cursor_width));
        pinView.setItemBackgroundColor(Color.WHITE);
        pinView.setHideLineWhenFilled(false);

        pinView.requestFocus();
        pinView.setFocusableInTouchMode(true);
    }

    /**
     * Returns 0 when no radio button is checked. Otherwise it returns the current epoch plus one
     * day, week or month, testing day, then week, then month, so the first checked button wins.
     */
    private long getValidityPeriod() {
        long period = 0;

        if (radio1day.isChecked())
            period = UtilsIPRD.getCurrentDateEpoch() + UtilsIPRD.getOneDayEpoch();
        else if (radio1week.isChecked())
            period = UtilsIPRD.getCurrentDateEpoch() + UtilsIPRD.getOneWeekEpoch();
        else if (radio1month.isChecked())
            period = UtilsIPRD.getCurrentDateEpoch() + UtilsIPRD.getOneMonthEpoch();

        return period;
    }

    private void setNavigationViewListener() {
        NavigationView navigationView = findViewById(R.id.menu_slider);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Handles drawer items and then closes the drawer. Returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_home:
                Intent intent = new Intent(this, Home_fltr.class);
                startActivity(intent);
                break;
            case R.id.button:
                Toast.makeText(this, "333", Toast.LENGTH_LONG);
                break;
            case R.id.menu_custodian:
                startActivity(new Intent(this, CustodianData.class));
                break;
            case R.id.menu_setting:
                startActivity(new Intent(this, MyPreferencesActivity.class));
                break;

            case R.id.menu_requests:
                startActivity(new Intent(this, All_Request_fltr.class));
                break;

            case R.id.menu_logout:
            {
                Toast.makeText(this, "Logout", Toast.LENGTH_LONG);
                // Sign-out is asynchronous. Only a callback status of 1 clears FedLibController
                // and drops the drive helper on the UI thread before opening the login screen.
                ApplicationClass app = (ApplicationClass) getApplicationContext();
                try {
                    app.mDriveServiceHelper.signOut(new DriveServiceHelper.SignOutCallback() {
                        @Override
                        public void onSignedOut(String msg, int status) {
                            if (status == 1) {
                                FedLibController.getInstance().clear();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ApplicationClass app = (ApplicationClass) getApplicationContext();
                                        app.mDriveServiceHelper = null;
                                        Intent intent = new Intent(CreatorOrGranter10.this, LoginViaGoogleNew.class);
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                    });
                } catch (NullPointerException e) {
                    // When there is no drive helper, the call above throws NullPointerException.
                    // The error is recorded only if a helper exists, and the helper reference is
                    // set to null either way.
                    if (app.mDriveServiceHelper != null) {
                        app.mDriveServiceHelper.driveExceptionHandler.setException(e, "Not logged in");
                    }
                    app.mDriveServiceHelper = null;
                } finally {
                    // This finally block starts the login screen whether sign-out succeeded,
                    // failed or is still pending.
                    startActivity(new Intent(this, LoginViaGoogleNew.class));
                }
            }
                break;

            case R.id.menu_revoke:
                // Revoking needs confirmation in a dialog. The negative button passes a null
                // listener, which just closes the dialog.
                new AlertDialog.Builder(this)
                        .setTitle("Warning")
                        .setMessage("Do you really want to revoke drive access? You will be unable to use the System")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                Toast.makeText(CreatorOrGranter10.this, "Revoke", Toast.LENGTH_LONG);
                                ApplicationClass app = (ApplicationClass) getApplicationContext();
                                try {
                                    // A status of 1 from the revoke callback drops the drive
                                    // helper reference on the UI thread. Any other status leaves
                                    // it in place.
                                    app.mDriveServiceHelper.revokeAccess(new DriveServiceHelper.RevokeAccessCallback() {
                                        @Override
                                        public void onAccessRevoked(String msg, int status) {
                                            if (status == 1) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ApplicationClass app = (ApplicationClass) getApplicationContext();
                                                        app.mDriveServiceHelper = null;
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } catch (NullPointerException e) {
                                    if (app.mDriveServiceHelper != null) {
                                        app.mDriveServiceHelper.driveExceptionHandler.setException(e, "Not logged in");
                                    }
                                    app.mDriveServiceHelper = null;
                                } finally {
                                    // Opens the login screen as soon as the revoke request is made
                                    // or fails, without waiting for the callback.
                                    Intent intentLogout = new Intent(CreatorOrGranter10.this, LoginViaGoogleNew.class);
                                    startActivity(intentLogout);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
                 break;
        }
        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        drawer.closeDrawer(GravityCompat.END);
        return true;
    }

    /**
     * Requests an OTP for the stored phone and country code. The execute parameters are not used,
     * because the values come from the constructor. The request runs in doInBackground, and its
     * Boolean result picks the toast.
     */
    private class GenerateOTP extends AsyncTask<String, String, Boolean> {

        Context app;
        String phone_num, country_code;
        public GenerateOTP(Context context, final String number, final String cc) {
            this.app = context;
            this.phone_num = number;
            this.country_code = cc;
        }
        @Override
        protected Boolean doInBackground(String... params) {
            // Delegates to FedLibController.generateOTPNew. Its return value is the only signal of
            // success.
            return FedLibController.getInstance().generateOTPNew(phone_num, country_code);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // false means FedLibController reported that the OTP could not be generated. The user
            // can press resend again.
            if (result == false) {
                Toast.makeText(app, "OTP generation failed", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(app, "OTP generated. Please check your mobile.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Wizard step machine. invoke reads SCREEN_NAME, checks and stores the current step's values,
     * and writes the next step's name. The caller redraws afterwards. The app field is captured
     * when each Screen is created, and onClick creates a new Screen for each click.
     */
    private class Screen {

        ApplicationClass app = (ApplicationClass) getApplicationContext();

        /**
         * isContinue is true for the continue button and false for skip. Skip generally advances
         * without saving the step's input, and marks the phone unverified when leaving the OTP
         * step.
         */
        public void invoke(final boolean isContinue) {
            // Lower-casing makes the match case-insensitive, so "Email_creator" selects the
            // "email_creator" case.
            switch (SCREEN_NAME.toLowerCase()) {
                case "show_data_custodian":           // Show Screen
                {
                    // Continuing from the summary restarts the creator steps at email so stored
                    // data can be replaced. Skip leaves to the home screen without changing
                    // SCREEN_NAME.
                    if (isContinue) {
                        SCREEN_NAME = "Email_creator"; // Jump to this screen to update data

                        creator_granter_label.setText(getString(R.string.custodian_label));
                        setVisibilityForCustodianDataMainScreen(false);

                        continueButton.setText(getString(R.string.continueText));
                    } else {
                        Intent myIntent = new Intent(CreatorOrGranter10.this, Home_fltr.class);
                        startActivity(myIntent);
                    }
                    break;
                }
                case "email_creator": {     // Creator
                    final String email_value = email_text.getText().toString();
                    if (isContinue) {
                        // An empty email stops at the toast and keeps the user on this step.
                        // Skipping ignores the field and moves on to the phone step.
                        if (email_value == null || email_value.length() == 0) {
                            Toast.makeText(getApplicationContext(), "Please enter valid email", Toast.LENGTH_LONG).show();
                            break;
                        } else {
                            app.addCustodianData("Email", email_value);
                            FedLibController.getInstance().setCustodianData("Email", email_value);
                            FedLibController.getInstance().setCustodianAvailabilityData("Email", email_value);
                        }
                    }

                    SCREEN_NAME = "Set_phone_creator";
                    creator_granter_label.setText(getString(R.string.custodian_label));
                    break;
                }

                case "set_phone_creator": { // setting phone
                    final String phone_value = phone_text.getText().toString();
                    final String selected_country_name_code = ccp_text.getSelectedCountryNameCode();
                    final String selected_country_code = ccp_text.getSelectedCountryCode();

                    if (isContinue) {
                        // Both the dialling code and the phone must be non-empty. Otherwise the
                        // toast shows and SCREEN_NAME is left as it was.
                        if (selected_country_code == null || selected_country_code.length() == 0 || phone_value == null || phone_value.length() == 0) {
                            Toast.makeText(getApplicationContext(), "Please enter valid phone number", Toast.LENGTH_LONG).show();
                        } else {
                            app.setmCreatorPhone(phone_value);
                            app.setmCreatorCC(selected_country_name_code);

                            app.addCustodianData("PhoneNumber", phone_value);
                            app.addCustodianData("CountryCode", selected_country_code);

                            FedLibController.getInstance().setCustodianData("PhoneNumber", phone_value);
                            FedLibController.getInstance().setCustodianData("CountryCode", selected_country_code);
                            creator_granter_label.setText(getString(R.string.custodian_label));

                            // The verified-number cache is keyed by dialling code plus number, for
                            // example "44" + "7700900123" as "447700900123". A hit skips the OTP
                            // step and goes to PIN; a miss goes to OTP with PhoneVerified recorded
                            // as false.
                            if (app.checkIfNumberVerified(selected_country_code + phone_value, false)) {
                                SCREEN_NAME = "Set_pin_creator";
                                app.addCustodianData("PhoneVerified", Boolean.toString(true));
                                FedLibController.getInstance().setCustodianData("PhoneVerified", Boolean.toString(true));
                                FedLibController.getInstance().setCustodianAvailabilityData("PhoneVerified", Boolean.toString(true));

                            } else {
                                SCREEN_NAME = "Otp_validate_creator";
                                app.addCustodianData("PhoneVerified", Boolean.toString(false));
                                FedLibController.getInstance().setCustodianData("PhoneVerified", Boolean.toString(false));
                                FedLibController.getInstance().setCustodianAvailabilityData("PhoneVerified", Boolean.toString(false));
                            }
                        }
                    } else {
                        // Skipping the phone step goes straight to PIN, with no OTP step.
                        creator_granter_label.setText(getString(R.string.custodian_label));
                        SCREEN_NAME = "Set_pin_creator";
                    }
                    break;
                }

                case "otp_validate_creator": { // otp validate
                    if (isContinue) {
                        // isPhoneVerified(true) turns true after the OTP watcher calls
                        // setCreatorPhoneVerified(true). Until then, continue only shows a toast
                        // and records PhoneVerified as false.
                        if (FedLibController.getInstance().isPhoneVerified(true)) {
                            SCREEN_NAME = "Set_pin_creator";
                            creator_granter_label.setText(getString(R.string.custodian_label));
                            app.addCustodianData("PhoneVerified", Boolean.toString(true));
                            FedLibController.getInstance().setCustodianData("PhoneVerified", Boolean.toString(true));
                            FedLibController.getInstance().setCustodianAvailabilityData("PhoneVerified", Boolean.toString(true));
                        } else {
                            app.addCustodianData("PhoneVerified", Boolean.toString(false));

                            Toast.makeText(getApplicationContext(), "OTP not verified yet", Toast.LENGTH_LONG).show();

                            FedLibController.getInstance().setCustodianData("PhoneVerified", Boolean.toString(false));
                            FedLibController.getInstance().setCustodianAvailabilityData("PhoneVerified", Boolean.toString(false));
                        }
                    } else {
                        // Skipping OTP records the phone as unverified in all three stores and
                        // moves on to PIN.
                        SCREEN_NAME = "Set_pin_creator";
                        creator_granter_label.setText(getString(R.string.custodian_label));
                        FedLibController.getInstance().setCustodianData("PhoneVerified", Boolean.toString(false));
                        FedLibController.getInstance().setCustodianAvailabilityData("PhoneVerified", Boolean.toString(false));
                        app.addCustodianData("PhoneVerified", Boolean.toString(false));
                    }
                    break;
                }
                case "set_pin_creator": {  // pin creator
                    if (isContinue) {
                        // The PIN watchers set the creator PIN only after both fields match. Until
                        // then, continue stays on this step with PinSet false.
                        if (!FedLibController.getInstance().isCreatorPinSet()) {
                            app.addCustodianData("PinSet", Boolean.toString(false));
                            Toast.makeText(getApplicationContext(), "Please enter valid PIN's to continue", Toast.LENGTH_LONG).show();
                        } else {
                            app.addCustodianData("PinSet", Boolean.toString(true));
                            FedLibController.getInstance().setCustodianData("PinSet", Boolean.toString(true));

                            SCREEN_NAME = "Capture_biometrics_creator";
                            creator_granter_label.setText(getString(R.string.custodian_label));
                        }
                    } else {
                        SCREEN_NAME = "Capture_biometrics_creator";
                        creator_granter_label.setText(getString(R.string.custodian_label));
                    }
                    break;
                }
                case "capture_biometrics_creator": {  // biometrics creator
                    if (isContinue) {
                        // This check passes once onActivityResult has called setFaceAvailable for
                        // a captured photo. Otherwise, continue only asks for a picture.
                        if (FedLibController.getInstance().isFaceAvailable(true)) { //face_captured

                            app.addCustodianData("FaceCaptured", Boolean.toString(true));
                            FedLibController.getInstance().setCustodianData("FaceCaptured", Boolean.toString(true));

                            // Move to Next Activity
                            SCREEN_NAME = "";

                            // Validity "0" means no expiry. The cache is written before the
                            // next screen opens, which reads it; the on-phone availability store
                            // and the upload follow in this thread without being waited for.
                            app.addCustodianData("Validity", Long.toString(0));

                            // Save to cache
                            app.addCustodianDataToCache();

                            // Upload details
                            new Thread(() -> {
                                // Save data to phone data for availabilities data
                                FedLibController.getInstance().saveCustodianAvailabilityDataToPhoneDB();

                                // Upload Custodian data to drive
                                FedLibController.getInstance().uploadCustodianData();
                            }).start();

                            // Hands control to the next activity chosen by ScreenFlow. The
                            // activity passed is the one set with setmActiveActivity, which
                            // onActivityResult sets to this one after a capture.
                            ScreenFlow.getInstance().movetoNextScreen(((ApplicationClass) getApplicationContext()).getActiveActivity());

                        } else {
                            Toast.makeText(getApplicationContext(), "Please take a picture to continue", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Skipping the face step still ends the flow. It writes the same zero
                        // validity, cache and background upload as continuing does, but leaves
                        // FaceCaptured untouched.
                        SCREEN_NAME = "";

                        // "0" is the validity also written by the continue branch. The summary
                        // later turns it into a date with getReadableDateFromEpoch.
                        app.addCustodianData("Validity", Long.toString(0));

                        // Save to cache
                        app.addCustodianDataToCache();

                        // Save to drive
                        new Thread(() -> {
                            // Save data to phone data for availabilities data
                            FedLibController.getInstance().saveCustodianAvailabilityDataToPhoneDB();

                            // Upload Custodian data to drive
                            FedLibController.getInstance().uploadCustodianData();
                        }).start();

                        // Move to Next Activity
                        ScreenFlow.getInstance().movetoNextScreen(((ApplicationClass) getApplicationContext()).getActiveActivity());

                    }
                    break;
                }
                case "set_custodian_validity": {
                    if (isContinue) {
                        SCREEN_NAME = "";

                        // When no radio button is checked, getValidityPeriod gives 0, and 0 times
                        // 1000 stays 0, so the toast reports an unlimited period. Otherwise the
                        // epoch sum is multiplied by 1000 before it is stored as text.
                        long period = getValidityPeriod() * 1000L;
                        if (period == 0) {
                            Toast.makeText(getApplicationContext(), "Infinite validity period", Toast.LENGTH_LONG).show();
                        }

                        app.addCustodianData("Validity", Long.toString(period));

                        // Save to cache
                        app.addCustodianDataToCache();

                        // Upload Data to Drive
                        new Thread(() -> {
                            FedLibController.getInstance().setCustodianData("Validity", Long.toString(period));

                            FedLibController.getInstance().saveCustodianAvailabilityDataToPhoneDB();

                            FedLibController.getInstance().uploadCustodianData();
                        }).start();

                        ScreenFlow.getInstance().movetoNextScreen(((ApplicationClass) getApplicationContext()).getActiveActivity());

                    } else { // Default
                        SCREEN_NAME = "";

                        // Upload Default Data to Drive
                        new Thread(() -> {
                            app.addCustodianData("Validity", Long.toString(0));

                            // Save to cache
                            app.addCustodianDataToCache();

                            FedLibController.getInstance().saveCustodianAvailabilityDataToPhoneDB();

                            FedLibController.getInstance().uploadCustodianData();
                        }).start();
                    }

                    // Move to Next Activity
                    ScreenFlow.getInstance().movetoNextScreen(((ApplicationClass) getApplicationContext()).getActiveActivity());
                    break;
                }
                // Any step name outside the switch only raises a toast and leaves SCREEN_NAME
                // unchanged. This includes the empty name set at the end of the flow.
                default:
                    Toast.makeText(getApplicationContext(), "Invalid screen name", Toast.LENGTH_LONG).show();
            }
            headerpcam.setText(Screen_header.get(SCREEN_NAME));
        }

        public void invoke1(final boolean isContinue) {
            // Custodian
            if (SCREEN_NAME.equalsIgnoreCase("Show_data_custodian")) { // Show Screen
                if (isContinue) {
                    SCREEN_NAME = "Email_creator"; // Jump to this screen to update data

                    creator_granter_label.setText(getString(R.string.custodian_label));
                    setVisibilityForCustodianDataMainScreen(false);

                    continueButton.setText(getString(R.string.continueText));
                } else {
                    Intent myIntent = new Intent(CreatorOrGranter10.this, Home_fltr.class);
                    startActivity(myIntent);
                }
            } else if (SCREEN_NAME.equalsIgnoreCase("Email_creator")) { // Creator
                final String email_value = email_text.getText().toString();
                if (isContinue) {
                    if (email_value == null || email_value.length() == 0) {
                        Toast.makeText(getApplicationContext(), "Please enter valid email", Toast.LENGTH_LONG).show();
                    } else {
                        app.addCustodianData("Email", email_value);
                        FedLibController.getInstance().setCustodianData("Email", email_value);
                        FedLibController.getInstance().setCustodianAvailabilityData("Email", email_value);
                    }
                }

                SCREEN_NAME = "Set_phone_creator";
                creator_granter_label.setText(getString(R.string.custodian_label));

            } else if (SCREEN_NAME.equalsIgnoreCase("Set_phone_creator")) { // setting phone
                final String phone_value = phone_text.getText().toString();
                final String selected_country_name_code = ccp_text.getSelectedCountryNameCode();
                final String selected_country_code = ccp_text.getSelectedCountryCode();

                if (isContinue) {
                    if (selected_country_code == null || selected_country_code.length() == 0 || phone_value == null || phone_value.length() == 0) {
                        Toast.makeText(getApplicationContext(), "Please enter valid phone number", Toast.LENGTH_LONG).show();
                    } else {
                        app.setmCreatorPhone(phone_value);
                        app.setmCreatorCC(selected_country_name_code);

                        app.addCustodianData("PhoneNumber", phone_value);
                        app.addCustodianData("CountryCode", selected_country_code);

                        FedLibController.getInstance().setCustodianData("PhoneNumber", phone_value);
                        FedLibController.getInstance().setCustodianData("CountryCode", selected_country_code);
                        creator_granter_label.setText(getString(R.string.custodian_label));

                        if (app.checkIfNumberVerified(selected_country_code + phone_value, false)) {
                            SCREEN_NAME = "Set_pin_creator";
                            app.addCustodianData("PhoneVerified", Boolean.toString(true));
                            FedLibController.getInstance().setCustodianData("PhoneVerified", Boolean.toString(true));
                            FedLibController.getInstance().setCustodianAvailabilityData("PhoneVerified", Boolean.toString(true));
                        } else {
                            SCREEN_NAME = "Otp_validate_creator";
                            app.addCustodianData("PhoneVerified", Boolean.toString(false));
                            FedLibController.getInstance().setCustodianData("PhoneVerified", Boolean.toString(false));
                            FedLibController.getInstance().setCustodianAvailabilityData("PhoneVerified", Boolean.toString(false));
                        }
                    }
                } else {
                    creator_granter_label.setText(getString(R.string.custodian_label));
                    SCREEN_NAME = "Set_pin_creator";
                }
            } else if (SCREEN_NAME.equalsIgnoreCase("Otp_validate_creator")) { // otp validate
                if (isContinue) {
                    if (FedLibController.getInstance().isPhoneVerified(true)) {
                        SCREEN_NAME = "Set_pin_creator";
                        creator_granter_label.setText(getString(R.string.custodian_label));
                        app.addCustodianData("PhoneVerified", Boolean.toString(true));
                        FedLibController.getInstance().setCustodianData("PhoneVerified", Boolean.toString(true));
                        FedLibController.getInstance().setCustodianAvailabilityData("PhoneVerified", Boolean.toString(true));
                    } else {
                        app.addCustodianData("PhoneVerified", Boolean.toString(false));

                        Toast.makeText(getApplicationContext(), "OTP not verified yet", Toast.LENGTH_LONG).show();

                        FedLibController.getInstance().setCustodianData("PhoneVerified", Boolean.toString(false));
                        FedLibController.getInstance().setCustodianAvailabilityData("PhoneVerified", Boolean.toString(false));
                    }
                } else {
                    SCREEN_NAME = "Set_pin_creator";
                    creator_granter_label.setText(getString(R.string.custodian_label));
                    FedLibController.getInstance().setCustodianData("PhoneVerified", Boolean.toString(false));
                    FedLibController.getInstance().setCustodianAvailabilityData("PhoneVerified", Boolean.toString(false));
                    app.addCustodianData("PhoneVerified", Boolean.toString(false));
                }
            } else if (SCREEN_NAME.equalsIgnoreCase("Set_pin_creator")) {  // pin creator
                if (isContinue) {
                    if (!FedLibController.getInstance().isCreatorPinSet()) {
                        app.addCustodianData("PinSet", Boolean.toString(false));
                        Toast.makeText(getApplicationContext(), "Please enter valid PIN's to continue", Toast.LENGTH_LONG).show();
                    } else {
                        app.addCustodianData("PinSet", Boolean.toString(true));

                        SCREEN_NAME = "Capture_biometrics_creator";
                        creator_granter_label.setText(getString(R.string.custodian_label));
                    }
                } else {
                    SCREEN_NAME = "Capture_biometrics_creator";
                    creator_granter_label.setText(getString(R.string.custodian_label));
                }
            } else if (SCREEN_NAME.equalsIgnoreCase("Capture_biometrics_creator")) {  // biometrics creator
                if (isContinue) {
                    if (FedLibController.getInstance().isFaceAvailable(true)) { //face_captured
                        SCREEN_NAME = "";
                        app.addCustodianData("FaceCaptured", Boolean.toString(true));

                        // Save to cache
                        app.addCustodianDataToCache();

                        // Save data to phone data for availabilities data
                        FedLibController.getInstance().saveCustodianAvailabilityDataToPhoneDB();

                        FedLibController.getInstance().uploadCustodianData();

                        // Move to Next Activity
                        ScreenFlow.getInstance().movetoNextScreen(((ApplicationClass) getApplicationContext()).getActiveActivity());
                    } else {
                        Toast.makeText(getApplicationContext(), "Please take a picture to continue", Toast.LENGTH_LONG).show();
                    }
                } else {
                    SCREEN_NAME = "";

                    app.addCustodianData("FaceCaptured", Boolean.toString(false));
                    // Save to cache
                    app.addCustodianDataToCache();

                    FedLibController.getInstance().saveCustodianAvailabilityDataToPhoneDB();

                    FedLibController.getInstance().uploadCustodianData();

                    // Move to Next Activity
                    ScreenFlow.getInstance().movetoNextScreen(((ApplicationClass) getApplicationContext()).getActiveActivity());
                }
            } else if (SCREEN_NAME.equalsIgnoreCase("Email_granter")) {
                SCREEN_NAME = "Set_phone_granter";
                creator_granter_label.setText("GRANTER");
                phone_text.setHint(app.getmGranterPhone());
                phone_text.setText(app.getmGranterPhone());
                ccp_text.setDefaultCountryUsingNameCode(app.getmGranterCC());
                ccp_text.resetToDefaultCountry();
            } else if (SCREEN_NAME.equalsIgnoreCase("Set_phone_granter")) {
                final String phone_value = phone_text.getText().toString();
                final String sel_country_name_code = ccp_text.getSelectedCountryNameCode();
                final String sel_country_code = ccp_text.getSelectedCountryCode();

                app.setmGranterPhone(phone_value);
                app.setmGranterCC(sel_country_name_code);

                creator_granter_label.setText("GRANTER");
                if (phone_value.length() == 0) {
                    SCREEN_NAME = "Set_pin_granter";
                } else if (app.checkIfNumberVerified(sel_country_code + phone_value, true)) {
                    SCREEN_NAME = "Set_pin_granter";
                } else {
                    SCREEN_NAME = "Otp_validate_granter";
                }
            } else if (SCREEN_NAME.equalsIgnoreCase("Otp_validate_granter")) {
                SCREEN_NAME = "Set_pin_granter";
                creator_granter_label.setText("GRANTER");
            } else if (SCREEN_NAME.equalsIgnoreCase("Set_pin_granter")) {
                SCREEN_NAME = "Capture_biometrics_granter";
                creator_granter_label.setText("GRANTER");
            } else if (SCREEN_NAME.equalsIgnoreCase("Capture_biometrics_granter")) {
                SCREEN_NAME = "";
                FedLibController.getInstance().saveEncounter();

                // Move to Next Activity
                ScreenFlow.getInstance().movetoNextScreen(((ApplicationClass) getApplicationContext()).getActiveActivity());
            }
            headerpcam.setText(Screen_header.get(SCREEN_NAME));
        }
    }
}
