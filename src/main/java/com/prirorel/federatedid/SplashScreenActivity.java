/*
 * Gates app start on a version check through FedLibController, then routes to the slideshow on
 * first launch, or straight to Google login once the slideshow flag is set. Each path finishes
 * this activity, so back does not return to the splash.
 */
package com.prirorel.federatedid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirorel.fedlib.FedLibController;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Static, so the version stays readable after this activity has finished.
     */
    public static String appVersion;
    SharedPreferences prefs;
    Boolean isSliderDisp = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs=getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        isSliderDisp = prefs.getBoolean("isSliderDisp", false);

        appVersion = getAppVersion(getApplicationContext());
        // A result of 0 means the version was rejected and -1 means the server could not be
        // reached; any other value lets the app continue.
        if (FedLibController.getInstance().isAppVersionValid(appVersion) == 0) {
            Toast.makeText(this, "Invalid app version", Toast.LENGTH_LONG).show();
            finish();
        } else if (FedLibController.getInstance().isAppVersionValid(appVersion) == -1) {
            Toast.makeText(this, "Can't connect to server", Toast.LENGTH_LONG).show();
            finish();
        } else {
            if(!isSliderDisp){
                Intent sliderIntent = new Intent(this, SliderActivity.class);
                startActivity(sliderIntent);
            }else{
                Intent loginGoogleIntent = new Intent(this, LoginViaGoogleNew.class);
                startActivity(loginGoogleIntent);
            }
            finish();
        }

    }

    /**
     * Reads the versionName of this package; if the lookup fails, it logs the exception and
     * returns the empty string.
     */
    private String getAppVersion(Context context) {
        String result = "";
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Package exception: ", e.toString());
        }
        return result;
    }
}
