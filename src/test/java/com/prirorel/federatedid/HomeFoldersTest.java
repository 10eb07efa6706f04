/*
 * Drives the Home and folder screens through sign-in, folder creation, upload, receipts, sharing,
 * access requests and retrieval. newPhone clears the app's static singletons and Google sign-in's
 * cached stores before each test, so every test starts like a fresh install. Later tests still
 * depend on earlier ones: t3 fills sFlu and t5 fills sVaccines, which t6 to t9 read, so a single
 * test run alone finds them null. Helpers sign in, make folders, tap views on a folder's Home
 * card, poll the main looper, and post to the server as another user would.
 */
package com.prirorel.federatedid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.prirorel.fedlib.ConfigVar;
import com.prirorel.fedlib.DataItem;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.QRGenerator;
import com.prirorel.fedlib.RequestAccessDTO;
import com.prirorel.fedlib.RestAPIClient;
import com.prirorel.fedlib.Result;
import com.prirorel.fedlib.StandIns;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Home and folders (J14 to J22) through the real screens, against the stand-ins. Each test is one
 * phone (Robolectric gives each a fresh data dir) of a new or returning user; the fedController
 * stand-in keeps what earlier phones uploaded, so the tests run in name order: t1 to t9.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeFoldersTest {
    /**
     * The millisecond clock in base 36 is eight characters for a value near 1.7e12, since 36^7 is
     * about 7.8e10 and 36^8 about 2.8e12. It makes the three emails differ from one run to the
     * next.
     */
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    static final String BOB = "bob." + RUN + "@example.com", CAROL = "carol." + RUN + "@example.com", ALICE = "alice." + RUN + "@example.com";
    /**
     * The text the alert screen shows when a folder may not be opened, matched verbatim in t3 and
     * t7.
     */
    static final String NOT_AUTHORISED = "You are not authorized to access this folder. Please contact the custodian or owner of this folder.";
    /** Short ids of Bob's "Flu shot" (uploaded by Bob, t3) and of "Bob's vaccines" (made and uploaded by Alice, t5). */
    static String sFlu, sVaccines;

    /** Each test is a phone of its own, whose app process starts afresh (Robolectric keeps the app's statics). */
    @Before
    public void newPhone() {
        // With the field null, the next getInstance builds a new controller for this phone.
        ReflectionHelpers.setStaticField(FedLibController.class, "sInstance", null);
        ScreenFlow.mScreenFlow = null;
        // A new ScreenFlow is built and bound to this test's application context.
        ScreenFlow.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // The flag is reset so sign-in code that checks it runs its first-time set-up again.
        LoginViaGoogleNew.initialized = false;
        ReflectionHelpers.setStaticField(Storage.class, "zab", null); // Google sign-in's stores
        // The same is done for field zbd of the internal class zbn, which is loaded by name
        // through the test's class loader.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.google.android.gms.auth.api.signin.internal.zbn"), "zbd", null);
    }

    @Test
    public void t1_j14_folderListAndFilter() {
        AppDriver app = signIn(BOB);
        // A new user starts with no folders.
        assertEquals(Arrays.asList(), names(app));
        app.click("New folder").click("Continue").click("Skip").click("Skip").click("Skip"); // custodian profile, once
        newFolder(app, "Flu shot");
        newFolder(app, "Dental");
        // Compared as sets, since the list order isn't asserted.
        assertEquals(set("Flu shot", "Dental"), new HashSet<>(names(app)));
        app.type("searchEncounter", "FLU");
        // The filter ignores case: FLU matches Flu shot but not Dental.
        assertEquals(Arrays.asList("Flu shot"), names(app));
        app.type("searchEncounter", "bob." + RUN);
        // The owner's email also matches, and both folders share it, so both show.
        assertEquals(2, names(app).size());
        app.type("searchEncounter", "zzz");
        assertEquals(Arrays.asList(), names(app));
        app.type("searchEncounter", "");
        // An empty query brings back the full list.
        assertEquals(2, names(app).size());
    }

    @Test
    public void t2_j15_namedAndSkippedFolder() {
        AppDriver app = signIn(CAROL);
        app.click("New folder").click("Continue").click("Skip").click("Skip").click("Skip");
        app.click("New folder").click("Continue");
        // Continue with an empty name is refused and the name screen stays open.
        assertTrue(app.toasts().contains("Please enter valid folder name"));
        app.type("recordName", "Trip").click("Continue");
        // Skip instead makes a folder with an empty name, found below by the empty string.
        app.click("New folder").click("Skip");
        assertEquals(set("Trip", ""), new HashSet<>(names(app)));
        tap(app, "", R.id.bottomcard);
        assertEquals(ReportActivity.class, app.current().getClass());
        // The creator opens their unnamed folder as Custodian.
        assertEquals("Custodian", app.current().getIntent().getStringExtra("permission"));
    }

    @Test
    public void t3_j20_uploadFolder() {
        AppDriver app = signIn(BOB);
        // Flu shot is made again on this new phone before it is opened and filled.
        newFolder(app, "Flu shot");
        tap(app, "Flu shot", R.id.bottomcard);
        addTestResult(app, "Antibody test");
        upload(app, "Flu shot");
        // The short id is read after the upload and kept in sFlu for the later tests.
        sFlu = shortId("Flu shot");
        View card = card(app, "Flu shot");
        // An uploaded folder shows the gray upload button and hides the green one.
        assertEquals(View.VISIBLE, card.findViewById(R.id.btn_upload_all_gray).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.btn_upload_all_green).getVisibility());
        assertTrue(app.type("searchEncounter", "Flu").texts().contains("Read Only")); // the list drawn again shows it locked
        app.type("searchEncounter", "");
        // The folder's single record must be stored locked, with a compact JWS proof of three
        // dot-separated parts: header, payload and signature.
        List<DataItem> records = FedLibController.getInstance().getDataRecordList();
        assertEquals(1, records.size());
        for (DataItem record : records) {
            DataItem stored = FedLibController.getInstance().fetchResultDataRecordByID(record.getID());
            assertTrue(stored.getLocked());
            assertTrue(stored.getProof().getJws().split("\\.").length == 3);
        }
        // The server must hold two files under sFlu for this folder of one record.
        assertEquals(2, FedLibController.getInstance().getUploadedFilesInFolder(sFlu).size());

        // a folder for Carol: once Carol has taken Bob off it, his next upload gets a 401
        app.pick("spinnerMyOrOthersRecord", "Folders of others").click("New folder for others");
        // Continue twice and Back return to Home, where the upload taps the new card.
        app.type("Their email", CAROL).type("Folder name", "Carol's trip").click("Continue").click("Continue").click("Back");
        upload(app, "Carol's trip");
        // Posts as CAROL: the DELETE operation takes BOB's email off the folder, so his next
        // upload gets a 401.
        onServer("/fedController/updateCustodianPermissionAndExpirationByShortId", "shortId", shortId("Carol's trip"),
                "email", CAROL, "operation", "DELETE", "data", "{\"email\":\"" + BOB + "\"}");
        tap(app, "Carol's trip", R.id.bottomcard);
        addTestResult(app, "PCR test");
        upload(app, "Carol's trip");
        assertTrue(app.toasts().contains("You do not have permission to access this folder. Please contact the custodian or owner"));
        // With the permission gone, tapping the card opens the alert instead of the report screen.
        tap(app, "Carol's trip", R.id.bottomcard);
        assertEquals(PopWindowAlertQR.class, app.current().getClass());
        assertTrue(app.texts().contains(NOT_AUTHORISED));
        app.click("OK");
        tap(app, "Carol's trip", R.id.refresh_cards); // J19: the refresh finds the permission gone
        assertTrue(app.texts().contains(NOT_AUTHORISED));
        app.back();
        // Back from the alert returns to Home.
        assertEquals(Home_fltr.class, app.current().getClass());
    }

    @Test
    public void t4_j21_receiptAndShare() throws Exception {
        AppDriver app = signIn(CAROL);
        newFolder(app, "Trip");
        // The short id comes from the controller before any upload.
        String shortId = shortId("Trip");
        tap(app, "Trip", R.id.showReceiptTxt);
        assertEquals(PopWindowQRpopUp.class, app.current().getClass());
        Bitmap receipt = ((BitmapDrawable) ((ImageView) app.current().findViewById(R.id.imageFile)).getDrawable()).getBitmap();
        // The receipt's bitmap is decoded with ZXing, and its JSON field S must equal the folder's
        // short id.
        assertEquals(shortId, new JSONObject(decodeQr(receipt)).getString("S"));
        app.back();

        tap(app, "Trip", R.id.shareview);
        // The share goes out as a chooser; EXTRA_INTENT of the last outgoing intent is the
        // ACTION_SEND inside it.
        Intent send = app.outside().get(app.outside().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(shortId));
        // The image goes through the app's file provider from cache/Receipt.png with read
        // permission granted, and the file must not be empty.
        assertEquals(Uri.parse("content://com.prirorel.federatedid.fileProvider/cache/Receipt.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "Receipt.png").length() > 0);
    }

    @Test
    public void t5_j16_folderForAnotherPersonFromTheirQr() {
        AppDriver app = signIn(ALICE);
        app.click("New folder").click("Continue").click("Skip").click("Skip").click("Skip");
        app.pick("spinnerMyOrOthersRecord", "Folders of others").click("New folder for others");
        scan("{\"E\":\"" + BOB + "\"}");
        app.click("Scan their QR code");
        // A QR with an E field but no S field is refused with a toast.
        assertTrue(app.toasts().contains("Unable to extract QR from selected Image"));
        scan("{\"E\":\"" + BOB + "\",\"S\":\"" + sFlu + "\"}");
        app.click("Scan their QR code");
        // With both fields the scan fills in BOB's email; await polls until the text appears.
        await(app, () -> app.texts().contains(BOB));
        app.type("Folder name", "Bob's vaccines").click("Continue");
        // The name and the scanned email lead to a confirmation screen, then to the new folder's
        // report screen.
        assertEquals(Others_Record_Confirmation_fltr.class, app.current().getClass());
        assertTrue(app.texts().contains(BOB));
        app.click("Continue");
        assertEquals(ReportActivity.class, app.current().getClass());
        assertTrue(app.texts().contains("Bob's vaccines Folder"));

        addTestResult(app, "Titer test");
        upload(app, "Bob's vaccines"); // for Bob to retrieve (t8)
        // Read after the upload, for t8 to retrieve.
        sVaccines = shortId("Bob's vaccines");
    }

    @Test
    public void t6_j22_requestAccess() {
        AppDriver app = signIn(ALICE);
        app.pick("spinnerMyOrOthersRecord", "Folders of others");
        retrieveByShortId(app, sFlu);
        // ALICE holds no permission on sFlu, so the search opens the request screen instead of the
        // folder.
        assertEquals(Qr_Scan_Others_fltr.class, app.current().getClass());
        app.click("Continue");
        // Continue with no duration picked is refused.
        assertTrue(app.toasts().contains("Select any one"));
        app.click("7 days").click("Continue");
        assertTrue(app.texts().contains("Your request was sent to " + BOB));
        app.click("OK");
        assertEquals(Home_fltr.class, app.current().getClass());
        List<RequestAccessDTO> sent = FedLibController.getInstance().sentAccessAllEncounter(ALICE);
        assertEquals(1, sent.size());
        assertEquals(sFlu, sent.get(0).getmEncounterShortId());
        // Seven days is 7 × 86400 = 604800 s added to now in seconds; a 60 s delta allows for the
        // time the steps took.
        assertEquals(System.currentTimeMillis() / 1000 + 7 * 86400, sent.get(0).getmTimeValid(), 60);

        // J14: Bob approves; the folder opens by its short id and is then on Alice's Home
        onServer("/fedController/requestApprove", "email", BOB, "requesterEmail", ALICE, "shortIds", "[\"" + sFlu + "\"]");
        // After BOB approves, the same search downloads the folder. Back then shows it as the only
        // folder on ALICE's Home.
        retrieveByShortId(app, sFlu);
        opened(app);
        assertEquals(Arrays.asList("Flu shot"), names(app.click("Back")));
    }

    @Test
    public void t7_j17_openFolderOrNotAuthorised() {
        AppDriver app = signIn(CAROL);
        newFolder(app, "Trip");
        tap(app, "Trip", R.id.bottomcard);
        assertEquals(ReportActivity.class, app.current().getClass());
        // The creator opens their own folder as Custodian.
        assertEquals("Custodian", app.current().getIntent().getStringExtra("permission"));
        app.click("Back");
        retrieveByShortId(app, sFlu);
        // CAROL holds no permission on sFlu, so the search ends in the alert and OK returns to
        // Home.
        assertEquals(PopWindowAlertQR.class, app.current().getClass());
        assertTrue(app.texts().contains(NOT_AUTHORISED));
        app.click("OK");
        assertEquals(Home_fltr.class, app.current().getClass());
    }

    @Test
    public void t8_j18_retrieveFolders() throws Exception {
        AppDriver app = signIn(BOB);
        retrieveByShortId(app, "NO-SUCH-ID");
        // An unknown short id ends in a toast.
        assertTrue(app.toasts().contains("Unable to get user data"));

        File qr = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(qr)) {
            QRGenerator.generateQR("{\"E\":\"" + BOB + "\",\"S\":\"" + sVaccines + "\"}").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The QR image for BOB and sVaccines is saved in the cache, and the picker property points
        // Choose a QR image at it.
        System.setProperty("standin.picker.image", qr.getPath());
        app.click("Retrieve a folder").click("Choose a QR image");
        assertTrue(opened(app).containsAll(Arrays.asList("Bob's vaccines Folder", "Titer test")));

        // This sets the text that Scan a QR code yields.
        scan("{\"E\":\"" + BOB + "\",\"S\":\"" + sFlu + "\"}");
        app.click("Back").click("Retrieve a folder").click("Scan a QR code");
        assertTrue(opened(app).containsAll(Arrays.asList("Flu shot Folder", "Antibody test")));

        app.click("Back");
        // The lower-case id still finds the folder, so the search ignores the id's case.
        retrieveByShortId(app, sVaccines.toLowerCase());
        assertTrue(opened(app).contains("Bob's vaccines Folder"));
        app.click("Back");
        // Both retrieved folders now show on Home.
        assertEquals(set("Flu shot", "Bob's vaccines"), new HashSet<>(names(app)));
    }

    @Test
    public void t9_j19_refreshFolder() {
        AppDriver app = signIn(BOB);
        newFolder(app, "Dental");
        tap(app, "Dental", R.id.refresh_cards);
        // Refreshing a folder that was never uploaded fails with the toast.
        assertTrue(app.toasts().contains("Unable to get user data"));
        // Flu shot is retrieved first so that its card is on Home to refresh.
        retrieveByShortId(app, sFlu);
        opened(app);
        app.click("Back");
        tap(app, "Flu shot", R.id.refresh_cards);
        assertTrue(opened(app).containsAll(Arrays.asList("Flu shot Folder", "Antibody test")));
    }

    /** Signs in from the launcher with the sign-in stand-in's account. */
    static AppDriver signIn(String email) {
        System.setProperty("standin.signin.email", email);
        System.setProperty("standin.signin.authCode", "code-" + email);
        StandIns.use();
        // Starts through the app package's launcher intent, as a phone launcher would.
        AppDriver app = new AppDriver().start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        app.click("Continue").click("Sign in with Google");
        // await gives up after 20 s, and the next line then fails if Home never opened.
        await(app, () -> app.current() instanceof Home_fltr);
        assertEquals(Home_fltr.class, app.current().getClass());
        return app;
    }

    static void newFolder(AppDriver app, String name) {
        app.click("New folder").type("recordName", name).click("Continue");
    }

    /** In the open folder: a test result, then back to Home. */
    static void addTestResult(AppDriver app, String test) {
        app.click("Add a record").click("Test result").type("Test name", test).click("Negative(-)").click("Save");
        // The record is looked up in the controller's list by its test name.
        assertTrue(FedLibController.getInstance().getDataRecordList().stream().anyMatch(r -> test.equals(r.getmTestName())));
        app.toasts();
        app.click("Back");
    }

    static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    /** Taps a folder's upload button and waits until Home's progress circle is gone. */
    static void upload(AppDriver app, String name) {
        tap(app, name, R.id.btn_upload_all_gray);
        // progressBar_cyclic is looked up again on each poll; the wait ends once it is not VISIBLE
        // or after 20 s.
        await(app, () -> app.current().findViewById(R.id.progressBar_cyclic).getVisibility() != View.VISIBLE);
    }

    /** Waits until a downloaded folder's record screen is open; its texts. */
    static List<String> opened(AppDriver app) {
        await(app, () -> app.current() instanceof ReportActivity);
        return app.texts();
    }

    /** Lets the app work, as a user waits, until done (at most 20 s). */
    static void await(AppDriver app, BooleanSupplier done) {
        // done is checked before each 200 ms pause, so a condition already true returns at once. A
        // timeout returns silently, leaving the caller's assertion to fail.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) app.idle(200);
    }

    static void retrieveByShortId(AppDriver app, String shortId) {
        // Clicks whichever of the two labels the screen shows; in t6 it is called after the
        // spinner is switched to folders of others.
        app.click(app.texts().contains("Retrieve a folder") ? "Retrieve a folder" : "Retrieve folder of others")
                .click("Enter a short ID").type("Short ID", shortId).click("search_by_shortid");
    }

    static void scan(String text) {
        System.setProperty("standin.scanner.text", text);
    }

    /** The short id of the stored folder with this name. */
    static String shortId(String name) {
        // Searches the user's own folders (true) before others' (false) and returns the first
        // folder with that name.
        for (boolean self : new boolean[]{true, false})
            for (Result r : FedLibController.getInstance().SearchPerson(self))
                if (r.mName.equals(name)) return r.mShortID;
        // The assertion error names the folder.
        throw new AssertionError("no folder " + name);
    }

    /** Names of the folders the Home screen lists, top down. */
    static List<String> names(AppDriver app) {
        List<String> out = new ArrayList<>();
        // Read from the Home fragment's list of items, not from views, so cards scrolled out of
        // sight count too.
        for (TobeDisplayInCardViewRegistration card : ((CardFragmentHome) ((Home_fltr) app.current()).fragment).listitems)
            out.add(card.mEName);
        return out;
    }

    /** The Home card of this folder, scrolled into view. */
    static View card(AppDriver app, String name) {
        // indexOf gives -1 for an unknown name, which finds no view holder, so the assertion error
        // below lists the names and texts.
        int i = names(app).indexOf(name);
        RecyclerView cards = ((CardFragmentHome) ((Home_fltr) app.current()).fragment).MyRecyclerViewTab;
        cards.scrollToPosition(i);
        // Idling lets the RecyclerView lay out the scrolled-to card before its holder is looked
        // up.
        app.idle();
        RecyclerView.ViewHolder card = cards.findViewHolderForAdapterPosition(i);
        if (card == null) throw new AssertionError("no card " + name + " in " + names(app) + " " + app.texts());
        return card.itemView;
    }

    /** Taps, a second after the last tap, the view with this id on the Home card of this folder. */
    static void tap(AppDriver app, String name, int id) {
        // Moves the main looper's clock a second forward and runs the tasks due in that time, so
        // each tap comes a second after the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        card(app, name).findViewById(id).performClick();
        app.idle();
    }

    static String decodeQr(Bitmap b) throws Exception {
        // The ARGB pixels are copied row by row for RGBLuminanceSource. HybridBinarizer turns them
        // into black and white, and decode throws if no code is found, failing the test.
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }

    /** What another user does on their phone (screens of issue 10), straight on the fedController stand-in. */
    static void onServer(String path, String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        // Arguments are read as key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        StringBuffer reply = new StringBuffer();
        new RestAPIClient(ConfigVar.M_REMOTE_REST_SERVER, ConfigVar.M_REMOTE_REST_PORT).handlePostRequest(path, false, params, reply);
        // The reply must carry state 1; the assertion message shows the whole reply when it does
        // not.
        assertTrue(reply.toString(), reply.toString().contains("\"state\":\"1\""));
    }
}
