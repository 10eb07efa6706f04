/*
 * Shows a pop-up for adding, viewing or editing a text note whose subject field suggests vaccine
 * names. The suggestions come from vaccinModelList, which is filled from three defaults, from an
 * LruCaching cache kept for this pop-up, and from the "note_poup_list" string set in
 * SharedPreferences. In onCreate, fillList must run before the cache block, because that block
 * reads and extends the list. On save, a subject not yet in the cache is added at the next key,
 * the saved set is rewritten from the cache, and the note is stored through FedLibController.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.prirorel.fedlib.DataItem;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.ReadingType;
import com.prirorel.fedlib.TextDataRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * This class handles the functionality related to the UI for taking notes
 */

public class PopWindowTakeNotes extends Activity implements View.OnClickListener{

    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    TextView mHeader;
    ImageButton DiscardBtn;
    ImageButton SaveNContinue;
    AutoCompleteTextView subject;
    EditText content;
    private SharedPreferences prefs;
    ConstraintLayout constraintLayoytClose,constraintLayoytSave;
    private View headCorner;
    boolean mViewmode = false;
    DataItem mDataItem = null;
    String mId = null;
    List<VaccinModel> vaccinModelList;
    /**
     * Capacity passed on every getCatchInstance call; all keys put by this class are counted from
     * 0.
     */
    private final static int CACHE_SIZE= 5;
    /** This pop-up's own cache of subjects, kept for the rest of the start. */
    static LruCaching notesCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popupwindow);
        mHeader = (TextView) findViewById(R.id.headerpcam);
        mHeader.setText(R.string.add_note);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // 80% of the display width by 70% of its height, e.g. 864 x 1680 on a 1080 x 2400 display.
        getWindow().setLayout((int) (width * .8), (int) (height * .7));

        DiscardBtn = findViewById(R.id.DiscardBtn);
        DiscardBtn.setOnClickListener(this);
        SaveNContinue = findViewById(R.id.saveBtn);
        SaveNContinue.setOnClickListener(this);

        // Must come before the cache block below, which iterates, appends to and clears
        // vaccinModelList; without it those steps would hit a null list.
        fillList();

         constraintLayoytClose = findViewById(R.id.constraintLayoytClose);
         constraintLayoytSave = findViewById(R.id.constraintLayoytSave);

        // The larger close and save areas forward to the two buttons, so both paths go through
        // onClick.
        constraintLayoytClose.setOnClickListener(view -> DiscardBtn.callOnClick());
        constraintLayoytSave.setOnClickListener(view -> SaveNContinue.callOnClick());

        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        Set<String> stringSet;
        subject = findViewById(R.id.Subject);
        // An empty HashSet stands in when nothing was ever saved, so size() below is 0 rather than
        // a null lookup.
        stringSet = prefs.getStringSet("note_poup_list",new HashSet<String>());
        // The vaccination pop-up has its own cache: this pop-up's is put in place while it is open,
        // and the first opening in a start makes a new, empty one.
        LruCaching.lruCaching = notesCache;
        notesCache = LruCaching.getCatchInstance(CACHE_SIZE);
        // When cache key 0 is empty and fewer than three subjects are saved, the three defaults are
        // put at keys 0 to 2 and saved. An empty cache with a saved set (after a restart) gets the
        // defaults at keys 0 to 2 again and the other saved subjects after them, below.
        if(LruCaching.getCatchInstance(CACHE_SIZE).getFromLru(0) == null && stringSet.size() <3){
            LruCaching.getCatchInstance(CACHE_SIZE).putToLru(0,"Dose-1 ADM SARSCOV2 30MCG/0.3ML");
            LruCaching.getCatchInstance(CACHE_SIZE).putToLru(1,"Dose-2 ADM SARSCOV2 30MCG/0.3ML");
            LruCaching.getCatchInstance(CACHE_SIZE).putToLru(2,"Janssen COVID19 Vaccine");

            List<String> list = new ArrayList();
            list.add("Dose-1 ADM SARSCOV2 30MCG/0.3ML");
            list.add("Dose-2 ADM SARSCOV2 30MCG/0.3ML");
            list.add("Janssen COVID19 Vaccine");


            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("note_poup_list", new TreeSet<>(list));
            editor.commit();

        } else {
            // This branch runs when key 0 is empty and three or more subjects are saved. Keys 0 to
            // 2 get the three list entries, and i then carries on from 3 for each saved subject
            // not already in the list. For example, a saved set holding the defaults plus "Flu"
            // puts "Flu" at key 3 and adds it to the list the adapter shows.
            if(LruCaching.getCatchInstance(CACHE_SIZE).getFromLru(0) == null && stringSet.size()>0) {
                int i=0;
                for (VaccinModel model : vaccinModelList) LruCaching.getCatchInstance(CACHE_SIZE).putToLru(i++, model.toString());
                for (String str : stringSet) {
                    if(!vaccinModelList.contains(new VaccinModel(str))){
                        LruCaching.getCatchInstance(CACHE_SIZE).putToLru(i,str);
                        vaccinModelList.add(new VaccinModel(str));
                        i++;
                    }
                }
            } else {
                // When the cache already holds key 0, as on a later opening in the same start, the
                // list is rebuilt from the cache's values with duplicates skipped, so the
                // suggestions match the cache.
                vaccinModelList.clear();
                for (Node node : LruCaching.getCatchInstance(CACHE_SIZE).map.values()) {
                    if(!vaccinModelList.contains(new VaccinModel(node.value))){
                        vaccinModelList.add(new VaccinModel(node.value));
                    }
                }
            }
        }

        AutoCompleteTextView subjectView = findViewById(R.id.Subject);
        // The adapter gets the list as built above, so the suggestions depend on which branch ran.
        AutoComplteVaccineAdapter adapter = new AutoComplteVaccineAdapter(this, vaccinModelList);
        subjectView.setAdapter(adapter);


        content = findViewById(R.id.Content);

        Bundle extras = getIntent().getExtras();

        if(extras!=null) {
            String actionName = extras.getString("action_name");
            // Only "View", "Edit" and "Delete", in any case, load a record; other action names
            // leave the form empty in add mode.
            if(actionName.equalsIgnoreCase("View") || actionName.equalsIgnoreCase("Edit") || actionName.equalsIgnoreCase("Delete"))
            {
                // View mode disables both fields and hides the save button, and onClick then skips
                // saving.
                mViewmode = extras.getString("action_name").equalsIgnoreCase("View");
                if(mViewmode) {
                    mHeader.setText(R.string.view_note);
                    SaveNContinue.setEnabled(false);
                    SaveNContinue.setVisibility(View.INVISIBLE);
                    subject.setEnabled(false);
                    content.setEnabled(false);
                }
                // The "data" extra is the record id; with no id, or no record for it, the fields
                // stay empty, mDataItem stays null, and a save adds a new note.
                mId = extras.getString("data");

                if(mId != null) {
                    mDataItem = FedLibController.getInstance().fetchResultDataRecordByID(mId);
                    if(mDataItem!= null){
                        subject.setText(mDataItem.getmSubject());
                        content.setText(mDataItem.getmContent());
                    }
                }
            }
        }
    }
    /**
     * Resets the suggestions to the three default vaccine names; it is called on every onCreate,
     * before the cache is read.
     */
    public void fillList(){
        vaccinModelList = new ArrayList<>();
        vaccinModelList.add(new VaccinModel("Dose-1 ADM SARSCOV2 30MCG/0.3ML"));
        vaccinModelList.add(new VaccinModel("Dose-2 ADM SARSCOV2 30MCG/0.3ML"));
        vaccinModelList.add(new VaccinModel("Janssen COVID19 Vaccine"));
    }

    /**
     * Reads keys 0, 1 and 2 and discards the values, so its only effect is whatever a read does
     * inside the cache; onClick calls it just before putting a new subject.
     */
    private void forBringingTheDefaultValueAtTop() {
        LruCaching.getCatchInstance(CACHE_SIZE).getFromLru(0);
        LruCaching.getCatchInstance(CACHE_SIZE).getFromLru(1);
        LruCaching.getCatchInstance(CACHE_SIZE).getFromLru(2);
    }



    @Override
    public void onClick(View v) {
        if (!mViewmode) {
            switch (v.getId()) {
                case R.id.saveBtn:
                    String noteTitle = subject.getText().toString();
                    // An empty subject returns without closing the window; the length check is on
                    // the untrimmed text, so a subject of spaces passes.
                    if (noteTitle.length() <=0) return;

                    Boolean alreadyInList= false;
                    for (Node node : LruCaching.getCatchInstance(CACHE_SIZE).map.values()) {
                        // The comparison trims the typed title, so " Flu " counts as already
                        // present when "Flu" is cached, but a new title is stored untrimmed.
                        if(node.value.equals(noteTitle.trim())) {
                            alreadyInList =true;
                        break;}
                    }
                    if(!alreadyInList) {
                        forBringingTheDefaultValueAtTop();
                        // The new subject goes at a key equal to the cache's current size, e.g.
                        // key 3 when keys 0 to 2 are filled.
                        int size = LruCaching.getCatchInstance(CACHE_SIZE).map.size();
                        LruCaching.getCatchInstance(CACHE_SIZE).putToLru(size, noteTitle);
                        // The saved preference set is replaced by the cache's current values,
                        // sorted by the TreeSet, rather than merged with the earlier set.
                        Set<String> set = new TreeSet<>();
                        for (Node node : LruCaching.getCatchInstance(CACHE_SIZE).map.values()) {
                            set.add(node.value);
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putStringSet("note_poup_list", set);
                        editor.commit();
                    }
                    // A note opened for editing is updated in place; otherwise a new one is added.
                    TextDataRecord textDataRecord = mDataItem instanceof TextDataRecord ? (TextDataRecord) mDataItem : new TextDataRecord();
                    textDataRecord.setmSubject(noteTitle);
                    textDataRecord.setmContent(content.getText().toString());
                    textDataRecord.setmReadingType(ReadingType.NONE);
                    FedLibController.getInstance().addTextDataRecord(textDataRecord);
                // The save case falls through to default and break, then goes on to the result
                // code below.
                default:
                    break;

            }
        }
            // Every click reaches this, including discard and clicks in view mode, so the caller
            // always gets RESULT_OK with a single-space "result" extra.
            Intent intent = new Intent();
            intent.putExtra("result", " ");
            setResult(Activity.RESULT_OK, intent);
            finish();

    }
}
