package com.prirorel.federatedid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.cloudant.sync.documentstore.DocumentStore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.StandIns;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Issue 12: the Drive sync at sign-in (J50) with the Drive and sign-in stand-ins, the encounter QR
 * and receipt (J51), signing out to switch account (J4) and revoking Drive access (J5).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriveAndReceiptTest {
    private final String mEmail = "drive" + System.nanoTime() + "@example.com";
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIns.use();
    }

    @After
    public void signInStandInOff() {
        System.clearProperty("standin.signin.email");
        System.clearProperty("standin.signin.authCode");
    }

    /** Opens the app and signs in with the account the sign-in stand-in hands over. */
    private static AppDriver signIn(String email) {
        System.setProperty("standin.signin.email", email);
        System.setProperty("standin.signin.authCode", "code-" + email);
        return new AppDriver().start(SplashScreenActivity.class).click("Continue").click("Sign in with Google");
    }

    /** A new user's first folder: the custodian steps skipped, then the folder named. */
    private static AppDriver newFolder(AppDriver app, String name) {
        return app.click("New folder").click("Skip").click("Skip").click("Skip").click("Skip")
                .click("New folder").type("Folder name", name).click("Continue");
    }

    /** Names of the user's files on the Drive stand-in. */
    private Set<String> onDrive() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("drive.rootUrl") + "drive/v3/files").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + mEmail);
        Set<String> names = new HashSet<>();
        for (JsonNode f : new ObjectMapper().readTree(c.getInputStream()).get("files")) names.add(f.get("name").asText());
        return names;
    }

    /** The same user's second phone, with nothing on it: the app's data is gone, the Drive files stay. */
    private void emptyPhone() throws Exception {
        File store = new File(mApp.getDir("data", Context.MODE_PRIVATE), "01Sept-2020");
        DocumentStore.getInstance(store).close();
        FileUtils.deleteDirectory(store);
        for (String prefs : new File(mApp.getDataDir(), "shared_prefs").list()) {
            mApp.getSharedPreferences(prefs.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
        GoogleSignIn.getClient(mApp, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        ((ApplicationClass) mApp).mDriveServiceHelper = null;
        LoginViaGoogleNew.initialized = false;
    }

    @Test
    public void aNoteGoesUpAtTheNextSignInAndComesDownToAnEmptyPhone() throws Exception {
        newFolder(signIn(mEmail), "Flu").click("bottomcard").click("rotationImageButtonPlus").click("Notes")
                .type("Subject", "Cough").type("Note", "Dry cough").click("Save").click("Done");
        Set<String> made = FedLibController.getInstance().getDocumentsMd5Sum().keySet(); // the folder and its note
        assertEquals(2, made.size());
        assertFalse(onDrive().containsAll(made));

        signIn(mEmail);
        assertTrue(onDrive().containsAll(made));
        assertEquals(0, UploadDownload.mUploadFileCount); // the sync ended with each document's uploads done, each counted once

        emptyPhone();
        signIn(mEmail);
        assertTrue(FedLibController.getInstance().getDocumentsMd5Sum().keySet().containsAll(made));
        AppDriver app = signIn(mEmail);
        assertTrue(app.texts().contains("Flu"));

        // a caller that gives no callback gets the helper's own, which toast; a folder Drive refuses is reported
        List<String> reported = new ArrayList<>();
        DriveServiceHelper helper = new DriveServiceHelper(app.current(), "HealthJournal", (e, m) -> reported.add(m));
        helper.listFiles("HealthJournal", "*/*", null);
        helper.downloadFile(null, ((ApplicationClass) mApp).mFileList.getFiles().get(0).getId(), null);
        helper.folderNameFolderID.put("gone", "no-such-folder"); // deleted on Drive since
        helper.createFolder("gone/child", folder -> { });
        List<String> toasts = app.idle(2000).toasts();
        assertTrue(toasts.toString(), toasts.contains("Number of files to list 2") && toasts.stream().anyMatch(t -> t.startsWith(mApp.getExternalFilesDir(null).getPath())));
        assertEquals(List.of("Folder Create Unsuccessful"), reported);
    }

    /** J50: the sign-in screen stops before Drive's folder searches are handed over; the sync still sends every document and ends. */
    @Test
    public void aSyncEndsWhenTheSignInScreenStopsBeforeDriveAnswers() throws Exception {
        AppDriver app = newFolder(signIn(mEmail), "Flu");
        // the next start: its sign-in screen makes the Drive helper, and a first sync runs while it is on top
        ((ApplicationClass) mApp).mDriveServiceHelper = null;
        LoginViaGoogleNew.initialized = false;
        ActivityController<LoginViaGoogleNew> signInScreen = Robolectric.buildActivity(LoginViaGoogleNew.class).setup();
        assertTrue(ends(startSync()));

        app.click("bottomcard").click("rotationImageButtonPlus").click("Notes").type("Subject", "Cough").click("Save").click("Done");
        Thread sync = startSync();
        Thread.sleep(3000); // Drive answers the folder searches while the main thread is busy
        signInScreen.pause().stop(); // the screen moves on
        assertTrue(ends(sync));
        assertTrue(onDrive().containsAll(FedLibController.getInstance().getDocumentsMd5Sum().keySet()));
    }

    /** Starts the sync as the sign-in does, on its own thread. */
    private Thread startSync() {
        Thread sync = new Thread(((ApplicationClass) mApp).mUploadDownload::startProcess);
        sync.start();
        return sync;
    }

    /** Lets the main thread work until the sync ends (at most 20 s); true if it ended. */
    private static boolean ends(Thread sync) throws InterruptedException {
        for (int i = 0; i < 200 && sync.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sync.join(100);
        }
        return !sync.isAlive();
    }

    @Test
    public void theReceiptShowsTheFolderQrRegistersTheEmailAndIsShared() {
        AppDriver app = newFolder(signIn(mEmail), "Flu");
        assertFalse(FedLibController.getInstance().isEmailRegistered(mEmail));
        app.start(GenerateQRActivity.class); // as ScreenFlow opens it
        assertNotNull(((ImageView) app.current().findViewById(R.id.QRView)).getDrawable());
        assertTrue(FedLibController.getInstance().isEmailRegistered(mEmail));

        Intent sheet = app.click("Share").outside().get(0);
        Intent share = sheet.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        assertEquals("image/png", share.getType());
        assertEquals(FedLibController.getInstance().getEncounterMessageWithQR(), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.prirorel.federatedid.fileProvider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertEquals(Home_fltr.class, app.click("Continue").current().getClass());
    }

    @Test
    public void signingOutOnTheLoginScreenSignsInAnotherAccount() {
        signIn(mEmail);
        AppDriver app = new AppDriver().start(SplashScreenActivity.class).click("Continue");
        String other = "other" + mEmail;
        System.setProperty("standin.signin.email", other);
        app.click("Sign out");
        assertEquals(Home_fltr.class, app.current().getClass());
        assertTrue(app.texts().contains(other));
    }

    @Test
    public void revokingDriveAccessForgetsTheAccountOnThePhone() {
        signIn(mEmail);
        AppDriver app = new AppDriver().start(SplashScreenActivity.class).click("Continue")
                .click("Revoke Drive access").click("OK");
        assertNull(GoogleSignIn.getLastSignedInAccount(mApp));
        System.clearProperty("standin.signin.email"); // the user closes the account chooser
        assertEquals(LoginViaGoogleNew.class, app.click("Sign in with Google").current().getClass());
    }
}
