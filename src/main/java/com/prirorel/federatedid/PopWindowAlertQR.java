/*
 * Message pop-up that shows the "msg" extra in red when the "color" extra equals red, ignoring
 * case, and in blue otherwise. Only the OK button sets a result: RESULT_OK with "result" set to
 * "200".
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.logging.Logger;

public class PopWindowAlertQR extends Activity implements View.OnClickListener {
    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    TextView headerpcam, alert_msg;
    Button okBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_alert_qr);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        headerpcam = (TextView) findViewById(R.id.headerpcam);
        alert_msg = (TextView) findViewById(R.id.alert_msg);

        // Stays empty when the pop-up is opened without extras, leaving the layout's own text in
        // place.
        String message = "";

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // A square window sixty percent of the width wide: 1080 gives 648 by 648.
        getWindow().setLayout((int) (width * .6), (int) (width * .6));

        okBtn = (Button) findViewById(R.id.ok);
        okBtn.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            message = extras.getString("msg");
            String color = extras.getString("color");
            alert_msg.setText(message);
            // Any value other than red, such as "green", falls through to blue.
            if (color.equalsIgnoreCase("red"))
                alert_msg.setTextColor(Color.RED);
            else
                alert_msg.setTextColor(Color.BLUE);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.ok) {
            Intent intent = new Intent();
            // "200" is the only payload this pop-up returns, and only from OK.
            intent.putExtra("result", "200");
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
