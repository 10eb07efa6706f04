/*
 * Shows the records of the currently selected folder as a scrollable list, with a card for the
 * current person above it, and lets the user add new records through a pop-up menu of capture
 * screens. onCreate finds the views, hides or shows buttons from the permission extra, the
 * encounter lock and the stored floating-action settings, and then calls onActivityResult with a
 * dummy request so that reloadTable builds the first table. A reload runs CreateList, which copies
 * FedLibController's records into tableDatas, then initData, which flattens them into
 * PatientsRecord rows, then setRecyclerView, which attaches a fresh adapter. Each add button
 * starts a screen for a result, and its return goes back through onActivityResult to the same
 * reload. The refreshDownload methods fetch folder files on background threads and show the
 * progress bar while they run.
 */
package com.prirorel.federatedid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.prirorel.fedlib.AdverseReactionRecord;
import com.prirorel.fedlib.DATA_TYPE;
import com.prirorel.fedlib.DataItem;
import com.prirorel.fedlib.DemographicDataRecord;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.ImageUtils;
import com.prirorel.fedlib.ReadingType;
import com.prirorel.fedlib.Result;
import com.prirorel.fedlib.TextDataRecord;
import com.prirorel.fedlib.UtilsIPRD;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * List out all data items in a folder
 */
public class ReportActivity extends AppCompatActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * Both refreshDownload variants call tryLock on this lock from their worker threads. tryLock
     * returns at once whether or not it got the lock, and nothing reads its result, so the
     * download work runs either way.
     */
    ReentrantLock mLock = new ReentrantLock();
    private String faceCaptureMode = "";

        /**
         * Returns the field itself, not a copy. setRecyclerView hands it to each new adapter, and
         * the methods that assign a new list to the field do not update adapters that were built
         * earlier.
         */
        public List<String> getUploadedFileIds() {
        return uploadedFileIds;
    }

    /**
     * Asks the controller for the uploaded file IDs of the folder named by the controller's own
     * short ID and replaces uploadedFileIds with the result. The query runs on whichever thread
     * calls this method.
     */
    public void setUploadedFileIdsAsync() {
        ReentrantLock uploadLock = new ReentrantLock();
        uploadedFileIds = FedLibController.getInstance().getUploadedFilesInFolder(FedLibController.getInstance().getShortID());
    }

    // Add buttons are enabled / disabled based on the user permission for the user
    private void showAddButtonsBasedOnPerm(String permission){
        // A missing permission leaves both rotation buttons in their layout state.
        if(permission == null)
            return;
        // String switch uses equals, so the match is case-sensitive. Any value other than these
        // five leaves visibility unchanged. Only the two rotation buttons are touched; the
        // individual add buttons keep their floating-action settings.
        switch (permission) {
            case "ReadPermission": // read permission
                rotationImageButton.setVisibility(View.INVISIBLE);
                rotationImageButtonPlus.setVisibility(View.INVISIBLE);
                break;
            case "NoPermission": // don't have a permission
                rotationImageButton.setVisibility(View.INVISIBLE);
                rotationImageButtonPlus.setVisibility(View.INVISIBLE);
                break;
            case "ExpiredPermission": // Permission expired
                rotationImageButton.setVisibility(View.INVISIBLE);
                rotationImageButtonPlus.setVisibility(View.INVISIBLE);
                break;
            case "WritePermission": // write permission
                rotationImageButton.setVisibility(View.VISIBLE);
                rotationImageButtonPlus.setVisibility(View.VISIBLE);
                break;
            case "Custodian": // custodian
                rotationImageButton.setVisibility(View.VISIBLE);
                rotationImageButtonPlus.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Shared "global" java.util.logging logger, used for share and revoke messages.
     */
    private static final Logger LOG = Logger.getLogger("global");
    Gson gson;
    /**
     * Keys run 1, 2, 3 in the order CreateList inserts them, and LinkedHashMap keeps that order,
     * so initData walks the records in the controller's list order.
     */
    LinkedHashMap<Integer, DataItem> tableDatas = new LinkedHashMap<>();
    /**
     * Field initialisers run when the activity object is constructed, before onCreate and
     * setContentView.
     */
    FragmentManager fm = getSupportFragmentManager();
    /**
     * Holds the current card fragment. setAndDisplayGrid removes it, if there is one, and replaces
     * it with a new CardFragmentReport.
     */
    Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
    ConstraintLayout menu_layout;
    ConstraintLayout menu_layout_plus;
    FrameLayout fragmentContainer;
    Button doneButton;
    Button backBtn;
    private Button preferenceSettingButton;
    /**
     * Buttons of the expanded add menu. Each one starts a capture or pop-up screen in onClick.
     * floadActionOperation shows or collapses each button together with its label.
     */
    ImageButton camera_pop_btn,face_pop_btn,phone_pop_btn,questionnarier_pop_btn,bar_pop_btn,barcodeImageNote_pop_btn,report_pop_btn,
            demographic_pop_btn,notes_pop_btn,temperature_pop_btn;
    TextView camera_pop_txt,barcodeImageNote_pop_text,questionnarier_pop_text,phonetext,facetext,bar_pop_txt,report_pop_txt,notes_pop_txt,temperature_pop_txt, demographic_pop_txt;
    /**
     * The two rotation buttons switch between the collapsed menu_layout_plus and the expanded
     * menu_layout. Permissions hide both, and a locked encounter hides the plus button.
     */
    ImageButton rotationImageButton,rotationImageButtonPlus, mShareButton;
    private TextView lonInPerson;
    private TextView headerpcam;
    /**
     * Opened from "MyPrefsFile" in onCreate. It supplies mIsSelf and the floating_action_settings
     * JSON.
     */
    private SharedPreferences prefs;
    private boolean mIsSelf;
    /**
     * Applied to menu_layout after every visibility pass in floadActionVisibility.
     */
    private ConstraintSet mConstraintSet = new ConstraintSet();
    /**
     * Parsed by Gson from the floating_action_settings JSON; keys are setting names such as
     * "add_note_check".
     */
    Map<String, Boolean> dispFloatActionButtonMap ;
    ProgressBar mCyclicProgressBar;

    RecyclerView recyclerView;
    List<PatientsRecord> patientsRecords;
    private Spinner mSpinner;

    private boolean isShowAddCameraBtn;
    private boolean isShowAddFaceBioBtn;
    private boolean isShowAddPhoneBtn;
    private boolean isShowAddAdversetBtn;
    private boolean isShowAddNoteBtn;
    private boolean isShowAddReportBtn;
    private boolean isShowAddVaccinationBtn;

    /**
     * Filled with an empty list in onCreate so the first adapter gets a non-null list.
     * refreshDownload(shortID, permission) replaces it from a background thread.
     */
    public List<String> uploadedFileIds;

    /**
     * Request code for the face capture screen. onActivityResult reads no data for it and only
     * reloads the table.
     */
    public static final int FACE_CAPTURE = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with the end-of-onCreate print to time how long the screen takes to set up.
        System.out.println("Start of reportactivity: " + UtilsIPRD.getCurrentTime());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        gson = new Gson();
        // Optional extra. Without it, the rotation buttons keep whatever visibility the layout
        // gives them.
        String permission = getIntent().getStringExtra("permission");
        rotationImageButton = (ImageButton) findViewById(R.id.rotationImageButton);
        rotationImageButtonPlus = (ImageButton) findViewById(R.id.rotationImageButtonPlus);

        if(permission != null)
            showAddButtonsBasedOnPerm(permission);

        // Must be set before the first setRecyclerView, because the adapter takes this list.
        uploadedFileIds = new ArrayList<>();

        camera_pop_btn=(ImageButton) findViewById(R.id.camera_pop_btn);
        face_pop_btn=(ImageButton) findViewById(R.id.face_pop_btn);
        phone_pop_btn=(ImageButton) findViewById(R.id.phone_pop_btn);
        questionnarier_pop_btn=(ImageButton) findViewById(R.id.questionnarier_pop_btn);
        bar_pop_btn=(ImageButton) findViewById(R.id.bar_pop_btn);
        barcodeImageNote_pop_btn=(ImageButton) findViewById(R.id.barcodeImageNote_pop_btn);
        report_pop_btn=(ImageButton) findViewById(R.id.report_pop_btn);
        demographic_pop_btn = findViewById(R.id.demographic_pop_btn);
        notes_pop_btn=(ImageButton) findViewById(R.id.notes_pop_btn);
        temperature_pop_btn=(ImageButton) findViewById(R.id.temperature_pop_btn);
        temperature_pop_txt=(TextView) findViewById(R.id.temperature_pop_txt);
        demographic_pop_txt = (TextView) findViewById(R.id.demographic_pop_txt);

        menu_layout = findViewById(R.id.menu_layout);
        // Both menus start hidden. reloadTable later shows the collapsed plus menu once a current
        // person exists.
        menu_layout.setVisibility(View.INVISIBLE);
        setNavigationViewListener();
        menu_layout_plus = findViewById(R.id.menu_layout_plus);
        menu_layout_plus.setVisibility(View.INVISIBLE);
        mCyclicProgressBar = findViewById(R.id.progressBar_cyclic);
        fragmentContainer = findViewById(R.id.fragmentContainer);
        barcodeImageNote_pop_text=(TextView) findViewById(R.id.barcodeImageNote_pop_text);
        questionnarier_pop_text=(TextView) findViewById(R.id.questionnarier_pop_text);
        phonetext=(TextView) findViewById(R.id.phonetext);
        facetext=(TextView) findViewById(R.id.facetext);
        bar_pop_txt=(TextView) findViewById(R.id.bar_pop_txt);
        camera_pop_txt=(TextView) findViewById(R.id.camera_pop_txt);
        notes_pop_txt=(TextView) findViewById(R.id.notes_pop_txt);
        report_pop_txt=(TextView) findViewById(R.id.report_pop_txt);

        doneButton = findViewById(R.id.doneButton);
        // Full opacity marks the button as active. disableButton dims it to 0.5 and reloadTable
        // restores it.
        doneButton.setAlpha(1f);
        doneButton.setOnClickListener(this);
        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        headerpcam = findViewById(R.id.headerpcam);
        String EName = FedLibController.getInstance().getmEName();
        // Header text is the controller's EName followed by " Folder".
        headerpcam.setText(EName + " Folder");
        prefs = getSharedPreferences(
                "MyPrefsFile", MODE_PRIVATE);
        // Defaults to true when the preference has never been written.
        mIsSelf = prefs.getBoolean("mIsSelf",true);

        // Needs gson and prefs to exist already, because getFloatingActionData parses the stored
        // JSON with both. That is why it runs after they are assigned.
        floadActionVisibility();
        lonInPerson = findViewById(R.id.lonInPerson);
        lonInPerson.setText(FedLibController.getInstance().getEmail());
        mShareButton = findViewById(R.id.shareButton);
        mShareButton.setOnClickListener(this);
        // The share button starts invisible. Neither branch below makes it visible; only the
        // unlocked branch also makes it unclickable.
        mShareButton.setVisibility(View.INVISIBLE);
        preferenceSettingButton = findViewById(R.id.preferenceSettingButton);
        rotationImageButton.setOnClickListener(this);
        rotationImageButtonPlus.setOnClickListener(this);
        // The lock is looked up for the GUID the controller has marked as selected. A locked
        // encounter gets no done button and no way to open the add menu.
        if(FedLibController.getInstance().isEncounterLocked(FedLibController.getInstance().getmSeletedGUID())){
            // encounter is locked, hide done and add buttons
            doneButton.setEnabled(false);
            doneButton.setClickable(false);
            doneButton.setVisibility(View.INVISIBLE);
            rotationImageButtonPlus.setEnabled(false);
            rotationImageButtonPlus.setClickable(false);
            rotationImageButtonPlus.setVisibility(View.INVISIBLE);
        }else{
            mShareButton.setClickable(false);
            mShareButton.setVisibility(View.INVISIBLE);
        }
        camera_pop_btn.setOnClickListener(this);
        report_pop_btn.setOnClickListener(this);
        demographic_pop_btn.setOnClickListener(this);
        bar_pop_btn.setOnClickListener(this);
        barcodeImageNote_pop_btn.setOnClickListener(this);
        notes_pop_btn.setOnClickListener(this);
        temperature_pop_btn.setOnClickListener(this);
        menu_layout.setOnClickListener(this);
        menu_layout_plus.setOnClickListener(this);
        face_pop_btn.setOnClickListener(this);
        phone_pop_btn.setOnClickListener(this);
        questionnarier_pop_btn.setOnClickListener(this);

        System.out.println("Start of call to get uploaded ID: " + UtilsIPRD.getCurrentTime());
        System.out.println("End of call to get ID: " + UtilsIPRD.getCurrentTime());

        // Table display
        onActivityResult(0,RESULT_OK,null);

        //Spinner and drop down menu here
        mSpinner = (Spinner)findViewById(R.id.spinnerMyOrOthersRecord);
        // Two sort options from string resources. They become the spinner's entries through a
        // simple ArrayAdapter.
        String[] spinner_array = new String[]{getString(R.string.sort_time), getString(R.string.sort_title)};
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spinner_array);
        preferenceSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DrawerLayout drawer = findViewById(R.id.drawerLayout);
                // Opens the navigation drawer from the end side. onNavigationItemSelected closes
                // it again after any choice.
                drawer.openDrawer(GravityCompat.END);
            }
        });
        mSpinner.setAdapter(adapter);
        // On every selection the adapter is rebuilt from the existing patientsRecords. The
        // selected position is not read here, so the row order stays the same.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                recyclerView = (RecyclerView)findViewById(R.id.recycleView);
                setRecyclerView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                System.out.println("onNothingSelected");
            }

        });
        // reloadTable only runs initData when the controller has a current person. These calls
        // build the rows from the tableDatas that CreateList already filled, even when there is no
        // current person.
        recyclerView = (RecyclerView)findViewById(R.id.recycleView);
        initData();
        setRecyclerView();
        System.out.println("End of reportactivity: " + UtilsIPRD.getCurrentTime());
    }



    /**
     * Re-reads the settings map, applies it to each add button using the screen density, then
     * applies the constraint set to the expanded menu.
     */
    private void floadActionVisibility(){
        dispFloatActionButtonMap = getFloatingActionData();
        floadActionOperation(getApplicationContext().getResources().getDisplayMetrics().density , dispFloatActionButtonMap);
        mConstraintSet.applyTo(menu_layout);
    }

    /**
     * A null map or a missing key counts as hidden. A stored value that is not a JSON boolean
     * would fail when it is unboxed on return.
     */
    private boolean isActionPresent(Map<String, Boolean> map , String key){
        if(map == null)
            return false;
        if(map.get(key) == null)
            return false;
        return map.get(key);
    }


    /**
     * mScale is the display density. A shown button is 40 dp high, for example round(40 × 2.0) =
     * 80 px on a density-2.0 screen, and its label wraps its text. A hidden pair is set INVISIBLE
     * and 1 px high, because INVISIBLE alone would keep its full space in the menu. requestLayout
     * makes the changed heights take effect.
     */
    private void floadActionOperation(float mScale , Map<String, Boolean> dispFloatActionButtonMap){
        if(isActionPresent(dispFloatActionButtonMap,"add_report_check")){
            report_pop_btn.setVisibility(View.VISIBLE);
            report_pop_txt.setVisibility(View.VISIBLE);
            report_pop_btn.getLayoutParams().height = Math.round(40 * mScale);
            report_pop_txt.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            report_pop_txt.requestLayout();
            report_pop_btn.requestLayout();
        }else{
            report_pop_btn.setVisibility(View.INVISIBLE);
            report_pop_txt.setVisibility(View.INVISIBLE);
            report_pop_txt.getLayoutParams().height = 1;
            report_pop_btn.getLayoutParams().height = 1;
            report_pop_txt.requestLayout();
            report_pop_btn.requestLayout();
        }
        if(isActionPresent(dispFloatActionButtonMap,"add_demographic_check")){
            demographic_pop_btn.setVisibility(View.VISIBLE);
            demographic_pop_txt.setVisibility(View.VISIBLE);
            demographic_pop_btn.getLayoutParams().height = Math.round(40 * mScale);
            demographic_pop_txt.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            demographic_pop_txt.requestLayout();
            demographic_pop_btn.requestLayout();
        }else{
            demographic_pop_btn.setVisibility(View.INVISIBLE);
            demographic_pop_txt.setVisibility(View.INVISIBLE);
            demographic_pop_txt.getLayoutParams().height = 1;
            demographic_pop_btn.getLayoutParams().height = 1;
            demographic_pop_txt.requestLayout();
            demographic_pop_btn.requestLayout();
        }
        if(isActionPresent(dispFloatActionButtonMap,"add_note_check")){
            notes_pop_btn.setVisibility(View.VISIBLE);
            notes_pop_txt.setVisibility(View.VISIBLE);
            notes_pop_btn.getLayoutParams().height = Math.round(40 * mScale);
            notes_pop_txt.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            notes_pop_btn.requestLayout();
            notes_pop_txt.requestLayout();
        }else{
            notes_pop_btn.setVisibility(View.INVISIBLE);
            notes_pop_txt.setVisibility(View.INVISIBLE);
            notes_pop_btn.getLayoutParams().height = 1;
            notes_pop_txt.getLayoutParams().height = 1;
            notes_pop_btn.requestLayout();
            notes_pop_txt.requestLayout();
        }
        // The camera entry starts CameraActivity for a document photo; its result is the only one
        // onActivityResult turns into a record.
        if(isActionPresent(dispFloatActionButtonMap,"add_camera_check")){
            camera_pop_btn.setVisibility(View.VISIBLE);
            camera_pop_txt.setVisibility(View.VISIBLE);
            camera_pop_btn.getLayoutParams().height = Math.round(40 * mScale);
            camera_pop_txt.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            camera_pop_btn.requestLayout();
            camera_pop_txt.requestLayout();
        }else{
            camera_pop_btn.setVisibility(View.INVISIBLE);
            camera_pop_txt.setVisibility(View.INVISIBLE);
            camera_pop_btn.getLayoutParams().height = 1;
            camera_pop_txt.getLayoutParams().height = 1;
            camera_pop_btn.requestLayout();
            camera_pop_txt.requestLayout();
        }
        // The vaccination setting controls bar_pop_btn, which opens PopWindowBarcodeNoteCamera.
        if(isActionPresent(dispFloatActionButtonMap,"add_vaccination_check")){
            bar_pop_btn.setVisibility(View.VISIBLE);
            bar_pop_txt.setVisibility(View.VISIBLE);
            bar_pop_btn.getLayoutParams().height = Math.round(40 * mScale);
            bar_pop_txt.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            bar_pop_btn.requestLayout();
            bar_pop_txt.requestLayout();
        }else{
            bar_pop_btn.setVisibility(View.INVISIBLE);
            bar_pop_txt.setVisibility(View.INVISIBLE);
            bar_pop_btn.getLayoutParams().height = 1;
            bar_pop_txt.getLayoutParams().height = 1;
            bar_pop_btn.requestLayout();
            bar_pop_txt.requestLayout();
        }
        // The face setting controls the button that starts FacePreCaptureActivity in reference
        // capture mode.
        if(isActionPresent(dispFloatActionButtonMap,"add_face_check")){
            face_pop_btn.setVisibility(View.VISIBLE);
            facetext.setVisibility(View.VISIBLE);
            face_pop_btn.getLayoutParams().height = Math.round(40 * mScale);
            facetext.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            face_pop_btn.requestLayout();
            facetext.requestLayout();
        }else{
            face_pop_btn.setVisibility(View.INVISIBLE);
            facetext.setVisibility(View.INVISIBLE);
            face_pop_btn.getLayoutParams().height = 1;
            facetext.getLayoutParams().height = 1;
            face_pop_btn.requestLayout();
            facetext.requestLayout();
        }
        if(isActionPresent(dispFloatActionButtonMap,"add_phone_check")){
            phone_pop_btn.setVisibility(View.VISIBLE);
            phonetext.setVisibility(View.VISIBLE);
            phone_pop_btn.getLayoutParams().height = Math.round(40 * mScale);
            phonetext.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            phone_pop_btn.requestLayout();
            phonetext.requestLayout();
        }else{
            phone_pop_btn.setVisibility(View.INVISIBLE);
            phonetext.setVisibility(View.INVISIBLE);
            phone_pop_btn.getLayoutParams().height = 1;
            phonetext.getLayoutParams().height = 1;
            phone_pop_btn.requestLayout();
            phonetext.requestLayout();
        }
        // The adverse setting controls questionnarier_pop_btn, which opens PopWindowAdverseEvent.
        if(isActionPresent(dispFloatActionButtonMap,"add_adverse_check")){
            questionnarier_pop_btn.setVisibility(View.VISIBLE);
            questionnarier_pop_text.setVisibility(View.VISIBLE);
            questionnarier_pop_btn.getLayoutParams().height = Math.round(40 * mScale);
            questionnarier_pop_text.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            questionnarier_pop_btn.requestLayout();
            questionnarier_pop_text.requestLayout();
        }else{
            questionnarier_pop_btn.setVisibility(View.INVISIBLE);
            questionnarier_pop_text.setVisibility(View.INVISIBLE);
            questionnarier_pop_btn.getLayoutParams().height = 1;
            questionnarier_pop_text.getLayoutParams().height = 1;
            questionnarier_pop_btn.requestLayout();
            questionnarier_pop_text.requestLayout();
        }
        // The barcode setting controls barcodeImageNote_pop_btn, which opens PopWindowScanBarcode.
        // It is off by default.
        if(isActionPresent(dispFloatActionButtonMap,"add_barcode_check")){
            barcodeImageNote_pop_btn.setVisibility(View.VISIBLE);
            barcodeImageNote_pop_text.setVisibility(View.VISIBLE);
            barcodeImageNote_pop_btn.getLayoutParams().height = Math.round(40 * mScale);
            barcodeImageNote_pop_text.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            barcodeImageNote_pop_btn.requestLayout();
            barcodeImageNote_pop_text.requestLayout();
        }else{
            barcodeImageNote_pop_btn.setVisibility(View.INVISIBLE);
            barcodeImageNote_pop_text.setVisibility(View.INVISIBLE);
            barcodeImageNote_pop_btn.getLayoutParams().height = 1;
            barcodeImageNote_pop_text.getLayoutParams().height = 1;
            barcodeImageNote_pop_btn.requestLayout();
            barcodeImageNote_pop_text.requestLayout();
        }
        // The key is spelled "add_temparature_check" here and in the default JSON, so the stored
        // settings must use the same spelling.
        if(isActionPresent(dispFloatActionButtonMap,"add_temparature_check")){
            temperature_pop_btn.setVisibility(View.VISIBLE);
            temperature_pop_txt.setVisibility(View.VISIBLE);
            temperature_pop_btn.getLayoutParams().height = Math.round(40 * mScale);
            temperature_pop_txt.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            temperature_pop_btn.requestLayout();
            temperature_pop_txt.requestLayout();
        }else{
            temperature_pop_btn.setVisibility(View.INVISIBLE);
            temperature_pop_txt.setVisibility(View.INVISIBLE);
            temperature_pop_btn.getLayoutParams().height = 1;
            temperature_pop_txt.getLayoutParams().height = 1;
            temperature_pop_btn.requestLayout();
            temperature_pop_txt.requestLayout();
        }
    }

    /**
     * Uses the default JSON when the preference is missing. In the default, phone and barcode are
     * off and the other eight are on. Gson turns JSON true and false into Boolean values.
     * Malformed stored JSON makes fromJson throw.
     */
    private Map<String, Boolean> getFloatingActionData(){
        Map<String, Boolean> dispFloatActionButtonMap ;
        String defaultFloatingAction = "{\"add_report_check\":true,\"add_note_check\":true,\"add_adverse_check\":true,\"add_phone_check\":false,\"add_face_check\":true," +
                "\"add_vaccination_check\":true,\"add_camera_check\":true,\"add_barcode_check\":false,\"add_temparature_check\":true,\"add_demographic_check\" : true}";
        String floating_action_settings = prefs.getString("floating_action_settings",defaultFloatingAction);
        dispFloatActionButtonMap = gson.fromJson(floating_action_settings,Map.class);
        return dispFloatActionButtonMap;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings can be changed in MyPreferencesActivity, so visibility is re-applied every time
        // the screen returns to the foreground.
        floadActionVisibility();
    }

    /**
     * Makes a QR bitmap of the current encounter, writes it to "Receipt.png" through UtilsIPRD,
     * and offers it together with the encounter message in a share chooser. Bitmap creation and
     * file writing are outside the try, so exceptions from them reach the caller.
     */
    void shareQRImage(){
        Bitmap bmp = FedLibController.getInstance().generateQRofCurrentEncounter();
        File receiptFile = UtilsIPRD.writeTestReceipt(getApplicationContext(), "Receipt.png", bmp);
        String msg = FedLibController.getInstance().getEncounterMessageWithQR();
        try {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_TITLE, "Send Receipt");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Test Receipt");
            shareIntent.putExtra(Intent.EXTRA_TEXT,msg);


            // The authority is the package name plus ".fileProvider". It has to match a
            // FileProvider declared for the app, otherwise getUriForFile throws and the catch
            // below only logs it.
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplication().getPackageName() + ".fileProvider", receiptFile);
            // The grant flags let the app chosen in the chooser read the receipt through the
            // content URI.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            shareIntent.putExtra( android.content.Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, null));
        }
        catch (Exception e) {
            LOG.info("VM Exception while sending image on " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the back button's handler saves the record
        // with true and moves to the previous screen.
        super.onBackPressed();
        backBtn.callOnClick();
    }

    /**
     * AsyncTask.execute only starts a plain thread, so the AsyncTask executor is freed at once.
     * The thread lists every uploaded file of the given folder and downloads them one at a time.
     * Each status is only logged, and this variant does not reload the table.
     */
    void refreshDownload(String shortID) {
        AsyncTask.execute(() -> {
            new Thread(() -> {
                mLock.tryLock();
                showProgressBar(true);
                List<String> imagedownloadedIds = FedLibController.getInstance().getUploadedFilesInFolder(shortID);
                for (String entry : imagedownloadedIds) {
                    boolean status = FedLibController.getInstance().downloadFilesFolders(shortID, entry);
                    Log.d("Downloaded..[report page]", "Download Status for " + entry + " " + status);
                }
                showProgressBar(false);
            }).start();
        });
    }

    /**
     * Downloads only the folder files not yet held locally. For example, uploaded IDs [a, b, c, G]
     * with local records [a] and controller GUID G leave [b, c] to download. Those downloads run
     * in parallel, and the table is reloaded afterwards.
     */
    void refreshDownload(String shortID, String permission) {
        AsyncTask.execute(() -> {
            new Thread(() -> {
                mLock.tryLock();
                showProgressBar(true);
                // Permission changes the button views, so that step is posted to the UI thread.
                // The download work stays on the worker thread.
                runOnUiThread(()->{
                    showAddButtonsBasedOnPerm(permission);
                });
                ArrayList<DataItem> dataRecordList = FedLibController.getInstance().getDataRecordList();
                List<String> imagedownloadedIds = new ArrayList<>();
                // The listing uses the controller's current short ID, while each download below
                // uses the shortID argument.
                uploadedFileIds = FedLibController.getInstance().getUploadedFilesInFolder(FedLibController.getInstance().getShortID());
                for (String entry : uploadedFileIds) {
                    imagedownloadedIds.add(entry);
                }
                // Remove if the file have already been downloaded
                for (DataItem entry: dataRecordList
                ) {
                    // remove(Object) drops only the first matching entry. If an ID appears twice
                    // in the uploaded list, one copy stays in the download list.
                    imagedownloadedIds.remove(entry.getID());
                }
                // Skip downloading the guid
                imagedownloadedIds.remove(FedLibController.getInstance().getGUID());
                // If nothing is left to download, the database is not re-read and the table is not
                // reloaded.
                if(imagedownloadedIds.size() > 0){
                    // Download the remaining IDs
                    Boolean isDone = true;
                    List<Future<Boolean>> futures;
                    List<Callable<Boolean>> callables = new ArrayList<>();
                    ExecutorService executor = Executors.newCachedThreadPool();

                    imagedownloadedIds.forEach(entry -> {
                        Callable<Boolean> callable = ()->{
                            return FedLibController.getInstance().downloadFileByShortIdAndFileIdSystemA(shortID, entry);
                        };
                        callables.add(callable);
                    });
                    try {
                        // invokeAll blocks until every task has finished, whether it returned or
                        // threw, so each future is done when this loop checks it. The Boolean that
                        // each download returns is not read, so the database is re-read even after
                        // a failed download.
                        futures = executor.invokeAll(callables);
                        for (int i = 0; i < futures.size(); i++) {
                            if(!futures.get(i).isDone()){
                                isDone = false;
                                break;
                            }
                        }
                        if(isDone){
                            // Read DataItemFromDBase and display
                            FedLibController.getInstance().readDataItemFromDB();
                            runOnUiThread(()->{
                                // Table views may only be touched on the UI thread, so the reload
                                // is posted there after the database read.
                                reloadTable();
                            });
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                showProgressBar(false);
            }).start();
        });
    }


    /**
     * Can be called from any thread, because the visibility change is posted to the UI thread.
     */
    public void showProgressBar(boolean display) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("Value of display flag: ", Boolean.toString(display));
                mCyclicProgressBar.setVisibility(display ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            // Done and back both save the record and set the last encounter ID before ScreenFlow
            // moves on. They differ only in the flag passed to saveDataRecord and in the direction
            // they move.
            case R.id.doneButton:
                FedLibController.getInstance().saveDataRecord(false);
                FedLibController.getInstance().setLastEncounterID();
                ScreenFlow.getInstance().movetoNextScreen(this);
                break;

            case R.id.backBtn:
                FedLibController.getInstance().saveDataRecord(true);
                FedLibController.getInstance().setLastEncounterID();
                ScreenFlow.getInstance().movetoPreviousScreen(this);
                break;

            case R.id.rotationImageButton:
                // The two rotation buttons swap which menu is shown: one opens the expanded list
                // of add buttons and the other collapses it back to the plus menu.
                menu_layout.setVisibility(View.INVISIBLE);
                menu_layout_plus.setVisibility(View.VISIBLE);
                break;

            case R.id.rotationImageButtonPlus:
                menu_layout.setVisibility(View.VISIBLE);
                menu_layout_plus.setVisibility(View.INVISIBLE);
                break;
            // Every add action shows the collapsed plus menu and dims the done button until
            // onActivityResult reloads the table. Only request TAKE_PICTURE carries data that is
            // read; 200 and FACE_CAPTURE just trigger the reload.
            case R.id.camera_pop_btn:
                menu_layout.setVisibility(View.INVISIBLE);
                menu_layout_plus.setVisibility(View.VISIBLE);
                disableButton(doneButton);
                intent = new Intent(this, CameraActivity.class);
                // The "cameraUse" extra tells CameraActivity to capture a document. The photo's
                // path comes back under "path" with request TAKE_PICTURE.
                intent.putExtra("cameraUse", "DOCUMENT_CAPTURE");
                startActivityForResult(intent, CaptureActivity.TAKE_PICTURE);
                break;

            case R.id.face_pop_btn:
                menu_layout.setVisibility(View.INVISIBLE);
                menu_layout_plus.setVisibility(View.VISIBLE);
                disableButton(doneButton);
                intent = new Intent(this, FacePreCaptureActivity.class);
                // Reference capture mode is passed to the face screen. Its result only triggers a
                // table reload.
                intent.putExtra("mode", FacePreCaptureActivity.REFERENCE_CAPTURE_MODE);
                startActivityForResult(intent, FACE_CAPTURE);
                break;

            case R.id.shareButton:
                // Shown only when the share button is clickable; in onCreate the unlocked branch
                // turns that off.
                shareQRImage();
                break;

            case R.id.phone_pop_btn:
                menu_layout.setVisibility(View.INVISIBLE);
                menu_layout_plus.setVisibility(View.VISIBLE);
                disableButton(doneButton);
                startActivityForResult(new Intent(this, PopWindowPhone.class), 200);
                break;
            case R.id.questionnarier_pop_btn:
                menu_layout.setVisibility(View.INVISIBLE);
                menu_layout_plus.setVisibility(View.VISIBLE);
                disableButton(doneButton);
                startActivityForResult(new Intent(this, PopWindowAdverseEvent.class), 200);
                break;
            case R.id.bar_pop_btn:
                menu_layout.setVisibility(View.INVISIBLE);
                menu_layout_plus.setVisibility(View.VISIBLE);
                disableButton(doneButton);
                startActivityForResult(new Intent(this, PopWindowBarcodeNoteCamera.class), 200);
                break;
            case R.id.barcodeImageNote_pop_btn:
                menu_layout.setVisibility(View.INVISIBLE);
                menu_layout_plus.setVisibility(View.VISIBLE);
                disableButton(doneButton);
                startActivityForResult(new Intent(this, PopWindowScanBarcode.class), 200);
                break;
            case R.id.report_pop_btn:
                menu_layout.setVisibility(View.INVISIBLE);
                menu_layout_plus.setVisibility(View.VISIBLE);
                disableButton(doneButton);
                startActivityForResult(new Intent(this, PopWindowTestRsult.class), 200);
                break;
            case R.id.demographic_pop_btn:
                menu_layout.setVisibility(View.INVISIBLE);
                menu_layout_plus.setVisibility(View.VISIBLE);
                disableButton(doneButton);
                startActivityForResult(new Intent(this, PopWindowDemographic.class), 200);
                break;
            case R.id.notes_pop_btn:
                menu_layout.setVisibility(View.INVISIBLE);
                menu_layout_plus.setVisibility(View.VISIBLE);
                disableButton(doneButton);
                startActivityForResult(new Intent(this, PopWindowTakeNotes.class), 200);
                break;
            case R.id.temperature_pop_btn:
                menu_layout.setVisibility(View.INVISIBLE);
                menu_layout_plus.setVisibility(View.VISIBLE);
                disableButton(doneButton);
                startActivityForResult(new Intent(this, PopWindowTakeTemperature.class), 200);
                break;
        }
    }

    /**
     * Public way for other classes to dim the done button the same way the add actions do.
     */
    public void setAlphaDone(){
        disableButton(doneButton);
    }

    /**
     * The button stays visible and enabled, but at half opacity it ignores taps. reloadTable makes
     * it clickable again at full opacity only when a current person exists.
     */
    private void disableButton(Button button) {
        button.setAlpha(0.5f);
        button.setClickable(false);
    }


    // Create Recycle View
    void setRecyclerView(){
        // Before initData has run, patientsRecords is null and nothing is attached. Each call
        // builds a new adapter with the current uploadedFileIds.
        if (patientsRecords != null) {
            ReportAccordianAdapter accordianAdapter = new ReportAccordianAdapter(patientsRecords, this , getUploadedFileIds());
            if(recyclerView != null) {
                recyclerView.setAdapter(accordianAdapter);
                recyclerView.setHasFixedSize(true);
            }
        }
    }
    /**
     * Builds parallel lists that the final loop reads by the same index. Id and locked get one
     * entry for every map entry, so each type branch must add exactly one value to every other
     * list, or rows would mix fields from different records. CreateList only stores the eight
     * types handled here, which keeps all lists the same length.
     */
    void initData() {
        List<String> title = new ArrayList<>();
        List<Long> sortTitle = new ArrayList<>();
        List<String> description = new ArrayList<>();
        List<String> content = new ArrayList<>();
        List<String> VaccineName = new ArrayList<>();
        List<String> Id = new ArrayList<>();
        List<Boolean> locked = new ArrayList<>();
        List<Boolean> isPositive = new ArrayList<>();
        List<DATA_TYPE> dataType=new ArrayList<>();
        List<ReadingType> readingType=new ArrayList<>();
        List<String> adverseOption=new ArrayList<>();
        List<String> adverseExtra1=new ArrayList<>();

        for (Map.Entry<Integer, DataItem> entry : tableDatas.entrySet()) {
            Date date = new Date(entry.getValue().getTime());
            // A default-locale pattern with a leading space. For example, 5 March at 14:07:09
            // gives " 05Mar 14:07:09" in English.
            SimpleDateFormat dateFormat = new SimpleDateFormat(" ddMMM HH:mm:ss");
            String timestamp = dateFormat.format(date);
            Id.add(entry.getValue().getID());
            locked.add(entry.getValue().getLocked());
            if (entry.getValue().getmDataType() == DATA_TYPE.TextDataRecord) {
                title.add(timestamp);
                sortTitle.add(entry.getValue().getTime());
                description.add(getDisplayString(entry.getValue().getmSubject()));
                content.add(getDisplayString(entry.getValue().getmContent()));
                isPositive.add(null);
                VaccineName.add(null);
                // Text rows keep the record's own reading type. The other types use NONE, except
                // demographic rows.
                readingType.add(((TextDataRecord) entry.getValue()).getmReadingType());
                // Specify the type of data of data item
                dataType.add(DATA_TYPE.TextDataRecord);
            } else if (entry.getValue().getmDataType() == DATA_TYPE.PhoneDataRecord) {
                title.add(timestamp);
                sortTitle.add(entry.getValue().getTime());
                description.add(getDisplayString(entry.getValue().getmSubject()));
                content.add(getDisplayString(entry.getValue().getmContent()));
                isPositive.add(null);
                VaccineName.add(null);
                readingType.add(ReadingType.NONE);
                // Specify the type of data of data item
                dataType.add(DATA_TYPE.PhoneDataRecord);
            } else if (entry.getValue().getmDataType() == DATA_TYPE.ResultDataRecord) {
                title.add(timestamp);
                sortTitle.add(entry.getValue().getTime());
                description.add(getDisplayString(entry.getValue().getmTestName()));
                content.add("");
                // Specify the type of data of data item
                if (entry.getValue().getmTestResult().contains("Positive")) {
                    isPositive.add(true);
                } else {
                    isPositive.add(false);
                }
                VaccineName.add(null);
                readingType.add(ReadingType.NONE);
                dataType.add(DATA_TYPE.ResultDataRecord);
            } else if (entry.getValue().getmDataType() == DATA_TYPE.ImageDataRecord) {
                title.add(timestamp);
                sortTitle.add(entry.getValue().getTime());
                description.add(getDisplayString(entry.getValue().getmSubject()));
                // Image, face and adverse rows have null content; only the description comes from
                // the record.
                content.add(null);
                isPositive.add(null);
                // Specify the type of data of data item
                VaccineName.add(null);
                dataType.add(DATA_TYPE.ImageDataRecord);
                readingType.add(ReadingType.NONE);
            } else if (entry.getValue().getmDataType() == DATA_TYPE.BarcodeDataRecord) {
                title.add(timestamp);
                sortTitle.add(entry.getValue().getTime());
                description.add(getDisplayString(entry.getValue().getmSubject()));
                content.add(getDisplayString(entry.getValue().getmContent()));
                isPositive.add(null);
                // Specify the type of data of data item
                VaccineName.add(entry.getValue().getmVaccineName_barcode());
                readingType.add(ReadingType.NONE);
                dataType.add(DATA_TYPE.BarcodeDataRecord);
            } else if (entry.getValue().getmDataType() == DATA_TYPE.BarcodeDataRecordOld) {
                title.add(timestamp);
                sortTitle.add(entry.getValue().getTime());
                description.add(getDisplayString(entry.getValue().getmSubject()));
                content.add(getDisplayString(entry.getValue().getmContent()));
                isPositive.add(null);
                // Specify the type of data of data item
                VaccineName.add(null);
                readingType.add(ReadingType.NONE);
                dataType.add(DATA_TYPE.BarcodeDataRecordOld);
            } else if (entry.getValue().getmDataType() == DATA_TYPE.FaceDataRecord) {
                title.add(timestamp);
                sortTitle.add(entry.getValue().getTime());
                description.add(getDisplayString(entry.getValue().getmSubject()));
                content.add(null);
                isPositive.add(null);
                // Specify the type of data of data item
                VaccineName.add(null);
                readingType.add(ReadingType.NONE);
                dataType.add(DATA_TYPE.FaceDataRecord);
            } else if (entry.getValue().getmDataType() == DATA_TYPE.AdverseReactionRecord) {
                title.add(timestamp);
                sortTitle.add(entry.getValue().getTime());
                description.add(getDisplayString(((AdverseReactionRecord) entry.getValue()).getmEventDetails()));
                content.add(null);
                isPositive.add(null);
                // Specify the type of data of data item
                VaccineName.add(null);
                // These two lists are filled only for adverse records and are not passed into the
                // PatientsRecord rows.
                adverseOption.add(null);
                adverseExtra1.add(null);
                readingType.add(ReadingType.NONE);
                dataType.add(DATA_TYPE.AdverseReactionRecord);
            }
            // A plain if, outside the else-if chain. No earlier branch matches this type, so a
            // demographic record still adds exactly one row.
            if (entry.getValue().getmDataType() == DATA_TYPE.DemographicDataRecord) {
                title.add(timestamp);
                sortTitle.add(entry.getValue().getTime());
                description.add(getDisplayString(entry.getValue().getmSubject()));
                content.add(getDisplayString(entry.getValue().getmContent()));
                isPositive.add(null);
                // Specify the type of data of data item
                VaccineName.add(null);
                readingType.add(((DemographicDataRecord) entry.getValue()).getmReadingType());
                dataType.add(DATA_TYPE.DemographicDataRecord);
            }
        }
        patientsRecords = new ArrayList<>();
        // The same SmartHealth string is placed in every row.
        String current = getString(R.string.SmartHealth);
        for (int i = 0; i < title.size(); i++) {
            // description is never null because getDisplayString turns null into "". content can
            // be null for image, face and adverse rows.
            PatientsRecord patientsRecord = new PatientsRecord("" + description.get(i), content.get(i), current, description.get(i), title.get(i),isPositive.get(i),dataType.get(i), VaccineName.get(i), Id.get(i), locked.get(i), readingType.get(i), sortTitle.get(i));
            patientsRecords.add(patientsRecord);
        }

        System.out.println(patientsRecords);

    }

    /**
     * Rebuilds tableDatas from the controller's records. Only the eight handled types are kept,
     * and they are numbered without gaps: for example [Text, Other, Image] becomes {1: Text, 2:
     * Image}. Clearing first keeps repeated reloads from adding the same records again.
     */
    void CreateList(){
        ArrayList<DataItem> al = FedLibController.getInstance().getDataRecordList();
        tableDatas.clear();
        int indexCount = 0;
        for (DataItem entry: al) {
            if(entry.getmDataType() == DATA_TYPE.TextDataRecord){
                tableDatas.put(++indexCount, entry);
            }else if (entry.getmDataType() == DATA_TYPE.PhoneDataRecord) {
                tableDatas.put(++indexCount, entry);
            } else if (entry.getmDataType() == DATA_TYPE.ResultDataRecord) {
                tableDatas.put(++indexCount, entry);
            }   else if (entry.getmDataType() == DATA_TYPE.ImageDataRecord) {
                tableDatas.put(++indexCount, entry);
            } else if (entry.getmDataType() == DATA_TYPE.BarcodeDataRecord) {
                tableDatas.put(++indexCount, entry);
            }else if (entry.getmDataType() == DATA_TYPE.FaceDataRecord) {
                tableDatas.put(++indexCount, entry);
            }else if (entry.getmDataType() == DATA_TYPE.AdverseReactionRecord) {
                tableDatas.put(++indexCount, entry);
            }if (entry.getmDataType() == DATA_TYPE.DemographicDataRecord) {
                tableDatas.put(++indexCount, entry);
            }
        }
    }
    /**
     * Removes the previous card fragment and adds a new one built from the given results.
     * commitAllowingStateLoss does not throw if the activity's state is already saved, for example
     * while a result is being delivered, but the change can be lost if the activity is later
     * restored.
     */
    private void setAndDisplayGrid(ArrayList<Result> al) {
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

        fragment = new CardFragmentReport(this, al,null);
        fm.beginTransaction().add(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
    }

    /**
     * Joins lines, turns null into "", and shortens test results. For "COVID Positive(+)",
     * "Positive(" is removed and every ")" becomes " ve", giving "COVID + ve". indexOf > 0 means
     * text that starts with the word at position 0 is left unchanged. Negative is only checked
     * when Positive is not found after the first character.
     */
    private String getDisplayString(String contentData) {
        String content = removeNewLine(contentData);
        if (content == null)
            return "";
        else {
            if (content.indexOf("Positive") > 0) {
                content = content.replace("Positive" + "(", "");
                content = content.replace(")", " ve");
            } else if (content.indexOf("Negative") > 0) {
                content = content.replace("Negative" + "(", "");
                content = content.replace(")", " ve");
            }
        }
        return content;
    }

    /**
     * replace swaps every "\n" at once, so the recursive call finds none left and returns.
     * Carriage returns are not touched. Null and empty strings are returned as they are.
     */
    private String removeNewLine(String content) {
        if (content != null && content.length() > 0 && content.contains("\n")) {
            content = content.replace("\n", " ");
            return removeNewLine(content);
        } else
            return content;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onCreate calls this with request 0, result RESULT_OK and no data. That matches no
        // request branch, so the call only builds the table. Results of 1 are accepted the same
        // way as RESULT_OK.
        if (resultCode == RESULT_OK || resultCode == 1) {
            if (requestCode == CaptureActivity.TAKE_PICTURE && data != null) {
                // A result without a "path" extra returns at once, and unlike every other result
                // it skips the table reload.
                String path = (String) data.getExtras().get("path");
                if (path == null) {
                    return;
                }

                // The image is read with its EXIF orientation applied, converted to bytes, and
                // stored by the controller as a new image record.
                byte[] encodedByte = CaptureActivity.convertBitmapToByteArray(ImageUtils.readImageAndAlignExif(path));

                FedLibController.getInstance().addImageDataRecord(encodedByte);
            }
        }
        // Runs for every result, including cancelled ones and the dummy call from onCreate, so the
        // done button is only restored through this reload.
        reloadTable();
    }

    /**
     * Public version of the same mapping as showAddButtonsBasedOnPerm: read, none or expired
     * permission hides both rotation buttons, write or custodian shows them, and anything else
     * changes nothing.
     */
    public void reloadAddButtons(String permission){
        if(permission == null)
            return;
        switch (permission){
            case "ReadPermission": // Read
                rotationImageButton.setVisibility(View.INVISIBLE);
                rotationImageButtonPlus.setVisibility(View.INVISIBLE);
                break;
            case "NoPermission": // no permission
                rotationImageButton.setVisibility(View.INVISIBLE);
                rotationImageButtonPlus.setVisibility(View.INVISIBLE);
                break;
            case "ExpiredPermission": // permission expired
                rotationImageButton.setVisibility(View.INVISIBLE);
                rotationImageButtonPlus.setVisibility(View.INVISIBLE);
                break;
            case "WritePermission": // write permission
                rotationImageButton.setVisibility(View.VISIBLE);
                rotationImageButtonPlus.setVisibility(View.VISIBLE);
                break;
            case "Custodian": // custodian
                rotationImageButton.setVisibility(View.VISIBLE);
                rotationImageButtonPlus.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * CreateList always runs. The card, the menu reset, the done button restore and the list
     * rebuild happen only when the controller has a current person; only the first entry is shown,
     * cast to Result. With no current person, tableDatas changes but the list on screen does not.
     */
    public void reloadTable(){
        CreateList();
        List<?> currentPerson = FedLibController.getInstance().getCurrentPerson();
        if (currentPerson.size() > 0) {
            ArrayList<Result> al = new ArrayList<>();

            al.add((Result) currentPerson.get(0));
            setAndDisplayGrid(al);
            menu_layout.setVisibility(View.INVISIBLE);
            menu_layout_plus.setVisibility(View.VISIBLE);
            doneButton.setClickable(true);
            doneButton.setAlpha(1f);

            recyclerView = (RecyclerView)findViewById(R.id.recycleView);
            initData();
            setRecyclerView();
        }
    }


    /**
     * Each menu item starts its screen. The drawer is closed and true is returned for every item,
     * including IDs that no case matches.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.button:
                Toast.makeText(this,"test",Toast.LENGTH_LONG);
                break;
            case R.id.menu_home:
                intent = new Intent(this, Home_fltr.class);
                startActivity(intent);
                break;
            case R.id.menu_custodian:
                startActivity(new Intent(this, CustodianData.class));
                break;
            case R.id.menu_setting:
                intent = new Intent(this, MyPreferencesActivity.class);
                startActivity(intent);
                break;

            // The login screen is started in finally, so it opens whether sign-out succeeds, fails
            // or finds no helper. The helper is cleared on the UI thread only when the callback
            // reports RESULT_SUCCESS.
            case R.id.menu_logout:

                // If mDriveServiceHelper is null, the signOut call throws NullPointerException and
                // the catch below handles it. The check inside the catch only acts when the helper
                // exists, which means the exception came from within signOut.
                Toast.makeText(this,"Logout" ,Toast.LENGTH_LONG).show();
                ApplicationClass appClass = (ApplicationClass)getApplicationContext();
                try {
                    appClass.mDriveServiceHelper.signOut(new DriveServiceHelper.SignOutCallback() {
                        @Override
                        public void onSignedOut(String message, int isSuccess) {
                            if (isSuccess == DriveServiceHelper.RESULT_SUCCESS) {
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
                }catch (NullPointerException n){
                    if (appClass.mDriveServiceHelper != null) {
                        appClass.mDriveServiceHelper.driveExceptionHandler.setException(n, "Not logged in");
                    }
                    ((ApplicationClass)getApplicationContext()).mDriveServiceHelper = null;
                }
                finally {
                    intent = new Intent(this, LoginViaGoogleNew.class);
                    startActivity(intent);
                }
                break;
            case R.id.menu_revoke:
                // Follows the same pattern as logout, but a successful revoke only clears the
                // helper and leaves the controller's data in place. The login screen starts in
                // finally in every case.
                Toast.makeText(this,"Revoke" ,Toast.LENGTH_LONG).show();
                ApplicationClass app = (ApplicationClass)getApplicationContext();
                try {
                    app.mDriveServiceHelper.revokeAccess(new DriveServiceHelper.RevokeAccessCallback() {
                        @Override
                        public void onAccessRevoked(String message, int isSuccess) {
                            LOG.info(message + " " + isSuccess);
                            if (isSuccess == DriveServiceHelper.RESULT_SUCCESS) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ApplicationClass) getApplicationContext()).mDriveServiceHelper = null;
                                    }
                                });
                            }
                        }
                    });
                }catch (NullPointerException n){
                    if (app.mDriveServiceHelper != null) {
                        app.mDriveServiceHelper.driveExceptionHandler.setException(n, "Not logged in");
                    }
                    ((ApplicationClass)getApplicationContext()).mDriveServiceHelper = null;
                }finally {
                    intent = new Intent(this, LoginViaGoogleNew.class);
                    startActivity(intent);
                }
                break;
            case R.id.menu_requests:
                intent = new Intent(this, All_Request_fltr.class);
                startActivity(intent);
                break;
        }
        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        drawer.closeDrawer(GravityCompat.END);
        return true;
    }

    /**
     * Must run after setContentView, because it looks up the menu_slider view. It sends drawer
     * selections to onNavigationItemSelected.
     */
    private void setNavigationViewListener() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.menu_slider);
        navigationView.setNavigationItemSelectedListener(this);
    }
}
