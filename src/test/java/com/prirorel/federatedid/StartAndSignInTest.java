package com.prirorel.federatedid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.prirorel.fedlib.ConfigVar;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.StandIns;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J1 launch, J2 intro slides, J3 sign in with Google, J6 the registration QR, through the real screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAndSignInTest {

    @Before
    public void setUp() {
        StandIns.use();
    }

    @Test
    public void launchGoesOnOnlyWithAValidAppVersionAndAServer() {
        assertEquals(SliderActivity.class, new AppDriver().start(SplashScreenActivity.class).current().getClass());

        Context app = RuntimeEnvironment.getApplication();
        // The version stays "0.9" for the unreachable-server start below, yet that start expects
        // only the connection toast.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        AppDriver refused = new AppDriver().start(SplashScreenActivity.class);
        // A refused launch closes the splash screen, so no activity remains and the toast alone
        // tells why.
        assertNull(refused.current());
        assertEquals(List.of("Invalid app version"), refused.toasts());

        ConfigVar.M_REMOTE_REST_PORT = "1"; // nothing listens there
        AppDriver unreachable = new AppDriver().start(SplashScreenActivity.class);
        assertNull(unreachable.current());
        assertEquals(List.of("Can't connect to server"), unreachable.toasts());
    }

    @Test
    public void slidesShowUntilPagedPastTheLastOne() {
        // Two swipes still leave the slider open; the third pages past the last slide.
        AppDriver app = new AppDriver().start(SplashScreenActivity.class).swipe().swipe();
        assertEquals(SliderActivity.class, app.current().getClass());
        app.swipe();
        assertEquals(LoginViaGoogleNew.class, app.current().getClass());
        // A fresh start now skips the slides, so having paged past them is kept across starts.
        assertEquals(LoginViaGoogleNew.class, new AppDriver().start(SplashScreenActivity.class).current().getClass());
    }

    @Test
    public void signInRegistersTheAuthCodeAndOpensHome() throws Exception {
        // The nanoTime suffix gives each run a new account, so server data from an earlier run
        // cannot match it.
        String email = "j3-" + System.nanoTime() + "@example.com";
        System.clearProperty("standin.signin.email");
        AppDriver app = new AppDriver().start(SplashScreenActivity.class).click("Continue").click("Sign in with Google");
        assertEquals(LoginViaGoogleNew.class, app.current().getClass()); // the user closed the account chooser

        System.setProperty("standin.signin.email", email);
        System.setProperty("standin.signin.authCode", "code-j3");
        try {
            app.click("Sign in with Google");
            assertEquals(Home_fltr.class, app.current().getClass());
            // no folders yet
            assertEquals(List.of("Menu", "Home", email, "My folders", "New folder", "Retrieve a folder", "[Search by name or email]"), app.texts());
            // The server now accepts exactly this email and auth code pair.
            assertTrue(FedLibController.getInstance().isAuthCodeValid(email, "code-j3"));

            // J6: the next sign-in takes the phone the server holds; the login screen's QR then shows it
            HomeFoldersTest.onServer("/fedController/uploadCustodianData", "data", "{\"mEmail\":\"" + email + "\",\"mCountryCode\":\"1\",\"mPhoneNumber\":\"6135550147\","
                    + "\"mIsPhoneVerified\":true,\"mIsPin\":false,\"mIsFace\":false,\"mDefaultValidity\":0}");
            // Signing in again loads the custodian data placed on the server above; the setting
            // then puts the QR on the login screen reached by logging out.
            app.click("Menu").click("Logout").click("Sign in with Google").click("Menu").click("Settings")
                    .click("Show my registration QR on the login screen").back().click("Menu").click("Logout");
            Bitmap qr = ((BitmapDrawable) ((ImageView) app.current().findViewById(R.id.QRView)).getDrawable()).getBitmap();
            JSONObject registration = new JSONObject(HomeFoldersTest.decodeQr(qr));
            // The QR holds JSON whose keys C, P and E carry the country code, phone number and
            // email.
            assertEquals(List.of("1", "6135550147", email), List.of(registration.get("C"), registration.get("P"), registration.get("E")));

            // a sign-in that fails (no network) is reported once; a file chooser closed with nothing picked is let be
            DriveServiceHelper helper = new DriveServiceHelper(app.current(), "HealthJournal", null);
            List<Integer> reports = new ArrayList<>();
            // The callback is swapped in by reflection so each reported status code lands in the
            // list.
            ReflectionHelpers.setField(helper, "signInCallback", (DriveServiceHelper.SignInCallback) (m, code) -> reports.add(code));
            helper.onActivityResult(DriveServiceHelper.RC_SIGN_IN, Activity.RESULT_CANCELED,
                    new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.NETWORK_ERROR)));
            // A NETWORK_ERROR sign-in result is reported exactly once, with code -1.
            assertEquals(List.of(-1), reports);
            // Request code 0 with null data must return without reporting or throwing.
            helper.onActivityResult(0, Activity.RESULT_CANCELED, null);
        } finally {
            System.clearProperty("standin.signin.email");
            System.clearProperty("standin.signin.authCode");
        }
    }

    /** J52: the validation screen keeps the method chosen, the PIN too. */
    @Test
    public void validationScreenKeepsTheChosenMethod() {
        AppDriver app = new AppDriver().start(ValidateAllOptionsNew.class).click("buttonPin");
        // Tapping the PIN button stores "PinValidation" in activityShouldCall.
        assertEquals("PinValidation", ((ValidateAllOptionsNew) app.current()).activityShouldCall);
    }
}
