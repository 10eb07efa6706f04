/*
 * Shows a pop-up for adding, viewing or editing a test result made of a test name and a positive
 * or negative radio choice. In View, Edit or Delete mode it loads the record named by the "data"
 * extra and fills the form through SetDataItemToUI. On save, SaveDataFromUI adds a new record when
 * none was loaded, or otherwise updates the loaded one. The isClose flag, set by SaveDataFromUI
 * when input is missing, tells onClick to keep the window open.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirorel.fedlib.DataItem;
import com.prirorel.fedlib.FedLibController;

import java.util.logging.Logger;

/**
 * This class handles the functionality related to the UI for Test result
 */

public class PopWindowTestRsult extends Activity implements View.OnClickListener {

    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    TextView mHeader;
    ImageButton DiscardBtn;
    ImageButton SaveNContinue;
    EditText testName;
    boolean mViewmode = false;
    DataItem mDataItem = null;
    String mId = null;
    ConstraintLayout constraintLayoytClose, constraintLayoytSave;
    /**
     * True means the current click must not close the window; only SaveDataFromUI sets it.
     */
    Boolean isClose = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_window_test_result);
        mHeader = findViewById(R.id.headerpcam);
        mHeader.setText(R.string.add_result);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // 80% of the display width by 70% of its height.
        getWindow().setLayout((int) (width * .8), (int) (height * .7));

        DiscardBtn = findViewById(R.id.DiscardBtn);
        DiscardBtn.setOnClickListener(this);
        SaveNContinue = findViewById(R.id.saveBtn);
        SaveNContinue.setOnClickListener(this);

        constraintLayoytClose = findViewById(R.id.constraintLayoytClose);
        constraintLayoytSave = findViewById(R.id.constraintLayoytSave);

        constraintLayoytClose.setOnClickListener(view -> DiscardBtn.callOnClick());
        constraintLayoytSave.setOnClickListener(view -> SaveNContinue.callOnClick());

        Bundle extras = getIntent().getExtras();

        if(extras!=null) {
            String actionName = extras.getString("action_name");
            if(actionName.equalsIgnoreCase("View") || actionName.equalsIgnoreCase("Edit") || actionName.equalsIgnoreCase("Delete"))
            {
                // View mode disables the name field and each child of the radio group; the cast
                // expects every child to be a RadioButton.
                mViewmode = extras.getString("action_name").equalsIgnoreCase("View");
                if(mViewmode) {
                    mHeader.setText(R.string.view_test_result);
                    SaveNContinue.setEnabled(false);
                    SaveNContinue.setVisibility(View.INVISIBLE);
                    EditText subjectText = findViewById(R.id.Subject);
                    RadioGroup results = findViewById(R.id.radioGroup);
                    subjectText.setEnabled(false);
                    for(int i = 0; i < results.getChildCount(); i++) {
                        (((RadioButton)results.getChildAt(i))).setEnabled(false);
                    }
                }
                mId = extras.getString("data");

                if(mId != null) {
                    mDataItem = FedLibController.getInstance().fetchResultDataRecordByID(mId);
                }

                // This runs for all three modes; with no id or no matching record, mDataItem is
                // null and the form stays empty.
                SetDataItemToUI();
            }
        }
    }

    private void SetDataItemToUI()
    {
        if(mDataItem!= null){
            testName = findViewById(R.id.Subject);
            testName.setText(mDataItem.getmTestName());


            // Only "Positive(+)", in any case, checks the positive button; any other stored result
            // checks the negative one.
            if(mDataItem.getmTestResult().equalsIgnoreCase("Positive(+)")){
                RadioButton radioButton = findViewById(R.id.radioButtonPositive);
                radioButton.setChecked(true);
            } else {
                RadioButton radioButton = findViewById(R.id.radioButtonNegative);
                radioButton.setChecked(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Reset on each click so that a failed save earlier does not stop a later discard from
        // closing.
        isClose = false;
        if (!mViewmode) {
            switch (v.getId()) {
                case R.id.saveBtn:
                  // Falls through to default, then on to the isClose check below.
                  SaveDataFromUI();
                default:
                    break;

            }
        }
        // Closes with RESULT_OK on discard, in view mode, and after a save that passed validation.
        if(!isClose) {
            Intent intent = new Intent();
            intent.putExtra("result", " ");
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
    private void SaveDataFromUI()
    {
        EditText subject = findViewById(R.id.Subject);
        RadioGroup results = findViewById(R.id.radioGroup);
        int radioButtonId = results.getCheckedRadioButtonId();
        // -1 means no radio button is checked; a toast is shown and the window stays open.
        if (radioButtonId == -1) {
            Toast.makeText(this, "Select any one.", Toast.LENGTH_LONG).show();
            isClose = true;
            return;
        }
        // get selected radio button from radioGroup
        RadioButton selectedRadioButton = findViewById(radioButtonId);


        // The chosen label is shown as a toast before the test name is checked.
        Toast.makeText(this, selectedRadioButton.getText().toString(), Toast.LENGTH_LONG).show();
        String subjectStr = subject.getText().toString();
        String resultStr = selectedRadioButton.getText().toString();
        // An empty test name shows a toast and keeps the window open instead of saving.
        if (subjectStr != null && subjectStr.length() !=0 && resultStr != null && resultStr.length() != 0)
        {
            // save the data in to DB
            if(mDataItem == null)
                FedLibController.getInstance().addResultDataRecord(subjectStr, resultStr);
            else
                FedLibController.getInstance().updateResultDataRecord(mId, subjectStr, resultStr, null, false);
        } else {
            Toast.makeText(this, "Select fill the data", Toast.LENGTH_LONG).show();
            isClose = true;
        }
    }



}
