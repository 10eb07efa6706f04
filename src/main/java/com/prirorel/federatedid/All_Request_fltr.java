/*
 * Shows the logged-in user's medical-record access requests in two tabs, received and sent.
 * onCreate wires the buttons and loads the received tab. Each tab button restyles the pair and
 * calls receivedRequest or sentRequest. Both start a new thread that fetches a list from
 * FedLibController, sorts it, keeps entries whose source or destination email matches the
 * logged-in email, and builds a RequestAccess card for each. The resulting list replaces the
 * previous CardFragmentAllRequest_fltr through displayCardEncounters, which swaps out the fragment
 * held in a shared field.
 */
package com.prirorel.federatedid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.RequestAccess;
import com.prirorel.fedlib.RequestAccessDTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.logging.Logger;

public class All_Request_fltr extends AppCompatActivity implements View.OnClickListener {

    private static final int SUCCESS_CODE = 200;
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    Button backBtn;
    Button rcvBtn, sentBtn;
    private TextView headerpcam;
    FrameLayout fragmentContainerTab;
    ProgressBar mCyclicProgressBar;
    private SharedPreferences prefs;
    private TextView lonInPerson;
    String TAG = this.getClass().getName();

    FragmentManager fm = getSupportFragmentManager();
    /**
     * This lookup runs when the activity object is built, before any layout exists; onCreate reads
     * it again after setContentView.
     */
    Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_request_fltr);

        lonInPerson = findViewById(R.id.lonInPerson);
        lonInPerson.setText(FedLibController.getInstance().getEmail());

        // Opened in private mode, so only this app can read the preferences.
        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        headerpcam = findViewById(R.id.headerpcam);
        headerpcam.setText(R.string.all_requests);
        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        rcvBtn = findViewById(R.id.rcvBtn);
        rcvBtn.setOnClickListener(this);
        sentBtn = findViewById(R.id.sentBtn);
        sentBtn.setOnClickListener(this);

        mCyclicProgressBar = findViewById(R.id.progressBar_cyclic);

        fragmentContainerTab = findViewById(R.id.fragmentContainer);
        fragment = fm.findFragmentById(R.id.fragmentContainer);
        // A static field, so the value outlives this activity and any class can read it.
        ScreenFlow.mScreenFlow_others = ScreenFlow.SCREENFLOW_OTHERS.OTHER_APPROVE;
        // The received list loads first, so it is what the user sees on open.
        receivedRequest();
    }

    /**
     * Each call drops the current fragment and adds a new one built from the given list. The
     * received list passes true and the sent list passes false.
     */
    private void displayCardEncounters(ArrayList<RequestAccess> encounterModels, boolean flag) {
        if (fragment != null) {
            fm.findFragmentById(R.id.fragmentContainer);
            // commitAllowingStateLoss lets the transaction run even after the activity state has
            // been saved, but the change can then be lost if the activity is restored.
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        fragment = new CardFragmentAllRequest_fltr(All_Request_fltr.this, encounterModels, flag);
        fm.beginTransaction().add(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
    }

    /**
     * Posting to the UI thread lets callers on any thread use this. A false value hides the bar as
     * INVISIBLE, so it still takes up layout space.
     */
    private void showProgressBar(final boolean b) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("Value of display flag: ", Boolean.toString(b));
                mCyclicProgressBar.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }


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
    }

    @Override
    public void onClick(View view) {
        // The cast holds because all three views given this listener are Buttons.
        Button r = (Button) view;

        Button SentHistory = findViewById(R.id.sentBtn);
        Button RecieveHistory = findViewById(R.id.rcvBtn);

        int id = r.getId();
        switch (id) {
            case R.id.backBtn:
                // Navigation goes through ScreenFlow rather than closing the activity directly.
                ScreenFlow.getInstance().movetoPreviousScreen(All_Request_fltr.this);

                break;
            case R.id.rcvBtn:

                // The selected tab gets the received_btn background and white text. The other tab
                // gets sent_btn and black text.
                SentHistory.setBackgroundResource(R.drawable.sent_btn);
                RecieveHistory.setBackgroundResource(R.drawable.received_btn);

                RecieveHistory.setTextColor(Color.parseColor("#FFFFFF"));
                SentHistory.setTextColor(Color.parseColor("#000000"));

                receivedRequest();

                break;
            case R.id.sentBtn:

                SentHistory.setBackgroundResource(R.drawable.received_btn);
                RecieveHistory.setBackgroundResource(R.drawable.sent_btn);

                SentHistory.setTextColor(Color.parseColor("#FFFFFF"));
                RecieveHistory.setTextColor(Color.parseColor("#000000"));

                sentRequest();
                break;

        }
    }

    private void sentRequest() {
        ((ApplicationClass) getApplicationContext()).showProgressBar(true, mCyclicProgressBar);

        Runnable runnable = () -> {

            ArrayList<RequestAccess> encounterModels = new ArrayList<RequestAccess>();

            ArrayList<RequestAccessDTO> requestAccessResult = FedLibController.getInstance().sentAccessAllEncounter(FedLibController.getInstance().getEmail());
            // Sorting uses RequestAccessDTO's own natural ordering, so the cards keep that order
            // after filtering.
            Collections.sort(requestAccessResult);
            for (RequestAccessDTO req : requestAccessResult) {
                // The destination email is compared ignoring case. A null email would throw a
                // NullPointerException inside the worker thread.
                String email = req.getmDstEmail();
                // Only requests made by the logged-in user
                if (email.equalsIgnoreCase(FedLibController.getInstance().getEmail())) {
                    RequestAccess e = new RequestAccess();

                    e.comment = req.getmComment();
                    // The stored time is treated as seconds and multiplied by 1000 because Date
                    // expects milliseconds. For example, 1,700,000,000 s becomes 1,700,000,000,000
                    // ms.
                    Date dateofUse = new Date(req.getmTimeValid() * 1000L);
                    // The format uses the default locale and time zone, so the same time can print
                    // as a different day on another device.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
                    String date = dateFormat.format(dateofUse);
                    e.message = "You have requested for medical records from " + req.getmSrcEmail() + " till " + date;


                    e.requesterEmail = req.getmDstEmail();
                    e.encounterShortId = req.getmEncounterShortId();
                    e.approvedMsg = req.getmApproved();
                    encounterModels.add(e);
                }
            }


            // Only matching entries reach the fragment. If none match, an empty list is shown.
            displayCardEncounters(encounterModels, false);
            ((ApplicationClass) getApplicationContext()).showProgressBar(false, mCyclicProgressBar);
        };
        new Thread(runnable).start();
    }

    private void receivedRequest() {

        // The fetch runs off the UI thread. Only the progress bar update is posted back to it.
        Runnable runnable = () -> {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ApplicationClass) getApplicationContext()).showProgressBar(true, mCyclicProgressBar);
                }
            });

            ArrayList<RequestAccess> encounterModels = new ArrayList<RequestAccess>();
            ArrayList<RequestAccessDTO> requestAccessResult = FedLibController.getInstance().requestAccessAllEncounter(FedLibController.getInstance().getEmail());
            Collections.sort(requestAccessResult);
            for (RequestAccessDTO req : requestAccessResult) {

                // This tab filters on the source email instead, the reverse of sentRequest.
                String email = req.getmSrcEmail();
                // Only requests addressed to the logged-in user
                if (email.equalsIgnoreCase(FedLibController.getInstance().getEmail())) {
                    RequestAccess e = new RequestAccess();
                    e.comment = req.getmComment();
                    Date dateofUse = new Date(req.getmTimeValid() * 1000L);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
                    String date = dateFormat.format(dateofUse);
                    // The message names the destination email as the requester, and that same
                    // address is stored in requesterEmail.
                    e.message = req.getmDstEmail() + " has requested for medical record access till " + date;

                    e.requesterEmail = req.getmDstEmail();
                    e.encounterShortId = req.getmEncounterShortId();
                    e.approvedMsg = req.getmApproved();
                    encounterModels.add(e);
                }
            }

            // The progress bar is hidden after the fragment is swapped, so it stays visible for
            // the whole fetch and filter.
            displayCardEncounters(encounterModels, true);
            ((ApplicationClass) getApplicationContext()).showProgressBar(false, mCyclicProgressBar);

        };
        new Thread(runnable).start();
    }
}
