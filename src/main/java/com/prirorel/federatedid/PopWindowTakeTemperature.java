/*
 * Shows a pop-up that records a body temperature as a TextDataRecord. The value can come from an
 * external app that answers the "com.jumper.ble" action, or from manual entry with a Fahrenheit or
 * Celsius spinner. A record passed in as JSON in "currRecord" is parsed and reused, and its
 * content is shown when it is a temperature reading. mIsExternalApp, set by getTemperatureFromApp,
 * decides whether save takes the displayed content or the typed value plus the spinner unit.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.ReadingType;
import com.prirorel.fedlib.TextDataRecord;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the functionality related to the UI for taking temperature
 */
public class PopWindowTakeTemperature extends Activity implements View.OnClickListener {

    TextView mHeader;
    ImageButton DiscardBtn;
    ImageButton SaveNContinue;
    EditText temp, temp_unit;
    TextView content, temp_txt;
    ConstraintLayout constraintLayoytClose, constraintLayoytSave, temp_unit_layout;
    private View headCorner;

    boolean mViewmode = false;
    private SharedPreferences prefs;

    private String mUnit;

    private Button tempBtn;
    private Spinner mSpinner;
    private boolean mIsExternalApp;
    private boolean mViewOnly;
    private TextDataRecord tmpTextRecordObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_temperature);
        mHeader = (TextView) findViewById(R.id.headerpcam);
        mHeader.setText(R.string.add_temp);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // 80% of the display width by 40% of its height.
        getWindow().setLayout((int) (width * .8), (int) (height * .4));

        // Save uses the manual fields unless getTemperatureFromApp later finds an app; mUnit holds
        // a unit until the spinner listener replaces it.
        mIsExternalApp = false;
        mUnit = "Fahrenheit";

        DiscardBtn = findViewById(R.id.DiscardBtn);
        DiscardBtn.setOnClickListener(this);
        SaveNContinue = findViewById(R.id.saveBtn);
        SaveNContinue.setOnClickListener(this);

        temp_txt = findViewById(R.id.temp_txt);
        temp = findViewById(R.id.temp);
        temp_unit_layout = findViewById(R.id.temp_unit_layout);
        tempBtn = findViewById(R.id.tempBtn);
        tempBtn.setOnClickListener(this);
        tempBtn.setVisibility(View.VISIBLE);
        content = findViewById(R.id.Content);
        content.setEnabled(false);
        // At first only the device button and the read-only content are visible; the manual input
        // fields appear only when no external app can take the request.
        temp_txt.setVisibility(View.INVISIBLE);
        temp.setVisibility(View.INVISIBLE);
        temp_unit_layout.setVisibility(View.INVISIBLE);

        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        mSpinner = (Spinner) findViewById(R.id.spinnerCelcius_Fahrenheit);

        Intent caller = getIntent();
        String edistMode = caller.getStringExtra("editMode");
        // "view" in any case makes the pop-up read-only; a missing "editMode" extra leaves it
        // editable.
        mViewOnly = (edistMode != null && edistMode.equalsIgnoreCase("view") )  ? true : false;

        // This empty record is kept when there is no "currRecord" or its JSON fails to parse, in
        // which case the stack trace is printed and a save stores a new record.
        tmpTextRecordObj = new TextDataRecord();
        String recordJson = caller.getStringExtra("currRecord");
        ObjectMapper mapper = new ObjectMapper();

        if(recordJson != null) {
            try {
                tmpTextRecordObj = TextDataRecord.getTextDataRecordFromMap(
                        mapper.readValue(recordJson, new TypeReference<Map<String, Object>>() {
                        })
                );
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        // Only temperature readings show their old content; a record of another type is still
        // reused, and its type becomes TEMPERATURE on save.
        if(tmpTextRecordObj.getmReadingType() == ReadingType.TEMPERATURE) {
            if(tmpTextRecordObj.getmContent() != null) {
                content.setText(tmpTextRecordObj.getmContent());
            }
        }
        if(mViewOnly) {
            content.setEnabled(false);
            SaveNContinue.setEnabled(false);
        }

        constraintLayoytClose = findViewById(R.id.constraintLayoytClose);
        constraintLayoytSave = findViewById(R.id.constraintLayoytSave);

        constraintLayoytClose.setOnClickListener(view -> DiscardBtn.callOnClick());
        // The save area forwards only while the button is enabled, so view-only mode cannot save
        // through it; the close area always forwards.
        constraintLayoytSave.setOnClickListener(view -> { if (SaveNContinue.isEnabled()) SaveNContinue.callOnClick(); });

        content.setTextColor(Color.parseColor("#737feb"));

        // Spinner position 0 is Fahrenheit and 1 is Celsius, the order the listener's position
        // check relies on.
        String []array={getString(R.string.fahrenheit),getString(R.string.celsius)};

        ArrayAdapter<String > adapter=new ArrayAdapter<>(this, R.layout.spinner_item, array);

        mSpinner.setAdapter(adapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if(position == 0) {
                    mUnit = getString(R.string.fahrenheit);
                } else {
                    mUnit = getString(R.string.celsius);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                System.out.println("onNothingSelected");
            }
        });

        // Selecting position 0 sets mUnit to the Fahrenheit resource string through the listener.
        mSpinner.setSelection(0);



    }

    /**
     * Sends a JSON Bundle holding a ServiceRequest for body temperature as the "serviceRequest"
     * extra. The original intent, not the chooser, is checked with resolveActivity. If an app can
     * handle it, the chooser starts with request code 66 and mIsExternalApp becomes true.
     * Otherwise the device button and content are hidden and the manual fields are shown.
     */
    private void getTemperatureFromApp() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("com.jumper.ble");
        intent.putExtra("serviceRequest","{\"entry\":[{\"fullUrl\":\"http://provider.example/FHIR/Resources\",\"resource\":{\"resourceType\":\"ServiceRequest\",\"id\":\"example_request_HR\",\"status\":\"active\",\"intent\":\"original-order\",\"code\":{\"coding\":[{\"system\":\"http://loinc.org\",\"code\":\"8310-5\",\"display\":\"Body temperature special circumstances\"}],\"text\":\"Body Temperature\"},\"subject\":{\"reference\":\"Patient/patient_example\"}}}],\"resourceType\":\"Bundle\",\"type\":\"collection\"}");
        intent.setType("text/json");
        Intent chooser = Intent.createChooser(intent,"com.jumper.ble");

        android.content.ComponentName handler = intent.resolveActivity(getPackageManager());

        if(handler != null) {
            mIsExternalApp = true;
            startActivityForResult(chooser, 66);
        }else {
            mIsExternalApp = false;
            tempBtn.setVisibility(View.INVISIBLE);
            content.setVisibility(View.INVISIBLE);
            temp_txt.setVisibility(View.VISIBLE);
            temp.setVisibility(View.VISIBLE);
            temp_unit_layout.setVisibility(View.VISIBLE);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Result code 1 is accepted as well as RESULT_OK. "observationResponse" must be JSON whose
        // "entry" items each hold resource.valueQuantity with a value and a unit; a result without
        // it is read as empty, which fails below like any other missing field.
        if((resultCode==1||resultCode == RESULT_OK)&&intent != null){
            Bundle res = intent.getExtras();
            String result = res != null ? res.getString("observationResponse", "") : "";

            try {
                JSONObject resultObj = new JSONObject(result);
                JSONArray jArray = resultObj.getJSONArray("entry");

                // Each entry overwrites the content, so only the last entry is shown; a value
                // "98.6" with unit "degF" shows "98.6 degF".
                for (int i=0; i<jArray.length(); i++) {
                    JSONObject oneObject = (JSONObject)jArray.get(i);
                    String temp = oneObject.getJSONObject("resource").getJSONObject("valueQuantity").getString("value");
                    String unit = oneObject.getJSONObject("resource").getJSONObject("valueQuantity").getString("unit");
                    Log.i("Temp resp from app: ", temp);
                    Log.i("Unit resp from app: ", unit);

                    content.setText(temp+" "+unit);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // This message becomes the content, so saving after a failed parse stores it,
                // since save in app mode takes the content as it is.
                content.setText("Unable to get temperature from device");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // mViewmode is false in this class, so the switch runs for each click; view-only mode is
        // enforced by the disabled save button instead.
        if (!mViewmode) {
            Intent intent = new Intent();
            switch (v.getId()) {
                // Discard closes with RESULT_OK, the same result code a successful save returns.
                case R.id.DiscardBtn:
                    intent.putExtra("result", " ");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
                case R.id.tempBtn:
                    getTemperatureFromApp();
                    break;
                case R.id.saveBtn:

                    String subject = getString(R.string.temperature_txt);

                    tmpTextRecordObj.setmSubject(subject);
                    tmpTextRecordObj.setmReadingType(ReadingType.TEMPERATURE);
                    // In app mode the displayed text is saved without any check, even if no
                    // reading has arrived yet.
                    if(mIsExternalApp) {
                        tmpTextRecordObj.setmContent(content.getText().toString());
                        FedLibController.getInstance().addTextDataRecord(tmpTextRecordObj);
                        intent.putExtra("result", " ");
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else {
                        // Manual mode needs a typed temperature; the record then holds it followed
                        // by a space and the spinner's unit string, e.g. "37" becomes "37 " plus
                        // the Celsius string. Otherwise a toast asks for input and the window
                        // stays open.
                        if(temp.getText().toString().length() >0  && mUnit.length() > 0){
                            tmpTextRecordObj.setmContent(temp.getText().toString()+" "+mUnit);
                            FedLibController.getInstance().addTextDataRecord(tmpTextRecordObj);
                            intent.putExtra("result", " ");
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                        else {
                            Toast.makeText(getApplicationContext(),"Please enter temperature/unit",Toast.LENGTH_LONG).show();
                        }
                    }
                // The save case falls through here, which only breaks.
                default:
                    break;

            }
        }
    }
}
