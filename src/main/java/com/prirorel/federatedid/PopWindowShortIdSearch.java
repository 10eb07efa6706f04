/*
 * Shows a pop-up where the user types a short id. On the search button it returns that id
 * upper-cased in the "shortid" extra with RESULT_OK. Any click closes the window.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.logging.Logger;

/**
 * This class handles the functionality related to the UI for getting Short Id
 */

public class PopWindowShortIdSearch extends Activity implements  View.OnClickListener {

    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    TextView mHeader;
    ImageButton DiscardBtn;
    ImageButton search_by_shortid;
    EditText shortid_txt;
    private SharedPreferences prefs;
    boolean mViewmode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popupwindow_search_by_sortid);
        mHeader = (TextView) findViewById(R.id.headerpcam);
        mHeader.setText("Short id");

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // The window takes 80% of the display width and 40% of its height; on a 1080 x 2400
        // display that is (int) 864.0 = 864 by (int) 960.0 = 960 pixels.
        getWindow().setLayout((int) (width * .8), (int) (height * .4));

        DiscardBtn = findViewById(R.id.DiscardBtn);
        DiscardBtn.setOnClickListener(this);
        search_by_shortid = findViewById(R.id.search_by_shortid);
        search_by_shortid.setOnClickListener(this);
        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        shortid_txt= findViewById(R.id.shortid_txt);

        Bundle extras = getIntent().getExtras();

    }

    @Override
    public void onClick(View v) {
        // Only the search button sets a result, so the discard button closes the window with the
        // activity's default result, RESULT_CANCELED, and no "shortid" extra.
        if (!mViewmode) {
            switch (v.getId()) {
                case R.id.search_by_shortid:
                    Intent intent = new Intent();
                    // Upper-casing uses the default locale, so "ab12" comes back as "AB12"; an
                    // empty field returns an empty string, not null.
                    intent.putExtra("shortid",shortid_txt.getText().toString().toUpperCase());
                    setResult(Activity.RESULT_OK, intent);
                    break;

                default:
                    break;

            }
        }
        // Finishing after the switch makes every click end the pop-up, including clicks on views
        // not handled in the switch.
        super.finish();
    }
}
