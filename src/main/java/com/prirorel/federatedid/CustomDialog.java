/*
 * Shows a non-cancellable progress dialog from the custom_progress_dialog layout, with a title, a
 * status line and an OK button that closes it. The three constructors take the activity and title,
 * and either place the dialog near the bottom or hide the OK button. startLoadingDialog must run
 * first, because setStatus and stopProgress use the views it looks up. stopProgress hides the
 * spinner, shows the final status and enables OK.
 */
package com.prirorel.federatedid;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CustomDialog {
    AlertDialog alertDialog;
    TextView tvStatus;
    Button okButton;

    String title;

    boolean _showBottom = false;
    boolean _showOkButton = true;

    Activity _activity;

    CustomDialog(Activity activity, String title)
    {
        _activity =activity;
        this.title=title;
    }
CustomDialog(Activity activity, String title, boolean showBottom)
    {
        _activity =activity;
        this.title=title;
        this._showBottom =showBottom;
    }

    CustomDialog(Activity activity, boolean _showOkButton, String title)
    {
        _activity =activity;
        this.title=title;
        this._showOkButton =_showOkButton;
    }

    void startLoadingDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(_activity);

        View view = _activity.getLayoutInflater().inflate(R.layout.custom_progress_dialog, null);
        adb.setView(view);
        // Back presses and outside taps don't close it; only OK or dismissDialog do.
        adb.setCancelable(false);
        alertDialog = adb.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Leaves the screen behind undimmed.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        if(_showBottom) {
            WindowManager.LayoutParams wl = alertDialog.getWindow().getAttributes();
            wl.gravity = Gravity.BOTTOM;
            // Raises the bottom-anchored dialog 100 pixels above the bottom edge.
            wl.y = 100;
        }
        // The views are looked up only after show, once the dialog has installed its content.
        alertDialog.show();
        TextView tvTitle = alertDialog.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        tvStatus = alertDialog.findViewById(R.id.tvStatus);
        okButton = alertDialog.findViewById(R.id.btnOk);

        // A hidden OK button still gets its listener below, so the lookup must succeed either way.
        if(_showOkButton==false)
            okButton.setVisibility(View.GONE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });
    }

    void setStatus(String message)
    {
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(message);
    }

    void stopProgressWithColor(String status,int textColor){
        tvStatus.setTextColor(textColor);
        stopProgress(status);
    }
    void stopProgress(String status)
    {
        tvStatus.setVisibility(View.VISIBLE);
        tvStatus.setText(status);
        ProgressBar progress = alertDialog.findViewById(R.id.progress) ;
        progress.setVisibility(View.GONE);
        okButton.setEnabled(true);
    }

    void dismissDialog(){
    // Does nothing before startLoadingDialog or once the dialog is closed, so repeated calls are
    // harmless.
    if(alertDialog!=null&& alertDialog.isShowing()){
        alertDialog.dismiss();
        alertDialog.cancel();
    }
    }

}
