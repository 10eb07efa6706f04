/*
 * Shows a small popup dialog, 70% by 40% of the screen, that takes an email address for one of two
 * uses picked by the "purpose" extra. With "other_user" the address is saved through
 * FedLibController.updateEmail. Any other purpose, including none, shares the single encounter
 * whose ID comes in the "GUID" extra to that address. Save lowercases and validates the address
 * and keeps the dialog open with a toast when the address is rejected or sharing fails; otherwise
 * the dialog closes with RESULT_OK, as it does on discard.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.UtilsIPRD;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class PopWindowShareTesrResult extends Activity implements View.OnClickListener {
    TextView mHeader;
    ImageButton DiscardBtn;

    ImageButton SaveNContinue;
    EditText emailId;

    boolean mViewmode = false;
    /**
     * True in share mode, false when the address is only being stored.
     */
    private boolean mIsShareEmail;
    String mId = null;
    private static final Logger LOG = Logger.getLogger("global");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.popup_window_share_test_result);
        this.mHeader = (TextView) findViewById(R.id.headerpcam);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        getWindow().setLayout((int) (width * .7), (int) (height * .4));
        this.DiscardBtn = (ImageButton) findViewById(R.id.DiscardBtn);
        this.DiscardBtn.setOnClickListener(this);
        this.SaveNContinue = findViewById(R.id.saveBtn);
        this.SaveNContinue.setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        String strPurpose = bundle.getString("purpose");
        // A missing "purpose" falls into share mode.
        if (strPurpose != null && strPurpose.equals("other_user")) {
            this.mHeader.setText(R.string.enter_email_address);
            mIsShareEmail = false;
        } else {
            this.mId = bundle.getString("GUID");
            mIsShareEmail = true;
            this.mHeader.setText(R.string.share_test_results);

        }
        this.emailId = findViewById(R.id.emailId);
    }

    @Override
    public void onClick(View v) {
        if (!mViewmode) {
            if (v.getId() == R.id.saveBtn) {
                String strEMailID = this.emailId.getText().toString().toLowerCase();
                if (!UtilsIPRD.emailValidator(strEMailID)) {
                    Toast.makeText(getApplicationContext(), "Please enter a valid email ID", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (!mIsShareEmail) {
                        FedLibController.getInstance().updateEmail(strEMailID);
                    } else {
                        // The share call takes a list of encounter IDs; this dialog always sends
                        // one.
                        List<String> strlEncounter = new ArrayList<String>();
                        strlEncounter.add(mId);
                        boolean bResult = FedLibController.getInstance().shareListofEncounter(strEMailID, strlEncounter);
                        // If sharing fails, the dialog says so and stays open, as for an invalid
                        // address.
                        if (bResult) {
                            Toast.makeText(getApplicationContext(), "Successfully mailed the test result", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Unable to mail the test result", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
            }
        }
        // Reached on discard, on a stored address and after a successful share.
        final Intent data = new Intent();

        data.putExtra("result", " ");
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
