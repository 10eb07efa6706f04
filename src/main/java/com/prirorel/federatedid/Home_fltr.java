/*
 * Runs the home screen. It loads the signed-in user's custodian details, lists the records the
 * user may see as cards in a fragment, and lets the user start a new record or open one from a QR
 * image, a QR scan or a typed short ID. A spinner switches between the user's own folders and
 * others' folders; the choice is kept in mIsSelf and saved under the preference key "mIsSelf".
 * Opening a record flows from onActivityResult to processQRJson or processQRShortID, then to a
 * permission check, then to processDownload on a background thread, and finally to ReportActivity.
 * populateUI refreshes the list when no GUID is found. The FedLibController singleton holds the
 * shared session state (email, custodian data, selected GUID), and mLock keeps processDownload and
 * refreshDownload from downloading a folder at the same time.
 */
package com.prirorel.federatedid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.prirorel.fedlib.CustodianAvailableData;
import com.prirorel.fedlib.CustodianPermissionAndExpiration;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.ReadWritePermission;
import com.prirorel.fedlib.Result;
import com.prirorel.fedlib.UtilsIPRD;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the drawer's item listener; setNavigationViewListener registers this instance with
 * the NavigationView.
 */
public class Home_fltr extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    String TAG = getClass().getName();
    TextView lonInPerson,headerpcam;
    Fragment fragment ;

    /**
     * Private preference file "MyPrefsFile"; the only key this screen reads or writes is
     * "mIsSelf".
     */
    private SharedPreferences prefs;
    ProgressBar mCyclicProgressBar;
    private Spinner mSpinner;
    EditText searchEncounter;
    FragmentManager fm;
    FrameLayout fragmentContainerTab;
    private Button mRetriveRec, mNewRecord;
    private Button preferenceSettingButton;

    /**
     * A new sheet is built on every Retrieve tap. onActivityResult cancels the latest one once a
     * result has been handled.
     */
    BottomSheetDialog bottomSheetDialog = null;
    /**
     * Shared by processDownload and refreshDownload. Both use tryLock, so a second download
     * started while one runs does not wait for it.
     */
    ReentrantLock mLock = new ReentrantLock();
    /**
     * True means the user is working on their own folders (spinner position 0), false means
     * others' folders (position 1). It picks the SearchPerson query, the button labels and icons,
     * and what happens when access is refused.
     */
    private boolean mIsSelf;
    CountDownLatch countDownLatch;
    /**
     * Request code for picking a gallery image that holds a QR code; onActivityResult decodes the
     * image itself.
     */
    private static final int SELECT_IMAGE = 200;
    /**
     * Request code shared by the QR scanner and the manual short-ID popup; their results are told
     * apart only by which extra comes back.
     */
    public static final int SELECT_IMAGE_JSON = 201;
    /**
     * Full list from the last populateList call; the search box filters this list rather than
     * querying again.
     */
    ArrayList<Result> mResultList;
    ImageButton addButton;

    /**
     * Fetches the fragment manager and any fragment already in the container; onCreate looks the
     * fragment up again after the layout is set.
     */
    public Home_fltr() {
        fm = getSupportFragmentManager();
        fragment = fm.findFragmentById(R.id.fragmentContainer);
    }
    /**
     * Filled in later by a background thread, so it stays null until that fetch finishes.
     */
    public ArrayList<String> uploadedFileIds;
    /**
     * Starts a plain thread from inside an AsyncTask pool task, which fetches the file IDs for the
     * user's own short ID into uploadedFileIds. The method returns at once, so the field is not
     * ready when the call ends.
     */
    public synchronized void setUploadedFileIdsAsync(){
        AsyncTask.execute(()->{
            Thread thread = new Thread(() -> {
                uploadedFileIds = FedLibController.getInstance().getUploadedFilesInFolder(FedLibController.getInstance().getShortID());

            });
            thread.start();
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_fltr);
        mNewRecord  = findViewById(R.id.NewRecord);
        mRetriveRec = findViewById(R.id.RetriveRecord);
        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        headerpcam = findViewById(R.id.headerpcam);
        headerpcam.setText(R.string.home);

        mCyclicProgressBar = findViewById(R.id.progressBar_cyclic);
        searchEncounter      = findViewById(R.id.searchEncounter);
        fragmentContainerTab = findViewById(R.id.fragmentContainer);

        //fragement container
        fragment = fm.findFragmentById(R.id.fragmentContainer);
        countDownLatch = new CountDownLatch(2);

        final Button backBtn = findViewById(R.id.backBtn);
        // Hidden because this screen ignores back presses (see onBackPressed).
        backBtn.setVisibility(View.INVISIBLE);

        setNavigationViewListener();
        lonInPerson = findViewById(R.id.lonInPerson);
        lonInPerson.setText(FedLibController.getInstance().getEmail());

        mSpinner = findViewById(R.id.spinnerMyOrOthersRecord);
        // Fire-and-forget; nothing in onCreate waits for the result.
        setUploadedFileIdsAsync();

        // The item order sets the meaning of the positions: 0 is own folders and 1 is others'
        // folders, matching the indexes that setColorForButtonsOnSelection selects.
        String[] items = new String[]{ getString(R.string.my_folders), getString(R.string.others_folders)};
        ArrayAdapter<String> dataAdapter = new ArrayAdapter(this, R.layout.spinner_item, items);
        mSpinner.setAdapter(dataAdapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mIsSelf = true; //initialized to highlight record by default
                // Saves the choice right away with setCheckBoxPref, so the next launch and the QR
                // handlers (which reread "mIsSelf") see the same mode.
                if (position == 0) {
                    setCheckBoxPref("mIsSelf", true); mIsSelf = true;
                } else {
                    setCheckBoxPref("mIsSelf", false); mIsSelf = false;
                }

                // Updates labels and icons first, then reloads the list for the new mode through
                // populateUI.
                setColorForButtonsOnSelection();
                populateUI();
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
                System.out.println("onNothingSelected");
            }
        });

        searchEncounter.addTextChangedListener(new TextWatcher() {
            // Filters mResultList on every keystroke. A result matches if its mName, or failing
            // that its mEmail, contains the typed text, ignoring case.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if( s.length() > 0) {
                    // For example, typing "ann" keeps a result named "Joanna", and also keeps a
                    // result whose name does not match but whose email is "ann@x". A result with a
                    // null mName is always dropped, even when its email would match.
                    ArrayList<Result> filteredList = (ArrayList<Result>) mResultList.stream().filter(result ->
                            result.mName != null &&
                            (result.mName.toLowerCase().indexOf(s.toString().toLowerCase()) >= 0 ||
                                    (result.mEmail != null && result.mEmail.toLowerCase().indexOf(s.toString().toLowerCase()) >= 0))).collect(Collectors.toList());
                    displayCardEncounters(filteredList);
                }
                else {
                    // Clearing the box restores the full, unfiltered list.
                    displayCardEncounters(mResultList);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        preferenceSettingButton = findViewById(R.id.preferenceSettingButton);
        preferenceSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened from the END side; onNavigationItemSelected closes it from the same side.
                DrawerLayout drawerLayout = findViewById(R.id.drawerLayout);
                drawerLayout.openDrawer(Gravity.END);
            }
        });

        // Restores the last saved mode before the first display. Defaults to own folders when
        // nothing is saved.
        mIsSelf = prefs.getBoolean("mIsSelf", true);
        setColorForButtonsOnSelection();

        ApplicationClass app = (ApplicationClass)getApplicationContext();

        // Copies the account email from the application object into the controller, but only when
        // a drive helper with an account exists.
        if(app.mDriveServiceHelper != null && app.mDriveServiceHelper.account != null) {
            FedLibController.getInstance().updateEmail(app.getEmailFromApp());
        }

        app.getCustodianDataFromCache();
        // An empty in-memory map after the cache read means nothing was cached, so the details are
        // fetched from the server by email.
        if (app.getCustodianDataMapSize() == 0) {
            Map<String,Object> mCustodianMap = new HashMap<String, Object>();

            // We will receive the cumulative data of custodians details...
            String email = FedLibController.getInstance().getEmail();
            mCustodianMap = FedLibController.getInstance().downloadCustodianData(email );

            //Adding to Map
            if (mCustodianMap != null && mCustodianMap.size() > 0 ) {
                // Validity goes through getCustodianDataFromMap, which yields "" for a missing
                // value. The other six fields call toString directly, so each of them must be
                // present in a non-empty map.
                FedLibController.getInstance().setCustodianData("CountryCode", mCustodianMap.get("mCountryCode").toString());
                FedLibController.getInstance().setCustodianData("PhoneNumber", mCustodianMap.get("mPhoneNumber").toString());
                FedLibController.getInstance().setCustodianData("Email", mCustodianMap.get("mEmail").toString());
                FedLibController.getInstance().setCustodianData("Validity", getCustodianDataFromMap(mCustodianMap, "mDefaultValidity"));
                FedLibController.getInstance().setCustodianData("FaceCaptured", mCustodianMap.get("mIsFace").toString());
                FedLibController.getInstance().setCustodianData("PhoneVerified", mCustodianMap.get("mIsPhoneVerified").toString() );
                FedLibController.getInstance().setCustodianData("PinSet", mCustodianMap.get("mIsPin").toString() );

                // The same seven values are written into the application's map and then persisted
                // by addCustodianDataToCache, so the next launch takes the else branch.
                app.addCustodianData("Email",mCustodianMap.get("mEmail").toString());
                app.addCustodianData("FaceCaptured", mCustodianMap.get("mIsFace").toString());
                app.addCustodianData("PhoneVerified",mCustodianMap.get("mIsPhoneVerified").toString());
                app.addCustodianData("PinSet",mCustodianMap.get("mIsPin").toString());
                app.addCustodianData("CountryCode",mCustodianMap.get("mCountryCode").toString());
                app.addCustodianData("PhoneNumber",mCustodianMap.get("mPhoneNumber").toString());
                app.addCustodianData("Validity",getCustodianDataFromMap(mCustodianMap, "mDefaultValidity"));
                app.addCustodianDataToCache();
            }
        } else {
            // The cached path copies only five fields into the controller; CountryCode and
            // PhoneNumber are not set on the controller here.
            FedLibController.getInstance().setCustodianData("Email", app.getCustodianData("Email"));
            FedLibController.getInstance().setCustodianData("FaceCaptured", app.getCustodianData("FaceCaptured"));
            FedLibController.getInstance().setCustodianData("PhoneVerified", app.getCustodianData("PhoneVerified"));
            FedLibController.getInstance().setCustodianData("PinSet", app.getCustodianData("PinSet"));
            FedLibController.getInstance().setCustodianData("Validity", app.getCustodianData("Validity"));
        }
        // First fill of the card list for the saved mode. This call does not assign mResultList;
        // only populateList does, and the search box works on mResultList.
        displayCardEncounters(FedLibController.getInstance().SearchPerson(mIsSelf));

        mNewRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationClass myApp = (ApplicationClass)getApplicationContext();
                // Debounce guard shared across the app; a second tap within its window is ignored.
                boolean bCanClick = myApp.mDebouncedClickListener.canClick(v);
                if(!bCanClick){
                    return;
                }
                // With no custodian details loaded, the user is sent to CreatorOrGranter10 instead
                // of creating a record.
                if (app.getCustodianDataMapSize() == 0) {
                    Intent intent = new Intent(Home_fltr.this,CreatorOrGranter10.class);
                    startActivity(intent);
                    return;
                }
                if (mIsSelf) {
                    // The email is read before clear() and passed to setCreatorEmail afterwards,
                    // so the new record is tied to the signed-in user.
                    String email = FedLibController.getInstance().getEmail();
                    FedLibController.getInstance().clear();
                    FedLibController.getInstance().setCreatorEmail(email);
                    // The QR for the new encounter is generated before CreateNewRecord_fltr opens.
                    FedLibController.getInstance().generateQRofCurrentEncounter();
                    Intent myNewRecordIntent = new Intent(getApplicationContext(), CreateNewRecord_fltr.class);
                    //Creating new encounter, clear out all old Encounter data figure out GUID and Short id
                    startActivity(myNewRecordIntent);
                } else {
                    Intent myOthersRecordIntent = new Intent(getApplicationContext(), CreateOthersRecord_fltr.class);
                    startActivity(myOthersRecordIntent);
                }
            }
        });


        mRetriveRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationClass myApp = (ApplicationClass)getApplicationContext();
                boolean bCanClick = myApp.mDebouncedClickListener.canClick(v);
                if(!bCanClick){
                    return;
                }

                bottomSheetDialog = new BottomSheetDialog( Home_fltr.this, R.style.BottomSheetDialogTheme );
                // Inflates the sheet with three entry points: gallery image, camera scan and
                // manual short ID. Each one ends in onActivityResult.
                View BSheetView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_buttom_sheet_other, (ViewGroup)findViewById(R.id.bottomSheetContainer));
                BSheetView.findViewById(R.id.uploadImage).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApplicationClass myApp = (ApplicationClass) getApplicationContext();
                        boolean bCanClick = myApp.mDebouncedClickListener.canClick(v);
                        if (!bCanClick) {
                            return;
                        }
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // The chooser shows any app that can return an image; the picked URI comes
                        // back under SELECT_IMAGE.
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_IMAGE);
                    }
                });

                BSheetView.findViewById(R.id.scanQR).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApplicationClass myApp = (ApplicationClass) getApplicationContext();
                        boolean bCanClick = myApp.mDebouncedClickListener.canClick(v);
                        if (!bCanClick) {
                            return;
                        }
                        FedLibController.getInstance().getShortID();

                        Intent intent = new Intent(getApplicationContext(), QrScannerActivity.class);
                        // onActivityResult reads the returned QR text from the "data" extra.
                        startActivityForResult(intent, SELECT_IMAGE_JSON);
                    }
                });

                BSheetView.findViewById(R.id.manualEntry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApplicationClass myApp = (ApplicationClass) getApplicationContext();
                        boolean bCanClick = myApp.mDebouncedClickListener.canClick(v);
                        if (!bCanClick) {
                            return;
                        }

                        FedLibController.getInstance().getShortID();
                        Intent intent = new Intent(getApplicationContext(), PopWindowShortIdSearch.class);
                        // Uses the same request code as the scanner; onActivityResult reads this
                        // popup's answer from the "shortid" extra when "data" is absent.
                        startActivityForResult(intent, SELECT_IMAGE_JSON);
                    }
                });

                // The sheet stays open until onActivityResult cancels it.
                bottomSheetDialog.setContentView(BSheetView);
                bottomSheetDialog.show();
            }
        });//end of all listener
    }

    /**
     * Brings the spinner, button text and button icons in line with mIsSelf. It is called after a
     * spinner change and after the saved mode is restored.
     */
    private void setColorForButtonsOnSelection() {
        if(mIsSelf) {
            mSpinner.setSelection(0);
            mNewRecord.setText(R.string.new_record_me);
            mNewRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hjbcp, 0,0,0);
            mRetriveRec.setText(R.string.retrieve_record_me);
            mRetriveRec.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hjbc, 0,0,0);

        } else {
            mSpinner.setSelection(1);
            mNewRecord.setText(R.string.new_record_others);
            mNewRecord.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hj_plus_blue_new, 0,0,0);
            mRetriveRec.setText(R.string.retrieve_record_others);
            mRetriveRec.setCompoundDrawablesWithIntrinsicBounds(R.drawable.hj_blue_new, 0,0,0);
        }
    }

    /**
     * Returns the map value as a string only for the seven known custodian keys. Any other key, or
     * a null value, gives "". For example, key "mDefaultValidity" with no entry returns "".
     */
    private String getCustodianDataFromMap(Map<String,Object> mapValue, String key)
    {
        switch(key) {
            case "mCountryCode":
            case "mPhoneNumber":
            case "mEmail":
            case "mDefaultValidity":
            case "mIsFace":
            case "mIsPhoneVerified":
            case "mIsPin": {
                if (mapValue.get(key) == null) return "";
                return mapValue.get(key).toString();
            }
        }
        return  "";
    }
    /**
     * Marks which results the current user may see, then replaces the card fragment with only
     * those results. A null list changes nothing.
     */
    private void displayCardEncounters(ArrayList<Result> resultList){
        if(resultList==null) return;
        Date date = new Date();
        // Formatting today as "dd-MMM-yyyy" and parsing it back removes the time of day. At 15:30
        // the result is that day's 00:00 in local time, in milliseconds. If parsing fails,
        // todayDateLong stays 0.
        DateFormat mDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        String currDate = mDateFormat.format(date);
        Long todayDateLong = 0l;
        try {
            todayDateLong = mDateFormat.parse(currDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String email = FedLibController.getInstance().getEmail();
        // This method only ever sets shouldDisplay to true; it never sets it back to false.
        for (int i=0; i < resultList.size(); i++) {

            List<Map<String,Object>> custPermList = new ArrayList<Map<String,Object>>();
            // Results without custodian entries keep an empty list, skip the inner loop and are
            // not marked here.
            if (resultList.get(i).mCustodianPermissionAndExpiration != null && resultList.get(i).mCustodianPermissionAndExpiration.size() >0 )
                custPermList = (List) resultList.get(i).mCustodianPermissionAndExpiration; //check if cust map is not empty
            for (int cust=0; cust<custPermList.size(); cust++) {
                CustodianPermissionAndExpiration custDetail = new CustodianPermissionAndExpiration((Map) custPermList.get(cust));
                // The validation time is a millisecond timestamp string, such as 1566932258700, or
                // "0".
                Long validityDayLong = Long.parseLong(custDetail.getValidationTime()); // ex 1566932258700
                // An entry counts if it names the signed-in user (ignoring case) and either has
                // time "0" or expires after today's midnight. For example, with midnight at
                // 1566864000000, 1566932258700 passes. The first match is enough, so the loop
                // breaks.
                if (custDetail.getEmail().equalsIgnoreCase(email)
                        && (custDetail.getValidationTime().equals("0") || (todayDateLong < validityDayLong) )) { // 0 - permission not set day ( its a permission request)
                    resultList.get(i).shouldDisplay = true;
                    break;
                }
            }
        }

        // Keeps only the marked results, in their original order.
        ArrayList<Result> filtered_ResultList = (ArrayList<Result>) resultList.stream().filter(result ->result.shouldDisplay).collect(Collectors.toList());
        if(fragment!=null)
            //fragment and remove all in first call
        fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        // The fragment gets the activity and the filtered list; the third argument is passed as
        // null.
        fragment = new CardFragmentHome(Home_fltr.this, filtered_ResultList, null); //null for now
        fm.beginTransaction().add(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
    }

    /**
     * Looks up the signed-in user's own entry in the availability map by email, then copies four
     * fields into the controller. The booleans are stored as "true" or "false" strings.
     */
    private void loadAllCustodiansFromDB() {
        Map<?, ?> mCustodianMap = FedLibController.getInstance().getCustodianAvailabilityDataFromDB();
        CustodianAvailableData MyDetails = (CustodianAvailableData) mCustodianMap.get(FedLibController.getInstance().getEmail());
        FedLibController.getInstance().setCustodianData("Email", MyDetails.getmEmail());
        FedLibController.getInstance().setCustodianData("PhoneVerified", Boolean.toString(MyDetails.ismIsPhoneVerified()) );
        FedLibController.getInstance().setCustodianData("FaceCaptured", Boolean.toString(MyDetails.ismIsFaceAvailable()));
        FedLibController.getInstance().setCustodianData("PinSet", Boolean.toString(MyDetails.ismIsPinSet()));
    }

    /**
     * Posts to the UI thread, so the download threads can call it directly. true shows the
     * spinner; false makes it invisible but keeps its space in the layout.
     */
    public void showProgressBar(boolean status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("Value of display flag: ", Boolean.toString(status));
                mCyclicProgressBar.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void setCheckBoxPref(String key, Boolean value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, value);
        // commit() writes to disk synchronously, so the value is saved before the method returns.
        edit.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == SELECT_IMAGE) {
            // A cancelled picker returns no Intent, so there is nothing to decode.
            if(data == null) return;;
            InputStream is = null;
            // openInputStream throws if the URI cannot be opened; the error is shown as a toast
            // and is left at null.
            try {
                is = getContentResolver().openInputStream(data.getData());
            } catch (FileNotFoundException ex) {
                Toast.makeText(getApplicationContext(), "File not found", Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
            // Continue only if the File was successfully opened
            if (is != null) {
                // Returns null when the content is not a decodable image, for example a picked
                // PDF.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                if(bitmap == null) {
                    Log.e(TAG,"uri is not a bitmap," + data.getData().toString());
                    return;
                }

                int width = bitmap.getWidth(), height = bitmap.getHeight();
                // One ARGB int per pixel; a 1080×1920 image needs 2,073,600 ints.
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                // The pixels are already copied, so the bitmap's memory is released before the
                // slower QR decode.
                bitmap.recycle();
                bitmap = null;
                RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
                // HybridBinarizer turns the luminance values into black and white using local
                // thresholds, which helps with uneven lighting in photographed codes.
                BinaryBitmap bBitmap = new BinaryBitmap(new HybridBinarizer(source));
                // With no hints, the reader tries each barcode format it supports and returns the
                // first one it finds.
                MultiFormatReader reader = new MultiFormatReader();
                try {
                    com.google.zxing.Result result = reader.decode(bBitmap);
                    String contents = result.getText();
                    Log.d(TAG, "Decoded Text " + contents);
                    processQRJson(contents);
                } catch (NotFoundException e) {
                    Log.e(TAG, "Issue reading QR code: " + e.toString());
                    Toast.makeText(getApplicationContext(), "Unable to get QR", Toast.LENGTH_LONG).show();
                }
            }
        } else if(requestCode==SELECT_IMAGE_JSON) {
            // Both the scanner and the short-ID popup return here; no Intent means neither
            // produced a value.
            if(data == null) {
                Log.e(TAG,"No data recvd from intent result");
                Toast.makeText(getApplicationContext(), "Unable to get QR", Toast.LENGTH_LONG).show();
                return;
            }
            Bundle bundle = data.getExtras();
            String qrJson =  bundle.getString("data");
            String shortID =  bundle.getString("shortid");
            // QR text wins over a short ID when both extras are present.
            if(!(qrJson==null)) {
                processQRJson(qrJson);
            } else if(!(shortID ==null)) {
                processQRShortID(shortID);
            }else {
                Log.e(TAG,"No data recvd");
                Toast.makeText(getApplicationContext(), "Unable to get QR", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            // Any other request code is the not-authorised popup; a popup left with back brings
            // no data. Only "200" triggers a list refresh.
            String res = data == null ? "" : data.getExtras().getString("result");
            //update UI if permission is set
            if (res.equals("200")) {
                populateUI();
            }
        }
        // Runs for every request code, but the early returns above skip it, so the sheet stays
        // open after those failures.
        if (bottomSheetDialog!=null) {
            bottomSheetDialog.cancel();
        }
    }

    /**
     * Returns true only when the folder owner's "mEmail" equals the signed-in email, ignoring
     * case. Both later paths return false. The QR handlers use FedLibController's method of the
     * same name instead.
     */
    private boolean isLoggedInUserAuthorizedToAccessFolder(Map<String, Object> userAccessData) {
        String loggedInUser = FedLibController.getInstance().getEmail();

        // toString on a missing "mEmail" would throw, so the map must contain that key.
        if(userAccessData.get("mEmail").toString().equalsIgnoreCase(loggedInUser)) return true;

        Map<String, Object> permIfExists = ((Map<String, Object>) (userAccessData.get("mCustodianPermissionAndExpiration")));
        Map<String, Object> permDetailsMap = (Map<String, Object>) permIfExists.get(loggedInUser);
        if(permDetailsMap == null)
            return false;
        return false;
    }

    /**
     * Decode the data and download the meta data for the encounter with supplied Short ID
     * @param qrJsonData
     */
    private void processQRJson(String qrJsonData) {
        // Expects a JSON object with keys "E" and "S". "S" is used as the short ID for
        // verification, the permission check and the download. Any other shape, or text that is
        // not JSON, shows the same "Unable to extract QR" toast.
        StringBuffer strBuff = new StringBuffer();
        try {
            JSONObject qrPayload = new JSONObject(qrJsonData);
            if(qrPayload.has("E") && qrPayload.has("S")) {
                //Show progress bar
                showProgressBar(true);
                String shortIdEnc = (String)qrPayload.get("E");
                String shortID    = (String)qrPayload.get("S");
                //Set encrypted shortID
                FedLibController.getInstance().setmRecvdEncShortId(shortID);
                String email = FedLibController.getInstance().getEmail();

                //decrypt and use short id to download files and folders from google
                Map<String, Object> custodiansData = new HashMap<>();
                Map<String,Object> accessControlData = new HashMap<>();
                HashMap<String,Object> userDataMap = new HashMap<>();
                // verifyUserData fills userDataMap with the folder's access data and returns
                // whether it could do so. The permission check reads that map.
                boolean verify = FedLibController.getInstance().verifyUserData(shortID, userDataMap);
                if(verify) {
                    //If the Person who recvd QR is non - authorized stop
                    int permType = FedLibController.getInstance().isLoggedInUserAuthorizedToAccessFolder(userDataMap);
                    ((ApplicationClass)getApplicationContext()).addShortIdPermission(shortID, UtilsIPRD.getPermTypeStr(permType));
                    // The permission string is stored on the application for this short ID before
                    // the check, so even a refused attempt is recorded.
                    if(permType == ReadWritePermission.NONE.value || permType == ReadWritePermission.EXPIRED.value) {
                        // In others' mode, a refused or expired permission opens
                        // Qr_Scan_Others_fltr with the short ID. In own mode, it shows a red alert
                        // popup instead.
                        if (!mIsSelf) {
                            startActivity(new Intent(this, Qr_Scan_Others_fltr.class).putExtra("shortID", shortID));
                            return;
                        }
                        strBuff = new StringBuffer().append("You are not authorized to access this folder. Please contact the custodian or owner of this folder.");
                        StringBuffer colorCode = new StringBuffer().append("red");
                        Intent intent =  new Intent(this, PopWindowAlertQR.class);
                        intent.putExtra("msg", strBuff.toString());
                        intent.putExtra("color", colorCode.toString());
                        startActivity(intent);
                        return;
                    }

                    Toast.makeText(getApplicationContext(), "Decoded Text " + qrJsonData, Toast.LENGTH_LONG).show();
                    // Reread from preferences so the mode used after the download matches the
                    // saved spinner choice.
                    mIsSelf = prefs.getBoolean("mIsSelf", true);
                    // Runs asynchronously, so the finally block below hides the progress bar
                    // before the download starts; the download thread shows it again itself.
                    processDownload(shortID, UtilsIPRD.getPermTypeStr(permType));
                } else {
                    Toast.makeText(getApplicationContext(), "Unable to get user data", Toast.LENGTH_LONG).show();
                    showProgressBar(false);
                }
            } else {
                Log.e("QR error: ", "Invalid QR");
                Toast.makeText(getApplicationContext(), "Unable to extract QR from selected Image", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Log.e("JSON Ex: ", e.toString());
            Toast.makeText(getApplicationContext(), "Unable to extract QR from selected Image", Toast.LENGTH_LONG).show();
        } finally {
            // Always runs, so every exit path, early returns included, leaves the progress bar
            // hidden.
            showProgressBar(false);
        }
    }

    /**
     * Will accept the shortID , decrypt and check the permission then download the files and move to report screen
     * @param shortID
     */
    private void processQRShortID(String shortID){
        try {
            // Null or empty input is rejected before any controller state changes.
            if(shortID==null || shortID.length() <=0 ) {
                Log.e("error: ", "Invalid Short id");
                Toast.makeText(getApplicationContext(), "Invalid data!", Toast.LENGTH_LONG).show();
                return;
            }
            //Show progress bar
            showProgressBar(true);
            //Set encrypted shortID
            FedLibController.getInstance().setmRecvdEncShortId(shortID);
            String email = FedLibController.getInstance().getEmail();
            //decrypt and use short id to download files and folders from google
            Map<String, Object> custodiansData = new HashMap<>();
            Map<String,Object> accessControlData = new HashMap<>();
            HashMap<String,Object> userDataMap = new HashMap<>();
            // From here the flow is the same as in processQRJson, but for a short ID typed in the
            // popup.
            boolean verify = FedLibController.getInstance().verifyUserData(shortID, userDataMap);
            if(verify) {
                //If the Person who recvd QR is non - authorized stop
                int permType = FedLibController.getInstance().isLoggedInUserAuthorizedToAccessFolder(userDataMap);
                ((ApplicationClass)getApplicationContext()).addShortIdPermission(shortID, UtilsIPRD.getPermTypeStr(permType));
                if(permType == ReadWritePermission.NONE.value || permType == ReadWritePermission.EXPIRED.value) {
                    if (!mIsSelf) {
                        startActivity(new Intent(this, Qr_Scan_Others_fltr.class).putExtra("shortID", shortID));
                        return;
                    }
                    StringBuffer strBuff = new StringBuffer().append("You are not authorized to access this folder. Please contact the custodian or owner of this folder.");
                    StringBuffer colorCode = new StringBuffer().append("red");
                    Intent intent =  new Intent(this, PopWindowAlertQR.class);
                    intent.putExtra("msg", strBuff.toString());
                    intent.putExtra("color", colorCode.toString());
                    startActivity(intent);
                    return;
                }

                Toast.makeText(getApplicationContext(), "Decoded Text " + shortID, Toast.LENGTH_LONG).show();

                // Reloads the saved mode before handing off to the download, as processQRJson
                // does.
                mIsSelf = prefs.getBoolean("mIsSelf", true);

                processDownload(shortID, UtilsIPRD.getPermTypeStr(permType));
                return;
            } else {
                Toast.makeText(getApplicationContext(), "Unable to get user data", Toast.LENGTH_LONG).show();
                showProgressBar(false);
            }
        }catch(Exception e){
            // Any exception in this flow, not just JSON errors, ends in a toast rather than a
            // crash.
            Log.e("Exception : ", e.toString());
            Toast.makeText(getApplicationContext(), "Invalid data", Toast.LENGTH_LONG).show();
        }
        finally{
            // Also runs after the early returns, so the spinner shown earlier is always hidden
            // here.
            showProgressBar(false);
        }

    }


    /**
     * A Function to download files & folders from google drive for a given shortID
     * @param shortID
     * @param permission
     */
    void processDownload(String shortID, String permission) {
        // The work runs on a new thread started from an AsyncTask pool task, so network downloads
        // never block the UI thread. Screen changes go back through runOnUiThread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // tryLock does not wait. If another download or refresh holds mLock, this
                        // call only flashes the progress bar and downloads nothing.
                        boolean lockIsAcquired = mLock.tryLock();
                        showProgressBar(true);
                        if (lockIsAcquired) {
                            try {
                                boolean downloadStatus = false;
                                // The file list is fetched from the server for this short ID each
                                // time. An empty list leaves downloadStatus false and goes to the
                                // else branch.
                                ArrayList<String> uploadedFileIds = FedLibController.getInstance().getUploadedFilesInFolder(shortID);
                                for(String fileId : uploadedFileIds) {
                                    downloadStatus = FedLibController.getInstance().downloadFilesFolders(shortID, fileId);
                                    Log.d("Downloaded","Download Status for " + fileId + " " + downloadStatus);
                                }
                                // downloadStatus holds only the last file's result. Earlier
                                // failures are only logged.
                                if (downloadStatus) {
                                    String guid = FedLibController.getInstance().getGUIDFromShortId(shortID);
                                    if (guid != null) {
                                        moveToReportScreen(guid, permission);
                                    }
                                } else {
                                    //file does exists - Name and emaid id is updated.. move to screen
                                    String guid = FedLibController.getInstance().getGUIDFromShortId(shortID);
                                    // A failed or empty download still opens the report when the
                                    // short ID maps to a GUID; otherwise the card list is
                                    // reloaded.
                                    if (guid != null) {
                                        moveToReportScreen(guid, permission);
                                    } else
                                        populateUI();
                                }
                            } finally {
                                mLock.unlock();
                            }

                        }
                        // Runs whether or not the lock was taken, so the spinner ends hidden.
                        showProgressBar(false);
                    } //run method ends - RUNNABLE
                });
                thread.start();
            } //runnable ends
        }); // task exec ends
    }

    /**
     * The parameter s is not read. It copies the app's email into the controller, sets the
     * custodian email from the stored "Email" custodian value, queries the records for the current
     * mode and keeps them in mResultList for the search box.
     */
    private void populateList(String s){

        ApplicationClass app = (ApplicationClass)getApplicationContext();
        FedLibController.getInstance().updateEmail(app.getEmailFromApp());
        FedLibController.getInstance().setCustodianEmail(FedLibController.getInstance().getCustodianData("Email"));

        mResultList = FedLibController.getInstance().SearchPerson(mIsSelf);
        displayCardEncounters(mResultList);
        showProgressBar(false);
    }

    public void populateUI() {
        // Background threads such as processDownload call this, so the work is posted to the UI
        // thread, where the fragment transactions must run.
        runOnUiThread(() -> populateList(""));
    }



    /**
     * Moves from Encounter screen to Report Screen for given GUID
     * Also sets the selected GUID in FedLibController
     * @param guid
     */
    private void moveToReportScreen(String guid) {
        // The GUID is stored in the controller before the screen starts, because ReportActivity
        // gets no GUID extra.
        runOnUiThread(() -> {
            Intent intent = new Intent(Home_fltr.this, ReportActivity.class);
            FedLibController.getInstance().setmSeletedGUID(guid);
            startActivity(intent);
        });
    }

    /**
     * Like the one-argument version, but also passes the permission string from
     * UtilsIPRD.getPermTypeStr under "permission".
     */
    private void moveToReportScreen(String guid, String permission) {
        runOnUiThread(() -> {
            Intent intent = new Intent(Home_fltr.this, ReportActivity.class);
            FedLibController.getInstance().setmSeletedGUID(guid);
            intent.putExtra("permission", permission);
            startActivity(intent);
        });
    }

    /**
     * Routes taps on the drawer menu to onNavigationItemSelected on this activity.
     */
    private void setNavigationViewListener() {
        NavigationView navigationView = findViewById(R.id.menu_slider);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each case starts the matching screen. After the switch the drawer closes and true is
        // returned, which marks the item as handled.
        switch (item.getItemId()) {
            case R.id.menu_home: {
                // Starts a fresh instance of this same screen on top of the current one.
                Intent intent = new Intent(Home_fltr.this, Home_fltr.class);
                startActivity(intent);
                break;
            }

            case R.id.button: {
                Toast.makeText(this, "333", Toast.LENGTH_LONG);
                break;
            }

            case R.id.menu_custodian: {
                startActivity(new Intent(Home_fltr.this, CustodianData.class));
                break;
            }
            case R.id.menu_requests: {
                Intent intent = new Intent(Home_fltr.this, All_Request_fltr.class);

                startActivity(intent);
                break;
            }
            case R.id.menu_setting: {
                Intent intent = new Intent(Home_fltr.this, MyPreferencesActivity.class);

                startActivity(intent);
                break;
            }

            case R.id.menu_logout: {
                // signOut reports back through a callback. On success it clears the controller and
                // opens the login screen on the UI thread.
                Toast.makeText(this, "Logout", Toast.LENGTH_LONG);
                ApplicationClass appClass = ((ApplicationClass) getApplicationContext());
                try {
                    appClass.mDriveServiceHelper.signOut(new DriveServiceHelper.SignOutCallback() {
                        @Override
                        public void onSignedOut(String where, int status) {
                            if (status == DriveServiceHelper.RESULT_SUCCESS) {
                                FedLibController.getInstance().clear();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                                        Intent intent = new Intent(Home_fltr.this, LoginViaGoogleNew.class);
                                        startActivity(intent);
                                    }
                                });
                            }
                        }
                    });
                } catch (NullPointerException e) {
                    // A NullPointerException here means no drive helper was set. The helper is
                    // cleared either way.
                    if (appClass.mDriveServiceHelper != null) {
                        appClass.mDriveServiceHelper.driveExceptionHandler.setException(e, "Not logged in");
                    }
                    ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                } finally {
                    // The finally block opens the login screen right away, whether or not the
                    // sign-out callback has run yet.
                    Intent intent = new Intent(Home_fltr.this, LoginViaGoogleNew.class);
                    startActivity(intent);

                }
                break;
            }
            // Asks for confirmation first; only the positive button calls revokeAccess. The
            // negative button just closes the dialog.
            case R.id.menu_revoke: {
                //Alert dialog
                new AlertDialog.Builder(this)
                        .setTitle("Warning")
                        .setMessage("Do you really want to revoke drive access? You will be unable to use the System")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                Toast.makeText(Home_fltr.this, "Revoke", Toast.LENGTH_LONG);
                                ApplicationClass appClass = ((ApplicationClass) getApplicationContext());
                                try {
                                    appClass.mDriveServiceHelper.revokeAccess(new DriveServiceHelper.RevokeAccessCallback() {
                                        @Override
                                        public void onAccessRevoked(String where, int status) {
                                            LOG.info(where + " " + status);
                                            // On success only the drive helper is cleared.
                                            // Navigation to the login screen comes from the
                                            // finally block below.
                                            if (status == DriveServiceHelper.RESULT_SUCCESS) {//Success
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
                                    if (appClass.mDriveServiceHelper != null) {
                                        appClass.mDriveServiceHelper.driveExceptionHandler.setException(e, "Not logged in");
                                    }
                                    ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                                } finally {
                                    // Runs as soon as revokeAccess returns or throws, before the
                                    // callback result is known.
                                    Intent intent = new Intent(Home_fltr.this, LoginViaGoogleNew.class);
                                    startActivity(intent);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();

                break;
            }
            default: {
            }
        }
        // Closed from the END side, where preferenceSettingButton opened it.
        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        drawer.closeDrawer(Gravity.END);

        return true;
    }

    public void refreshDownload(final String shortID) {
        // Downloads each file for the short ID again on a background thread, without opening the
        // report or refreshing the list.
        AsyncTask.execute(() -> {
            Thread thread = new Thread(() -> {
                // Unlike processDownload, the download runs even when tryLock fails; only the
                // unlock depends on having taken the lock.
                boolean lockIsAcquired = mLock.tryLock();
                try {
                    showProgressBar(true);
                    ArrayList<String> uploadedFileIds = FedLibController.getInstance().getUploadedFilesInFolder(shortID);
                    for (String fileId : uploadedFileIds) {
                        boolean downloadStatus = FedLibController.getInstance().downloadFilesFolders(shortID, fileId);
                        Log.d("Downloaded..[report page]", "Download Status for " + fileId + " " + downloadStatus);
                    }
                    showProgressBar(false);
                } finally {
                    if (lockIsAcquired) {
                        mLock.unlock();
                    }
                }
            }); //run method ends - RUNNABLE
            thread.start();
        }); //thread ends
    }

    /**
     * Does no work and always returns true.
     */
    private boolean downloadAllCustodians() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
