/*
 * Shows a popup dialog, 80% by 70% of the screen, for recording a scanned barcode with a comment.
 * The scan button starts QrScannerActivity for a result, and onActivityResult writes the returned
 * "data" string into the barcode field. The flag field, shared by onClick and SaveDataFromUI,
 * decides whether a click closes the dialog: discard and a successful save close it, while
 * scanning and a save with an empty barcode keep it open. For the actions "View", "Edit" or
 * "Delete", the record named by the "data" extra is loaded and shown.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.prirorel.fedlib.DataItem;
import com.prirorel.fedlib.FedLibController;

import java.util.logging.Logger;

public class PopWindowScanBarcode extends Activity implements View.OnClickListener {
    private static final Logger LOG = Logger.getLogger("global");
    TextView mHeader;
    ImageButton DiscardBtn;
    ImageButton SaveNContinue;
    TextView barCodeTextValue;
    Button scanBarCode;
    boolean mViewmode = false;
    DataItem mDataItem = null;
    String mId = null;
    /**
     * Set on each click and cleared by SaveDataFromUI when validation fails; onClick finishes only
     * while it is true.
     */
    boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.popup_window_scan_barcode);

        mHeader = (TextView) findViewById(R.id.headerpcam);
        mHeader.setText(R.string.add_barcode);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        getWindow().setLayout((int) (width * .8), (int) (height * .7));

        this.DiscardBtn = (ImageButton) findViewById(R.id.DiscardBtn);
        this.DiscardBtn.setOnClickListener(this);
        this.SaveNContinue = findViewById(R.id.saveBtn);
        this.SaveNContinue.setOnClickListener(this);
        this.scanBarCode = findViewById(R.id.scanBarCode);
        this.scanBarCode.setOnClickListener(this);
        this.barCodeTextValue = findViewById(R.id.barCodeTextValue);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && (bundle.getString("action_name").equalsIgnoreCase("View") || bundle.getString("action_name").equalsIgnoreCase("Edit") || bundle.getString("action_name").equalsIgnoreCase("Delete"))) {
            String action_name = bundle.getString("action_name");
            if (action_name.equalsIgnoreCase("View")) {
                // In View mode onClick handles no button, so only the back key closes the dialog.
                mViewmode = true;
                this.mHeader.setText(R.string.view_test_result);
                this.SaveNContinue.setEnabled(false);
                this.SaveNContinue.setVisibility(View.INVISIBLE);

                EditText comment = findViewById(R.id.commentBarcode);
            }
            this.mId = bundle.getString("data");
            if (mId != null) {
                // A missing record leaves mDataItem null, so a save adds a new record.
                this.mDataItem = FedLibController.getInstance().fetchResultDataRecordByID(mId);
            }
            SetDataItemToUI();
        }
    }

    private void SetDataItemToUI() {
        //Restore the state
        if (this.mDataItem != null) {
            // A record's subject is shown as the barcode and its content as the comment.
            this.barCodeTextValue.setText(mDataItem.getmSubject());
            TextView comment = findViewById(R.id.commentBarcode);
            comment.setText(this.mDataItem.getmContent());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The default back handling runs first, then the discard button's click path.
        DiscardBtn.callOnClick();
    }

    @Override
    public void onClick(View v) {
        flag = false;
        if (!mViewmode) {
            switch (v.getId()) {
                case R.id.scanBarCode:
                    // Clearing first means a cancelled scan leaves the field empty, which save
                    // then rejects.
                    barCodeTextValue.setText("");
                    Intent intent = new Intent(this, QrScannerActivity.class);
                    // Request code 2 for the scanner result.
                    startActivityForResult(intent, 2);
                    flag = false;
                    break;
                case R.id.DiscardBtn:
                    flag = true;
                    break;
                case R.id.saveBtn:
                    flag = true;
                    SaveDataFromUI();
                    break;
            }
        }
        if (flag) {
            final Intent data = new Intent();

            data.putExtra("result", " ");
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (data.hasExtra("data")) {
                LOG.info("==== data ==>" + resultCode + " = " + data.getStringExtra("data"));
            }
            // The request code is not checked, so any OK result carrying "data" fills the field.
            if (resultCode == RESULT_OK) {
                barCodeTextValue.setText(data.getStringExtra("data"));
            }
        }
    }

    private void SaveDataFromUI() {
        String strComment;
        // An empty barcode shows a toast and clears flag, so onClick does not close the dialog.
        if (barCodeTextValue != null && barCodeTextValue.getText().length() == 0) {
            Toast.makeText(this, "Please scan the bar code", Toast.LENGTH_LONG).show();
            flag = false;
            return;
        }
        String strBarcode = this.barCodeTextValue.getText().toString();
        TextView comment = findViewById(R.id.commentBarcode);
        strComment = comment.getText().toString();

        // Checks the converted text again, with its own message, before anything is stored.
        if (strBarcode == null || strBarcode.length() == 0) {
            Toast.makeText(this, "Please scan a bar code", Toast.LENGTH_LONG).show();
            flag = false;
            return;
        }
        if (this.mDataItem == null) {
            FedLibController.getInstance().addBarcodeDataRecord(strBarcode, strComment);
        } else {
            // The last two arguments are always null and false here.
            FedLibController.getInstance().updateBarcodeDataRecord(this.mId, strBarcode, strComment, null, false);
        }
    }
}
