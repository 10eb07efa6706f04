package com.prirorel.federatedid;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.logging.Logger;

/**
 * Pop-up showing the "verifyVaccine" text with a spinner. Only OK is visible and only OK closes
 * it.
 */
public class ProgressDialog  extends Activity implements View.OnClickListener {
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    Button okBtn;
    Button DiscardBtn;
    public TextView headerpcam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_alert_progress);
        //Initialize the DisplayMetrix Object
        DisplayMetrics dm = new DisplayMetrics();
        //Assign default display window with DisplayMetrics Object
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //Extract width and height from the DisplayMetrics Object
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        //Set width and height of the Pop-up window
        getWindow().setLayout((int) (width * 0.6), (int) (height * 0.3));
        //Create Bundle object to store the data received from from the Intent
        Bundle extras = getIntent().getExtras();
        // The starting intent must carry extras, since getExtras() is null without them.
        String verifyVaccine = extras.getString("verifyVaccine");
        headerpcam = (TextView) findViewById(R.id.headerpcam);
        DiscardBtn = (Button)  findViewById(R.id.cancel);
        okBtn = (Button) findViewById(R.id.ok);
        ProgressBar pBar = (ProgressBar) findViewById(R.id.progress);
        pBar.setVisibility(View.VISIBLE);
        headerpcam.setText(verifyVaccine);
        DiscardBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        // Cancel is hidden and onClick ignores it.
        DiscardBtn.setVisibility(View.INVISIBLE);
        okBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            finish();
        }
    }
}
