/*
 * Shows a screen offering PIN, face and OTP validation, and records which one the user picks.
 * onCreate inflates the layout, shows the three choices, hides the back and preference buttons,
 * and fills the header and the email held by the FedLibController singleton. It then passes false
 * and the cyclic progress bar to the application's showProgressBar. All three choices share this
 * activity as their click listener, so onClick tells them apart by view id and stores a name in
 * activityShouldCall.
 */
package com.prirorel.federatedid;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirorel.fedlib.FedLibController;

public class ValidateAllOptionsNew extends AppCompatActivity implements View.OnClickListener {
    LinearLayout pinValidateBtn;
    private ProgressBar mCyclicProgressBar;
    private Button faceValidateBtn;
    private Button preferenceSettingButton;
    LinearLayout otpValidateBtn;
    private Button backBtn;
    private TextView lonInPerson;
    private TextView headerpcam;
    /**
     * Empty until a choice is clicked, then holds PinValidation, FaceValidation or OTPValidation
     * for the last choice pressed.
     */
    public String activityShouldCall="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_all_options_new);
        mCyclicProgressBar = findViewById(R.id.progressBar_cyclic);

        faceValidateBtn = findViewById(R.id.faceValidateBtn);

        preferenceSettingButton = findViewById(R.id.preferenceSettingButton);
        preferenceSettingButton.setVisibility(View.INVISIBLE);

        otpValidateBtn = findViewById(R.id.buttonOTP);

        pinValidateBtn = findViewById(R.id.buttonPin);
        pinValidateBtn.setVisibility(View.VISIBLE);
        faceValidateBtn.setVisibility(View.VISIBLE);
        otpValidateBtn.setVisibility(View.VISIBLE);

        backBtn = findViewById(R.id.backBtn);
        backBtn.setVisibility(View.INVISIBLE);
        pinValidateBtn.setClickable(true);
        faceValidateBtn.setClickable(true);
        otpValidateBtn.setClickable(true);

        ApplicationClass appClass = (ApplicationClass) getApplicationContext();
        pinValidateBtn.setOnClickListener(this);
        faceValidateBtn.setOnClickListener(this);
        otpValidateBtn.setOnClickListener(this);
        lonInPerson = findViewById(R.id.lonInPerson);
        lonInPerson.setText(FedLibController.getInstance().getEmail());
        headerpcam = findViewById(R.id.headerpcam);
        headerpcam.setText(R.string.all_validation);
      ApplicationClass mainApplication = (ApplicationClass) getApplicationContext();
      mainApplication.showProgressBar(false, mCyclicProgressBar);
    }


    @Override
    public void onClick(View v) {
        // Controller state is cleared on every click, then the chosen validation is recorded.
        FedLibController.getInstance().clear();
        // A view id that matches no case leaves activityShouldCall at its previous value, even
        // though the controller has already been cleared.
        switch (v.getId()) {
            case R.id.buttonPin:
                activityShouldCall = "PinValidation";
                break;

            case R.id.faceValidateBtn:
                 activityShouldCall = "FaceValidation";
                break;

            case R.id.buttonOTP:
                activityShouldCall = "OTPValidation";
                break;
        }
    }
}
