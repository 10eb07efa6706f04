/*
 * Shows the custodian profile from ApplicationClass's cache: phone number, email and three
 * checkmarks for phone verification, PIN and face capture, all read once in onCreate. The flags go
 * through Boolean.parseBoolean, so a null or any text other than "true" (in any case) shows
 * unchecked. Update opens CreatorOrGranter10 and Skip opens Home_fltr.
 */
package com.prirorel.federatedid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

public class CustodianData extends AppCompatActivity implements View.OnClickListener {


    private TextView headerpcam;

    private TextView phone_number_display;

    private TextView phone_number;

    private TextView email_display;

    private TextView email;


    private CheckedTextView phone_verified;

    private CheckedTextView pin_present;

    private CheckedTextView face_present;
    private Button updateButton;
    private Button skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custodian_data);
        ApplicationClass applicationClass = (ApplicationClass) getApplicationContext();


        /*
         * Phone number displayed from custodian data
         */
        phone_number_display = findViewById(R.id.custodian_phone_display);

        phone_number = findViewById(R.id.custodian_phone_number);
        // The map is read once, so the screen shows the cache as it was when the activity was
        // created.
        Map<String, String> custodianData = applicationClass.getCustodianDataFromCache();

        // The phone number is set only when it is non-null and non-empty; otherwise the layout's
        // own text stays.
        if (custodianData.get("PhoneNumber")!=null && custodianData.get("PhoneNumber").length()>0){
            phone_number.setText( applicationClass.getCustodianDataFromCache().get("PhoneNumber"));
        }

        email_display = findViewById(R.id.custodian_email_display);
        email = findViewById(R.id.custodian_email);

        // Email is set without a check; TextView shows a null value as empty text.
        email.setText(custodianData.get("Email"));

        phone_verified =findViewById(R.id.custodian_phone_verified);
        // This checkmark and the two below follow the cached PhoneVerified, PinSet and
        // FaceCaptured values, as the summary of CreatorOrGranter10 does.
        phone_verified.setChecked(Boolean.parseBoolean(custodianData.get("PhoneVerified")));
        // Each icon follows the state just set: checked when true, unchecked_small otherwise.
        phone_verified.setCheckMarkDrawable(phone_verified.isChecked() ? R.drawable.checked : R.drawable.unchecked_small);

        pin_present = findViewById(R.id.pin_number_present);
        pin_present.setChecked(Boolean.parseBoolean(custodianData.get("PinSet")));
        pin_present.setCheckMarkDrawable(pin_present.isChecked() ? R.drawable.checked : R.drawable.unchecked_small);


        face_present = findViewById(R.id.face_present);
        face_present.setChecked(Boolean.parseBoolean(custodianData.get("FaceCaptured")));
        face_present.setCheckMarkDrawable(face_present.isChecked() ? R.drawable.checked : R.drawable.unchecked_small);

        headerpcam = findViewById(R.id.headerpcam);
        headerpcam.setText(getString(R.string.custodian_data));

        updateButton = findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustodianData.this, CreatorOrGranter10.class);
                startActivity(intent);
            }
        });

        skipButton = findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustodianData.this, Home_fltr.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The buttons use the anonymous listeners set in onCreate; this method sends the same two IDs
     * to the same two screens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) { // get the id of the button pressed
            case R.id.skipButton:{
                Intent intent = new Intent(this, Home_fltr.class);
                startActivity(intent);
                break;
            }
            case R.id.updateButton:{
                Intent intent = new Intent(this, CreatorOrGranter10.class);
                startActivity(intent);
                break;
            }
        }
    }
}
