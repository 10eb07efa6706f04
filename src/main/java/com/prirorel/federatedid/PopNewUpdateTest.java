/*
 * Pop-up sized from the screen width that offers OK and discard. OK switches the shared ScreenFlow
 * to NEWREGISTRATION and moves to the next screen from here. Every click then returns RESULT_OK
 * with an empty "result" extra and closes the pop-up.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import java.util.logging.Logger;

public class PopNewUpdateTest extends Activity implements View.OnClickListener {
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    Button discardBtn;
    private String id;
    Button okBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_new_update_test);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Both sides come from the width: a 1080-pixel-wide screen gives 864 by 756.
        getWindow().setLayout((int) (width * .8), (int) (width * .7));

        discardBtn = (Button) findViewById(R.id.discardBtn);
        discardBtn.setOnClickListener(this);
        okBtn = (Button) findViewById(R.id.ok);
        okBtn.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        // id is set only when the caller passes action_name DELETE together with a "data" extra.
        if (extras != null && extras.getString("action_name").equalsIgnoreCase("DELETE"))
            id = extras.getString("data");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            // The flow is set first, so the following movetoNextScreen call runs with
            // NEWREGISTRATION as the current flow.
            ScreenFlow.getInstance().setScreenFlow(ScreenFlow.SCREENFLOW.NEWREGISTRATION);
            ScreenFlow.getInstance().movetoNextScreen(PopNewUpdateTest.this);
        }
        // Reached for every click, discard included, so the caller gets RESULT_OK either way.
        Intent intent = new Intent();
        intent.putExtra("result", "");
        setResult(RESULT_OK, intent);
        finish();
    }
}
