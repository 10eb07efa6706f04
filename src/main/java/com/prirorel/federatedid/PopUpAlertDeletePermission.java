/*
 * Delete confirmation pop-up for a permission identified by email. Unlike PopUpAlert it removes
 * nothing itself. OK copies the launching intent's "email" extra into the result and sets
 * "toBeDelete" to true with RESULT_OK. Cancel sets it to false with RESULT_CANCELED.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.logging.Logger;

public class PopUpAlertDeletePermission extends Activity implements View.OnClickListener {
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

        // Same sizing as the record delete pop-up: 1080 by 1920 gives a 648 by 384 window.
        getWindow().setLayout((int) (width * .6), (int) (height * .2));

        headerpcam = (TextView) findViewById(R.id.headerpcam);
        headerpcam.setText(R.string.delete_popup);

        DiscardBtn = (Button) findViewById(R.id.cancel);
        DiscardBtn.setOnClickListener(this);
        okBtn = (Button) findViewById(R.id.ok);
        okBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The result intent is built before the switch so the OK case can add the email to it.
        Intent intent = new Intent();
        intent.putExtra("result", "");
        boolean isDelete = true;
        switch (v.getId()) {
            case R.id.cancel:
                isDelete = false;
                break;

            case R.id.ok:
                isDelete = true;
                Bundle extras = getIntent().getExtras();
                System.out.println("email : for delete" + extras.getString("email"));
                // Only the OK case adds the email, so a cancelled result has no "email" extra.
                intent.putExtra("email", extras.getString("email"));
                break;
        }

        // The "toBeDelete" flag always matches the result code: true with RESULT_OK, false with
        // RESULT_CANCELED.
        if (isDelete) {
            intent.putExtra("toBeDelete", true);
            setResult(RESULT_OK, intent);
        } else {
            intent.putExtra("toBeDelete", false);
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }
}
