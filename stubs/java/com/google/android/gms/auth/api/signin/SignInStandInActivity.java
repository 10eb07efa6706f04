package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Stands in for the Google account chooser of Play services, which this host lacks. The served
 * SignInHubActivity (play-services-auth, without Play services: see the fallback ModuleDescriptor)
 * starts this activity for the intent action com.google.android.gms.auth.APPAUTH_SIGN_IN; it
 * answers at once with the account that system properties name:
 * - standin.signin.email: the account's e-mail, also its name and id; unset, the user cancels;
 * - standin.signin.authCode: the server auth code Google would give the app; unset, none;
 * - standin.signin.photo: the path of the account's photo; default photo.png in the app's files
 *   directory.
 * The account stays signed in for an hour, as long as a Google ID token lasts.
 */
public class SignInStandInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = System.getProperty("standin.signin.email");
        if (email == null) {
            // 13 is what the chooser reports when the user closes it
            setResult(RESULT_CANCELED, new Intent().putExtra("errorCode", 13));
            finish();
            return;
        }
        String photo = System.getProperty("standin.signin.photo", new File(getFilesDir(), "photo.png").getPath());
        try {
            JSONObject json = new JSONObject()
                    .put("id", email)
                    .put("email", email)
                    .put("displayName", email)
                    .put("obfuscatedIdentifier", email)
                    .put("photoUrl", Uri.fromFile(new File(photo)).toString())
                    .put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
                    .put("grantedScopes", new JSONArray())
                    .putOpt("serverAuthCode", System.getProperty("standin.signin.authCode"));
            GoogleSignInAccount account = GoogleSignInAccount.zab(json.toString());
            setResult(RESULT_OK, new Intent().putExtra("signInAccount", new SignInAccount(email, account, email)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        finish();
    }
}
