/*
 * Shows a popup dialog, 80% by 70% of the screen, for adding, editing or viewing one phone number
 * record made of a dialing code and a number. onCreate presets the country picker to the creator's
 * country from ApplicationClass. For the actions "View", "Edit" or "Delete", it loads the record
 * named by the "data" extra and shows its code and number; "View" also locks both inputs and hides
 * save. onClick rejects an empty number, stores the entry through FedLibController as a new record
 * or an update, and then ends the dialog with RESULT_OK.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.prirorel.fedlib.DataItem;
import com.prirorel.fedlib.FedLibController;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class PopWindowPhone extends Activity implements View.OnClickListener {
    TextView mHeader;
    ImageButton DiscardBtn;
    ImageButton SaveNContinue;
    CountryCodePicker ccp_text;
    TextView phone_text;

    boolean mViewmode = false;
    DataItem mDataItem = null;
    String mId = null;

    private View headCorner;
    private SharedPreferences prefs;
    List<String> autoSuggestString = new ArrayList<>();
    private static final int CACHE_SIZE = 5;
    private static final Logger LOG = Logger.getLogger("global"); //NON-NLS

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.popupwindowphone);
        this.mHeader = (TextView) findViewById(R.id.headerpcam);
        this.mHeader.setText(R.string.add_note);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        getWindow().setLayout((int) (width * .8), (int) (height * .7));
        this.DiscardBtn = (ImageButton) findViewById(R.id.DiscardBtn);
        this.DiscardBtn.setOnClickListener(this);
        this.SaveNContinue = findViewById(R.id.saveBtn);
        this.SaveNContinue.setOnClickListener(this);

        this.prefs = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        ccp_text = (CountryCodePicker) findViewById(R.id.ccp_text);
        phone_text = (TextView) findViewById(R.id.phone_text);

        ApplicationClass globalVariable = (ApplicationClass) getApplicationContext();

        String strCreatorCC = globalVariable.getmCreatorCC();
        // The creator's country name code becomes the default, and the reset applies it, so a new
        // entry starts on that country.
        ccp_text.setDefaultCountryUsingNameCode(strCreatorCC);
        ccp_text.resetToDefaultCountry();

        Bundle bundle = getIntent().getExtras();
        // Any other action, or no extras, leaves the form empty so that a save adds a new record.
        if (bundle != null && (bundle.getString("action_name").equalsIgnoreCase("View") || bundle.getString("action_name").equalsIgnoreCase("Edit") || bundle.getString("action_name").equalsIgnoreCase("Delete"))) {
            String action_name = bundle.getString("action_name");
            if (action_name.equalsIgnoreCase("View")) {
                mViewmode = true;
                this.mHeader.setText(R.string.view_phone);
                this.SaveNContinue.setEnabled(false);
                this.SaveNContinue.setVisibility(View.INVISIBLE);
                this.ccp_text.setEnabled(false);
                this.phone_text.setEnabled(false);
            }
            this.mId = bundle.getString("data");
            if (mId != null) {
                // A missing record leaves mDataItem null, so a later save adds rather than
                // updates.
                this.mDataItem = FedLibController.getInstance().fetchResultDataRecordByID(mId);
                if (mDataItem != null) {
                    // The subject holds the dialing code that save stores, e.g. "91".
                    this.ccp_text.setCountryForPhoneCode(Integer.parseInt(mDataItem.getmSubject()));
                    this.phone_text.setText(this.mDataItem.getmContent());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // In View mode no data is stored, and any click just closes the dialog.
        if (!mViewmode) {
            if (v.getId() == R.id.saveBtn) {
                String strCC = this.ccp_text.getSelectedCountryCode();
                String strPhone = this.phone_text.getText().toString();

                // An empty number returns before finishing, so the dialog stays open and nothing
                // is saved.
                if (strPhone.length() <= 0) {
                    return;
                }
                if (this.mDataItem == null) {
                    FedLibController.getInstance().addPhoneDataRecord(strCC, strPhone);
                } else {
                    // The last two arguments are always null and false from this dialog.
                    FedLibController.getInstance().updatePhoneDataRecord(this.mId, strCC, strPhone, null, false);
                }
            }
        }
        // Reached on discard, in View mode and after a save; each path reports RESULT_OK with a
        // one-space "result" extra.
        final Intent data = new Intent();

        data.putExtra("result", " ");
        setResult(Activity.RESULT_OK, data);

        finish();
    }
}
