/*
 * Runs a three-page form that collects person, evidence and facility fields, and either requests a
 * certificate or saves facility defaults. onCreate reads the "origin" extra. With "cert" the form
 * starts on page 1 with Next and Back; any other value opens only page 3 with Save and sets
 * fromPrefs. The page field and visiblePage decide which group of label and input views is shown,
 * and showing a page reloads its data. On the final Next in cert mode, getCertificateTamplate
 * gathers every field into CertificateData, Jackson turns it into JSON, and a worker thread passes
 * it to FedLibController and opens VaccineCertificate. Save writes the facility, the settings and
 * two context entries to the application cache, then closes.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hbb20.CountryCodePicker;
import com.prirorel.fedlib.AddressData;
import com.prirorel.fedlib.CertificateContext;
import com.prirorel.fedlib.CertificateData;
import com.prirorel.fedlib.CertificateEvidence;
import com.prirorel.fedlib.CredentialSubject;
import com.prirorel.fedlib.DemographicDataRecord;
import com.prirorel.fedlib.Facility;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.Verifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is the click listener for all four buttons, so one onClick switch handles every
 * navigation and submit action. All three pages live in one layout, and the form switches pages by
 * toggling visibility. Text typed on a hidden page stays in its view.
 */
public class CertificateTamplateUi extends Activity implements View.OnClickListener {

    /**
     * The page 1 inputs for the credential subject. getCertificateTamplate reads them even while
     * page 1 is hidden.
     */
    EditText credentialSubjectType, credentialSubjectName, credentialSubjectGender, credentialSubjectAge, credentialSubjectNationality, credentialSubjectStreetAddress1,credentialSubjectStreetAddress2, credentialSubjectDistrict, credentialSubjectCity, credentialSubjectAddressRegion, credentialSubjectAddressCountry, credentialSubjectPostalCode, credentialSubjectPhone;
    /**
     * The page 2 evidence inputs. Several are prefilled in init from intent extras and
     * FedLibController, and the two effective-date fields open date pickers.
     */
    EditText evidenceFeedBackUrl,evidenceinfoUrl,evidenceCertificateId,evidenceType,evidenceBatch,evidenceVaccine, evidenceManufacturer,evidenceEffectiveStart,evidenceEffectiveUntil,evidenceDose,evidenceTotalDose,evidenceVerifierName;
    /**
     * The page 3 facility inputs. The facility cache fills them, and both the certificate path and
     * the save path read them.
     */
    EditText facilityName,facilityStreetAddress,facilityStreetAddress2, facilityDistrict, facilityCity, facilityAddressRegion, facilityAddressCountry, facilityPostalCode;
    /**
     * Page 3 extras. issuer and the two context fields round-trip through the application cache,
     * and vaccinatedByPerson ends up in the Facility record.
     */
    EditText issuer,vaccinatedByPerson,context1,context2;
    /**
     * Labels for the page 1 inputs, shown and hidden together with them in visiblePage.
     * credentialSubjectCppTxt labels the country code picker.
     */
    TextView credentialSubjectTypeTxt, credentialSubjectNameTxt, credentialSubjectGenderTxt, credentialSubjectAgeTxt, credentialSubjectNationalityTxt,credentialSubjectStreetAddress1Txt,credentialSubjectStreetAddress2Txt, credentialSubjectDistrictTxt, credentialSubjectCityTxt, credentialSubjectAddressRegionTxt, credentialSubjectAddressCountryTxt, credentialSubjectPostalCodeTxt, credentialSubjectCppTxt, credentialSubjectPhoneTxt;
    TextView evidenceFeedBackUrlTxt,evidenceinfoUrlTxt,evidenceCertificateIdTxt,evidenceTypeTxt,evidenceBatchTxt,evidenceVaccineTxt, evidenceManufacturerTxt,evidenceEffectiveStartTxt,evidenceEffectiveUntilTxt,evidenceDoseTxt,evidenceTotalDoseTxt,evidenceVerifierNameTxt;
    TextView facilityNameTxt,facilityStreetAddressTxt,facilityStreetAddress2Txt,facilityDistrictTxt, facilityCityTxt, facilityAddressRegionTxt, facilityAddressCountryTxt, facilityPostalCodeTxt;
    /**
     * Labels for the page 3 extras. nonTransferAbleTxt labels the spinner rather than an EditText.
     */
    TextView nonTransferAbleTxt,issuerTxt,vaccinatedByPersonTxt,context1Txt,context2Txt;

    /**
     * Country code picker beside the phone field. It is set from the person record's country code
     * when that code parses as an integer.
     */
    CountryCodePicker ccp_text;
    /**
     * Progress indicator toggled through showProgressBar while the certificate request runs.
     */
    private ProgressBar mCyclicProgressBar;
    Button preferenceSettingButton;
    Button btnNxt;
    Button btnBck;
    Button btnSve;
    Button backBtn;
    /**
     * Current page, 1 to 3. The click handlers clamp it into that range before it indexes header
     * or drives visiblePage.
     */
    private int page = 1;
    /**
     * Page chosen by onCreate's mode decision. Only that first visiblePage call uses it.
     */
    private int startingPage = 1;
    /**
     * True when the activity was opened without origin "cert". In this mode back closes the
     * activity at once, and Next on page 3 saves to the cache instead of requesting a certificate.
     */
    private boolean fromPrefs = false;
    TextView headerpcam;
    /**
     * Certificate object shared by the spinner listener and getCertificateTamplate. The listener
     * stores the non-transferable flag here, and the builder fills in the rest and returns this
     * same instance.
     */
    CertificateData cData = new CertificateData();
    /**
     * Maps page number to title. Only keys 1 to 3 are filled, so a page outside that range would
     * give a null title.
     */
    Map<Integer, String> header = new HashMap<>();
    private Spinner nonTransferAble;

    /**
     * Container around the non-transferable spinner. It is hidden on pages 1 and 2 and shown on
     * page 3.
     */
    private ConstraintLayout nonTransferAbleLayout;

