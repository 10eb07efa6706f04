/*
 * Lets the signed-in user request access for a chosen period, then hands off to a result popup.
 * onCreate shows the user's email and sets the shared ScreenFlow.mScreenFlow_others mode to
 * OTHER_APPROVE. On the continue button, the checked radio button's position picks 1, 7 or 30 days
 * in seconds, and FedLibController.requestAccessForEncounter is called with the shortID extra from
 * the launching intent. The message and color it writes into two StringBuffers go to
 * PopWindowAlertQR, and once that popup returns data, ScreenFlow.movetoNextScreen moves on.
 */
package com.prirorel.federatedid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirorel.fedlib.FedLibController;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class Qr_Scan_Others_fltr extends AppCompatActivity implements View.OnClickListener {
    private static final int SUCCESS_CODE = 200;
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    Button continueButton;
    String TAG = this.getClass().getName();
    private TextView lonInPerson;
    private TextView headerpcam;
    ProgressBar mCyclicProgressBar;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan_others_fltr);
        prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        headerpcam = (TextView) findViewById(R.id.headerpcam);
        headerpcam.setText(R.string.qr_scanned);
        mCyclicProgressBar = (ProgressBar) findViewById(R.id.progressBar_cyclic);
        continueButton = (Button) findViewById(R.id.continueButton);
        continueButton.setOnClickListener(this);
        // This field is static and shared: ScreenFlow's FaceCaptureNew branch reads it, so it
        // stays OTHER_APPROVE until something else resets it.
        ScreenFlow.mScreenFlow_others = ScreenFlow.SCREENFLOW_OTHERS.OTHER_APPROVE;
        lonInPerson = (TextView) findViewById(R.id.lonInPerson);
        lonInPerson.setText(FedLibController.getInstance().getEmail());

    }

    /**
     * Posts the change to the UI thread, so it can be called from any thread.
     */
    private void showProgressBar(final boolean display)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("Value of display flag: ", Boolean.toString(display));

                mCyclicProgressBar.setVisibility(display ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    private void qR_popup_alert(StringBuffer result,StringBuffer colorPicked)
    {
        Intent intent = new Intent(Qr_Scan_Others_fltr.this, PopWindowAlertQR.class);
        intent.putExtra("msg", result.toString());
        intent.putExtra("color", colorPicked.toString());
        startActivityForResult(intent,SUCCESS_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SUCCESS_CODE) {
            // A popup that closes without result data leaves this screen in place.
            if (null == data) {
                return;
            }
            ScreenFlow.getInstance().movetoNextScreen(Qr_Scan_Others_fltr.this);
        }
    }

    @Override
    public void onClick (View view){
        Button thisButton = (Button)view;
        // Keys are radio button positions and values are seconds: 0 gives 86400, 1 gives 604800, 2
        // gives 2592000.
        Map<Integer, Long> duration = new HashMap<Integer, Long>();
        duration.put(0, getTimes(1));
        duration.put(1, getTimes(7));
        duration.put(2, getTimes(30));

        if (thisButton.getId() == R.id.continueButton){
            showProgressBar(true);
            RadioGroup rg = (RadioGroup) findViewById(R.id.radioGrpReqTime);
            int selectedId = rg.getCheckedRadioButtonId();

            // No radio button selected
            if (selectedId == -1){
                Toast.makeText(Qr_Scan_Others_fltr.this,
                        "Select any one", Toast.LENGTH_LONG)
                        .show();
                showProgressBar(false);

            } else {
                // Find the radiobutton by returned id
                View radioButton = rg.findViewById(selectedId);
                // The child position, not the view id, keys the map. A position other than 0 to 2
                // yields null, and unboxing it into long throws NullPointerException.
                int radioId = rg.indexOfChild(radioButton);
                long reqdays = duration.get(radioId);

                Intent shortIdintent = getIntent();

                // Getting Extra passed in the intent
                String shortId = shortIdintent.getStringExtra("shortID");

                StringBuffer result = new StringBuffer();
                StringBuffer colorPicked = new StringBuffer();

                // The popup opens right after this call returns and reads whatever it has appended
                // to the two buffers by then.
                FedLibController.getInstance().requestAccessForEncounter(FedLibController.getInstance().getEmail(), shortId, reqdays, result, colorPicked);

                qR_popup_alert(result, colorPicked);

                showProgressBar(false);
            }

        }
    }

    /**
     * Computed in int and widened to long only on return. 30 days gives 30*86400 = 2592000, well
     * inside int range.
     */
    public long getTimes(int numberofDays){
        return numberofDays * 3600 * 24;
    }
}
