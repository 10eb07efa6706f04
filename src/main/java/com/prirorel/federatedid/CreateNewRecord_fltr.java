/*
 * A screen for naming a new record folder before moving on in the ScreenFlow sequence, with a side
 * drawer for navigation, logout and access revocation. The name field is prefilled from the
 * application's folder-name cache. Continue stores the name in the controller, that cache and
 * shared preferences. It then sets the custodian, creator and person emails, updates permissions,
 * records a short-ID permission and saves the encounter. Skip saves with an empty name and only
 * the permission steps. Logout and revoke call the Drive helper asynchronously but open the login
 * screen straight away.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.UtilsIPRD;

import org.mortbay.log.Log;

public class CreateNewRecord_fltr extends Activity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener{

    Button continueButton;
    EditText recordName;
    Button backBtn;
    private Button preferenceSettingButton;
    SharedPreferences prefs;
    private TextView lonInPerson;
    private TextView headerpcam;

    Button skipButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_record_fltr);
        ApplicationClass app = (ApplicationClass) getApplicationContext();
        recordName = findViewById(R.id.recordName);
        recordName.setHint(getString(R.string.folder_name_hint));
        // Prefilling from the application cache brings back a name entered earlier in the same app
        // process.
        recordName.setText(app.getmFolderNameCache());
        continueButton = findViewById(R.id.continueButton);
        continueButton.setOnClickListener(this);
        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        skipButton = findViewById(R.id.skipButton);
        skipButton.setOnClickListener(this);

        headerpcam = findViewById(R.id.headerpcam);
        headerpcam.setText(R.string.create_new_record);

        setNavigationViewListener();
        lonInPerson = findViewById(R.id.lonInPerson);
        lonInPerson.setText(FedLibController.getInstance().getEmail());

        preferenceSettingButton = findViewById(R.id.preferenceSettingButton);
        // A private preferences file; Continue writes the accepted name into it under
        // "encounter_folder_name".
        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        preferenceSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
                // Opens the drawer from the END edge, the same edge onNavigationItemSelected
                // closes.
                drawerLayout.openDrawer(Gravity.END);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Casts the clicked view to Button, so only buttons may use this listener. The three
        // registered in onCreate all are.
        switch (((Button)v).getId()) {
            case R.id.continueButton:
                String newFolderName = recordName.getText().toString();
                // Only an empty field is rejected. A name of two spaces has length 2 and is
                // accepted as given.
                if(newFolderName!=null && newFolderName.length()!=0) {
                    FedLibController.getInstance().setEncounterName(newFolderName);
                    ApplicationClass app = (ApplicationClass) getApplicationContext();
                    app.setmFolderNameCache(newFolderName);
                       SharedPreferences.Editor editor = prefs.edit();
                       editor.putString("encounter_folder_name", newFolderName);
                       // commit writes synchronously, and its boolean result is ignored.
                       editor.commit();

                       // The custodian email comes from the custodian data's "Email" field. The
                       // creator and person emails are both set to the logged-in account's email.
                       String personEmail = FedLibController.getInstance().getCustodianData("Email");
                       FedLibController.getInstance().setCustodianEmail(personEmail);
                       FedLibController.getInstance().setCreatorEmail(FedLibController.getInstance().getEmail());
                       FedLibController.getInstance().updatePersonEmail(FedLibController.getInstance().getEmail());
                       FedLibController.getInstance().updatePermission();
                       // Stores the permission string for type code 4 under the current short ID
                       // in the application object; Skip does the same.
                       app.addShortIdPermission(FedLibController.getInstance().getShortID(), UtilsIPRD.getPermTypeStr(4));

                    // Runs after the name, emails and permission have been set on the controller,
                    // so they are already in place when it saves.
                    FedLibController.getInstance().saveEncounter();

                    // Navigation happens only for an accepted name; otherwise the user stays here
                    // and sees a toast.
                    ScreenFlow.getInstance().movetoNextScreen(this);

                }
                else {
                    Toast.makeText(getApplicationContext(), "Please enter valid folder name", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.backBtn:
                ScreenFlow.getInstance().movetoPreviousScreen(this);
                break;

            case R.id.skipButton:
                // Skip sets an empty encounter name. It leaves the cache, the preferences and the
                // custodian, creator and person emails untouched, but still updates permissions,
                // records the short-ID permission and saves before moving on.
                FedLibController.getInstance().setEncounterName("");
                FedLibController.getInstance().updatePermission();
                ((ApplicationClass) getApplicationContext()).addShortIdPermission(FedLibController.getInstance().getShortID(), UtilsIPRD.getPermTypeStr(4));
                FedLibController.getInstance().saveEncounter();
                ScreenFlow.getInstance().movetoNextScreen(this);
                break;

            default:
                // An unknown button ID is only logged; nothing else happens.
                Log.info("Wrong button", "Invalid button ID");
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_home:
                Intent newintent = new Intent(CreateNewRecord_fltr.this, Home_fltr.class);
                startActivity(newintent);
                break;
            case R.id.menu_custodian:
                startActivity(new Intent(this, CustodianData.class));
                break;
            case R.id.menu_requests:
                Intent i = new Intent(CreateNewRecord_fltr.this, All_Request_fltr.class);
                startActivity(i);
                break;
            case R.id.button:
                Toast.makeText(this, "333", Toast.LENGTH_LONG);
                break;
            case R.id.menu_setting:
                Intent myIntent = new Intent(CreateNewRecord_fltr.this, MyPreferencesActivity.class);
                startActivity(myIntent);
                break;
            case R.id.menu_logout:
                Toast.makeText(this, "Logout", Toast.LENGTH_LONG);
                ApplicationClass app = (ApplicationClass) getApplicationContext();
                try {
                    // signOut reports back through a callback. Only status 1 clears the
                    // controller, and it then nulls the helper on the UI thread so the field is
                    // written from the main thread.
                    app.mDriveServiceHelper.signOut(new DriveServiceHelper.SignOutCallback() {
                        @Override
                        public void onSignedOut(String message, int status) {
                            if (status == 1) {
                                FedLibController.getInstance().clear();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                                    }
                                });

                            }
                        }
                    }
                    );
                }
                catch (NullPointerException e) {
                    if (app.mDriveServiceHelper != null) {
                        app.mDriveServiceHelper.driveExceptionHandler.setException(e, "Not logged in");
                    }
                    ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                } finally {
                    // In finally, so the login screen opens whether the sign-out call was made or
                    // threw. It opens without waiting for the callback.
                    Intent intent = new Intent(this, LoginViaGoogleNew.class);
                    startActivity(intent);
                }
                break;
            case R.id.menu_revoke:
                Toast.makeText(this, "Revoke", Toast.LENGTH_LONG);

                ApplicationClass applicationContext = (ApplicationClass) getApplicationContext();

                try {
                    // Follows the logout pattern, but a successful revoke only nulls the helper
                    // and does not clear the controller.
                    applicationContext.mDriveServiceHelper.revokeAccess(new DriveServiceHelper.RevokeAccessCallback() {
                        @Override
                        public void onAccessRevoked(String message, int status) {
                            if (status == 1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                                    }
                                });
                            }
                        }
                    });
                }
                catch (NullPointerException e) {
                    if (applicationContext.mDriveServiceHelper != null) {
                        applicationContext.mDriveServiceHelper.driveExceptionHandler.setException(e, "Not logged in");
                    }
                    ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                } finally {
                    // As with logout, the login screen opens immediately, whatever happens to the
                    // revoke call.
                    Intent intent = new Intent(this, LoginViaGoogleNew.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
        // Reached after every item, including unknown ones, so the drawer always closes and the
        // selection is reported as handled.
        DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
        drawerLayout.closeDrawer(Gravity.END);
        return true;
    }

    /**
     * Called from onCreate so that drawer menu taps reach onNavigationItemSelected.
     */
    private void setNavigationViewListener() {
        NavigationView navigationView = findViewById(R.id.menu_slider);
        navigationView.setNavigationItemSelectedListener(this);
    }
}
