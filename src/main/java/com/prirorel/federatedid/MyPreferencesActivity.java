package com.prirorel.federatedid;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings, kept in "MyPrefsFile" where the screens read them: "qrPopup" (LoginViaGoogleNew shows
 * the registration QR), "displayFaceMatchScore" (FacePreCaptureActivity shows the score), "Camera"
 * ("old" or "new": CaptureActivity's camera screen), and the record buttons (FloatActionDisplay).
 */
public class MyPreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("MyPrefsFile");
        addPreferencesFromResource(R.xml.my_preferences);
    }
}
