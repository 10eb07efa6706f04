/*
 * Pop-up form for adding a user to custodian permissions. It has an email field and a date chosen
 * from a date picker. Save returns RESULT_OK with the trimmed email and the date text. Discard
 * finishes without setting a result. The larger add and close layouts forward their taps to the
 * image buttons, so each path ends in onClick. The access label shows
 * CustodianPermissions.read_write_readwrite.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.logging.Logger;

public class PopWindowAddCustodianPermission extends Activity implements View.OnClickListener {
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    ImageButton DiscardBtn, SaveNContinue;
    EditText email_text, calender_time;
    TextView mHeader, rwc_txt;
    ConstraintLayout constraintLayoutAdd, constraintLayoutClose;
    /**
     * Only assigned here, so in this file it stays false and never blocks the save branch.
     */
    boolean mViewmode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popupwindowcustodianpermission);
        mHeader = (TextView) findViewById(R.id.headerpcam);
        mHeader.setText(R.string.add_user);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Seventy percent of width by half the height: 1080 by 1920 gives 756 by 960.
        getWindow().setLayout((int) (width * .7), (int) (height * .5));

        DiscardBtn = (ImageButton) findViewById(R.id.DiscardBtn);
        DiscardBtn.setOnClickListener(this);
        SaveNContinue = (ImageButton) findViewById(R.id.saveBtn);
        SaveNContinue.setOnClickListener(this);

        email_text = (EditText) findViewById(R.id.email_text);
        calender_time = (EditText) findViewById(R.id.calender_time);
        rwc_txt = (TextView) findViewById(R.id.rwc_txt);
        rwc_txt.setText(CustodianPermissions.read_write_readwrite);

        constraintLayoutAdd = findViewById(R.id.constraintLayoutAdd);
        constraintLayoutClose = findViewById(R.id.constraintLayoutClose);

        // callOnClick runs the button's listener with the button as the view. v.getId() is then
        // saveBtn, so tapping the whole add area saves.
        constraintLayoutAdd.setOnClickListener(view -> {
            SaveNContinue.callOnClick();
        });

        constraintLayoutClose.setOnClickListener(view -> DiscardBtn.callOnClick());

        // Shared by the date listener and the field's click handler. It starts at the current time
        // and keeps the last picked date, so reopening the picker starts on that date.
        Calendar myCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

            private void updateLabel() {
                // Day, three-letter month and four-digit year joined by hyphens. Locale.US keeps
                // the month abbreviation in English whatever the device language.
                String myFormat = "dd-MMM-yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

                calender_time.setText(sdf.format(myCalendar.getTime()));
            }

        };

        calender_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(PopWindowAddCustodianPermission.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // The minimum is one second before now, so today can still be picked but no
                // earlier day.
                dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                dialog.show();
            }
        });

    }

    /**
     * A discard, or a close-area tap, sets no result. The caller then receives the Activity
     * default, RESULT_CANCELED with no data.
     */
    @Override
    public void onClick(View v) {
        if (!mViewmode && v.getId() == R.id.saveBtn) {
            String email = email_text.getText().toString();
            // The date goes back as the displayed text, or empty if none was picked; only the
            // email is trimmed.
            String calenderTime = calender_time.getText().toString();
            Intent intent = new Intent();
            intent.putExtra("email", email.trim());
            intent.putExtra("calender_time", calenderTime);
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
