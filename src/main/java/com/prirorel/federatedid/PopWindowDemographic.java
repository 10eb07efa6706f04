/*
 * Shows a popup dialog for entering, editing or viewing one demographic record, sized to 80% of
 * the screen width and 70% of its height. onCreate binds the views through init, then reads the
 * "action_name" and "data" extras. The record whose ID is in "data" is fetched from the
 * FedLibController singleton and copied into the fields by SetDataItemToUI. An action of "View"
 * hides the save button and, when a record was found, disables the inputs. Clicking save runs
 * SaveDataFromUI, which pushes the field values to the controller and then adds a new record or
 * updates the loaded one, and either button ends the dialog with RESULT_OK.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.hbb20.CountryCodePicker;
import com.prirorel.fedlib.DataItem;
import com.prirorel.fedlib.DemographicDataRecord;
import com.prirorel.fedlib.FedLibController;

import java.util.ArrayList;
import java.util.List;

public class PopWindowDemographic extends Activity implements View.OnClickListener {
    TextView mHeader;
    ImageButton DiscardBtn;
    ImageButton SaveNContinue;

    EditText credentialSubjectName;
    EditText credentialSubjectId;
    EditText credentialSubjectGender;
    EditText credentialSubjectAge;
    EditText credentialSubjectNationality;
    EditText credentialSubjectStreetAddress1;
    EditText credentialSubjectStreetAddress2;
    EditText credentialSubjectDistrict;
    EditText credentialSubjectCity;
    EditText credentialSubjectAddressRegion;
    EditText credentialSubjectAddressCountry;
    EditText credentialSubjectPostalCode;
    CountryCodePicker ccp_text;
    EditText credentialSubjectPhone;

    AutoCompleteTextView raceDropdown;
    List<VaccinModel> raceModelList;
    private TextView saveBtnTxt;

    /**
     * Record loaded from the "data" extra; null means a save adds a new record instead of updating
     * one.
     */
    DataItem mDataItem = null;
    /**
     * ID of the loaded record, used as the key when updating; SaveDataFromUI has a local of the
     * same name holding the ID field's text, so it reaches this one through this.mId.
     */
    String mId = null;
    /**
     * True when "action_name" is "View" in any letter case; it hides saving and locks the fields.
     */
    Boolean mViewmode = false;

    /**
     * Areas around the close and save buttons; onCreate forwards their clicks to the buttons.
     */
    ConstraintLayout constraintLayoytClose;
    ConstraintLayout constraintLayoytSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.popupwindow_demographic);
        this.mHeader = (TextView) findViewById(R.id.headerpcam);
        this.saveBtnTxt = (TextView) findViewById(R.id.textView12);

        this.mHeader.setText(R.string.demographic_txt);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // For example, a 1080 by 1920 pixel display gives an 864 by 1344 dialog; the casts drop
        // any fraction.
        getWindow().setLayout((int) (width * .8), (int) (height * .7));
        this.DiscardBtn = (ImageButton) findViewById(R.id.DiscardBtn);
        this.DiscardBtn.setOnClickListener(this);
        this.SaveNContinue = findViewById(R.id.saveBtn);
        this.SaveNContinue.setOnClickListener(this);
        // Must run before SetDataItemToUI, which writes into the views bound here.
        init();

        constraintLayoytClose = findViewById(R.id.constraintLayoytClose);
        constraintLayoytSave = findViewById(R.id.constraintLayoytSave);

        // Forwards to the discard button's listener, so tapping the area ends the dialog the same
        // way.
        constraintLayoytClose.setOnClickListener(view -> {
            DiscardBtn.callOnClick();
        });

        constraintLayoytSave.setOnClickListener(view -> {
            // callOnClick runs the listener directly whatever the button's state, so the isEnabled
            // check is what keeps this area from saving in View mode, where the button is
            // disabled.
            if (SaveNContinue.isEnabled()) SaveNContinue.callOnClick();
        });


        Bundle bundle = getIntent().getExtras();
        // Without extras the form stays empty and a save adds a new record.
        if (bundle != null) {
            String action_name = bundle.getString("action_name");
            mViewmode = action_name.equalsIgnoreCase("View");
            if (mViewmode == true) {
                this.mHeader.setText(R.string.view_test_result);
                this.SaveNContinue.setEnabled(false);
                this.SaveNContinue.setVisibility(View.INVISIBLE);
                this.saveBtnTxt.setVisibility(View.INVISIBLE);
            }

            // If the ID is missing or the controller finds no record, mDataItem stays null, the
            // fields stay empty and a save adds a record.
            this.mId = bundle.getString("data");
            if (mId != null) {
                this.mDataItem = FedLibController.getInstance().fetchDemographicDataRecordByID(mId);
            }
            SetDataItemToUI();
        }
    }

    private void SetDataItemToUI() {
        if (this.mDataItem != null) {
            // The cast relies on fetchDemographicDataRecordByID returning a DemographicDataRecord.
            DemographicDataRecord dItem = (DemographicDataRecord) mDataItem;
            credentialSubjectName.setText(dItem.getName());
            credentialSubjectId.setText(dItem.getId());
            credentialSubjectGender.setText(dItem.getGender());
            credentialSubjectAge.setText(dItem.getAge());
            credentialSubjectNationality.setText(dItem.getNationality());
            credentialSubjectStreetAddress1.setText(dItem.getStreetAddress1());
            credentialSubjectStreetAddress2.setText(dItem.getStreetAddress2());
            credentialSubjectDistrict.setText(dItem.getDistrict());
            credentialSubjectCity.setText(dItem.getCity());
            credentialSubjectAddressRegion.setText(dItem.getAddressRegion());
            credentialSubjectAddressCountry.setText(dItem.getCountry());
            credentialSubjectPostalCode.setText(dItem.getPostalCode());
            raceDropdown.setText(dItem.getRace());

            // The stored dialing code is the digit string that save takes from the picker, for
            // example "27", which is parsed to 27 here. A null or empty code leaves the picker on
            // its default, and a non-numeric one is printed and skipped.
            if (dItem.getmCountryCode() != null && dItem.getmCountryCode().length() > 0) {
                try {
                    ccp_text.setCountryForPhoneCode(Integer.parseInt(dItem.getmCountryCode()));
                } catch (NumberFormatException n) {
                    System.out.println("Invalid country code error: " + n.toString());
                }
            }
            credentialSubjectPhone.setText(dItem.getmPhone());


            // Locking happens only after the fields are filled and only when a record was found,
            // so View mode with no record leaves the fields editable though saving is hidden.
            if (mViewmode) {
                this.credentialSubjectName.setEnabled(false);
                this.credentialSubjectId.setEnabled(false);
                this.credentialSubjectGender.setEnabled(false);
                this.credentialSubjectAge.setEnabled(false);
                this.credentialSubjectNationality.setEnabled(false);
                this.credentialSubjectStreetAddress1.setEnabled(false);
                this.credentialSubjectStreetAddress2.setEnabled(false);
                this.credentialSubjectDistrict.setEnabled(false);
                this.credentialSubjectCity.setEnabled(false);
                this.credentialSubjectAddressRegion.setEnabled(false);
                this.credentialSubjectAddressCountry.setEnabled(false);
                this.credentialSubjectPostalCode.setEnabled(false);
                this.raceDropdown.setEnabled(false);
                // The picker is locked only when the record has a dialing code.
                if (dItem.getmCountryCode() != null && dItem.getmCountryCode().length() > 0) {
                    this.ccp_text.setEnabled(false);
                }
                this.credentialSubjectPhone.setEnabled(false);
            }
        }
    }

    private void init() {
        credentialSubjectName = findViewById(R.id.credentialSubjectName);
        credentialSubjectId = findViewById(R.id.credentialSubjectId);
        credentialSubjectGender = findViewById(R.id.credentialSubjectGender);
        credentialSubjectAge = findViewById(R.id.credentialSubjectAge);
        credentialSubjectNationality = findViewById(R.id.credentialSubjectNationality);
        credentialSubjectStreetAddress1 = findViewById(R.id.credentialSubjectStreetAddress1);
        credentialSubjectStreetAddress2 = findViewById(R.id.credentialSubjectStreetAddress2);
        credentialSubjectDistrict = findViewById(R.id.credentialSubjectDistrict);
        credentialSubjectCity = findViewById(R.id.credentialSubjectCity);
        credentialSubjectAddressRegion = findViewById(R.id.credentialSubjectAddressRegion);
        credentialSubjectAddressCountry = findViewById(R.id.credentialSubjectAddressCountry);
        credentialSubjectPostalCode = findViewById(R.id.credentialSubjectPostalCode);
        ccp_text = findViewById(R.id.ccp_text);
        credentialSubjectPhone = findViewById(R.id.credentialSubjectPhone);

        // Fixed race options in this order; the field is an autocomplete text box, so its text is
        // saved as typed, including text not in this list.
        raceModelList = new ArrayList<>();
        raceModelList.add(new VaccinModel("White"));
        raceModelList.add(new VaccinModel("Black"));
        raceModelList.add(new VaccinModel("Indian/Asian"));
        raceModelList.add(new VaccinModel("Coloured"));

        raceDropdown = findViewById(R.id.raceDropdown);
        AutoComplteVaccineAdapter adapter = new AutoComplteVaccineAdapter(this, raceModelList);
        raceDropdown.setAdapter(adapter);
    }

    private void SaveDataFromUI() {
        String mName, mId, mGender, mAge, mNationality, mRace, mStreetAddress1, mStreetAddress2, mDistrict,
                mCity, mAddressRegion, mCountry, mPostalCode, mPhone, mCountryCode;
        // Passed as the last argument to the update call and never changed here, so edits always
        // send false.
        boolean bDefaultEntry = false;

        mName = this.credentialSubjectName.getText().toString();
        mId = this.credentialSubjectId.getText().toString();
        mGender = this.credentialSubjectGender.getText().toString();
        mAge = this.credentialSubjectAge.getText().toString();
        mNationality = this.credentialSubjectNationality.getText().toString();
        mRace = raceDropdown.getText().toString();
        mStreetAddress1 = this.credentialSubjectStreetAddress1.getText().toString();
        mStreetAddress2 = this.credentialSubjectStreetAddress2.getText().toString();
        mDistrict = this.credentialSubjectDistrict.getText().toString();
        mCity = this.credentialSubjectCity.getText().toString();
        mAddressRegion = this.credentialSubjectAddressRegion.getText().toString();
        mCountry = this.credentialSubjectAddressCountry.getText().toString();
        mPostalCode = this.credentialSubjectPostalCode.getText().toString();
        // The picker's dialing code as digits, the form that SetDataItemToUI parses back into the
        // picker.
        mCountryCode = this.ccp_text.getSelectedCountryCode();
        mPhone = this.credentialSubjectPhone.getText().toString();

        // Thirteen text values go to the controller's setters; the dialing code and phone number
        // are passed only to the add or update call below.
        FedLibController.getInstance().setmName(mName);
        FedLibController.getInstance().setmId(mId);
        FedLibController.getInstance().setmGender(mGender);
        FedLibController.getInstance().setmAge(mAge);
        FedLibController.getInstance().setmNationality(mNationality);
        FedLibController.getInstance().setmRace(mRace);
        FedLibController.getInstance().setmStreetAddress1(mStreetAddress1);
        FedLibController.getInstance().setmStreetAddress2(mStreetAddress2);
        FedLibController.getInstance().setmDistrict(mDistrict);
        FedLibController.getInstance().setmCity(mCity);
        FedLibController.getInstance().setmAddressRegion(mAddressRegion);
        FedLibController.getInstance().setmCountry(mCountry);
        FedLibController.getInstance().setmPostalCode(mPostalCode);

        // No loaded record means a new one is added; otherwise the record keyed by this.mId is
        // updated.
        if (this.mDataItem == null) {
            FedLibController.getInstance().addDemographicDataRecord(mName, mId, mGender, mAge, mNationality, mRace,
                    mStreetAddress1, mStreetAddress2, mDistrict, mCity, mAddressRegion, mCountry, mPostalCode, mCountryCode, mPhone);
        } else {
            // The argument order differs from the add call: the stored record ID and the ID
            // field's text come first, then the name.
            FedLibController.getInstance().updateDemographicDataRecord(this.mId, mId, mName, mGender, mAge, mNationality, mRace,
                    mStreetAddress1, mStreetAddress2, mDistrict, mCity, mAddressRegion, mCountry, mPostalCode, mCountryCode, mPhone, bDefaultEntry);
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons reach this point, but only save stores data, so the caller gets RESULT_OK
        // and an empty "result" extra whether the user saved or discarded.
        final Intent data = new Intent();

        if (v.getId() == R.id.saveBtn) {
            SaveDataFromUI();
        }

        data.putExtra("result", "");
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
