/*
 * Builds a record for another person: the user enters a record name and the patient's email, or
 * scans a QR code that fills in the email. The scan result comes back through onActivityResult,
 * which hands it to processQRJson on a new thread; that method looks up the email with
 * FedLibController and posts it to the email field on the UI thread. Continue checks the email,
 * resets the shared FedLibController singleton, fills it with the new encounter's fields, saves it
 * and moves on through ScreenFlow. A right-side drawer, opened from the preference button, routes
 * to other screens; its revoke and logout items drop the Drive helper and open the Google login
 * screen.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.UtilsIPRD;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateOthersRecord_fltr extends Activity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Links the startActivityForResult call in onClick to the check in onActivityResult; both must
     * use this same constant.
     */
    private static final int QR_SCANNER_REQUEST_CODE = 201;

    EditText recordNameOther;
    EditText patientEmailOther;
    EditText phoneNumOthers;
    SharedPreferences prefs;
    private TextView headerpcam;
    Button btn_qr_scan;
    Button continueButton;
    Button backBtn;
    private TextView lonInPerson;
    ProgressBar mCyclicProgressBar;
    private Button preferenceSettingButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_others_new_record_fltr);

        recordNameOther = findViewById(R.id.recordNameOther);
        patientEmailOther = findViewById(R.id.patientEmailOther);
        phoneNumOthers = findViewById(R.id.phoneNumOthers);
        mCyclicProgressBar = findViewById(R.id.progressBar_cyclic);

        lonInPerson = findViewById(R.id.lonInPerson);
        // Shows the email of the signed-in account, read from the controller singleton.
        lonInPerson.setText( FedLibController.getInstance().getEmail());

        btn_qr_scan  = findViewById(R.id.btn_qr_scan);
        btn_qr_scan.setOnClickListener(this);
        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        continueButton = findViewById(R.id.continueButton);
        continueButton.setOnClickListener(this);
        headerpcam = findViewById(R.id.headerpcam);
        headerpcam.setText(R.string.create_new_record_other);
        // Makes this activity the drawer menu's listener, so taps on menu items reach
        // onNavigationItemSelected.
        setNavigationViewListener();
        preferenceSettingButton = findViewById(R.id.preferenceSettingButton);
        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        preferenceSettingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The drawer opens from Gravity.END, the same side that onNavigationItemSelected
                // closes.
                DrawerLayout drawer = findViewById(R.id.drawerLayout);
                /* Open Drawer */
                drawer.openDrawer(Gravity.END);
            }
        });
    }

    // Runs on a worker thread; UI updates are posted to the main thread
    private void processQRJson(String qrScannedData) {

        // Malformed JSON is only logged and the method returns with no message to the user; only a
        // payload that parses but lacks a key shows a toast.
        JSONObject qrJson = null;
        try {
            qrJson = new JSONObject(qrScannedData);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Both keys must be present, for example {"E":"x","S":"y"}, even though only "S" drives
        // the lookup below.
        if(!qrJson.has("E") || !qrJson.has("S") ){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Unable to extract QR from selected Image", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        final String custodianEmail;
        final String shortFCCN;
        try {
            // The casts expect string values; a number under "E" or "S" raises ClassCastException,
            // which this JSONException catch does not handle.
            custodianEmail = (String) qrJson.get("E");
            shortFCCN = (String) qrJson.get("S");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            // requestEmailId fills this map as an output argument; it is final so the UI Runnable
            // can read "email" from it after the call returns.
            final HashMap<String, String> data = new HashMap<String, String>();
            boolean status = FedLibController.getInstance().requestEmailId(shortFCCN, data);
            // When the lookup reports false, the email field is left as it was and the user is not
            // told.
            if(status ){

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        patientEmailOther.setText(data.get("email"));
                    }
                });

            }

        } catch (Exception e) {
            // Any failure during the lookup is only logged, so the field stays unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored; a null Intent, for example when the scanner
        // closes without a result, also returns early.
        if (requestCode == QR_SCANNER_REQUEST_CODE) {
            if (data == null) {
                return;
            }
            final String qrScannedData = data.getExtras().getString("data");
            // processQRJson makes a blocking lookup, so it runs on its own thread and posts its UI
            // changes back to the main thread.
            new Thread(new Runnable() {
                public void run() {
                    processQRJson(qrScannedData);
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        ApplicationClass applicationClass = (ApplicationClass) getApplicationContext();
        applicationClass.mDebouncedClickListener.canClick(v);
        // The cast holds because the only views given this listener are the three Buttons
        // registered in onCreate.
        Button btn = (Button) v;
        switch (btn.getId()) { // get the id of the button pressed
            case R.id.btn_qr_scan:
                Intent intent = new Intent(getApplicationContext(), QrScannerActivity.class);
                startActivityForResult(intent, QR_SCANNER_REQUEST_CODE);
                break;
            case R.id.backBtn:
                ScreenFlow.getInstance().movetoPreviousScreen(this);
                break;
            case R.id.continueButton:
                String patientEmail = patientEmailOther.getText().toString();
                // An invalid email stops here, before any controller state is cleared, so a
                // rejected attempt leaves the current encounter untouched.
                if(!UtilsIPRD.emailValidator(patientEmail)) {
                    Toast.makeText(getApplicationContext(), "Please enter a valid email ID", Toast.LENGTH_LONG).show();
                    return;
                }
                final String recordName = recordNameOther.getText().toString();
                // The signed-in email is read before clear() and passed to updateAddedBy
                // afterwards.
                String addedByEmail = FedLibController.getInstance().getEmail();
                String countryCode = FedLibController.getInstance().getCountryCode();
                String phone= FedLibController.getInstance().getPhone();

                // The steps run in order: clear() first, then header, emails, custodian and
                // added-by are set, and only then are the QR code, permission, permission cache
                // and save run on the filled state.
                FedLibController.getInstance().clear();
                FedLibController.getInstance().updateHeader(recordName);
                FedLibController.getInstance().updateEmail(FedLibController.getInstance().getEmail());
                FedLibController.getInstance().updatePersonEmail(patientEmail);
                String custodianEmail = FedLibController.getInstance().getCustodianData("Email");
                FedLibController.getInstance().setCustodianEmail( custodianEmail);
                FedLibController.getInstance().updateAddedBy(addedByEmail);
                FedLibController.getInstance().generateQRofCurrentEncounter();
                FedLibController.getInstance().updatePermission();
                // Records in the application-level store that the new short ID has the permission
                // type given by getPermTypeStr(4).
                applicationClass.addShortIdPermission(FedLibController.getInstance().getShortID(), UtilsIPRD.getPermTypeStr(4));
                // saveEncounter returns the saved record's GUID, which becomes the selected record
                // before the next screen opens.
                String guid =  FedLibController.getInstance().saveEncounter();
                FedLibController.getInstance().setmSeletedGUID(guid);
                ScreenFlow.getInstance().movetoNextScreen(this);
                break;
        }

    }

    /**
     * Every item, handled or not, ends by closing the drawer and returning true, which marks the
     * selection as consumed.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        ApplicationClass applicationClass = (ApplicationClass) getApplicationContext();
        switch (item.getItemId()) {
            case R.id.menu_home:
                Intent i = new Intent(this, Home_fltr.class);
                startActivity(i);
                break;
            case R.id.menu_custodian:
                startActivity(new Intent(this, CustodianData.class));
                break;
            case R.id.menu_setting:
                Intent preferencesIntent = new Intent(this, MyPreferencesActivity.class);
                startActivity(preferencesIntent);
                break;
            // revokeAccess reports back through a callback; only result 1 clears the helper, and
            // that happens on the UI thread.
            case R.id.menu_revoke:
                Toast.makeText(this, "Revoke", Toast.LENGTH_LONG);
                try {
                    applicationClass.mDriveServiceHelper.revokeAccess(new DriveServiceHelper.RevokeAccessCallback() {
                        @Override
                        public void onAccessRevoked(String msg, int result) {

                            if (result == 1) {
                                // Accesses revoked
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                                    }
                                });
                            }
                        }
                    });
                } catch (NullPointerException e) {
                    // A NullPointerException is recorded as NOT_LOGGED_IN while a helper exists, and
                    // the helper reference is dropped.
                    if (applicationClass.mDriveServiceHelper != null) {
                        applicationClass.mDriveServiceHelper.driveExceptionHandler.setException(e, applicationClass.mDriveServiceHelper.driveExceptionHandler.NOT_LOGGED_IN);
                    }
                    ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                } finally {
                    // The login screen opens in every case: after the revoke request is made, even
                    // before its callback runs, and after a NullPointerException.
                    Intent signoutIntent = new Intent(this, LoginViaGoogleNew.class);
                    startActivity(signoutIntent);
                }
                break;
            case R.id.menu_requests:
                Intent viewRequestPage = new Intent(this, All_Request_fltr.class);
                startActivity(viewRequestPage);
                break;
            case R.id.menu_logout:
                Toast.makeText(this, "Logout", Toast.LENGTH_LONG);
                try {
                    // signOut uses the same callback pattern; on result 1 it also clears the
                    // controller state before the helper is dropped on the UI thread.
                    applicationClass.mDriveServiceHelper.signOut(new DriveServiceHelper.SignOutCallback() {
                        @Override
                        public void onSignedOut(String msg, int result) {

                            if (result == 1) {
                                // Signed out
                                FedLibController.getInstance().clear();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                                    }
                                });
                            }
                        }
                    });
                } catch (NullPointerException e) {
                    // As in the revoke branch, a NullPointerException is recorded as NOT_LOGGED_IN
                    // when a helper exists, and the helper is always set to null.
                    if (applicationClass.mDriveServiceHelper != null) {
                        applicationClass.mDriveServiceHelper.driveExceptionHandler.setException(e, applicationClass.mDriveServiceHelper.driveExceptionHandler.NOT_LOGGED_IN);
                    }
                    ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                } finally {
                    Intent signoutIntent = new Intent(this, LoginViaGoogleNew.class);
                    startActivity(signoutIntent);

                }
                break;
            case R.id.button:
                Toast.makeText(this, "333", Toast.LENGTH_LONG);
                break;
            default:
                break;
        }
        // Closed after the switch, so the drawer shuts even after starting another activity.
        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        drawer.closeDrawer(Gravity.END);
        return true;
    }
    private void setNavigationViewListener() {
        NavigationView navigationView = findViewById(R.id.menu_slider);
        navigationView.setNavigationItemSelectedListener(this);
    }

}
