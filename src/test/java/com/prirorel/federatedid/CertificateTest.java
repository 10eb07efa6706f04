/*
 * Robolectric tests drive the app through an AppDriver: the splash screen, sign-in, a new folder,
 * a scanned barcode, the three-page certificate form, and then the certificate screen that
 * follows. The helpers chain in a fixed order. signIn sets system properties and returns after
 * sign-in, vaccination opens a folder's barcode popup, form fills pages 1 and 2 and clicks Next,
 * and signed parses the current activity's certDataResponse extra as JSON. Each test then checks
 * that JSON, the visible texts and toasts, or the intents sent outside the app.
 */
package com.prirorel.federatedid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirorel.fedlib.BarcodeDataRecord;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** J47 to J49: a vaccination certificate made, signed, shown, saved, shared and verified. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CertificateTest {

    @Test
    public void formSendsTheCertificateToBeSigned() throws Exception {
        // Clicking Make certificate before any vaccine name is typed only raises a toast, so form
        // can still type the Subject in the same popup afterwards.
        AppDriver app = vaccination(signIn("j47@example.com")).click("Make certificate");
        assertTrue(app.toasts().contains("Please enter vaccine name first"));
        // form leaves page 3 showing, and these three fields are typed there before Next sends the
        // certificate to be signed.
        form(app).type("facilityName", "City Clinic").type("vaccinatedByPerson", "Dr Rao").type("issuer", "Health Dept").click("Next");

        assertEquals(VaccineCertificate.class, app.current().getClass());
        JsonNode signed = signed(app);
        assertEquals("Alice Smith", signed.at("/credentialSubject/name").asText());
        assertEquals("Pune", signed.at("/credentialSubject/address1/city").asText());
        assertEquals("Janssen COVID19 Vaccine", signed.at("/evidence/0/vaccine").asText());
        assertEquals("Janssen", signed.at("/evidence/0/manufacturer").asText());
        // The verifier name is the signed-in email, not a form field.
        assertEquals("j47@example.com", signed.at("/evidence/0/verifier/name").asText());
        assertEquals("Dr Rao", signed.at("/evidence/0/facility/vaccinatedBy").asText());
        assertEquals("Health Dept", signed.at("/issuer").asText());
        assertTrue(signed.at("/proof/jws").asText().length() > 0);
        // A hand-made certDataClient with an empty address and no evidence array must still be
        // shown, which the subject name on screen proves.
        app.start(new Intent(app.current(), VaccineCertificate.class).putExtra("certDataClient", "{\"credentialSubject\":{\"name\":\"Bo Lee\",\"address1\":{}}}"));
        assertTrue(app.texts().contains("Bo Lee")); // a certificate with no evidence
    }

    @Test
    public void issuingSettingsAreKeptForTheNextCertificate() throws Exception {
        // Values saved on the settings screen, followed by a return to Home, must prefill the next
        // certificate form.
        AppDriver app = signIn("j48@example.com").click("Menu").click("Settings").click("Vaccination certificate settings")
                .type("facilityName", "Town Hospital").type("vaccinatedByPerson", "Nurse Lee").type("issuer", "Ministry")
                .pick("nonTransferAble", "false").type("context1", "https://example.org/ctx/v1").click("Save").back();
        // form is called only for its effect, since the fields checked next are on page 3, which
        // it leaves showing.
        form(vaccination(app));
        assertEquals("https://example.org/ctx/v1", ((EditText) app.current().findViewById(R.id.context1)).getText().toString());
        assertEquals("https://cowin.gov.in/credentials/vaccination/v1",
                ((EditText) app.current().findViewById(R.id.context2)).getText().toString()); // left empty: the default
        // Nothing is typed on page 3 here, so the signed values below come only from the saved
        // settings.
        app.click("Next");
        JsonNode signed = signed(app);
        assertEquals("Town Hospital", signed.at("/evidence/0/facility/name").asText());
        assertEquals("Nurse Lee", signed.at("/evidence/0/facility/vaccinatedBy").asText());
        assertEquals("Ministry", signed.at("/issuer").asText());
        // The false picked on the settings screen reaches the signed certificate as the text
        // false.
        assertEquals("false", signed.at("/nonTransferable").asText());
    }

    @Test
    public void certificateIsShownSharedSavedAndVerified() throws Exception {
        // Sets the camera property to the photo from RecordsTest before either Take photo click.
        System.setProperty("standin.camera.image", RecordsTest.PHOTO);
        AppDriver app = form(vaccination(signIn("j49@example.com")).click("Take photo").click("Take photo"))
                .type("facilityName", "City Clinic").type("vaccinatedByPerson", "Dr Rao").click("Next");
        // Age is shown, and city, region and postal code are joined into one line as typed in
        // form; on failure the message lists every text on screen.
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Alice Smith", "41", "Pune MH 411001", "Dr Rao")));
        assertNotNull(((ImageView) app.current().findViewById(R.id.barCodeImage)).getDrawable());

        app.click("shareButton");
        // The last intent sent outside the app is the share chooser, and the share intent itself
        // is in its EXTRA_INTENT.
        Intent share = app.outside().get(app.outside().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        app.click("Save");
        assertEquals(ReportActivity.class, app.current().getClass());
        // Expanding the saved record's header makes its verify button reachable.
        app.click("acco_head").click("btnVerify");
        assertTrue(app.texts().toString(), app.texts().contains("Certificate Verified"));

        // J26: of the two vaccinations, only the first had a photo taken
        form(app.click("OK").click("rotationImageButtonPlus").click("bar_pop_btn").click("Scan barcode")).click("Next").click("Save");
        // Counts records that hold an image, so the second barcode record, saved with no photo
        // taken, must have none.
        assertEquals(1, FedLibController.getInstance().getDataRecordList().stream().filter(r -> ((BarcodeDataRecord) r).getmImage() != null).count());
    }

    /**
     * Calls StandIns.use and sets the sign-in email, auth code and scanned barcode text as system
     * properties before the splash screen starts, so later scans in the test read that text.
     */
    private static AppDriver signIn(String email) {
        StandIns.use();
        System.setProperty("standin.signin.email", email);
        System.setProperty("standin.signin.authCode", "code1");
        System.setProperty("standin.scanner.text", "0310-1234-5");
        return new AppDriver().start(SplashScreenActivity.class).click("Continue").click("Sign in with Google");
    }

    /** From Home: a new folder and its vaccination popup with a scanned barcode. */
    private static AppDriver vaccination(AppDriver app) {
        app.click("New folder");
        // A user with no custodian data lands in the custodian wizard first, so its four steps are
        // skipped and New folder is clicked again to reach folder naming.
        if (app.current() instanceof CreatorOrGranter10) app.click("Skip").click("Skip").click("Skip").click("Skip").click("New folder");
        return app.type("Folder name", "Shots").click("Continue").click("bottomcard")
                .click("rotationImageButtonPlus").click("bar_pop_btn").click("Scan barcode");
    }

    /** The vaccine named, the certificate asked for, pages 1 and 2 filled in: page 3 is shown. */
    private static AppDriver form(AppDriver app) {
        // Asserting the template screen here makes a missing vaccine name fail at this point
        // rather than at a later type.
        app.type("Subject", "Janssen COVID19 Vaccine").click("Make certificate");
        assertEquals(CertificateTamplateUi.class, app.current().getClass());
        return app.type("credentialSubjectName", "Alice Smith").type("credentialSubjectGender", "Female").type("credentialSubjectAge", "41")
                .type("credentialSubjectNationality", "Indian").type("credentialSubjectCity", "Pune")
                .type("credentialSubjectAddressRegion", "MH").type("credentialSubjectPostalCode", "411001").click("Next")
                .type("evidenceManufacturer", "Janssen").type("evidenceDose", "1").click("Next");
    }

    /** The certificate as the server signed it, read back by name. */
    private static JsonNode signed(AppDriver app) throws Exception {
        // Reads the extra from the intent that opened the current activity, which is
        // VaccineCertificate after Next.
        return new ObjectMapper().readTree(app.current().getIntent().getStringExtra("certDataResponse"));
    }
}