    /**
     * Sets up the layout, picks the mode from the "origin" extra, and shows the starting page.
     * init must run before visiblePage because visiblePage and the loaders it calls use every view
     * field that init assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_tamplate_ui);

        headerpcam = findViewById(R.id.headerpcam);
        mCyclicProgressBar = findViewById(R.id.progressBar_cyclic);
        preferenceSettingButton = findViewById(R.id.preferenceSettingButton);

        // The preference settings button is hidden on this screen in both modes.
        preferenceSettingButton.setVisibility(View.INVISIBLE);

        // Null or any value other than "cert" (compared ignoring case) selects settings mode
        // below.
        String origin = getIntent().getStringExtra("origin");

        header.put(1, getString(R.string.patient_info));
        header.put(2, getString(R.string.evidence_info));
        header.put(3, getString(R.string.facility_info));

        // Title for page 1. It is set again after the mode is known, because settings mode moves
        // page to 3.
        headerpcam.setText(header.get(page));


        btnNxt = findViewById(R.id.btnNxt);
        btnNxt.setOnClickListener(this);

        btnBck = findViewById(R.id.btnBck);
        btnBck.setOnClickListener(this);

        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        btnSve = findViewById(R.id.btnSve);
        btnSve.setOnClickListener(this);

        // Binds all the view fields and prefills defaults. It has to come after setContentView, or
        // findViewById returns nothing to bind.
        init();

        // Certificate mode walks pages 1 to 3 with Next and Back. Save stays hidden because Next
        // on page 3 starts generation.
        if(origin != null && origin.equalsIgnoreCase("cert")) {

            startingPage = 1;
            fromPrefs = false;
            page = 1;
            btnNxt.setVisibility(View.VISIBLE);
            btnBck.setVisibility(View.VISIBLE);
            btnSve.setVisibility(View.INVISIBLE);
        } else {
            fromPrefs = true;
            page = 3;
            startingPage = 3;
            btnNxt.setVisibility(View.INVISIBLE);
            btnBck.setVisibility(View.INVISIBLE);
            btnSve.setVisibility(View.VISIBLE);
        }

        // Showing the start page also loads its data: the person record for page 1, the facility
        // cache for page 3.
        visiblePage(startingPage, fromPrefs);

        // Refreshes the title now that page may have changed to 3.
        headerpcam.setText(header.get(page));
    }

    /**
     * Passes the result straight to the superclass; this class adds no handling of its own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the visibility change to the UI thread, so the worker thread in onClick can call it
     * directly. false sets INVISIBLE, which keeps the bar's layout space instead of collapsing it.
     */
    public void showProgressBar(boolean flag) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.i("Value of display flag: ", Boolean.toString(flag));
                mCyclicProgressBar.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * Binds every label and input, prefills defaults from the intent extras and FedLibController,
     * and wires the two date fields to pickers backed by calendars that persist across picks.
     */
    private void init() {

        // The extras bundle may be null. manufacture and doseName then stay as empty strings, so
        // the later setText calls never receive null.
        Bundle data = getIntent().getExtras();

        String manufacture = "";
        String doseName = "";

        if (data != null) {
            // A missing key leaves the default empty string rather than passing null to setText.
            if(data.getString("manufacture") != null)
                manufacture = data.getString("manufacture");

            if(data.getString("doseName") != null)
                doseName = data.getString("doseName");

        }

        credentialSubjectTypeTxt = findViewById(R.id.credentialSubjectTypeTxt);
        credentialSubjectNameTxt = findViewById(R.id.credentialSubjectNameTxt);
        credentialSubjectGenderTxt = findViewById(R.id.credentialSubjectGenderTxt);
        credentialSubjectAgeTxt = findViewById(R.id.credentialSubjectAgeTxt);
        credentialSubjectNationalityTxt = findViewById(R.id.credentialSubjectNationalityTxt);
        credentialSubjectStreetAddress1Txt = findViewById(R.id.credentialSubjectStreetAddress1Txt);
        credentialSubjectStreetAddress2Txt = findViewById(R.id.credentialSubjectStreetAddress2Txt);
        credentialSubjectDistrictTxt = findViewById(R.id.credentialSubjectDistrictTxt);
        credentialSubjectCityTxt = findViewById(R.id.credentialSubjectCityTxt);
        credentialSubjectAddressRegionTxt = findViewById(R.id.credentialSubjectAddressRegionTxt);
        credentialSubjectAddressCountryTxt = findViewById(R.id.credentialSubjectAddressCountryTxt);
        credentialSubjectPostalCodeTxt = findViewById(R.id.credentialSubjectPostalCodeTxt);
        credentialSubjectCppTxt = findViewById(R.id.credentialSubjectCppTxt);
        credentialSubjectPhoneTxt = findViewById(R.id.credentialSubjectPhoneTxt);

        evidenceFeedBackUrlTxt = findViewById(R.id.evidenceFeedBackUrlTxt);
        evidenceinfoUrlTxt = findViewById(R.id.evidenceinfoUrlTxt);
        evidenceCertificateIdTxt = findViewById(R.id.evidenceCertificateIdTxt);
        evidenceTypeTxt = findViewById(R.id.evidenceTypeTxt);
        evidenceBatchTxt = findViewById(R.id.evidenceBatchTxt);
        evidenceVaccineTxt = findViewById(R.id.evidenceVaccineTxt);
        evidenceManufacturerTxt = findViewById(R.id.evidenceManufacturerTxt);
        evidenceEffectiveStartTxt = findViewById(R.id.evidenceEffectiveStartTxt);
        evidenceEffectiveUntilTxt = findViewById(R.id.evidenceEffectiveUntilTxt);
        evidenceDoseTxt = findViewById(R.id.evidenceDoseTxt);
        evidenceTotalDoseTxt = findViewById(R.id.evidenceTotalDoseTxt);
        evidenceVerifierNameTxt = findViewById(R.id.evidenceVerifierNameTxt);

        facilityNameTxt = findViewById(R.id.facilityNameTxt);
        facilityStreetAddressTxt = findViewById(R.id.facilityStreetAddressTxt);
        facilityStreetAddress2Txt = findViewById(R.id.facilityStreetAddress2Txt);
        facilityDistrictTxt = findViewById(R.id.facilityDistrictTxt);
        facilityCityTxt = findViewById(R.id.facilityCityTxt);
        facilityAddressRegionTxt = findViewById(R.id.facilityAddressRegionTxt);
        facilityAddressCountryTxt = findViewById(R.id.facilityAddressCountryTxt);
        facilityPostalCodeTxt = findViewById(R.id.facilityPostalCodeTxt);

        nonTransferAbleTxt = findViewById(R.id.nonTransferAbleTxt);
        issuerTxt = findViewById(R.id.issuerTxt);
        context1Txt = findViewById(R.id.context1Txt);
        context2Txt = findViewById(R.id.context2Txt);
        vaccinatedByPersonTxt = findViewById(R.id.vaccinatedByPersonTxt);

        credentialSubjectType = findViewById(R.id.credentialSubjectType);
        // The subject type defaults to "Person" and is still editable.
        credentialSubjectType.setText("Person");
        credentialSubjectName = findViewById(R.id.credentialSubjectName);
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

        evidenceFeedBackUrl = findViewById(R.id.evidenceFeedBackUrl);
        evidenceinfoUrl = findViewById(R.id.evidenceinfoUrl);
        evidenceCertificateId = findViewById(R.id.evidenceCertificateId);
        // Each time the activity is created, the certificate id is prefilled with a short id from
        // FedLibController.
        evidenceCertificateId.setText(FedLibController.getInstance().getShortID());
        evidenceType = findViewById(R.id.evidenceType);
        evidenceBatch = findViewById(R.id.evidenceBatch);
        evidenceVaccine = findViewById(R.id.evidenceVaccine);
        // These two fields come from the "doseName" and "manufacture" extras and are empty when
        // those extras are absent.
        evidenceVaccine.setText(doseName);
        evidenceManufacturer = findViewById(R.id.evidenceManufacturer);
        evidenceManufacturer.setText(manufacture);
        evidenceEffectiveStart = findViewById(R.id.evidenceEffectiveStart);
        evidenceEffectiveUntil = findViewById(R.id.evidenceEffectiveUntil);
        evidenceDose = findViewById(R.id.evidenceDose);
        evidenceTotalDose = findViewById(R.id.evidenceTotalDose);
        // Total dose defaults to "2", stored as text. Nothing here checks it against the dose
        // field.
        evidenceTotalDose.setText("2");
        evidenceVerifierName = findViewById(R.id.evidenceVerifierName);
        // The verifier name defaults to the email FedLibController reports.
        evidenceVerifierName.setText(FedLibController.getInstance().getEmail());

        facilityName = findViewById(R.id.facilityName);
        facilityStreetAddress = findViewById(R.id.facilityStreetAddress);
        facilityStreetAddress2 = findViewById(R.id.facilityStreetAddress2);
        facilityDistrict = findViewById(R.id.facilityDistrict);
        facilityCity = findViewById(R.id.facilityCity);
        facilityAddressRegion = findViewById(R.id.facilityAddressRegion);
        facilityAddressCountry = findViewById(R.id.facilityAddressCountry);
        facilityPostalCode = findViewById(R.id.facilityPostalCode);

        nonTransferAble = findViewById(R.id.nonTransferAble);
        nonTransferAbleLayout = findViewById(R.id.nonTransferAbleLayout);
        issuer = findViewById(R.id.issuer);
        context1 = findViewById(R.id.context1);
        context2 = findViewById(R.id.context2);
        vaccinatedByPerson = findViewById(R.id.vaccinatedByPerson);

        // The two calendars are captured by the listeners and click handlers below. They keep the
        // last picked date, so each picker reopens on the previous choice.
        final Calendar startCalendar = Calendar.getInstance();
        final Calendar untilCalendar = Calendar.getInstance();

        // Shows today as the start date. A year argument of 0 leaves the calendar unchanged.
        updateLabel(startCalendar, evidenceEffectiveStart, 0);
        // Until defaults to one year later. This call shifts untilCalendar itself, so the picker
        // also opens a year ahead. Calendar.add clamps the day, so a leap-day start yields the
        // 28th of February.
        updateLabel(untilCalendar, evidenceEffectiveUntil, 1);

        // Stores the picked start date in startCalendar and rewrites the field with 0 years added.
        final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's month is zero-based like Calendar.MONTH, so it passes straight
                // through without adjustment.
                startCalendar.set(Calendar.YEAR, year);
                startCalendar.set(Calendar.MONTH, monthOfYear);
                startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel(startCalendar, evidenceEffectiveStart, 0);
            }
        };

        // Stores the picked until date and redisplays it.
        final DatePickerDialog.OnDateSetListener untilDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                untilCalendar.set(Calendar.YEAR, year);
                untilCalendar.set(Calendar.MONTH, monthOfYear);
                untilCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Passes 0 so a date the user picks is shown as chosen, not pushed a further year
                // ahead as in the initial default.
                updateLabel(untilCalendar, evidenceEffectiveUntil, 0);
            }
        };

       evidenceEffectiveStart.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // The dialog opens on whatever date the calendar currently holds.
               new DatePickerDialog(CertificateTamplateUi.this, startDateListener, startCalendar
                       .get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                       startCalendar.get(Calendar.DAY_OF_MONTH)).show();
           }
       });

        evidenceEffectiveUntil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens on untilCalendar, which init already moved a year ahead, until the user
                // picks a date.
                new DatePickerDialog(CertificateTamplateUi.this, untilDateListener, untilCalendar
                        .get(Calendar.YEAR), untilCalendar.get(Calendar.MONTH),
                        untilCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

    }

    /**
     * Writes the calendar's date into the field as MM/dd/yy. When year is positive, it first adds
     * that many years to the caller's calendar, so the change persists in that object. For
     * example, 03/15/24 with year 1 becomes 03/15/25; year 0 or a negative value adds nothing.
     */
    private void updateLabel(Calendar calendar, EditText editText, int year) {
        String myFormat = "MM/dd/yy";
        // Locale.US keeps the two-digit month/day/year output independent of the device language.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        if(year > 0) {
            calendar.add(Calendar.YEAR, year);
        }
        editText.setText(sdf.format(calendar.getTime()));
    }


    /**
     * Fills page 1 from the first DemographicDataRecord that FedLibController returns for the
     * "DR_" record type. It returns false for a null or empty list, for a null first entry, or for
     * a country code that will not parse. In the last case, every text field has already been
     * filled when it returns.
     */
    private boolean loadPersonDataFromRecord() {
        String recType = "DR_";
        DemographicDataRecord demoDataRecord;
        List<DemographicDataRecord> demoDataRecordList = null;

        // The list comes from FedLibController. Only element 0 is used, and any further entries
        // are ignored.
        demoDataRecordList = FedLibController.getInstance().getSpecificDataRecordList(recType);

        if (demoDataRecordList == null || demoDataRecordList.size() == 0) {
            return false;
        }

        demoDataRecord = demoDataRecordList.get(0);

        if (demoDataRecord == null) {
            return  false;
        }

        // Registers the record's id as the vaccine verifier ID with FedLibController before any
        // field is filled, so this happens whenever the first record exists.
        FedLibController.getInstance().setVaccineVerifierID((demoDataRecordList.get(0).getId()));
        credentialSubjectName.setText(demoDataRecord.getName());
        credentialSubjectGender.setText(demoDataRecord.getGender());
        credentialSubjectAge.setText(demoDataRecord.getAge());
        credentialSubjectNationality.setText(demoDataRecord.getNationality());
        credentialSubjectStreetAddress1.setText(demoDataRecord.getStreetAddress1());
        credentialSubjectStreetAddress2.setText(demoDataRecord.getStreetAddress2());
        credentialSubjectDistrict.setText(demoDataRecord.getDistrict());
        credentialSubjectCity.setText(demoDataRecord.getCity());
        credentialSubjectAddressRegion.setText(demoDataRecord.getAddressRegion());
        credentialSubjectAddressCountry.setText(demoDataRecord.getCountry());
        credentialSubjectPostalCode.setText(demoDataRecord.getPostalCode());
        credentialSubjectPhone.setText(demoDataRecord.getmPhone());

        // An absent or empty country code leaves the picker as it is. Otherwise the code is parsed
        // as an integer dial code; for example "44" selects the country for 44, while "4a" throws
        // and the method returns false.
        if (demoDataRecord.getmCountryCode() != null && demoDataRecord.getmCountryCode().length() > 0) {
            try {
                ccp_text.setCountryForPhoneCode(Integer.parseInt(demoDataRecord.getmCountryCode()));
            } catch (NumberFormatException e) {
                System.out.println("Invalid country code error: " + e.toString());
                return false;
            }
        }

        return true;
    }

    /**
     * Fills page 3 from the application cache: facility, the two context schemas, the
     * non-transferable flag and the issuer. It returns false when no facility is cached, and in
     * that case none of the page 3 fields are touched.
     */
    private boolean loadDataFromCache() {
        ApplicationClass mApp = (ApplicationClass) getApplicationContext();
        Facility facilityData = mApp.getFacilityDataFromCache();
        // When the cached context list is empty, the two default schemas are appended to the
        // returned list so that indices 0 and 1 exist for the reads below.
        List<CertificateContext> context = mApp.getCertificateContextFromCache();
        if (context.size() == 0) {
            String context1Str = "https://www.w3.org/2018/credentials/v1";
            String context2Str = "https://cowin.gov.in/credentials/vaccination/v1";
            context.add(new CertificateContext(context1Str));
            context.add(new CertificateContext(context2Str));
        }
        // Without a cached facility, the context, issuer and spinner fields also keep their
        // current contents.
        if(facilityData == null) {
            return false;
        }

        facilityName.setText(facilityData.getName());
        facilityStreetAddress.setText(facilityData.getAddress().getStreetAddress());
        facilityStreetAddress2.setText(facilityData.getAddress().getStreetAddress2());
        facilityDistrict.setText(facilityData.getAddress().getDistrict());
        facilityCity.setText(facilityData.getAddress().getCity());
        facilityAddressRegion.setText(facilityData.getAddress().getAddressRegion());
        facilityAddressCountry.setText(facilityData.getAddress().getAddressCountry());
        facilityPostalCode.setText(facilityData.getAddress().getPostalCode());
        vaccinatedByPerson.setText(facilityData.getVaccinatedBy());
        // The first context goes to context1 and the second to context2, the same order the save
        // paths write them in.
        CertificateContext vaxContext = context.get(0);
        context1.setText(vaxContext.getSchema());
        vaxContext = context.get(1);
        context2.setText(vaxContext.getSchema());

        // Reads the settings under the same keys that Save and the settings-mode Next store them
        // with.
        String nonTransferAbleCert = mApp.getCertificateSettingFromCache("non_transferable");
        String issuerCert = mApp.getCertificateSettingFromCache("issuer");

        // Index 0 is "true" and index 1 is "false", per setupSpinner's options, so any stored
        // value other than "true" (ignoring case) selects false.
        if (nonTransferAbleCert.equalsIgnoreCase("true")) {
            nonTransferAble.setSelection(0);
        } else {
            nonTransferAble.setSelection(1);
        }
        issuer.setText(issuerCert);

        return true;
    }

    /**
     * Shows the label/input pairs for one page and sets the other two groups INVISIBLE. Page 1 and
     * page 3 also reload their data each time they are shown. A page number other than 1 to 3
     * changes nothing.
     */
    public void visiblePage(int page, boolean generateCert) {
        if(page == 1) {

            credentialSubjectTypeTxt.setVisibility(View.VISIBLE);
            credentialSubjectNameTxt.setVisibility(View.VISIBLE);
            credentialSubjectGenderTxt.setVisibility(View.VISIBLE);
            credentialSubjectAgeTxt.setVisibility(View.VISIBLE);
            credentialSubjectNationalityTxt.setVisibility(View.VISIBLE);
            credentialSubjectStreetAddress1Txt.setVisibility(View.VISIBLE);
            credentialSubjectStreetAddress2Txt.setVisibility(View.VISIBLE);
            credentialSubjectDistrictTxt.setVisibility(View.VISIBLE);
            credentialSubjectCityTxt.setVisibility(View.VISIBLE);
            credentialSubjectAddressRegionTxt.setVisibility(View.VISIBLE);
            credentialSubjectAddressCountryTxt.setVisibility(View.VISIBLE);
            credentialSubjectPostalCodeTxt.setVisibility(View.VISIBLE);
            credentialSubjectCppTxt.setVisibility(View.VISIBLE);
            credentialSubjectPhoneTxt.setVisibility(View.VISIBLE);

            credentialSubjectType.setVisibility(View.VISIBLE);
            credentialSubjectName.setVisibility(View.VISIBLE);
            credentialSubjectGender.setVisibility(View.VISIBLE);
            credentialSubjectAge.setVisibility(View.VISIBLE);
            credentialSubjectNationality.setVisibility(View.VISIBLE);
            credentialSubjectStreetAddress1.setVisibility(View.VISIBLE);
            credentialSubjectStreetAddress2.setVisibility(View.VISIBLE);
            credentialSubjectDistrict.setVisibility(View.VISIBLE);
            credentialSubjectCity.setVisibility(View.VISIBLE);
            credentialSubjectAddressRegion.setVisibility(View.VISIBLE);
            credentialSubjectAddressCountry.setVisibility(View.VISIBLE);
            credentialSubjectPostalCode.setVisibility(View.VISIBLE);
            ccp_text.setVisibility(View.VISIBLE);
            credentialSubjectPhone.setVisibility(View.VISIBLE);

            // Because this runs on every visit to page 1, coming back with Back refills the fields
            // from the record and replaces any text typed earlier.
            boolean loadData = loadPersonDataFromRecord();
            if (!loadData) {
                System.out.println("Could not load person data or no person data found");
            }

            // Page 1 hides the evidence, facility and settings views. INVISIBLE keeps their space
            // in the layout and their text in the views.
            evidenceFeedBackUrlTxt.setVisibility(View.INVISIBLE);
            evidenceinfoUrlTxt.setVisibility(View.INVISIBLE);
            evidenceCertificateIdTxt.setVisibility(View.INVISIBLE);
            evidenceTypeTxt.setVisibility(View.INVISIBLE);
            evidenceBatchTxt.setVisibility(View.INVISIBLE);
            evidenceVaccineTxt.setVisibility(View.INVISIBLE);
            evidenceManufacturerTxt.setVisibility(View.INVISIBLE);
            evidenceEffectiveStartTxt.setVisibility(View.INVISIBLE);
            evidenceEffectiveUntilTxt.setVisibility(View.INVISIBLE);
            evidenceDoseTxt.setVisibility(View.INVISIBLE);
            evidenceTotalDoseTxt.setVisibility(View.INVISIBLE);
            evidenceVerifierNameTxt.setVisibility(View.INVISIBLE);

            evidenceFeedBackUrl.setVisibility(View.INVISIBLE);
            evidenceinfoUrl.setVisibility(View.INVISIBLE);
            evidenceCertificateId.setVisibility(View.INVISIBLE);
            evidenceType.setVisibility(View.INVISIBLE);
            evidenceBatch.setVisibility(View.INVISIBLE);
            evidenceVaccine.setVisibility(View.INVISIBLE);
            evidenceManufacturer.setVisibility(View.INVISIBLE);
            evidenceEffectiveStart.setVisibility(View.INVISIBLE);
            evidenceEffectiveUntil.setVisibility(View.INVISIBLE);
            evidenceDose.setVisibility(View.INVISIBLE);
            evidenceTotalDose.setVisibility(View.INVISIBLE);
            evidenceVerifierName.setVisibility(View.INVISIBLE);

            facilityNameTxt.setVisibility(View.INVISIBLE);
            facilityStreetAddressTxt.setVisibility(View.INVISIBLE);
            facilityStreetAddress2Txt.setVisibility(View.INVISIBLE);
            facilityDistrictTxt.setVisibility(View.INVISIBLE);
            facilityCityTxt.setVisibility(View.INVISIBLE);
            facilityAddressRegionTxt.setVisibility(View.INVISIBLE);
            facilityAddressCountryTxt.setVisibility(View.INVISIBLE);
            facilityPostalCodeTxt.setVisibility(View.INVISIBLE);

            facilityName.setVisibility(View.INVISIBLE);
            facilityStreetAddress.setVisibility(View.INVISIBLE);
            facilityStreetAddress2.setVisibility(View.INVISIBLE);
            facilityDistrict.setVisibility(View.INVISIBLE);
            facilityCity.setVisibility(View.INVISIBLE);
            facilityAddressRegion.setVisibility(View.INVISIBLE);
            facilityAddressCountry.setVisibility(View.INVISIBLE);
            facilityPostalCode.setVisibility(View.INVISIBLE);

            nonTransferAbleTxt.setVisibility(View.INVISIBLE);
            issuerTxt.setVisibility(View.INVISIBLE);
            context1Txt.setVisibility(View.INVISIBLE);
            context2Txt.setVisibility(View.INVISIBLE);
            vaccinatedByPersonTxt.setVisibility(View.INVISIBLE);

            nonTransferAble.setVisibility(View.INVISIBLE);
            nonTransferAbleLayout.setVisibility(View.INVISIBLE);
            issuer.setVisibility(View.INVISIBLE);
            context1.setVisibility(View.INVISIBLE);
            context2.setVisibility(View.INVISIBLE);
            vaccinatedByPerson.setVisibility(View.INVISIBLE);

        } else if(page == 2) {
            // Page 2 shows only the evidence group. It loads nothing: its values come from init,
            // the date pickers or the user.
            credentialSubjectTypeTxt.setVisibility(View.INVISIBLE);
            credentialSubjectNameTxt.setVisibility(View.INVISIBLE);
            credentialSubjectGenderTxt.setVisibility(View.INVISIBLE);
            credentialSubjectAgeTxt.setVisibility(View.INVISIBLE);
            credentialSubjectNationalityTxt.setVisibility(View.INVISIBLE);
            credentialSubjectStreetAddress1Txt.setVisibility(View.INVISIBLE);
            credentialSubjectStreetAddress2Txt.setVisibility(View.INVISIBLE);
            credentialSubjectDistrictTxt.setVisibility(View.INVISIBLE);
            credentialSubjectCityTxt.setVisibility(View.INVISIBLE);
            credentialSubjectAddressRegionTxt.setVisibility(View.INVISIBLE);
            credentialSubjectAddressCountryTxt.setVisibility(View.INVISIBLE);
            credentialSubjectPostalCodeTxt.setVisibility(View.INVISIBLE);
            credentialSubjectCppTxt.setVisibility(View.INVISIBLE);
            credentialSubjectPhoneTxt.setVisibility(View.INVISIBLE);

            credentialSubjectType.setVisibility(View.INVISIBLE);
            credentialSubjectName.setVisibility(View.INVISIBLE);
            credentialSubjectGender.setVisibility(View.INVISIBLE);
            credentialSubjectAge.setVisibility(View.INVISIBLE);
            credentialSubjectNationality.setVisibility(View.INVISIBLE);
            credentialSubjectStreetAddress1.setVisibility(View.INVISIBLE);
            credentialSubjectStreetAddress2.setVisibility(View.INVISIBLE);
            credentialSubjectDistrict.setVisibility(View.INVISIBLE);
            credentialSubjectCity.setVisibility(View.INVISIBLE);
            credentialSubjectAddressRegion.setVisibility(View.INVISIBLE);
            credentialSubjectAddressCountry.setVisibility(View.INVISIBLE);
            credentialSubjectPostalCode.setVisibility(View.INVISIBLE);
            ccp_text.setVisibility(View.INVISIBLE);
            credentialSubjectPhone.setVisibility(View.INVISIBLE);


            evidenceFeedBackUrlTxt.setVisibility(View.VISIBLE);
            evidenceinfoUrlTxt.setVisibility(View.VISIBLE);
            evidenceCertificateIdTxt.setVisibility(View.VISIBLE);
            evidenceTypeTxt.setVisibility(View.VISIBLE);
            evidenceBatchTxt.setVisibility(View.VISIBLE);
            evidenceVaccineTxt.setVisibility(View.VISIBLE);
            evidenceManufacturerTxt.setVisibility(View.VISIBLE);
            evidenceEffectiveStartTxt.setVisibility(View.VISIBLE);
            evidenceEffectiveUntilTxt.setVisibility(View.VISIBLE);
            evidenceDoseTxt.setVisibility(View.VISIBLE);
            evidenceTotalDoseTxt.setVisibility(View.VISIBLE);
            evidenceVerifierNameTxt.setVisibility(View.VISIBLE);

            evidenceFeedBackUrl.setVisibility(View.VISIBLE);
            evidenceinfoUrl.setVisibility(View.VISIBLE);
            evidenceCertificateId.setVisibility(View.VISIBLE);
            evidenceType.setVisibility(View.VISIBLE);
            evidenceBatch.setVisibility(View.VISIBLE);
            evidenceVaccine.setVisibility(View.VISIBLE);
            evidenceManufacturer.setVisibility(View.VISIBLE);
            evidenceEffectiveStart.setVisibility(View.VISIBLE);
            evidenceEffectiveUntil.setVisibility(View.VISIBLE);
            evidenceDose.setVisibility(View.VISIBLE);
            evidenceTotalDose.setVisibility(View.VISIBLE);
            evidenceVerifierName.setVisibility(View.VISIBLE);

            facilityNameTxt.setVisibility(View.INVISIBLE);
            facilityStreetAddressTxt.setVisibility(View.INVISIBLE);
            facilityStreetAddress2Txt.setVisibility(View.INVISIBLE);
            facilityDistrictTxt.setVisibility(View.INVISIBLE);
            facilityCityTxt.setVisibility(View.INVISIBLE);
            facilityAddressRegionTxt.setVisibility(View.INVISIBLE);
            facilityAddressCountryTxt.setVisibility(View.INVISIBLE);
            facilityPostalCodeTxt.setVisibility(View.INVISIBLE);

            facilityName.setVisibility(View.INVISIBLE);
            facilityStreetAddress.setVisibility(View.INVISIBLE);
            facilityStreetAddress2.setVisibility(View.INVISIBLE);
            facilityDistrict.setVisibility(View.INVISIBLE);
            facilityCity.setVisibility(View.INVISIBLE);
            facilityAddressRegion.setVisibility(View.INVISIBLE);
            facilityAddressCountry.setVisibility(View.INVISIBLE);
            facilityPostalCode.setVisibility(View.INVISIBLE);

            nonTransferAbleTxt.setVisibility(View.INVISIBLE);
            issuerTxt.setVisibility(View.INVISIBLE);
            context1Txt.setVisibility(View.INVISIBLE);
            context2Txt.setVisibility(View.INVISIBLE);
            vaccinatedByPersonTxt.setVisibility(View.INVISIBLE);

            nonTransferAble.setVisibility(View.INVISIBLE);
            nonTransferAbleLayout.setVisibility(View.INVISIBLE);
            issuer.setVisibility(View.INVISIBLE);
            context1.setVisibility(View.INVISIBLE);
            context2.setVisibility(View.INVISIBLE);
            vaccinatedByPerson.setVisibility(View.INVISIBLE);

        } else if(page == 3) {
            // Page 3 shows the facility group plus vaccinated-by, issuer, context and the
            // non-transferable spinner, and hides the rest.
            credentialSubjectTypeTxt.setVisibility(View.INVISIBLE);
            credentialSubjectNameTxt.setVisibility(View.INVISIBLE);
            credentialSubjectGenderTxt.setVisibility(View.INVISIBLE);
            credentialSubjectAgeTxt.setVisibility(View.INVISIBLE);
            credentialSubjectNationalityTxt.setVisibility(View.INVISIBLE);
            credentialSubjectStreetAddress1Txt.setVisibility(View.INVISIBLE);
            credentialSubjectStreetAddress2Txt.setVisibility(View.INVISIBLE);
            credentialSubjectDistrictTxt.setVisibility(View.INVISIBLE);
            credentialSubjectCityTxt.setVisibility(View.INVISIBLE);
            credentialSubjectAddressRegionTxt.setVisibility(View.INVISIBLE);
            credentialSubjectAddressCountryTxt.setVisibility(View.INVISIBLE);
            credentialSubjectPostalCodeTxt.setVisibility(View.INVISIBLE);
            credentialSubjectCppTxt.setVisibility(View.INVISIBLE);
            credentialSubjectPhoneTxt.setVisibility(View.INVISIBLE);

            credentialSubjectType.setVisibility(View.INVISIBLE);
            credentialSubjectName.setVisibility(View.INVISIBLE);
            credentialSubjectGender.setVisibility(View.INVISIBLE);
            credentialSubjectAge.setVisibility(View.INVISIBLE);
            credentialSubjectNationality.setVisibility(View.INVISIBLE);
            credentialSubjectStreetAddress1.setVisibility(View.INVISIBLE);
            credentialSubjectStreetAddress2.setVisibility(View.INVISIBLE);
            credentialSubjectDistrict.setVisibility(View.INVISIBLE);
            credentialSubjectCity.setVisibility(View.INVISIBLE);
            credentialSubjectAddressRegion.setVisibility(View.INVISIBLE);
            credentialSubjectAddressCountry.setVisibility(View.INVISIBLE);
            credentialSubjectPostalCode.setVisibility(View.INVISIBLE);
            ccp_text.setVisibility(View.INVISIBLE);
            credentialSubjectPhone.setVisibility(View.INVISIBLE);

            evidenceFeedBackUrlTxt.setVisibility(View.INVISIBLE);
            evidenceinfoUrlTxt.setVisibility(View.INVISIBLE);
            evidenceCertificateIdTxt.setVisibility(View.INVISIBLE);
            evidenceTypeTxt.setVisibility(View.INVISIBLE);
            evidenceBatchTxt.setVisibility(View.INVISIBLE);
            evidenceVaccineTxt.setVisibility(View.INVISIBLE);
            evidenceManufacturerTxt.setVisibility(View.INVISIBLE);
            evidenceEffectiveStartTxt.setVisibility(View.INVISIBLE);
            evidenceEffectiveUntilTxt.setVisibility(View.INVISIBLE);
            evidenceDoseTxt.setVisibility(View.INVISIBLE);
            evidenceTotalDoseTxt.setVisibility(View.INVISIBLE);
            evidenceVerifierNameTxt.setVisibility(View.INVISIBLE);

            evidenceFeedBackUrl.setVisibility(View.INVISIBLE);
            evidenceinfoUrl.setVisibility(View.INVISIBLE);
            evidenceCertificateId.setVisibility(View.INVISIBLE);
            evidenceType.setVisibility(View.INVISIBLE);
            evidenceBatch.setVisibility(View.INVISIBLE);
            evidenceVaccine.setVisibility(View.INVISIBLE);
            evidenceManufacturer.setVisibility(View.INVISIBLE);
            evidenceEffectiveStart.setVisibility(View.INVISIBLE);
            evidenceEffectiveUntil.setVisibility(View.INVISIBLE);
            evidenceDose.setVisibility(View.INVISIBLE);
            evidenceTotalDose.setVisibility(View.INVISIBLE);
            evidenceVerifierName.setVisibility(View.INVISIBLE);

            facilityNameTxt.setVisibility(View.VISIBLE);
            facilityStreetAddressTxt.setVisibility(View.VISIBLE);
            facilityStreetAddress2Txt.setVisibility(View.VISIBLE);
            facilityDistrictTxt.setVisibility(View.VISIBLE);
            facilityCityTxt.setVisibility(View.VISIBLE);
            facilityAddressRegionTxt.setVisibility(View.VISIBLE);
            facilityAddressCountryTxt.setVisibility(View.VISIBLE);
            facilityPostalCodeTxt.setVisibility(View.VISIBLE);

            facilityName.setVisibility(View.VISIBLE);
            facilityStreetAddress.setVisibility(View.VISIBLE);
            facilityStreetAddress2.setVisibility(View.VISIBLE);
            facilityDistrict.setVisibility(View.VISIBLE);
            facilityCity.setVisibility(View.VISIBLE);
            facilityAddressRegion.setVisibility(View.VISIBLE);
            facilityAddressCountry.setVisibility(View.VISIBLE);
            facilityPostalCode.setVisibility(View.VISIBLE);

            vaccinatedByPerson.setVisibility(View.VISIBLE);
            vaccinatedByPersonTxt.setVisibility(View.VISIBLE);
            nonTransferAbleTxt.setVisibility(View.VISIBLE);
            issuerTxt.setVisibility(View.VISIBLE);
            context1Txt.setVisibility(View.VISIBLE);
            context2Txt.setVisibility(View.VISIBLE);
            nonTransferAble.setVisibility(View.VISIBLE);
            nonTransferAbleLayout.setVisibility(View.VISIBLE);
            // The adapter must be installed before loadDataFromCache calls setSelection, or the
            // spinner would have no items to select.
            setupSpinner(nonTransferAble);
            issuer.setVisibility(View.VISIBLE);
            context1.setVisibility(View.VISIBLE);
            context2.setVisibility(View.VISIBLE);
            // The result is ignored. If no facility is cached, the page 3 fields keep whatever
            // they already show.
            loadDataFromCache();
        }

    }

    /**
     * Gives the spinner two string options and records each selection into cData as "true" or
     * "false". In settings mode this value is never read from cData; the save paths read
     * getSelectedItem directly instead.
     */
    private void setupSpinner(Spinner nonTransferable)
    {
        // Order matters: loadDataFromCache relies on position 0 meaning "true" and position 1
        // meaning "false".
        String[] options = {"true", "false"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                options
        );

        nonTransferable.setAdapter(adapter);
        // The listener goes on the nonTransferAble field. At the only call site, that field is the
        // same spinner that received the adapter.
        nonTransferAble.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean result;

                // Position 0 gives true and any other position gives false; the boolean is then
                // stored as its string form.
                if (position == 0) {
                    result = true;
                } else {
                    result = false;
                }

                // Stored as the text "true" or "false" in the shared cData, which
                // getCertificateTamplate later returns.
                cData.setNonTransferable(Boolean.toString(result));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Handle the case when no option is selected
                cData.setNonTransferable("false");
            }
        });
    }

    /**
     * Gathers every input from all three pages into cData, regardless of which page is visible,
     * because INVISIBLE views keep their text. It builds a subject with its address, one evidence
     * entry holding the verifier and facility, and the issuer. The non-transferable flag is
     * whatever the spinner listener last wrote.
     */
    private  CertificateData getCertificateTamplate() {

        // Each field is taken as raw text, and empty inputs become empty strings.
        CredentialSubject credentialSubjects = new CredentialSubject();
        credentialSubjects.setType(credentialSubjectType.getText().toString());
        credentialSubjects.setGender( credentialSubjectGender.getText().toString());
        credentialSubjects.setAge(credentialSubjectAge.getText().toString());
        credentialSubjects.setName(credentialSubjectName.getText().toString());
        credentialSubjects.setNationality(credentialSubjectNationality.getText().toString());

        // The constructor takes the seven address parts in the same order as the facility address
        // below: street 1, street 2, district, city, region, country, postal code.
        AddressData address = new AddressData(credentialSubjectStreetAddress1.getText().toString(),
                credentialSubjectStreetAddress2.getText().toString(),
                credentialSubjectDistrict.getText().toString(),
                credentialSubjectCity.getText().toString(),
                credentialSubjectAddressRegion.getText().toString(),
                credentialSubjectAddressCountry.getText().toString(),
                credentialSubjectPostalCode.getText().toString() );

        credentialSubjects.setAddress1(address);

        // The evidence list gets exactly one entry, and its type list holds just the single
        // evidenceType text.
        List<CertificateEvidence> evidences= new ArrayList<>();
        List<String> evidenceTypes= new ArrayList<>();
        evidenceTypes.add(evidenceType.getText().toString());

        // The verifier carries only a name, taken from the field that init prefilled with the
        // controller's email.
        Verifier vaccineVerifier = new Verifier();
        vaccineVerifier.setName(evidenceVerifierName.getText().toString());

        Facility facility = new Facility();
        facility.setName(facilityName.getText().toString());

        AddressData facilityAddress = new AddressData(facilityStreetAddress.getText().toString(),
                facilityStreetAddress2.getText().toString(),
                facilityDistrict.getText().toString(),
                facilityCity.getText().toString(),
                facilityAddressRegion.getText().toString(),
                facilityAddressCountry.getText().toString(),
                facilityPostalCode.getText().toString() );

        facility.setAddress(facilityAddress);
        facility.setVaccinatedBy(vaccinatedByPerson.getText().toString());

        // The first argument is the literal "id". The date fields pass through as the MM/dd/yy
        // text shown on screen.
        CertificateEvidence evidence = new CertificateEvidence("id",
                evidenceFeedBackUrl.getText().toString(),
                evidenceinfoUrl.getText().toString(),
                evidenceCertificateId.getText().toString(),
                evidenceTypes,
                evidenceBatch.getText().toString(),
                evidenceVaccine.getText().toString(),
                evidenceManufacturer.getText().toString(),
                evidenceEffectiveStart.getText().toString(),
                evidenceEffectiveUntil.getText().toString(),
                evidenceDose.getText().toString(),
                evidenceTotalDose.getText().toString(),
                vaccineVerifier, facility);
        // A timestamp of the build moment, in Date.toString's default format and the device time
        // zone. It is separate from the effective start and until texts.
        evidence.setDate((new Date()).toString());
        evidences.add(evidence);
        // These setters overwrite the shared cData, so calling the builder again replaces the
        // previous subject and evidence.
        cData.setCredentialSubject(credentialSubjects);
        cData.setEvidence(evidences);
        cData.setIssuer(issuer.getText().toString());
        return cData;
    }

    /**
     * Only delegates. onClick calls it to close the activity from the back button.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Handles all four buttons. Back buttons step the page down, Next steps it up or finishes on
     * page 3, and Save stores the settings. The shared title and visiblePage call at the end of
     * each case refresh the screen.
     */
    @Override
    public void onClick(View view) {
        // The cast holds because onCreate registers this listener only on the four Button views.
        int id = ((Button) view).getId();

        // Default context schemas, used when the matching context field is empty at save time.
        String contextOf = "https://cowin.gov.in/credentials/vaccination/v1";
        String contextWrc = "https://www.w3.org/2018/credentials/v1";

        switch (id) {
            case R.id.backBtn: {
                // In settings mode back just closes the activity.
                if(fromPrefs) {
                    onBackPressed();
                } else {
                    // Cert mode steps back one page, for example from 3 to 2. From page 1, page
                    // reaches 0, is reset to 1, and the activity is asked to close.
                    if(page > 3) {
                        page = 3;
                    }
                    else {
                        page -= 1;
                        if (page == 0) {
                            page = 1;
                            onBackPressed();
                        }
                    }

                    // The refresh also runs after onBackPressed in the page 1 case, so page 1 is
                    // redrawn while the activity closes.
                    headerpcam.setText(header.get(page));
                    visiblePage(page, false);
                }
                break;
            }
            // Unlike backBtn, this button never leaves the activity. From page 1 it stays on 1,
            // and from 3 it goes to 2.
            case R.id.btnBck: {
                if(page > 1) {
                    if(page > 3) {
                        page = 3;
                    }
                    else {
                        page -= 1;
                    }
                }
                else {
                    page = 1;
                }

                headerpcam.setText(header.get(page));
                visiblePage(page, false);
                break;
            }

            // On pages 1 and 2 this advances one page. On page 3 it either saves settings and
            // closes (fromPrefs) or builds and submits the certificate.
            case R.id.btnNxt: {
                if(page < 1) {
                    page = 1;
                }
                else {
                    if(page >= 3) {
                        page = 3;
                        // The settings-mode path stores the same data as the Save case. Its break
                        // leaves the switch before the title refresh, since finish follows.
                        if(fromPrefs) {
                            Facility facility = new Facility();
                            facility.setName(facilityName.getText().toString());

                            AddressData facilityAddress = new AddressData(facilityStreetAddress.getText().toString(), facilityStreetAddress2.getText().toString(),facilityDistrict.getText().toString(), facilityCity.getText().toString(),facilityAddressRegion.getText().toString(),facilityAddressCountry.getText().toString(), facilityPostalCode.getText().toString());
                            facility.setAddress(facilityAddress);
                            facility.setVaccinatedBy(vaccinatedByPerson.getText().toString());
                            ApplicationClass appClass = (ApplicationClass)getApplicationContext();
                            appClass.addFacilityDataToCache(facility);

                            // Stores the selected option text, "true" or "false", which
                            // loadDataFromCache maps back to a spinner position.
                            appClass.addCertificateSettingToCache("non_transferable", nonTransferAble.getSelectedItem().toString());
                            appClass.addCertificateSettingToCache("issuer",  issuer.getText().toString());

                            // Each context falls back to its default only when its field is empty.
                            // context1 is stored first and context2 second.
                            String contextWrc_ = (contextWrc), contextOf_ = (contextOf);
                            if(context1.getText() != null && context1.getText().toString().length() > 0)
                                contextWrc_ = this.context1.getText().toString();

                            if(context2.getText() != null && context2.getText().toString().length() > 0)
                                contextOf_ = this.context2.getText().toString();

                            CertificateContext credentialSubjectContext = new CertificateContext(contextWrc_);
                            CertificateContext olympusFetchContext = new CertificateContext(contextOf_);
                            // A fresh two-entry list replaces the cached context data, preserving
                            // the order loadDataFromCache reads by index.
                            List<CertificateContext> context = new ArrayList<>();
                            context.add(credentialSubjectContext);
                            context.add(olympusFetchContext);
                            appClass.addCertificateContextDataToCache(context);

                            finish();
                            break;
                        }

                        // Blocks repeated taps while the request is in flight. The worker turns it
                        // back on after the response.
                        btnNxt.setClickable(false);

                        // This local shadows the field but holds the same object, because
                        // getCertificateTamplate returns the field.
                        CertificateData cData = getCertificateTamplate();
                        ObjectMapper objectMapper = new ObjectMapper();
                        String certTamplate = "";

                        try {
                            // If serialization fails, only the stack trace is printed and
                            // certTamplate stays "", which is what gets sent.
                            certTamplate = objectMapper.writeValueAsString(cData);
                        } catch (JsonProcessingException e) {
                            e.printStackTrace();
                        }

                        // Shown before the work starts and hidden by the worker when the call
                        // returns.
                        showProgressBar(true);

                        // An effectively final copy, so the lambdas below can capture it.
                        String certTamplateToSend = certTamplate;
                        // The blocking generateVaccineCertificate call runs on a new Thread
                        // started from the AsyncTask executor, keeping it off the UI thread.
                        AsyncTask.execute(() -> {
                            Thread thread = new Thread(() -> {
                                String certResponse = FedLibController.getInstance().generateVaccineCertificate(certTamplateToSend);
                                System.out.println("responseCertificate :> " + certResponse);

                                // The request counts as a success only when the response is longer
                                // than one character. VaccineCertificate then gets the sent JSON
                                // as "certDataClient" and the response as "certDataResponse";
                                // otherwise nothing opens.
                                if (certResponse != null && certResponse.length() > 1) {
                                    Intent vaccoineCertActivity = new Intent(CertificateTamplateUi.this, VaccineCertificate.class);
                                    vaccoineCertActivity.putExtra("certDataClient", certTamplateToSend);
                                    vaccoineCertActivity.putExtra("certDataResponse", certResponse);
                                    startActivity(vaccoineCertActivity);
                                }

                                // Runs whether or not a certificate screen was started, so the
                                // progress bar is cleared either way.
                                showProgressBar(false);
                                btnNxt.setClickable(true);
                            });
                            thread.start();
                        });
                    }
                    else {
                        page += 1;
                    }
                }

                // On the generation path page remains 3, so page 3 is shown again and reloaded
                // from the cache while the request runs.
                headerpcam.setText(header.get(page));
                visiblePage(page, false);
                break;
            }
            // Saves the page 3 values exactly as typed, empty strings included: facility, the
            // non-transferable and issuer settings, and the two contexts with defaults for empty
            // fields. The activity then closes.
            case R.id.btnSve: {
                Facility facility = new Facility();
                facility.setName(facilityName.getText().toString());

                AddressData facilityAddress = new AddressData(facilityStreetAddress.getText().toString(), facilityStreetAddress2.getText().toString(),facilityDistrict.getText().toString(), facilityCity.getText().toString(),facilityAddressRegion.getText().toString(),facilityAddressCountry.getText().toString(), facilityPostalCode.getText().toString());
                facility.setAddress(facilityAddress);
                facility.setVaccinatedBy(vaccinatedByPerson.getText().toString());
                ApplicationClass appClass = (ApplicationClass)getApplicationContext();
                appClass.addFacilityDataToCache(facility);

                // The same keys that loadDataFromCache reads, so the next page 3 display reflects
                // these values.
                appClass.addCertificateSettingToCache("non_transferable", nonTransferAble.getSelectedItem().toString());
                appClass.addCertificateSettingToCache("issuer",  issuer.getText().toString());

                // An empty context field falls back to its default schema. A non-empty one is
                // stored unchanged.
                String contextWrc_ = (contextWrc), contextOf_ = (contextOf);
                if(context1.getText() != null && context1.getText().toString().length() > 0)
                    contextWrc_ = this.context1.getText().toString();

                if(context2.getText() != null && context2.getText().toString().length() > 0)
                    contextOf_ = this.context2.getText().toString();

                // Built in the order context1 then context2, because loadDataFromCache fills the
                // fields by index 0 and 1.
                CertificateContext credentialSubjectContext = new CertificateContext(contextWrc_);
                CertificateContext olympusFetchContext = new CertificateContext(contextOf_);
                List<CertificateContext> context = new ArrayList<>();
                context.add(credentialSubjectContext);
                context.add(olympusFetchContext);
                appClass.addCertificateContextDataToCache(context);
                // Closes right after the cache writes, with no result set for the caller.
                finish();

                break;
            }
            // Only the four buttons registered in onCreate reach this method, so this branch just
            // logs any other id and does nothing else.
            default: {
                org.mortbay.log.Log.info("Wrong button", "Invalid button ID");
            }
                break;

        }
    }
}
