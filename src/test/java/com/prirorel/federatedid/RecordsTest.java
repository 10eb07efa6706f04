package com.prirorel.federatedid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.hbb20.CountryCodePicker;
import com.prirorel.fedlib.AdverseReactionRecord;
import com.prirorel.fedlib.BarcodeDataRecord;
import com.prirorel.fedlib.ConfigVar;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Records in a folder (J23 to J38), each from the start as a new user, on a tall phone so the list shows every row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class RecordsTest {
    static final String PHOTO = new File("src/main/res/drawable/captured_documents.png").getAbsolutePath();

    /** Each test starts the app anew: the singletons of an earlier run go with it. */
    @Before
    public void newStart() {
        ReflectionHelpers.setStaticField(FedLibController.class, "sInstance", null);
        LoginViaGoogleNew.initialized = false;
        LruCaching.lruCaching = PopWindowTakeNotes.notesCache = PopWindowBarcodeNoteCamera.vaccineCache = null;
    }

    /** A new user signs in, skips the custodian steps, makes the folder "Trip" and opens it. */
    private AppDriver openFolder() {
        System.setProperty("standin.signin.email", "rec" + System.nanoTime() + "@example.com");
        System.setProperty("standin.signin.authCode", "code1");
        StandIns.use();
        AppDriver app = new AppDriver().start(SplashScreenActivity.class);
        app.click("Continue").click("Sign out") // the account of an earlier run goes; the chooser gives this one
                .click("New folder").click("Continue").click("Skip").click("Skip").click("Skip");
        app.click("New folder").type("recordName", "Trip").click("Continue").click("bottomcard");
        assertEquals(ReportActivity.class, app.current().getClass());
        return app;
    }

    /** A restart: the process ends with its screens and cache; the app opens the folder again. */
    private AppDriver reopenFolder() {
        LruCaching.lruCaching = PopWindowTakeNotes.notesCache = PopWindowBarcodeNoteCamera.vaccineCache = null;
        return new AppDriver().start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.prirorel.federatedid"))
                .click("Continue").click("Continue").click("bottomcard");
    }

    /** Asserts the screen shows each text. */
    private static void shows(AppDriver app, String... texts) {
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList(texts)));
    }

    /** Lets the app work (at most 30 s) until it shows the toast. */
    private static void toast(AppDriver app, String text) {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 60 && !seen.contains(text); i++) seen.addAll(app.idle(500).toasts());
        assertTrue(seen.toString(), seen.contains(text));
    }

    private static BarcodeDataRecord barcode(String code) {
        return (BarcodeDataRecord) FedLibController.getInstance().getDataRecordList().stream().filter(r -> code.equals(r.getmSubject())).findFirst().get();
    }

    /** J23, J24, J27, J35, J37: add-buttons chosen in the settings, a barcode and a phone number, inline edit, save and leave. */
    @Test
    public void phoneAndBarcodeFromTheButtonsChosenInSettings() {
        AppDriver app = openFolder().click("Add a record");
        assertFalse(app.texts().contains("Phone"));
        app.click("Close").click("Menu").click("Settings").click("Buttons for adding records")
                .click("Phone").click("Barcode").click("Done").back();
        // a note with a new subject keeps the other settings
        app.click("Add a record").click("Notes").type("Subject", "Packing").click("Save");

        System.setProperty("standin.scanner.text", "LOT-42");
        app.click("Add a record").click("Barcode").click("Save");
        toast(app, "Please scan the bar code");
        app.click("Scan barcode").type("Comment", "box 3").click("Save").click("LOT-42");
        shows(app, "LOT-42", "box 3");

        app.click("Add a record").click("Phone").click("Save");
        assertEquals(PopWindowPhone.class, app.current().getClass()); // no number: nothing saved
        app.type("Phone number", "5551234").click("Save").click("91");
        shows(app, "91", "5551234");
        app.click("Edit").type("versionEdit", "5559876").click("Done"); // inline, in the list
        app.click("Done").click("bottomcard").click("91");
        shows(app, "91", "5559876");
        FedLibController.getInstance().addPhoneDataRecord("44", "2071234567");
        String uk = FedLibController.getInstance().getDataRecordList().stream().filter(r -> "44".equals(r.getmSubject())).findFirst().get().getID();
        app.start(new Intent(RuntimeEnvironment.getApplication(), PopWindowPhone.class).putExtra("action_name", "View").putExtra("data", uk));
        assertEquals("44", ((CountryCodePicker) app.current().findViewById(R.id.ccp_text)).getSelectedCountryCode());
    }

    /** J25, J35, J36, J38: a test result, Positive then Negative inline, uploaded, verified with the server (an altered one fails), mailed. */
    @Test
    public void testResultVerifiedAndMailed() {
        AppDriver app = openFolder().click("Add a record").click("Test result").click("Positive(+)").click("Save");
        toast(app, "Select fill the data"); // no test name
        app.type("Test name", "PCR").click("Save").click("PCR").click("Edit").click("Negative(-)").click("Done");
        assertEquals("Negative(-)", FedLibController.getInstance().getDataRecordList().get(0).getmTestResult());
        app.click("bottomcard").type("Email", "bob@example.com").click("Send"); // not uploaded: the server knows no result
        toast(app, "Unable to mail the test result");
        app.click("DiscardBtn");

        app.click("Upload");
        toast(app, "Successfully Uploaded");
        app.click("PCR").click("Verify");
        shows(app, "Result Verified Successfully");
        String id = FedLibController.getInstance().getDataRecordList().get(0).getID();
        FedLibController.getInstance().updateResultDataRecord(id, "PCR", "Positive(+)", null, true); // someone alters it
        app.click("OK").click("Verify");
        shows(app, "Result Invalid");
        app.click("OK").click("bottomcard").type("Email", "bob@").click("Send");
        toast(app, "Please enter a valid email ID");
        app.type("Email", "bob@example.com").click("Send");
        toast(app, "Successfully mailed the test result");
        app.click("Add a record").click("Notes").type("Subject", "Later").click("Save");
        ConfigVar.M_REMOTE_REST_PORT = "1"; // the server goes away: the note's upload fails
        app.click("Upload");
        toast(app, "Fails To Upload");
    }

    /** J26, J33, J36: vaccinations saved with their certificates; the server's one viewed, shared and verified, then altered; a typed name suggested after restarts. */
    @Test
    public void vaccinationCertificateViewedSharedAndVerified() {
        System.setProperty("standin.camera.image", PHOTO);
        System.setProperty("standin.scanner.text", "VAX-111");
        AppDriver app = openFolder().click("Add a record").click("Vaccination").click("Make certificate");
        toast(app, "Please scan barcode first");
        app.click("Scan barcode").click("Take photo").click("Take photo").type("Subject", "Jan");
        app.click("Janssen COVID19 Vaccine").type("Comment", "left arm").click("Save").click("VAX-111");
        shows(app, "VAX-111", "left arm", "Janssen COVID19 Vaccine");
        String generated = barcode("VAX-111").getmVaccineCertificate();
        assertTrue(generated, generated.contains("VAX-111") && FedLibController.getInstance().verifyVaccinationCertificate(generated));

        System.setProperty("standin.scanner.text", "VAX-222");
        app.click("Add a record").click("Vaccination").click("Scan barcode").type("Subject", "Dose-2 ADM SARSCOV2 30MCG/0.3ML")
                .click("Make certificate").click("Next").click("Next").click("Next").click("Save").click("VAX-222").click("View");
        assertEquals(PopWindowCamera.class, app.current().getClass());
        app.click("shareBtn");
        Intent shared = app.outside().get(app.outside().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        app.click("Close").click("Verify");
        shows(app, "Certificate Verified");
        app.click("OK").click("Edit").type("versionEdit", "right arm").click("Done").click("Verify"); // J35: an inline edit keeps it
        shows(app, "Certificate Verified");

        BarcodeDataRecord cert = barcode("VAX-222");
        FedLibController.getInstance().updateBarcodeDataRecord(cert.getmId(), "VAX-222", "", cert.getmVaccineName_barcode(),
                cert.getmImage(), cert.getmVaccineCertificate().replace("Dose-2", "Dose-3"), false); // someone alters it
        app.click("OK").click("Verify");
        shows(app, "Certificate Invalid");

        app = reopenFolder().click("Add a record").click("Vaccination").click("Scan barcode").type("Subject", "Novavax").click("Save");
        app = reopenFolder().click("Add a record").click("Vaccination").type("Subject", "Nov"); // a name typed after a restart is kept
        shows(app, "Novavax");
    }

    /** J28, J34: a note, its subject and a second one suggested again after restarts, then deleted. */
    @Test
    public void noteSuggestedAfterARestartThenDeleted() {
        AppDriver app = openFolder().click("Add a record").click("Notes").type("Content", "38 at night").click("Save");
        assertEquals(PopWindowTakeNotes.class, app.current().getClass()); // no subject: not saved
        app.type("Subject", "Fever diary").click("Save").click("Fever diary");
        shows(app, "Fever diary", "38 at night");
        String note = FedLibController.getInstance().getDataRecordList().get(0).getID();
        app.start(new Intent(RuntimeEnvironment.getApplication(), PopWindowTakeNotes.class).putExtra("action_name", "Edit").putExtra("data", note))
                .type("Content", "39 at dawn").click("Save");
        assertEquals(List.of("39 at dawn"), FedLibController.getInstance().getDataRecordList().stream().map(r -> r.getmContent()).collect(Collectors.toList()));

        app = reopenFolder().click("Add a record").click("Notes").type("Subject", "Fe");
        shows(app, "Fever diary");
        app.type("Subject", "Cough log").click("Save"); // a second subject, then a second restart keeps both
        app = reopenFolder().click("Add a record").click("Notes").type("Subject", "Fe");
        shows(app, "Fever diary");
        app.type("Subject", "Co");
        shows(app, "Cough log");

        app.click("Close").click("Fever diary").click("Delete").click("Cancel").click("Fever diary").click("Delete").click("Delete");
        assertFalse(app.texts().contains("Fever diary"));
    }

    /** J26, J28: a subject saved, then in the next start the vaccination pop-up used first: the notes pop-up still offers and keeps the subject. */
    @Test
    public void aSubjectStaysWhenTheVaccinationPopUpWasUsedFirst() {
        openFolder().click("Add a record").click("Notes").type("Subject", "Ankle sprain").click("Save");
        System.setProperty("standin.scanner.text", "LOT-7");
        AppDriver app = reopenFolder().click("Add a record").click("Vaccination").click("Scan barcode").type("Subject", "Typhim Vi").click("Save");
        app.click("Add a record").click("Notes").type("Subject", "An");
        shows(app, "Ankle sprain");
        app.type("Subject", "Shin splints").click("Save");
        assertEquals(Set.of("Dose-1 ADM SARSCOV2 30MCG/0.3ML", "Dose-2 ADM SARSCOV2 30MCG/0.3ML", "Janssen COVID19 Vaccine", "Ankle sprain", "Shin splints"),
                RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).getStringSet("note_poup_list", null));
    }

    /** J29: temperature from the device app (LocalTemperatureInput answers the FHIR request), then typed in Fahrenheit and Celsius. */
    @Test
    public void temperatureFromTheDeviceAppOrTyped() {
        AppDriver app = openFolder().click("Add a record").click("Temperature").click("Read from the thermometer app").click("Save");
        toast(app, "Please enter valid temperature and units");
        app.type("temperatureValue", "37.5").type("unitValue", "Cel").click("Save").click("Save").click("Temperature");
        shows(app, "37.5 Cel");

        RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(new ComponentName(
                RuntimeEnvironment.getApplication(), LocalTemperatureInput.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        app.click("Add a record").click("temperature_pop_btn").click("Read from the thermometer app").click("Save");
        toast(app, "Please enter temperature/unit");
        app.type("temp", "101.3").click("Save").click("Temperature");
        shows(app, "101.3 Fahrenheit");
        app.click("Add a record").click("temperature_pop_btn").click("Read from the thermometer app")
                .pick("spinnerCelcius_Fahrenheit", "Celsius").type("temp", "38.5").click("Save").click("Temperature");
        shows(app, "38.5 Celsius");
        int records = FedLibController.getInstance().getDataRecordList().size();
        app.start(new Intent(RuntimeEnvironment.getApplication(), PopWindowTakeTemperature.class).putExtra("editMode", "view"));
        ReflectionHelpers.callInstanceMethod(app.current(), "onActivityResult", ClassParameter.from(int.class, 66),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent())); // the device app sent nothing
        shows(app, "Unable to get temperature from device");
        app.click("Read from the thermometer app").type("temp", "39").click("constraintLayoytSave"); // view only: not saved
        assertEquals(records, FedLibController.getInstance().getDataRecordList().size());
    }

    /** J30, J31: demographics kept and shown again; the four-page adverse-event questionnaire. */
    @Test
    public void demographicsAndAdverseEvent() {
        AppDriver app = openFolder().click("Add a record").click("Demographics");
        String[][] fields = {{"Name", "Ann Lee"}, {"ID", "A-77"}, {"Gender", "F"}, {"Age", "34"}, {"Nationality", "ZA"}, {"Race", "Other"},
                {"Street address", "1 Main Rd"}, {"Street address 2", "Flat 2"}, {"District", "Central"}, {"City", "Cape Town"},
                {"Region", "WC"}, {"Country", "South Africa"}, {"Postal code", "8001"}, {"Phone number", "821234567"}};
        for (String[] f : fields) app.type(f[0], f[1]);
        app.click("constraintLayoytSave").click("accordian_btn").click("Edit"); // the row has no subject
        for (String[] f : fields) shows(app, f[1]);

        app.click("Close").click("Add a record").click("Adverse event").type("ans1", "Rash").click("Next").type("ans2", "CBC normal")
                .click("Next").click("Yes").click("Next").click("Hospitalized").type("ans3_1", "2").click("Prolonged hospitalization");
        toast(app, "Hospitalization and prolong hospitalization cannot be checked at the same time.");
        app.click("Save").click("Rash");
        AdverseReactionRecord event = (AdverseReactionRecord) FedLibController.getInstance().getDataRecordList().stream()
                .filter(r -> r instanceof AdverseReactionRecord).findFirst().get();
        assertEquals("CBC normal", event.getmMedicalTests());
        assertEquals(2, event.getmResult().getmHospitalizationData().getmNoOfDays());
        assertFalse(event.getmResult().ismProlongHospitalization());
        app.click("Edit").click("Next").click("Next").click("Next").click("Hospitalized").click("Previous").click("Next");
        assertFalse(((CheckBox) app.current().findViewById(R.id.checkBox3)).isChecked()); // still as the user left it
        app.click("Doctor visit").click("None of these");
        assertTrue(((CheckBox) app.current().findViewById(R.id.checkBox9)).isChecked());
    }

    /** J32, J33: a document photo through the camera, then viewed. */
    @Test
    public void documentPhotoTakenAndViewed() {
        System.clearProperty("standin.camera.image");
        AppDriver app = openFolder().click("Add a record").click("Document photo").click("Take photo");
        toast(app, "The camera sees nothing");
        System.setProperty("standin.camera.image", PHOTO);
        app.click("Take photo").click("accordian_btn").click("View");
        assertEquals(PopWindowCamera.class, app.current().getClass());
        assertTrue(((ImageView) app.current().findViewById(R.id.imageFile)).getDrawable().getIntrinsicWidth() > 1);
    }

    /** J33: a second row opened after a first shows its details too (a recycled row bound while hidden). */
    @Test
    public void aSecondRowOpensToo() {
        AppDriver app = openFolder();
        app.click("Add a record").click("Notes").type("Subject", "Alpha").type("Content", "first body").click("Save");
        app.click("Add a record").click("Notes").type("Subject", "Beta").type("Content", "second body").click("Save");
        app.click("Alpha").click("Beta");
        shows(app, "first body", "second body");
        app.click("Edit").click("Beta").click("Beta").click("Alpha").click("Alpha"); // rows bound again leave the edit
        assertEquals(1, app.texts().stream().filter("Done"::equals).count()); // the screen's own Done only
    }
}
