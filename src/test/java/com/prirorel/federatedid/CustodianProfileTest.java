/*
 * Robolectric tests take a new user from the launcher through sign-in into the custodian wizard
 * that the first New folder opens. They go through its email, phone and OTP, PIN and face steps,
 * which end on Home. Each test instance builds a fresh email and phone from System.nanoTime, and
 * the @Before step resets the sign-in state so the launcher shows the sign-in screen again. The
 * face test reads the saved record back from the local store and from the server, then checks the
 * custodian data screen and its update path. The last test follows each drawer item, then revoke
 * and logout.
 */
package com.prirorel.federatedid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.CheckedTextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.prirorel.fedlib.CustodianAvailableData;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.IntFunction;

/** The custodian profile (CreatorOrGranter10): J8 to J13, from the launcher as a new user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustodianProfileTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own address, and custodian
     * records from different tests and runs do not share a key.
     */
    private final String mEmail = "cust" + System.nanoTime() + "@example.com";
    /**
     * The phone is 151 followed by the nanosecond clock modulo ten million with no zero padding,
     * so its length varies: a remainder of 42 gives 15142.
     */
    private final String mPhone = "151" + System.nanoTime() % 10000000;

    @Before
    public void newUser() {
        // Resetting the static flag and signing the Google client out makes the launcher behave as
        // on a first start.
        LoginViaGoogleNew.initialized = false; // a new process, no account signed in yet
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        StandIns.use();
        System.setProperty("standin.signin.email", mEmail);
        System.setProperty("standin.signin.authCode", "code1");
    }

    private AppDriver openWizard() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first New folder of a user with no custodian data opens the wizard at its email
        // step.
        return new AppDriver().start(launcher).click("Continue").click("Sign in with Google").click("New folder");
    }

    /** J8 with no custodian data and J9. */
    @Test
    public void aNewUserGetsTheWizardWhoseEmailStepRefusesAnEmptyEmail() {
        AppDriver app = openWizard();
        assertTrue(app.texts().contains("Folder Custodian: Email"));
        // An empty email is refused with a toast, and the email step stays on screen.
        app.type("email_text", "").click("Continue");
        assertTrue(app.toasts().contains("Please enter valid email"));
        assertTrue(app.texts().contains("Folder Custodian: Email"));
        app.type("email_text", "carol@example.com").click("Continue");
        assertTrue(app.texts().contains("Folder Custodian: Phone"));
        // The accepted email is kept in the controller's custodian data under the key Email.
        assertEquals("carol@example.com", FedLibController.getInstance().getCustodianData("Email"));
    }

    /** J10: the OTP the server made verifies the phone; a wrong one does not. */
    @Test
    public void thePhoneIsVerifiedWithTheOtpTheServerSent() throws Exception {
        // Picking Germany changes the dial code, so the next screen shows 49 in front of the
        // number.
        AppDriver app = openWizard().click("Continue").click("IN  +91").type("Search...", "germ").click("Germany (DE)")
                .type("phone_text", mPhone).click("Continue");
        assertTrue(app.texts().contains("49" + mPhone));
        app.toasts();
        app.click("Send OTP again");
        assertTrue(app.toasts().contains("OTP generated. Please check your mobile."));
        String otp = null;
        // Scans the StandIns log for this number's OTP lines, and the last match wins, so the OTP
        // from the resend is the one used.
        for (String line : Files.readAllLines(StandIns.log().toPath()))
            if (line.startsWith("OTP for +49 " + mPhone + ": ")) otp = line.substring(line.lastIndexOf(' ') + 1);
        // The wrong OTP is 0000 unless the real one is 0000, in which case it is 1111.
        app.type("otp_validation_text", otp.equals("0000") ? "1111" : "0000");
        assertTrue(app.toasts().contains("Invalid OTP. Please try again"));
        assertTrue(app.texts().contains("Create And Validate OTP"));
        // Typing the correct OTP moves to the PIN step without any click.
        app.type("otp_validation_text", otp);
        assertTrue(app.texts().contains("Folder Custodian: PIN"));
    }

    /** J11: an empty or unequal pair is refused, two equal PINs set it. */
    @Test
    public void thePinNeedsTwoEqualPins() {
        AppDriver app = openWizard().click("Continue").click("Skip");
        // Typing and then clearing the first PIN leaves it empty, and the second PIN is never
        // typed.
        app.type("set_pin_text_1", "1234").type("set_pin_text_1", "").click("Continue");
        assertTrue(app.toasts().contains("Please enter valid PIN's to continue"));
        app.type("set_pin_text_1", "1234").type("set_pin_text_2", "4321").click("Continue");
        assertTrue(app.toasts().contains("Please enter valid PIN's to continue"));
        assertTrue(app.texts().contains("Folder Custodian: PIN"));
        // Only the second field is retyped, because the first still holds 1234 from the previous
        // try.
        app.type("set_pin_text_2", "1234").click("Continue");
        assertTrue(app.texts().contains("Folder Custodian: Biometric capture"));
    }

    /** J12, then J8 with cached data: the summary, and an update saved again. */
    @Test
    public void theFaceEndsTheWizardWhoseDataIsSavedUploadedAndSummarised() throws Exception {
        // Gives the camera a face image built by FaceTest before Capture face is clicked.
        FaceTest.camera(FaceTest.face("custodian", Color.GRAY, FaceTest.SKIN, 60, 75));
        // The OTP step is skipped here, so the phone is saved without being verified.
        AppDriver app = openWizard().click("Continue").type("phone_text", mPhone).click("Continue").click("Skip")
                .type("set_pin_text_1", "1234").type("set_pin_text_2", "1234").click("Continue")
                .click("Capture face").click("Take photo");
        assertEquals(Home_fltr.class, app.current().getClass());
        FedLibController flc = FedLibController.getInstance();
        Map<String, Object> server;
        // The upload runs after the local save, so the server is polled up to 50 times, 100 ms
        // apart, for about five seconds; server stays null if nothing arrives.
        for (int i = 0; (server = flc.downloadCustodianData(mEmail)) == null && i < 50; i++) app.idle(100); // saved, then uploaded
        CustodianAvailableData saved = flc.getCustodianAvailabilityDataFromDB().get(mEmail);
        assertTrue(saved.ismIsPinSet() && saved.ismIsFaceAvailable());
        assertEquals(mPhone, server.get("mPhoneNumber"));
        assertEquals(true, server.get("mIsPin"));
        assertEquals(true, server.get("mIsFace"));

        app.click("Menu").click("Custodian data");
        assertTrue(app.texts().containsAll(Arrays.asList(mPhone, mEmail)));
        // Reports whether the CheckedTextView with the given id on the current screen is ticked.
        IntFunction<Boolean> ticked = id -> ((CheckedTextView) app.current().findViewById(id)).isChecked();
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(ticked.apply(R.id.custodian_phone_verified),
                ticked.apply(R.id.pin_number_present), ticked.apply(R.id.face_present))); // the OTP was skipped
        app.click("Update custodian data");
        // No country was picked in this test, so the phone is shown with the +91 default code.
        assertTrue(app.texts().containsAll(Arrays.asList("Show custodian data", "+91" + mPhone, mEmail)));
        // Changes the email, then skips the remaining wizard steps, which returns to Home.
        app.click("Update custodian data").type("email_text", "carol@example.com").click("Continue")
                .click("Skip").click("Skip").click("Skip");
        assertEquals(Home_fltr.class, app.current().getClass());
        // Waits up to about five seconds for a local record under the new email.
        for (int i = 0; !flc.getCustodianAvailabilityDataFromDB().containsKey("carol@example.com") && i < 50; i++) app.idle(100);
        // A single entry means the update replaced the old email's record instead of adding a
        // second one.
        assertEquals(1, flc.getCustodianAvailabilityDataFromDB().size()); // the one document, updated
    }

    /** J13: the drawer's items, here in the wizard's drawer. */
    @Test
    public void theDrawerLeadsHomeToRequestsSettingsAndOut() {
        // Each drawer item opens its screen, and back returns to the wizard so the next item can
        // be tried.
        AppDriver app = openWizard().click("Menu").click("Requests");
        assertEquals(All_Request_fltr.class, app.current().getClass());
        app.back().click("Menu").click("Settings");
        assertEquals(MyPreferencesActivity.class, app.current().getClass());
        app.back().click("Menu").click("Custodian data");
        assertEquals(CustodianData.class, app.current().getClass());
        app.back().click("Menu").click("Home");
        assertEquals(Home_fltr.class, app.current().getClass());
        // Cancel on the revoke dialog keeps the user in the wizard, while OK below leads to the
        // sign-in screen.
        app.click("New folder").click("Menu").click("Revoke Drive access").click("Cancel");
        assertEquals(CreatorOrGranter10.class, app.current().getClass());
        app.click("Menu").click("Revoke Drive access").click("OK");
        assertEquals(LoginViaGoogleNew.class, app.current().getClass());
        // Signing in again and opening New folder brings back the wizard, whose drawer holds
        // Logout.
        app.click("Sign in with Google").click("New folder").click("Menu").click("Logout");
        assertEquals(LoginViaGoogleNew.class, app.current().getClass());
        app.click("Revoke Drive access").click("OK"); // signed out: nothing to revoke
        assertEquals(LoginViaGoogleNew.class, app.current().getClass());
    }
}
