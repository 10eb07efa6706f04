package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stands in for GoogleAuthUtil of play-services-auth-base, whose access tokens come from Google
 * Play services, which this host lacks. GoogleAccountCredential (the Drive client's credential in
 * DriveServiceHelper) asks it for a token of the chosen account before each Drive request, and
 * clears a token the server refused. A token is had for the account signed in on the phone through
 * the sign-in stand-in (SignInStandInActivity): it is the account's e-mail, which the Drive
 * stand-in (stubs/drive.js) takes as the account. For any other account, or once the account is
 * signed out or revoked, it throws GoogleAuthException, as Play services does for an account the
 * app may not use. Only the members GoogleAccountCredential calls.
 */
public final class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !accountName.equals(account.getEmail())) {
            throw new GoogleAuthException("BadUsername");
        }
        return accountName;
    }

    public static void clearToken(Context context, String token) {
    }
}
