package com.google.android.gms.dynamite.descriptors.com.google.android.gms.auth.api.fallback;

/**
 * Stands in for the descriptor of Play services' local sign-in fallback module, which is not
 * served. Google Play services is absent on this host; with this module present, the served
 * GoogleSignInClient (play-services-auth) signs in without them: sign-in goes through its
 * SignInHubActivity to the app's APPAUTH_SIGN_IN activity (SignInStandInActivity), and sign-out
 * and revoke clear the account stored on the phone. Revoke then reports SIGN_IN_REQUIRED, since
 * the only token it could revoke lives at Google. DynamiteModule reads these two fields.
 */
public class ModuleDescriptor {
    public static final String MODULE_ID = "com.google.android.gms.auth.api.fallback";
    public static final int MODULE_VERSION = 1;
}
