/*
 * Confirmation screen for acting on behalf of another person. It shows the email that
 * FedLibController reports for the current person and leaves navigation to the shared ScreenFlow
 * singleton. Continue and back both pass this activity to ScreenFlow, which picks the next or
 * previous screen.
 */
package com.prirorel.federatedid;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirorel.fedlib.FedLibController;

public class Others_Record_Confirmation_fltr extends AppCompatActivity implements View.OnClickListener {

    Button preferenceSettingButton;
    private TextView onBehalf;
    private TextView headerpcam;
    Button continueButton;
    Button backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others_record_confirmation_fltr);

        onBehalf=(TextView)findViewById(R.id.onBehalf);
        onBehalf.setVisibility(View.VISIBLE);
        headerpcam = (TextView) findViewById(R.id.headerpcam);
        headerpcam.setText(R.string.confirmation);

        continueButton = (Button) findViewById(R.id.continueButton);
        continueButton.setOnClickListener(this);

        backBtn = (Button) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        // The label is made visible above and filled here with the person email, so the screen
        // names whose record is being handled.
        onBehalf.setText(FedLibController.getInstance().getPersonEmail());

        preferenceSettingButton=(Button)findViewById(R.id.preferenceSettingButton) ;
        // INVISIBLE hides the button but keeps its layout space, so the other views do not shift.
        preferenceSettingButton.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onClick(View v)
    {
        // The cast assumes the view is a Button; onCreate registers this listener only on
        // continueButton and backBtn.
        Button button=(Button)v;
        switch (button.getId())
        {
            case R.id.continueButton:
                ScreenFlow.getInstance().movetoNextScreen(this);
                break;
            case R.id.backBtn:
                ScreenFlow.getInstance().movetoPreviousScreen(this);
                break;
        }
    }
}
