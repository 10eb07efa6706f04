/*
 * Delete confirmation pop-up for a result record whose id arrives in the "data" extra when
 * action_name is DELETE. OK removes the record through FedLibController only if it can still be
 * fetched, and shows a toast with the id. Every click returns RESULT_OK with an empty "result"
 * extra.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.prirorel.fedlib.FedLibController;

import java.util.logging.Logger;

public class PopWindowAlert extends Activity implements View.OnClickListener {
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    Button DiscardBtn;
    private String id;
    Button okBtn;
    boolean mViewmode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_alert);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        double popupWidth = width * .6;
        // Height is the width divided by 1.6: 1080 wide gives 648 by 405.
        getWindow().setLayout((int) popupWidth, (int) (popupWidth / 1.6));

        DiscardBtn = (Button) findViewById(R.id.cancel);
        DiscardBtn.setOnClickListener(this);
        okBtn = (Button) findViewById(R.id.ok);
        okBtn.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString("action_name").equalsIgnoreCase("DELETE"))
            id = extras.getString("data");
    }

    @Override
    public void onClick(View v) {

        // The fetch check means removal and the toast happen only for an existing record;
        // otherwise OK just closes like cancel.
        if (v.getId() == R.id.ok && FedLibController.getInstance().fetchResultDataRecordByID(id) != null) {
            FedLibController.getInstance().fetchAndRemoveResultDataRecordByID(id);
            Toast.makeText(PopWindowAlert.this, " Successfully Deleted" + id, Toast.LENGTH_SHORT).show();
        }

        Intent intent = new Intent();
        intent.putExtra("result", "");
        // OK and cancel return the same code, so the caller cannot tell from the result whether
        // anything was removed.
        setResult(RESULT_OK, intent);
        finish();
    }
}
