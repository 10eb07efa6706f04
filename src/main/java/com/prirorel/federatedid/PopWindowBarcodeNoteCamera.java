/*
 * Runs a pop-up window for entering a vaccination barcode record. The user scans a barcode,
 * captures a photo, picks or types a vaccine name, and then either saves the record or opens the
 * certificate screen. onCreate sizes the window, fills the default vaccine list and syncs it with
 * the shared name cache and the saved preference set. It then attaches the suggestion adapter and,
 * in View, Edit or Delete mode, loads the stored record by id. Scanner and camera results come
 * back through onActivityResult and are kept in the barcode text and imgByte; Save and Discard
 * return RESULT_OK and close the window.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirorel.fedlib.CertificateGenerator;
import com.prirorel.fedlib.DataItem;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.ImageUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

public class PopWindowBarcodeNoteCamera extends Activity implements View.OnClickListener
{
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    /**
     * True only when opened with action_name View; onClick then ignores every button, and the save
     * button is hidden.
     */
    boolean mViewmode = false;
    DataItem mDataItem = null;
    /**
     * Record id taken from the data extra; it is used both to fetch mDataItem and to address the
     * update in SaveDataFromUI.
     */
    String mId = null;
    /**
     * Decides whether the pop-up finishes at the end of onClick; SaveDataFromUI can clear it to
     * keep the window open when no barcode is present.
     */
    boolean flag = false;
    ImageButton DiscardBtn, SaveNContinue;
    Button scanBarCode, capture_btn;
    TextView barCodeTextValue , mHeader;
    ConstraintLayout constraintLayoytClose, constraintLayoytSave;
    AutoCompleteTextView subject ;
    List<VaccinModel> vaccinModelList;
    ImageView capture_image;
    /**
     * Bytes of the last captured photo, null until the camera returns a path; passed along on save
     * and to the certificate flow.
     */
    byte[] imgByte;
    private SharedPreferences prefs;
    /**
     * Capacity handed to every getCatchInstance call in this class.
     */
    private final int CACHE_SIZE=5;
    /** This pop-up's own cache of vaccine names, kept for the rest of the start. */
    static LruCaching vaccineCache;
    private Button certificate_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_barcode_note_camera);
        mHeader=(TextView)findViewById(R.id.headerpcam);
        mHeader.setText(R.string.add_barcode);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // The window takes 80% of the screen width and 70% of its height; on a 1080 x 2340 display
        // that is 864 x 1638 pixels, with the int cast dropping any fraction.
        getWindow().setLayout((int)(width*.8), (int)(height*.7));

        DiscardBtn = (ImageButton) findViewById(R.id.DiscardBtn);
        DiscardBtn.setOnClickListener(this);

        SaveNContinue = (ImageButton) findViewById(R.id.saveBtn);
        SaveNContinue.setOnClickListener(this);

        scanBarCode = (Button) findViewById(R.id.scanBarCode);
        scanBarCode.setOnClickListener(this);

        capture_btn = (Button) findViewById(R.id.capture_btn);
        capture_btn.setOnClickListener(this);

        certificate_btn = (Button) findViewById(R.id.certificate_btn);
        certificate_btn.setOnClickListener(this);


        capture_image = findViewById(R.id.capture_image);
        barCodeTextValue = (TextView) findViewById(R.id.barCodeTextValue);
        // Must run before the cache block below, which reads and extends vaccinModelList.
        fillList();

        constraintLayoytClose = (ConstraintLayout) findViewById(R.id.constraintLayoytClose);
        constraintLayoytSave = (ConstraintLayout) findViewById(R.id.constraintLayoytSave);
        // Tapping the area around either image button acts like the button itself, so both paths
        // go through onClick.
        constraintLayoytClose.setOnClickListener(v -> {
            DiscardBtn.callOnClick();
        });
        constraintLayoytSave.setOnClickListener(v -> {
            SaveNContinue.callOnClick();
        });

        prefs  = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        subject = (AutoCompleteTextView) findViewById(R.id.Subject);
        // Names stored by earlier saves; an empty set when nothing has been stored yet.
        Set<String> lastSearchvaccinList = prefs.getStringSet("bacode_poup_list", new HashSet<String>());
        // The notes pop-up has its own cache: this pop-up's is put in place while it is open, and
        // the first opening in a start makes a new, empty one.
        LruCaching.lruCaching = vaccineCache;
        vaccineCache = LruCaching.getCatchInstance(CACHE_SIZE);

        // Seeds cache keys 0 to 2 and the saved list with the three default names when cache slot
        // 0 is empty and fewer than three names are saved. An empty cache with a saved list
        // (after a restart) gets the defaults at keys 0 to 2 again and the other saved names after
        // them, below.
        if (( LruCaching.getCatchInstance(CACHE_SIZE).getFromLru(0)==null &&lastSearchvaccinList.size()<3)){
            LruCaching.getCatchInstance(CACHE_SIZE).putToLru(0, "Dose-1 ADM SARSCOV2 30MCG/0.3ML");
            LruCaching.getCatchInstance(CACHE_SIZE).putToLru(1, "Dose-2 ADM SARSCOV2 30MCG/0.3ML");
            LruCaching.getCatchInstance(CACHE_SIZE).putToLru(2, "Janssen COVID19 Vaccine");
            List<String> savedNames= new ArrayList<String>();
            savedNames.add("Dose-1 ADM SARSCOV2 30MCG/0.3ML");
            savedNames.add("Dose-2 ADM SARSCOV2 30MCG/0.3ML");
            savedNames.add("Janssen COVID19 Vaccine");

            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("bacode_poup_list",new TreeSet<>(savedNames));
            editor.commit();

        }else if(( LruCaching.getCatchInstance(CACHE_SIZE).getFromLru(0)==null &&lastSearchvaccinList.size()>0)){
            // Keys continue from 3 after the three defaults, and a saved name already in the list
            // takes no key; with saved names {A, the three defaults}, A goes in at key 3.
            int count=0;
            for (VaccinModel model : vaccinModelList) LruCaching.getCatchInstance(CACHE_SIZE).putToLru(count++, model.toString());
            for(String value: lastSearchvaccinList){
                  if(!vaccinModelList.contains(new VaccinModel(value))){
                      LruCaching.getCatchInstance(CACHE_SIZE).putToLru(count, value);
                      vaccinModelList.add(new VaccinModel(value));
                          count++;
                  }
            }
        }else {
            // The cache was already filled earlier in this start, so the list is rebuilt from the
            // cache values instead of the defaults, with duplicates dropped through VaccinModel
            // equality.
            vaccinModelList.clear();
            for (Node lru : LruCaching.getCatchInstance(CACHE_SIZE).map.values()) {
                VaccinModel vk=new VaccinModel(lru.value);
                if(!vaccinModelList.contains(vk)){
                    vaccinModelList.add(vk);
                }
            }
        }

        subject = (AutoCompleteTextView) findViewById(R.id.Subject);
        // The adapter gets the list built above, so its suggestions show both the cached and the
        // saved names.
        AutoComplteVaccineAdapter adapter = new AutoComplteVaccineAdapter(this, vaccinModelList);
        subject.setAdapter(adapter);

        Bundle extras = getIntent().getExtras();
        // Without extras the pop-up opens empty for a new record, and mDataItem stays null, so a
        // save adds a record rather than updating one.
        if (extras != null)
        {
            // Edit and Delete load the record the same way as View but leave the controls enabled.
            if ((extras.getString("action_name").equalsIgnoreCase("View")) ||  (extras.getString("action_name").equalsIgnoreCase("Edit")) ||  (extras.getString("action_name").equalsIgnoreCase("Delete")))
            {
                // update UI from intent --- pick the data item id and show the data
                // if view mode then the save button should be disabled
                if((extras.getString("action_name").equalsIgnoreCase("View")) )
                    mViewmode = true;

                if(mViewmode)
                {
                    mHeader.setText(R.string.view_test_result);
                    SaveNContinue.setEnabled(false);
                    SaveNContinue.setVisibility(View.INVISIBLE);
                    EditText commentText = (EditText) findViewById(R.id.commentBarcode);
                }

                mId = extras.getString("data");
                if(mId != null)
                {
                    // mDataItem is filled only when an id is given; otherwise SetDataItemToUI
                    // shows nothing.
                    mDataItem = FedLibController.getInstance().fetchResultDataRecordByID(mId);
                }
                SetDataItemToUI();
            }
        }
    }


    /**
     * Replaces vaccinModelList with a new list holding the three default names, in the same order
     * as cache keys 0 to 2 seeded in onCreate.
     */
    public void fillList(){
        vaccinModelList = new ArrayList<>();
        VaccinModel vac1=new VaccinModel("Dose-1 ADM SARSCOV2 30MCG/0.3ML");
        VaccinModel vac2=new VaccinModel("Dose-2 ADM SARSCOV2 30MCG/0.3ML");
        VaccinModel vac3=new VaccinModel("Janssen COVID19 Vaccine");
        vaccinModelList.add(vac1);
        vaccinModelList.add(vac2);
        vaccinModelList.add(vac3);


    }

    // show the stored record in the ui when opened for view/edit/delete
    private void SetDataItemToUI() {
        // The stored subject is shown in the barcode text field, and the stored content in the
        // comment field.
        if(mDataItem != null) {
            barCodeTextValue.setText( mDataItem.getmSubject());
            TextView commentText = (TextView) findViewById(R.id.commentBarcode);
            commentText.setText(mDataItem.getmContent());
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Runs the discard path after the default back handling; in view mode that path does
        // nothing.
        DiscardBtn.callOnClick();
    }

    @Override
    public void onClick(View view)
    {
        // Reset on every click; only Save with a barcode present and Discard leave it true.
        flag = false;

        if (!mViewmode) {
            switch (view.getId()) {
                // The captured photo comes back to onActivityResult with a path extra.
                case R.id.capture_btn:
                    Intent intent = new Intent(PopWindowBarcodeNoteCamera.this, CameraActivity.class);
                    intent.putExtra("cameraUse", "DOCUMENT_CAPTURE");
                    startActivityForResult(intent, CaptureActivity.TAKE_PICTURE);
                    break;

                case R.id.certificate_btn:
                    // A barcode must be present first, then a vaccine name; the barcode and
                    // comment reach FedLibController even when the name check fails.
                    if(barCodeTextValue.getText()!=null && barCodeTextValue.getText().toString().length() != 0) {
                        String barcode = barCodeTextValue.getText().toString();
                        FedLibController.getInstance().setmBarcodeData(barcode);
                        String comment = ((TextView) findViewById(R.id.commentBarcode)).getText().toString();
                        FedLibController.getInstance().setmCommentBarcode(comment);
                        if(subject.getText()!=null && subject.getText().toString().length() != 0){
                            // The name is cached and saved before being passed on, so it appears
                            // among later suggestions.
                            saveSubjectDataToLRU();
                            String vaccineName=subject.getText().toString();
                            FedLibController.getInstance().setmVaccineName(vaccineName);
                            if(imgByte != null) {
                                FedLibController.getInstance().setmVaccineImage(imgByte);
                            }
                            Intent certificateIntent = new Intent(this, CertificateTamplateUi.class);
                            certificateIntent.putExtra("doseName", subject.getText().toString());
                            certificateIntent.putExtra("origin","cert");
                            // flag stays false, so this pop-up remains open under the certificate
                            // screen.
                            startActivity(certificateIntent);

                        }else {
                            Toast.makeText(getApplicationContext(), "Please enter vaccine name first", Toast.LENGTH_LONG).show();
                            return;
                        }

                    }else{
                        Toast.makeText(getApplicationContext(),"Please scan barcode first",Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.scanBarCode:
                    // Cleared first, so an empty field shows the scan has not returned yet; the
                    // result is handled by the non-3 branch of onActivityResult.
                    barCodeTextValue.setText("");
                    Intent barCodeScanIntent = new Intent(this, QrScannerActivity.class);
                    startActivityForResult(barCodeScanIntent, 2);
                    flag = false;
                    break;
                case R.id.saveBtn:
                    // The name is cached even if SaveDataFromUI then refuses an empty barcode.
                    saveSubjectDataToLRU();

                /*
                // back navigation to previous activity
                 */
                    flag = true;
                    // May reset flag to false, in which case a toast shows and the pop-up stays
                    // open.
                    SaveDataFromUI();
                    break;
                case R.id.DiscardBtn:
                    flag = true;
                    // Closes without saving anything.
                    break;

            }
        }

        // Save and Discard both report RESULT_OK with the same placeholder extra, so the caller
        // cannot tell them apart from the result.
        if(flag == true) {
            Intent intent = new Intent();
            intent.putExtra("result", " ");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Adds the typed vaccine name to the shared cache and rewrites the saved preference set, but
     * only when no cached value equals the trimmed name. The new key is the current cache size, so
     * with keys 0 to 3 in use the name goes in at key 4.
     */
    private void saveSubjectDataToLRU() {
        String value=subject.getText().toString();
        if(value.length()>0){
            Boolean exist=false;
            for (Node lru : LruCaching.getCatchInstance(CACHE_SIZE).map.values())
            {
                if(lru.value.equals(value.trim())){
                    exist=true;
                    break;
                }
            }
            if(!exist){
                forBringingTheDefaultValueAtTop() ;
                LruCaching.getCatchInstance(CACHE_SIZE).putToLru(LruCaching.getCatchInstance(CACHE_SIZE).map.size(), value);
                Set<String> savedNames= new TreeSet<String>();
                for (Node lru : LruCaching.getCatchInstance(CACHE_SIZE).map.values())
                {
                    savedNames.add(lru.value);
                }
                SharedPreferences.Editor editor = prefs.edit();
                // The list is rebuilt from the whole cache. The TreeSet keeps the names sorted.
                editor.putStringSet("bacode_poup_list",savedNames);
                editor.commit();

            }
        }
    }

    /**
     * Reads keys 0 to 2 and discards the results; it is called only for the effect these reads
     * have inside the cache, just before a new name is inserted.
     */
    private void forBringingTheDefaultValueAtTop() {

        LruCaching.getCatchInstance(CACHE_SIZE).getFromLru(0);
        LruCaching.getCatchInstance(CACHE_SIZE).getFromLru(1);
        LruCaching.getCatchInstance(CACHE_SIZE).getFromLru(2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result without an intent is ignored, which leaves the fields unchanged.
        if(data != null) {
            if(data.hasExtra("data")){
                LOG.info("==== data ==>"+resultCode);
            }
            if (resultCode == RESULT_OK) {
                // Request code 3 only logs the data extra; nothing in the UI changes.
                if (requestCode == 3) {
                    String dataValue = (String) data.getExtras().get("data");
                    System.out.println(">>>>> " + dataValue);
                } else {
                    // Results from the camera (TAKE_PICTURE) and the scanner (2) are told apart by
                    // the path extra. No path means the data extra holds the barcode text;
                    // otherwise path is the captured image file.
                    String imagePath = (String) data.getExtras().get("path");
                    if (imagePath == null) {
                        barCodeTextValue.setText(data.getStringExtra("data"));

                    } else {
                        // The bitmap is read with its EXIF orientation applied and then converted
                        // to bytes for saving; the scaled copy keeps the original width and
                        // height.
                        Bitmap bitmap = ImageUtils.readImageAndAlignExif(imagePath);
                        imgByte= CaptureActivity.convertBitmapToByteArray(bitmap);
                        Bitmap resized = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
                        capture_image.setImageBitmap(resized);
                    }

                }
            }
        }
    }

    /**
     * A fresh CertificateGenerator is used on each save, after the controller fields have been
     * set.
     */
    private String getVaccineCertificate() {
        return new CertificateGenerator().generateCertificate();
    }

    /*
     *
     *  Collect the data from the UI elements and save or update the barcode record
     *
     */
    private void SaveDataFromUI(){

        // An empty barcode keeps the window open, because flag is cleared and onClick therefore
        // does not finish.
        if(barCodeTextValue != null && barCodeTextValue.getText().length() == 0) {
            Toast.makeText(PopWindowBarcodeNoteCamera.this, "Please scan the bar code", Toast.LENGTH_LONG).show();
            flag = false;
            return;
        }

        //get the Data from UI
        String barcode = barCodeTextValue.getText().toString();
        // The controller receives the barcode, comment and name before the certificate is
        // generated and before the record is stored.
        FedLibController.getInstance().setmBarcodeData(barcode);
        String comment = ((TextView) findViewById(R.id.commentBarcode)).getText().toString();
        FedLibController.getInstance().setmCommentBarcode(comment);
        String vaccineName=subject.getText().toString();
        FedLibController.getInstance().setmVaccineName(vaccineName);
        String vaccineCertificate=getVaccineCertificate();



        if(barcode == null || barcode.length() == 0)
        {
            Toast.makeText(PopWindowBarcodeNoteCamera.this, "Please scan a bar code", Toast.LENGTH_LONG).show();
            flag = false;
            return;
        }

        // save - update Data item to the Data base
        if(mDataItem == null) {
            // mDataItem being null means a new record; the certificate string goes in as the last
            // argument and null is passed for the fifth.
            FedLibController.getInstance().addBarcodeDataRecord(barcode, comment,vaccineName,imgByte,null,vaccineCertificate);
        }
        else { // this is from view
            // An opened record is updated by its id, with the current image bytes (null if nothing
            // was captured) and a freshly generated certificate.
            FedLibController.getInstance().updateBarcodeDataRecord(mId,barcode, comment,vaccineName,imgByte,vaccineCertificate,false);
        }
    }

}
