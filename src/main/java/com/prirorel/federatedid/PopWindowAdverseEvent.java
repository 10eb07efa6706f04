/*
 * Shows a four-page adverse event questionnaire in a popup-sized window, loads any record passed
 * in the launching intent, and writes the answers back into that record for FedLibController.
 * onCreate reads the intent, binds every view through initializaionFields, and registers the
 * checkbox listeners that keep mSelectedResults in step with the outcome boxes. showPage hides
 * everything and reveals only the widgets of the current page (pageCount 1 to 4), filling them
 * from tmpReactionRecordObj. onClick moves between pages, storing the page being left into the
 * record, and on save sends the record and finishes with RESULT_OK; "view" mode makes all inputs
 * read-only and hides save.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hbb20.CountryCodePicker;
import com.prirorel.fedlib.AdverseEventResult;
import com.prirorel.fedlib.AdverseReactionRecord;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.PatientDeath;
import com.prirorel.fedlib.PatientHospitalizationData;
import com.prirorel.fedlib.RecoveryData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class PopWindowAdverseEvent extends Activity implements View.OnClickListener {

    ImageButton DiscardBtn;
    ImageButton SaveNContinue;
    Button forward_btn, backward_btn;

    EditText ans1, ans2, ans3_1, ans3_2, ans3_3, ans3_4,
            ans3_5;
    RadioGroup radiogroup_ans;
    RadioButton radioButton1, radioButton2, radioButton3;
    TextView question_txt1, question_txt2,
            question_txt3, question_txt4,
            textView24, textView4, textView7, textView11, textView23;

    CheckBox checkBox1,checkBox2, checkBox3, checkBox4, checkBox5, checkBox6, checkBox7, checkBox8, checkBox9;

    Map<String, Object> mAdverseEventRecordMap;

    /**
     * onClick handles clicks only while this is false; nothing shown here sets it to true.
     */
    boolean mViewmode = false;

    /**
     * Current questionnaire page, kept in the range 1 to 4 by the forward and back handlers;
     * showPage uses it to decide which widgets to show.
     */
    int pageCount = 1;

    private static final int CACHE_SIZE = 5;

    /**
     * Set once in onCreate from the "editMode" extra; when true, inputs are made non-editable and
     * the save button is hidden and disabled.
     */
    private boolean mViewOnly;

    /**
     * Working copy of the record; it starts empty and is replaced by the parsed "currRecord" extra
     * when present. Page answers are copied into it on forward, back and save, and showPage reads
     * from it to refill fields.
     */
    AdverseReactionRecord tmpReactionRecordObj;

    TextView mHeader;

    TextView phone_text;

    private ConstraintLayout constraintLayoytClose, constraintLayoytSave;

    private TextView saveBtnTxt;

    CountryCodePicker ccp_text;
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

    /**
     * Codes 1 to 9 of the outcome checkboxes that are currently checked, kept by their listeners;
     * getAdverseResultFromScreen turns this set into an AdverseEventResult.
     */
    Set<Integer>mSelectedResults;

    /**
     * Order matters: views must be bound by initializaionFields before the close and save
     * wrappers, showPage and the checkbox listeners use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popupwindow_adverse_event);
        mHeader = findViewById(R.id.headerpcam);
        saveBtnTxt = findViewById(R.id.textView12);

        mHeader.setText(R.string.adverse_event_questionnaire);

        constraintLayoytClose = findViewById(R.id.constraintLayoytClose);
        constraintLayoytSave = findViewById(R.id.constraintLayoytSave);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Sizes the window to 90% of screen width and 70% of height, e.g. a 1080 x 2340 screen
        // gives a 972 x 1638 window; the int casts drop the fraction.
        getWindow().setLayout((int) (width * 0.9), (int) (height * 0.7));

        mAdverseEventRecordMap = new HashMap<>();

        tmpReactionRecordObj = new AdverseReactionRecord();
        String recordJson = getIntent().getStringExtra("currRecord");

        ObjectMapper mapper = new ObjectMapper();

        // The extra is JSON text parsed into a map and then converted; if it is missing or fails
        // to parse, the empty record created above is kept.
        if (recordJson != null) {
            try {
                tmpReactionRecordObj = AdverseReactionRecord.getAdverseReactionRecordFromMap(mapper.readValue(recordJson, new TypeReference<Map<String, Object>>() {}));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }

        String editMode = getIntent().getStringExtra("editMode");
        // Comparison is case-insensitive, so "View" or "VIEW" also gives view-only mode; any other
        // value, or none, allows editing.
        if(editMode!=null && editMode.equalsIgnoreCase("view")){
            mViewOnly = true;
        }
        else {
            mViewOnly = false;
        }

        initializaionFields();


        // The close area simply forwards to the discard button, so both go through the same
        // onClick path.
        constraintLayoytClose.setOnClickListener(view -> {
            DiscardBtn.callOnClick();

        });

        constraintLayoytSave.setOnClickListener(view -> {
            // The save area forwards only while the save button is enabled, which showPage turns
            // off in view-only mode.
            if (SaveNContinue.isEnabled()) SaveNContinue.callOnClick();

        });

        // Created before any checkbox listener is registered; the first showPage is on page 1 and
        // does not touch the checkboxes, so no listener runs before this set exists.
        mSelectedResults = new HashSet<>();

        ApplicationClass appClass = (ApplicationClass) getApplicationContext();

        // On page 1 there is no earlier page, so only the forward button is shown.
        forward_btn.setVisibility(View.VISIBLE);
        backward_btn.setVisibility(View.INVISIBLE);
        showPage();


        // Each box from 1 to 8 adds or removes its own code and, when checked, clears box 9,
        // because "no effect" cannot be combined with any other outcome.
        checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Integer code = 1;
                if(isChecked){
                    mSelectedResults.add(code);
                }
                else {
                    mSelectedResults.remove(code);
                }
                if(isChecked) checkBox9.setChecked(false);
            }
        });

        checkBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Integer code = 2;
                if(isChecked){
                    mSelectedResults.add(code);
                }
                else {
                    mSelectedResults.remove(code);
                }
                if(isChecked) checkBox9.setChecked(false);
            }
        });

        checkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Integer code = 3;
                if(isChecked){
                    // Boxes 3 and 4 exclude each other: checking 3 while 4 is checked unchecks 3
                    // again, which runs this listener a second time with false, disabling the
                    // hospital fields and removing code 3, then shows the toast.
                    if(checkBox4.isChecked()){
                        checkBox3.setChecked(false);
                        Toast.makeText(getApplicationContext(), "Hospitalization and prolong hospitalization cannot be checked at the same time.", Toast.LENGTH_LONG).show();
                    }
                    else {
                        mSelectedResults.add(code);
                        // The four hospitalization detail fields are editable only while box 3 is
                        // checked; getAdverseResultFromScreen reads them only when code 3 is in
                        // the set.
                        ans3_1.setEnabled(true);
                        ans3_2.setEnabled(true);
                        ans3_3.setEnabled(true);
                        ans3_4.setEnabled(true);
                    }
                }
                else {
                    ans3_1.setEnabled(false);
                    ans3_2.setEnabled(false);
                    ans3_3.setEnabled(false);
                    ans3_4.setEnabled(false);
                    mSelectedResults.remove(code);
                }
                if(isChecked) checkBox9.setChecked(false);
            }
        });

        checkBox4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Integer code = 4;
                if(isChecked){
                    // Mirror of the rule in the box 3 listener: unchecking box 4 re-enters this
                    // listener with false, which removes code 4.
                    if(checkBox3.isChecked()){
                        checkBox4.setChecked(false);
                        Toast.makeText(getApplicationContext(), "Hospitalization and prolong hospitalization cannot be checked at the same time.", Toast.LENGTH_LONG).show();
                    }
                    else {
                        mSelectedResults.add(code);
                    }
                }
                else {
                    mSelectedResults.remove(code);
                }
                if(isChecked) checkBox9.setChecked(false);
            }
        });

        checkBox5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Integer code = 5;
                if(isChecked){
                    mSelectedResults.add(code);
                }
                else {
                    mSelectedResults.remove(code);
                }
                if(isChecked) checkBox9.setChecked(false);
            }
        });

        checkBox6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Integer code = 6;
                if(isChecked){
                    mSelectedResults.add(code);
                }
                else {
                    mSelectedResults.remove(code);
                }
                if(isChecked) checkBox9.setChecked(false);
            }
        });

        checkBox7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Integer code = 7;
                if(isChecked){
                    mSelectedResults.add(code);
                    // The date field is tied to box 7 the same way the hospital fields are tied to
                    // box 3.
                    ans3_5.setEnabled(true);
                }
                else {
                    mSelectedResults.remove(code);
                    ans3_5.setEnabled(false);
                }
                if(isChecked) checkBox9.setChecked(false);
            }
        });

        checkBox8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Integer code = 8;
                if(isChecked){
                    mSelectedResults.add(code);
                }
                else {
                    mSelectedResults.remove(code);
                }
                if(isChecked) checkBox9.setChecked(false);
            }
        });

        checkBox9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Integer code = 9;
                if(isChecked){
                    // Checking box 9 empties the set and keeps only code 9. Each following
                    // setChecked(false) on a checked box runs that box's listener with false,
                    // which removes its code again (harmless) and disables the fields of boxes 3
                    // and 7; boxes already unchecked fire nothing.
                    mSelectedResults.clear();
                    mSelectedResults.add(code);
                    checkBox1.setChecked(false);
                    checkBox2.setChecked(false);
                    checkBox3.setChecked(false);
                    checkBox4.setChecked(false);
                    checkBox5.setChecked(false);
                    checkBox6.setChecked(false);
                    checkBox7.setChecked(false);
                    checkBox8.setChecked(false);
                }
                else {
                    mSelectedResults.remove(code);
                }
            }
        });
    }

    /**
     * Disabling also clears clickability so the field ignores taps; used for the read-only state
     * of view mode.
     */
    private void makeEditTextEditableProperty(EditText mEditText, boolean bVal){
        if(!bVal){
            mEditText.setEnabled(false);
            mEditText.setClickable(false);
        }
        else {
            mEditText.setClickable(true);
            mEditText.setEnabled(true);
        }
    }

    /**
     * Fills page 4 from a saved result. Each setChecked(true) runs the box's listener, which is
     * how mSelectedResults is rebuilt from stored data. Boxes are set in order 1 to 9, so if both
     * hospitalization flags were saved, box 4 is refused because box 3 is already checked, and a
     * saved "no effect" unchecks every other box because box 9 is set last.
     */
    private void populateAdverseResultScreenWithData(AdverseEventResult result){

        if(result == null){
            return;
        }

        if(result.ismDoctorVisit()){
            checkBox1.setChecked(true);
        }

        if(result.ismEmergencyRoomVisit()){
            checkBox2.setChecked(true);
        }

        PatientHospitalizationData mHospitalizationData = result.getmHospitalizationData();
        // Box 3 is set from the stored flag; checking it enables the four fields before their
        // texts are filled, and the day count is written back as plain digits, e.g. 5 becomes "5".
        if(mHospitalizationData!=null){
            checkBox3.setChecked(mHospitalizationData.ismIsHospitalized());
            if(mHospitalizationData.ismIsHospitalized()){
                ans3_1.setText(Integer.toString(mHospitalizationData.getmNoOfDays()));
                ans3_2.setText(mHospitalizationData.getmHospitalName());
                ans3_3.setText(mHospitalizationData.getmHospitalCity());
                ans3_4.setText(mHospitalizationData.getmHospitalState());
            }
        }

        if(result.ismProlongHospitalization()){
            checkBox4.setChecked(true);
        }

        if(result.ismLifeThreateningIllness()){
            checkBox5.setChecked(true);
        }

        if(result.ismDisability()){
            checkBox6.setChecked(true);
        }

        PatientDeath patientDeath = result.getmPatientDeath();

        // Box 7 is set from the stored flag, and the death date text is filled only when that flag
        // is true.
        if(patientDeath!=null){
            checkBox7.setChecked(patientDeath.ismIsPatientDead());
            if(patientDeath.ismIsPatientDead()){
                ans3_5.setText(patientDeath.getmDeathDate());
            }
        }

        if(result.ismBirthDefect()){
            checkBox8.setChecked(true);
        }

        if(result.ismNoEffect()){
            checkBox9.setChecked(true);
        }

        // Done after all setChecked calls, because the listeners for boxes 3 and 7 enable their
        // fields again when checked.
        if(mViewOnly){
            setAllResultButtonsNonClickable();
        }
    }

    /**
     * Makes all nine outcome boxes and the five detail fields non-interactive while keeping their
     * shown values.
     */
    private void setAllResultButtonsNonClickable(){
        checkBox1.setClickable(false);
        checkBox2.setClickable(false);
        checkBox3.setClickable(false);
        checkBox4.setClickable(false);
        checkBox5.setClickable(false);
        checkBox6.setClickable(false);
        checkBox7.setClickable(false);
        checkBox8.setClickable(false);
        checkBox9.setClickable(false);

        makeEditTextEditableProperty(ans3_1, false);
        makeEditTextEditableProperty(ans3_2, false);
        makeEditTextEditableProperty(ans3_3, false);
        makeEditTextEditableProperty(ans3_4, false);
        makeEditTextEditableProperty(ans3_5, false);
    }

    /**
     * Starts by hiding every page widget, then shows only those for pageCount and loads stored
     * values into them. Stored page 1 and 2 texts replace the field contents only when non-empty,
     * so an empty stored value leaves whatever is already typed.
     */
    private void showPage() {
        hideAll();
        if(mViewOnly){
            SaveNContinue.setEnabled(false);
            SaveNContinue.setVisibility(View.INVISIBLE);
            saveBtnTxt.setVisibility(View.INVISIBLE);
        }
        else {
            SaveNContinue.setEnabled(true);
            SaveNContinue.setVisibility(View.VISIBLE);
            saveBtnTxt.setVisibility(View.VISIBLE);
        }
        if (pageCount == 1) {
            ans1.setVisibility(View.VISIBLE);
            if(mViewOnly){
                makeEditTextEditableProperty(ans1, false);
            }
            // The null check runs before the length check, so a missing value is skipped rather
            // than failing.
            if(tmpReactionRecordObj.getmEventDetails()!=null && tmpReactionRecordObj.getmEventDetails().length()>0){
                ans1.setText(tmpReactionRecordObj.getmEventDetails());
            }
            question_txt1.setVisibility(View.VISIBLE);
        } else if (pageCount == 2) {
            ans2.setVisibility(View.VISIBLE);
            if(mViewOnly){
                makeEditTextEditableProperty(ans2, false);
            }
            String mMedicalTests = tmpReactionRecordObj.getmMedicalTests();
            if(mMedicalTests!=null && mMedicalTests.length()>0){
                ans2.setText(mMedicalTests);
            }
            question_txt2.setVisibility(View.VISIBLE);
        } else if (pageCount == 3) {


            radiogroup_ans.setVisibility(View.VISIBLE);
            question_txt3.setVisibility(View.VISIBLE);
            radioButton1.setVisibility(View.VISIBLE);
            radioButton2.setVisibility(View.VISIBLE);
            radioButton3.setVisibility(View.VISIBLE);

            // The three buttons map to RECOVERED, NOT_RECOVERED and NONE; any other stored value,
            // including null, leaves the current selection as it is.
            RecoveryData tmpState = tmpReactionRecordObj.getmRecoveryState();
            if(tmpState == RecoveryData.RECOVERED){
                radioButton1.setChecked(true);
            }
            else if(tmpState == RecoveryData.NOT_RECOVERED){
                radioButton2.setChecked(true);
            }
            else if(tmpState == RecoveryData.NONE){
                radioButton3.setChecked(true);
            }

            if(mViewOnly){
                radiogroup_ans.setClickable(false);
                radioButton1.setClickable(false);
                radioButton2.setClickable(false);
                radioButton3.setClickable(false);
            }


        } else if (pageCount == 4) {

           // Outcomes are read from the record and pushed into the boxes only after the boxes are
           // made visible.
           AdverseEventResult savedResult = tmpReactionRecordObj.getmResult();
            textView24.setVisibility(View.VISIBLE);
            textView4.setVisibility(View.VISIBLE);
            textView7.setVisibility(View.VISIBLE);
            textView11.setVisibility(View.VISIBLE);
            textView23.setVisibility(View.VISIBLE);
            question_txt4.setVisibility(View.VISIBLE);
            checkBox1.setVisibility(View.VISIBLE);
            checkBox2.setVisibility(View.VISIBLE);
            checkBox3.setVisibility(View.VISIBLE);
            ans3_1.setVisibility(View.VISIBLE);
            ans3_2.setVisibility(View.VISIBLE);
            ans3_3.setVisibility(View.VISIBLE);
            ans3_4.setVisibility(View.VISIBLE);
            checkBox4.setVisibility(View.VISIBLE);
            checkBox5.setVisibility(View.VISIBLE);
            checkBox6.setVisibility(View.VISIBLE);
            checkBox7.setVisibility(View.VISIBLE);
            ans3_5.setVisibility(View.VISIBLE);
            checkBox8.setVisibility(View.VISIBLE);
            checkBox9.setVisibility(View.VISIBLE);

            populateAdverseResultScreenWithData(savedResult);

        }
    }

    /**
     * Binds every view used elsewhere, so it must run before showPage or any listener. Save starts
     * disabled and is enabled later by showPage unless in view-only mode.
     */
    private void initializaionFields() {

        DiscardBtn = findViewById(R.id.DiscardBtn);
        DiscardBtn.setOnClickListener(this);

        SaveNContinue = findViewById(R.id.saveBtn);
        SaveNContinue.setEnabled(false);
        SaveNContinue.setOnClickListener(this);

        forward_btn = findViewById(R.id.forward_btn);
        forward_btn.setOnClickListener(this);

        backward_btn = findViewById(R.id.backward_btn);
        backward_btn.setOnClickListener(this);

        radiogroup_ans = findViewById(R.id.radiogroup_ans);
        radioButton1 = findViewById(R.id.radioButton1);
        radioButton2 = findViewById(R.id.radioButton2);
        radioButton3 = findViewById(R.id.radioButton3);
        ans1 = findViewById(R.id.ans1);
        ans2 = findViewById(R.id.ans2);
        ans3_1 = findViewById(R.id.ans3_1);
        ans3_2 = findViewById(R.id.ans3_2);
        ans3_3 = findViewById(R.id.ans3_3);
        ans3_4 = findViewById(R.id.ans3_4);
        ans3_5 = findViewById(R.id.ans3_5);
        // The five detail fields start disabled; only checking box 3 or box 7 enables them.
        ans3_1.setEnabled(false);
        ans3_2.setEnabled(false);
        ans3_3.setEnabled(false);
        ans3_4.setEnabled(false);
        ans3_5.setEnabled(false);

        question_txt1 = findViewById(R.id.question_txt1);
        question_txt2 = findViewById(R.id.question_txt2);
        question_txt3 = findViewById(R.id.question_txt3);
        question_txt4 = findViewById(R.id.question_txt4);
        textView24 = findViewById(R.id.textView24);
        textView4 = findViewById(R.id.textView4);
        textView7 = findViewById(R.id.textView7);
        textView11 = findViewById(R.id.textView11);
        textView23 = findViewById(R.id.textView23);

        checkBox1 = findViewById(R.id.checkBox1);
        checkBox2 = findViewById(R.id.checkBox2);
        checkBox3 = findViewById(R.id.checkBox3);
        checkBox4 = findViewById(R.id.checkBox4);
        checkBox5 = findViewById(R.id.checkBox5);
        checkBox6 = findViewById(R.id.checkBox6);
        checkBox7 = findViewById(R.id.checkBox7);
        checkBox8 = findViewById(R.id.checkBox8);
        checkBox9 = findViewById(R.id.checkBox9);

        Bundle extras = getIntent().getExtras();

    }

    /**
     * Every page widget is set INVISIBLE rather than GONE, so each keeps its place in the layout
     * while hidden.
     */
    private void hideAll() {
        ans1.setVisibility(View.INVISIBLE);
        ans2.setVisibility(View.INVISIBLE);
        ans3_1.setVisibility(View.INVISIBLE);
        ans3_2.setVisibility(View.INVISIBLE);
        ans3_3.setVisibility(View.INVISIBLE);
        ans3_4.setVisibility(View.INVISIBLE);
        ans3_5.setVisibility(View.INVISIBLE);
        radiogroup_ans.setVisibility(View.INVISIBLE);
        radioButton1.setVisibility(View.INVISIBLE);
        radioButton2.setVisibility(View.INVISIBLE);
        radioButton3.setVisibility(View.INVISIBLE);
        question_txt1.setVisibility(View.INVISIBLE);
        question_txt2.setVisibility(View.INVISIBLE);
        question_txt3.setVisibility(View.INVISIBLE);
        question_txt4.setVisibility(View.INVISIBLE);
        checkBox1.setVisibility(View.INVISIBLE);
        checkBox2.setVisibility(View.INVISIBLE);
        checkBox3.setVisibility(View.INVISIBLE);
        checkBox4.setVisibility(View.INVISIBLE);
        checkBox5.setVisibility(View.INVISIBLE);
        checkBox6.setVisibility(View.INVISIBLE);
        checkBox7.setVisibility(View.INVISIBLE);
        checkBox8.setVisibility(View.INVISIBLE);
        checkBox9.setVisibility(View.INVISIBLE);
        textView11.setVisibility(View.INVISIBLE);
        textView24.setVisibility(View.INVISIBLE);
        textView7.setVisibility(View.INVISIBLE);
        textView4.setVisibility(View.INVISIBLE);
        textView23.setVisibility(View.INVISIBLE);
    }

    /**
     * Turns the selected radio button back into a RecoveryData value by its label text.
     */
    private RecoveryData getRecoveryStateFromRadioButtonGrp(){
        int radioButtonid = radiogroup_ans.getCheckedRadioButtonId();
        // getCheckedRadioButtonId gives -1 when nothing is selected, and no view has that id,
        // which yields the null case below.
        RadioButton radioButton = findViewById(radioButtonid);
        // no answer selected yet
        if(radioButton == null){
            return RecoveryData.NONE;
        }
        String str = radioButton.getText().toString();
        // Matching is by label text, case-insensitive: "yes" gives RECOVERED, "NO" gives
        // NOT_RECOVERED, and any other label, such as the third button's, stays NONE.
        RecoveryData state = RecoveryData.NONE;
        if(str.equalsIgnoreCase("Yes")){
            state = RecoveryData.RECOVERED;
        }
        else if(str.equalsIgnoreCase("No")){
            state = RecoveryData.NOT_RECOVERED;
        }
        return state;
    }

    /**
     * Builds a fresh result from the set of checked codes; flags for codes not in the set keep the
     * new object's defaults, and iteration order does not change the outcome since each code sets
     * its own field.
     */
    private AdverseEventResult getAdverseResultFromScreen(){
        AdverseEventResult result = new AdverseEventResult();

        for(int index: mSelectedResults){
            switch(index){
                case 1: {
                    result.setmDoctorVisit(true);
                    break;
                }
                case 2: {
                    result.setmEmergencyRoomVisit(true);
                    break;
                }
                case 3: {
                    PatientHospitalizationData mPatientHospitalizationData = new PatientHospitalizationData();
                    mPatientHospitalizationData.setmIsHospitalized(true);
                    // Day count example: "12" gives 12, "abc" fails to parse and stays 0, and an
                    // empty field also gives 0.
                    String daysText = ans3_1.getText().toString();
                    if(daysText!=null && daysText.length()>0){
                        int nDays = 0;
                        try{
                            nDays = Integer.parseInt(daysText);
                        }
                        catch(NumberFormatException ex){
                            // keep 0 days for non-numeric input
                        }

                        mPatientHospitalizationData.setmNoOfDays(nDays);
                    }
                    else {
                        mPatientHospitalizationData.setmNoOfDays(0);
                    }

                    // Name, city and state are stored as typed, including empty text.
                    mPatientHospitalizationData.setmHospitalName(ans3_2.getText().toString());
                    mPatientHospitalizationData.setmHospitalCity(ans3_3.getText().toString());
                    mPatientHospitalizationData.setmHospitalState(ans3_4.getText().toString());
                    result.setmHospitalizationData(mPatientHospitalizationData);
                    break;
                }
                case 4: {
                    result.setmProlongHospitalization(true);
                    break;
                }
                case 5: {
                    result.setmLifeThreateningIllness(true);
                    break;
                }
                case 6: {
                    result.setmDisability(true);
                    break;
                }
                case 7: {
                    // The death date is kept as raw text from the field, with no parsing.
                    PatientDeath tmpPatientDeath = new PatientDeath();
                    tmpPatientDeath.setmIsPatientDead(true);
                    tmpPatientDeath.setmDeathDate(ans3_5.getText().toString());
                    result.setmPatientDeath(tmpPatientDeath);
                    break;
                }
                case 8: {
                    result.setmBirthDefect(true);
                    break;
                }
                case 9: {
                    result.setmNoEffect(true);
                    break;
                }

            }
        }
        return result;
    }

    /**
     * Handles discard, page navigation and save; every path that ends the activity returns
     * RESULT_OK with a "result" extra holding a single space.
     */
    @Override
    public void onClick(View v) {

        if (!mViewmode) {
            Intent i = new Intent();
            switch (v.getId()) {

                case R.id.DiscardBtn:{
                    i.putExtra("result", " ");
                    // Discard and save both return RESULT_OK with the same "result" extra.
                    setResult(RESULT_OK, i);
                    finish();
                    break;
                }
                case R.id.backward_btn: {
                    // At page 1 there is nothing earlier, so only the button visibility is reset.
                    if (pageCount > 1) {
                        forward_btn.setVisibility(View.VISIBLE);
                        backward_btn.setVisibility(View.VISIBLE);
                        // The answers of the page being left are kept, so showing it again does
                        // not bring back the stored ones.
                        if (pageCount == 2) {
                            // Page 1 text is not stored here, since going back never leaves page
                            // 1.
                            tmpReactionRecordObj.setmMedicalTests(ans2.getText().toString());
                        } else if (pageCount == 3) {
                            tmpReactionRecordObj.setmRecoveryState(getRecoveryStateFromRadioButtonGrp());
                        } else if (pageCount == 4) {
                            tmpReactionRecordObj.setmResult(getAdverseResultFromScreen());
                        }

                        // Decrement happens after storing, so the answers go to the page that was
                        // shown, and showPage then loads the earlier page.
                        pageCount--;
                        showPage();

                        // Reaching page 1 hides back again, since showPage does not manage the
                        // arrow buttons.
                        if (pageCount == 1) {
                            backward_btn.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        forward_btn.setVisibility(View.VISIBLE);
                        backward_btn.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                case R.id.forward_btn: {
                    // Forward stores the answers of the page being left before moving on, so pages
                    // 1 to 3 are saved into the record only through this button, back or save.
                    if (pageCount < 4) {
                        forward_btn.setVisibility(View.VISIBLE);
                        backward_btn.setVisibility(View.VISIBLE);
                        if (pageCount == 1) {
                            // Page 1 text is copied into both the event details and the subject of
                            // the record.
                            tmpReactionRecordObj.setmEventDetails(ans1.getText().toString());
                            tmpReactionRecordObj.setmSubject(ans1.getText().toString());
                        }
                        else if(pageCount == 2){
                            tmpReactionRecordObj.setmMedicalTests(ans2.getText().toString());

                        }
                        else if(pageCount == 3){
                            RecoveryData tmpState = getRecoveryStateFromRadioButtonGrp();
                            tmpReactionRecordObj.setmRecoveryState(tmpState);
                        }
                        else if(pageCount == 4) {
                            // call adverse event api
                            FedLibController.getInstance().addAdverseEventRecord(tmpReactionRecordObj, false);
                        }

                        // Advance after storing, then redraw; at page 4 the forward button is
                        // hidden because there is no page 5.
                        pageCount++;
                        showPage();
                        if (pageCount == 4) {
                            forward_btn.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        forward_btn.setVisibility(View.INVISIBLE);
                        backward_btn.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case R.id.saveBtn:{

                    // Save captures only the current page's answers. Earlier pages are already in
                    // the record from forward. The page 4 outcomes are read from the screen here,
                    // when save is pressed on page 4, and by back when page 4 is left.
                    if (pageCount == 1) {
                        tmpReactionRecordObj.setmEventDetails(ans1.getText().toString());
                        tmpReactionRecordObj.setmSubject(ans1.getText().toString());
                    }
                    else if(pageCount == 2){
                        tmpReactionRecordObj.setmMedicalTests(ans2.getText().toString());

                    }
                    else if(pageCount == 3){
                        RecoveryData tmpState = getRecoveryStateFromRadioButtonGrp();
                        tmpReactionRecordObj.setmRecoveryState(tmpState);
                    }
                    else if(pageCount == 4) {
                        // A fresh result is built from the checked codes, replacing any stored
                        // outcome.
                        AdverseEventResult tmpResultObj = getAdverseResultFromScreen();
                        tmpReactionRecordObj.setmResult(tmpResultObj);
                    }

                    // Sends the record with true as the second argument, then closes with the same
                    // result that discard uses.
                    FedLibController.getInstance().addAdverseEventRecord(tmpReactionRecordObj, true);
                    i.putExtra("result", " ");
                    setResult(RESULT_OK, i);
                    finish();
                    break;
                }
            }
        }
    } // onClick end
} // class end
