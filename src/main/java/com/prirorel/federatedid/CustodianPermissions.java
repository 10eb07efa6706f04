/*
 * Shows the logged-in user's custodian permission entries in READ, WRITE and CUSTODIAN tabs, and
 * lets a custodian add, change or delete entries. onCreate wires the views and loads entries
 * through getAndDisplayPermissions, which fetches JSON from FedLibController and keeps the parsed
 * result in custodianPermissionAndExpirations. A tab click filters that list and passes the result
 * to displayCardPermissions, which swaps in a fresh CardFragmentPermissions. Results from the add
 * popup and from other started activities arrive in onActivityResult, which sends the update or
 * deletion to FedLibController and redraws the current tab. The static read_write_readwrite holds
 * the selected tab name that all these paths read.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.prirorel.fedlib.CustodianPermissionAndExpiration;
import com.prirorel.fedlib.EncounterSystemA;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.ReadWritePermission;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CustodianPermissions extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    public Button btnRead, btnWrite, btnCustodian, add_person;
    String TAG = this.getClass().getName();
    TextView headerpcam, lonInPerson;
    ProgressBar mCyclicProgressBar;
    Button preferenceSettingButton;
    public Button backBtn;
    private String mCustPermOfLoggedInUser;
    /**
     * The global java.util.logging logger; only the revoke-access callback writes to it.
     */
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    /**
     * All loaded entries across every tab, each pairing an email, an expiration and one
     * permission. Tabs only ever show filtered copies of it. onActivityResult edits it in place,
     * so the same list object stays shared.
     */
    List<CustodianPermissionAndExpiration> custodianPermissionAndExpirations = new ArrayList<>();

    public String getmCustPermOfLoggedInUser() {
        return mCustPermOfLoggedInUser;
    }

    public void setmCustPermOfLoggedInUser(String mCustPermOfLoggedInUser) {
        this.mCustPermOfLoggedInUser = mCustPermOfLoggedInUser;
    }

    /**
     * Request code for the add-person popup, not a result code; onActivityResult compares it with
     * requestCode to tell that popup's reply from any other.
     */
    private static final int SUCCESS_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.activity_custodia_permission);
        //Receiving Intent
        mCustPermOfLoggedInUser = getIntent().getStringExtra("permission");

        //Buttons for Read,Write,Custodian
        btnRead = findViewById(R.id.btnRead);
        btnRead.setOnClickListener(this);
        btnWrite = findViewById(R.id.btnWrite);
        btnWrite.setOnClickListener(this);
        btnCustodian = findViewById(R.id.btnCustodian);
        btnCustodian.setOnClickListener(this);
        add_person = findViewById(R.id.add_person);
        add_person.setOnClickListener(this);

        //Settings
        preferenceSettingButton = findViewById(R.id.preferenceSettingButton);
        preferenceSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
                drawerLayout.openDrawer(GravityCompat.END);
            }
        });

        // Back Button
        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        //Header Text
        headerpcam = findViewById(R.id.headerpcam);
        headerpcam.setText("Permissions");

        //Person Login Email
        lonInPerson = findViewById(R.id.lonInPerson);
        // The logged-in email is shown as it is held by the FedLibController singleton.
        lonInPerson.setText(FedLibController.getInstance().getEmail());

        //Circular ProgressBar
        mCyclicProgressBar = findViewById(R.id.progressBar_cyclic);

        // Built before the first load so onActivityResult can turn the selected tab name into a
        // ReadWritePermission.
        permissionEnumMap = new HashMap<>();
        permissionEnumMap.put("READ", ReadWritePermission.READ);
        permissionEnumMap.put("WRITE", ReadWritePermission.WRITE);
        permissionEnumMap.put("CUSTODIAN", ReadWritePermission.CUSTODIAN);
        fragmentContainerPermission = findViewById(R.id.fragmentContainerPermission);
        // Looked up again now that the layout exists; the field initializer ran at construction,
        // before any content view was set.
        fragment = fm.findFragmentById(R.id.fragmentContainerPermission);
        // Reset because the field is static and may still hold another instance's tab; this screen
        // always opens on READ.
        read_write_readwrite = "READ";
        getAndDisplayPermissions("READ");

        //Navigation Bar
        setNavigationViewListener();
    }

    /**
     * Reloads every entry for the current short ID and shows those whose permission text equals
     * the permission argument exactly. If the library reports no stored data, it shows an empty
     * tab and hides the add button.
     */
    protected void getAndDisplayPermissions(String permission) {
        HashMap map = new HashMap<>();
        // The library reports presence through the return value and fills the passed map, with the
        // JSON list under the "data" key.
        boolean isPresent = FedLibController.getInstance().getCustodianPermissionAndExpirationByShortId(FedLibController.getInstance().getShortID(), map);

        if (isPresent) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // If the JSON fails to parse, the exception is only printed and the list keeps its
                // previous contents.
                custodianPermissionAndExpirations = mapper.readValue((String) map.get("data"), new TypeReference<List<CustodianPermissionAndExpiration>>() {
                });
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

            //add_person button is visible only for custodians
           CustodianPermissionAndExpiration  ownCustodianEntry = custodianPermissionAndExpirations.stream().filter(custodianPermissionAndExpiration -> custodianPermissionAndExpiration.getEmail().equalsIgnoreCase(FedLibController.getInstance().getEmail()) && custodianPermissionAndExpiration.getPermission().equals(ReadWritePermission.CUSTODIAN)).findAny().orElse(null);
            // The add button appears only when the list holds an entry whose email matches the
            // logged-in email, ignoring case, with CUSTODIAN permission. Any other user, including
            // one with READ or WRITE only, gets it hidden.
            if(ownCustodianEntry!=null)
                add_person.setVisibility(View.VISIBLE);
            else
                add_person.setVisibility(View.INVISIBLE);

            // Example: with entries for a READ user and two CUSTODIAN users, calling with
            // "CUSTODIAN" shows the two custodian cards.
            displayCardPermissions(custodianPermissionAndExpirations.stream().filter(custodianPermissionAndExpiration -> custodianPermissionAndExpiration.getPermission().toString().equals(permission)).collect(Collectors.toList()));
        } else {
            EncounterSystemA currentEncounter = FedLibController.getInstance().getCurrentEncounter();
            List<CustodianPermissionAndExpiration> filteredcustodianPermissionAndExpirations = new ArrayList<>();
            // Only the first entry of the current encounter is kept, and only when that encounter
            // has one. It goes into the shared list so later tab clicks can show it, though the
            // tab drawn now stays empty.
            if (currentEncounter != null && currentEncounter.mCustodianPermissionAndExpiration != null && currentEncounter.mCustodianPermissionAndExpiration.size() > 0) {
                filteredcustodianPermissionAndExpirations.add(new CustodianPermissionAndExpiration((Map) currentEncounter.mCustodianPermissionAndExpiration.get(0)));
                custodianPermissionAndExpirations=filteredcustodianPermissionAndExpirations;
            }
            displayCardPermissions(new ArrayList<>());

            //Custodian Button invisible={add_person button}
            add_person.setVisibility(View.INVISIBLE);

        }
    }

    FrameLayout fragmentContainerPermission;
    /**
     * Initialised at construction, so these two fields are ready before onCreate runs.
     */
    FragmentManager fm = getSupportFragmentManager();
    Fragment fragment = fm.findFragmentById(R.id.fragmentContainerPermission);

    /**
     * Replaces whatever card fragment the container holds with one built from the given list. The
     * fragment field tracks the current one so the next call can remove it.
     */
    public void displayCardPermissions(List<CustodianPermissionAndExpiration> custodianPermissionAndExpirations) {
        if (fragment != null) {
            // Removing first keeps the container at one fragment; without it, cards from each call
            // would stack. commitAllowingStateLoss lets these run even after the activity state
            // has been saved, for example from a background callback.
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        fragment = new CardFragmentPermissions(this, custodianPermissionAndExpirations, null);
        fm.beginTransaction().add(R.id.fragmentContainerPermission, fragment).commitAllowingStateLoss();
    }

    /**
     * Posts to the UI thread so it can be called from any thread; from the UI thread itself
     * runOnUiThread runs the change at once.
     */
    private void showProgressBar(final boolean isDisplayProgress) {
        runOnUiThread(new Runnable() {
            public void run() {

                Log.i("Value of display flag: ", Boolean.toString(isDisplayProgress));
                int visibility = isDisplayProgress ? View.VISIBLE : View.INVISIBLE;
                mCyclicProgressBar.setVisibility(visibility);
            }
        });
    }

    //Back Button
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reply from the add-person popup: an email plus an optional expiration date in
        // "calender_time".
        if (requestCode == SUCCESS_CODE) {

            if (data == null) {
                return;
            }
            Bundle bundle = data.getExtras();
            String email = (String) bundle.get("email");
            String calendarTime = (String) bundle.get("calender_time");

            Long time = 0L;
            // Pattern is day, short month name, four-digit year, parsed in the default time zone.
            // An empty or unparsable date leaves time at 0, so the entry is stored with expiration
            // "0".
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
            if (calendarTime != null && calendarTime.length() > 0) {
                try {
                    Date result = sdf.parse(calendarTime);
                    time = result.getTime();
                    System.out.println(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (email.length() > 0) {

                // The permission comes from the tab on screen, so adding a person while WRITE is
                // selected grants WRITE. time + "" turns the milliseconds into their decimal text.
                CustodianPermissionAndExpiration custodianPermissionAndExpiration = new CustodianPermissionAndExpiration(email, time + "", permissionEnumMap.get(read_write_readwrite));
                System.out.println(" : " + FedLibController.getInstance().getPersonEmail() + " =?= " + custodianPermissionAndExpiration.getEmail());
                // Refuses any entry whose email equals the person email, ignoring case, so that
                // person's own permission cannot be changed here.
                if (!FedLibController.getInstance().getPersonEmail().equalsIgnoreCase(custodianPermissionAndExpiration.getEmail())) {
                    // Server update runs on a background thread while the local list changes at
                    // once; if the server refuses it, the tab is reloaded from the server.
                    new Thread(() -> {

                        Gson gson = new Gson();
                        // The entry goes to the library both as an object and as Gson JSON text.
                        String permissionJson = gson.toJson(custodianPermissionAndExpiration);
                        if (!FedLibController.getInstance().updateCustodianPermissionAndExpirationByShortId(FedLibController.getInstance().getShortID(), custodianPermissionAndExpiration, permissionJson, "UPDATE"))
                            runOnUiThread(() -> {
                                Toast.makeText(getApplicationContext(), "Something went wrong!!", Toast.LENGTH_LONG).show();
                                getAndDisplayPermissions(read_write_readwrite);
                            });
                    }).start();
                    // Drops any existing entry with the same email, ignoring case, then appends
                    // the new one, so each email ends with one entry. Example: a READ user
                    // re-added from the WRITE tab leaves the READ tab and shows under WRITE.
                    List<CustodianPermissionAndExpiration> custodianPermissionAndExpirationList = custodianPermissionAndExpirations.stream().filter(entry -> !(entry).getEmail().equalsIgnoreCase(custodianPermissionAndExpiration.getEmail())).collect(Collectors.toList());
                    custodianPermissionAndExpirationList.add(custodianPermissionAndExpiration);
                    // clear and addAll change the existing list in place rather than swapping in a
                    // new list object.
                    custodianPermissionAndExpirations.clear();
                    custodianPermissionAndExpirations.addAll(custodianPermissionAndExpirationList);
                } else {
                    Toast.makeText(getApplicationContext(), "You are not allowed to change the owner permission", Toast.LENGTH_LONG).show();
                }
            }
            // Redraws the current tab even when the email was empty or refused. This filter
            // ignores case, while tab clicks compare exactly.
            displayCardPermissions(custodianPermissionAndExpirations.stream().filter(custodianPermissionAndExpiration -> custodianPermissionAndExpiration.getPermission().toString().equalsIgnoreCase(read_write_readwrite)).collect(Collectors.toList()));

        } else if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            Boolean toBeDelete = bundle.getBoolean("toBeDelete");
            String email = bundle.getString("email");
            if (email != null && toBeDelete && email.length() > 0) {
                // The person email cannot delete itself; that attempt only shows a message.
                if (!FedLibController.getInstance().getPersonEmail().equalsIgnoreCase(email)) {
                    showProgressBar(true);
                    // The first entry with a matching email, ignoring case, is the one sent for
                    // deletion.
                    CustodianPermissionAndExpiration custodianPermissionAndExpiration = custodianPermissionAndExpirations.stream().filter(entry -> entry.getEmail().equalsIgnoreCase(email)).findFirst().orElse(null);
                    if (custodianPermissionAndExpiration == null) {
                        return;
                    }
                    Gson gson = new Gson();
                    String permissionJson = gson.toJson(custodianPermissionAndExpiration);

                    // Runs on the UI thread and waits for the library's answer before going on.
                    Boolean isSuccess = FedLibController.getInstance().updateCustodianPermissionAndExpirationByShortId(FedLibController.getInstance().getShortID(), custodianPermissionAndExpiration, permissionJson, "DELETE");
                    if (isSuccess) {
                        // On success the tab is reloaded from the server instead of edited
                        // locally, so the screen shows the stored state.
                        getAndDisplayPermissions(read_write_readwrite);
                    } else {
                        Toast.makeText(getApplicationContext(), "Something went wrong!!", Toast.LENGTH_LONG).show();
                    }
                    showProgressBar(false);
                } else {
                    Toast.makeText(getApplicationContext(), "You do not have permission to delete " + email, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Button read,write,custodian listener
    @Override
    public void onClick(View view) {
        // The cast holds because this activity is registered only on Button views. backBtn and
        // add_person share this handler with the three tabs.
        switch (((Button) view).getId()) {
            case R.id.btnRead:
                // The selected tab gets white bold text and the other two grey normal text; the
                // same pattern repeats for WRITE and CUSTODIAN below.
                updateTabButtonsAndDisplay("#FFFFFF", btnWrite, "#BDBDBD", "#BDBDBD", Typeface.BOLD, Typeface.NORMAL, Typeface.NORMAL, "READ");
                break;
            case R.id.btnWrite:
                updateTabButtonsAndDisplay("#BDBDBD", btnWrite, "#FFFFFF", "#BDBDBD", Typeface.NORMAL, Typeface.BOLD, Typeface.NORMAL, "WRITE");
                break;
            case R.id.btnCustodian:
                updateTabButtonsAndDisplay("#BDBDBD", btnWrite, "#BDBDBD", "#FFFFFF", Typeface.NORMAL, Typeface.NORMAL, Typeface.BOLD, "CUSTODIAN");
                break;
            case R.id.backBtn:
                onBackPressed();
                break;
            case R.id.add_person:
                Intent intent = new Intent(this, PopWindowAddCustodianPermission.class);
                // The popup's reply returns to onActivityResult under SUCCESS_CODE.
                startActivityForResult(intent, SUCCESS_CODE);
                break;

        }
    }

    /**
     * Maps the tab names "READ", "WRITE" and "CUSTODIAN" to their ReadWritePermission values;
     * filled in onCreate.
     */
    Map<String, ReadWritePermission> permissionEnumMap;

    /**
     * Static, so the selected tab name is shared by all instances; onCreate sets it to the READ
     * tab it shows. onActivityResult also reads it to choose the permission for a new entry.
     */
    public static String read_write_readwrite = "READ";

    /**
     * Styles the three tabs, shows entries whose permission name equals tab, then records tab as
     * the selected tab.
     */
    private void updateTabButtonsAndDisplay(String readColor, Button writeButton, String writeColor, String custodianColor, int readTypeface, int writeTypeface, int custodianTypeface, String tab) {
        btnRead.setTextColor(Color.parseColor(readColor));
        writeButton.setTextColor(Color.parseColor(writeColor));
        btnCustodian.setTextColor(Color.parseColor(custodianColor));
        btnRead.setTypeface(null, readTypeface);
        writeButton.setTypeface(null, writeTypeface);
        btnCustodian.setTypeface(null, custodianTypeface);
        // Filters the in-memory list only; nothing is fetched again on a tab switch.
        displayCardPermissions(custodianPermissionAndExpirations.stream().filter(custodianPermissionAndExpiration -> custodianPermissionAndExpiration.getPermission().toString().equals(tab)).collect(Collectors.toList()));
        // Set after the display call, so the new tab name is in place only once the cards are
        // drawn.
        read_write_readwrite = tab;

    }

    //NavigationViewListener
    private void setNavigationViewListener() {
        // This activity itself handles the selections from the slide-out menu.
        NavigationView navigationView = findViewById(R.id.menu_slider);
        navigationView.setNavigationItemSelectedListener(this);
    }

    //Menu Clicked On NavigationMenu

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Intent intent;
        // Each case opens another screen or runs a Drive action; the drawer is closed after every
        // item.
        switch (menuItem.getItemId()) {
            case R.id.button:
                Toast.makeText(this, "333", Toast.LENGTH_LONG);

                break;
            case R.id.menu_custodian:
                startActivity(new Intent(this, CustodianData.class));
                break;
            case R.id.menu_setting:
                intent = new Intent(this, MyPreferencesActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_home:
                Intent intent2 = new Intent(this, Home_fltr.class);
                startActivity(intent2);
                break;
            case R.id.menu_logout:
                Toast.makeText(this, "Logout", Toast.LENGTH_LONG);/* Explicit intent */
                ApplicationClass applicationClass = (ApplicationClass) getApplicationContext();
                try {
                    // On success the callback clears FedLibController's state, drops the Drive
                    // helper and opens the Google login screen.
                    applicationClass.mDriveServiceHelper.signOut(new DriveServiceHelper.SignOutCallback() {
                        @Override
                        public void onSignedOut(String message, int successCode) {
                            if (successCode == 1) {
                                FedLibController.getInstance().clear();

                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                                        Intent intent2 = new Intent(CustodianPermissions.this, LoginViaGoogleNew.class);
                                        startActivity(intent2);
                                        /* Explicit intent */

                                    }
                                });
                            }
                        }
                    });
                } catch (NullPointerException e) {
                    // A null helper reaches this catch; the handler is told only when a helper
                    // still exists, and the helper reference is cleared in both cases.
                    if (applicationClass.mDriveServiceHelper != null) {
                        applicationClass.mDriveServiceHelper.driveExceptionHandler.setException(e, "Not logged in");
                    }
                    ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                } finally {
                    // Runs whether signOut returned or threw, so the login screen opens without
                    // waiting for the callback.
                    intent = new Intent(this, LoginViaGoogleNew.class);
                    startActivity(intent);/* Explicit intent */
                }
                break;

            case R.id.menu_revoke:

                // Revoking needs confirmation; the No button just closes the dialog.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Warning")
                        .setMessage("Do you really want to revoke drive access? You will be unable to use the System")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Toast.makeText(CustodianPermissions.this, "Revoke", Toast.LENGTH_LONG);
                                ApplicationClass applicationClass = (ApplicationClass) getApplicationContext();
                                try {
                                    applicationClass.mDriveServiceHelper.revokeAccess(new DriveServiceHelper.RevokeAccessCallback() {
                                        @Override
                                        public void onAccessRevoked(String message, int successCode) {
                                            LOG.info(message + " " + successCode);
                                            // Only a success code of 1 clears the helper, on the
                                            // UI thread.
                                            if (successCode == 1) {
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
                                    if (applicationClass.mDriveServiceHelper != null) {
                                        applicationClass.mDriveServiceHelper.driveExceptionHandler.setException(e, "Not logged in");
                                    }
                                    ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                                } finally {
                                    // As with logout, the login screen opens whether revokeAccess
                                    // returned or threw.
                                    Intent intent2 = new Intent(CustodianPermissions.this, LoginViaGoogleNew.class);
                                    startActivity(intent2);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
                break;
            case R.id.menu_requests:

                intent = new Intent(this, All_Request_fltr.class);
                startActivity(intent);/* Explicit intent */

                break;

        }
        DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
        drawerLayout.closeDrawer(GravityCompat.END);

        // Returning true marks the tapped item as handled.
        return true;
    }


}
