/*
 * Delete confirmation pop-up for a stored record. OK removes the record whose "guid" the caller
 * put in the intent extras, through FedLibController, and returns RESULT_OK. Cancel removes
 * nothing and returns result code 800. Both paths return an empty "result" extra and finish.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.prirorel.fedlib.FedLibController;

import java.util.logging.Logger;

public class PopUpAlert extends Activity implements View.OnClickListener {
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    Button DiscardBtn;
    private String id;

    public TextView headerpcam;
    Button okBtn;
    boolean mViewmode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_alert_delete);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Sixty percent of width by twenty percent of height: a 1080 by 1920 screen gives 648 by
        // 384.
        getWindow().setLayout((int) (width * .6), (int) (height * .2));

        headerpcam = (TextView) findViewById(R.id.headerpcam);
        headerpcam.setText(R.string.delete_popup);

        DiscardBtn = (Button) findViewById(R.id.cancel);
        DiscardBtn.setOnClickListener(this);
        okBtn = (Button) findViewById(R.id.ok);
        okBtn.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
    }

    @Override
    public void onClick(View v) {
        // Starts true; only the cancel case clears it.
        boolean isDelete = true;
        switch (v.getId()) {
            case R.id.cancel:
                isDelete = false;
                break;
            case R.id.ok:
                isDelete = true;
                Bundle extras = getIntent().getExtras();
                System.out.println("guid for delete" + extras.getString("guid"));
                // The guid is read from the launching intent at click time, not kept from
                // onCreate.
                FedLibController.getInstance().fetchAndRemoveResultDataRecordByID(extras.getString("guid"));
                break;
        }
        Intent intent = new Intent();
        intent.putExtra("result", "");
        // The caller tells the outcomes apart by result code alone: RESULT_OK after removal, 800
        // after cancel.
        if (isDelete)
            setResult(RESULT_OK, intent);
        else
            setResult(800, intent);
        finish();
    }
}
