/*
 * Checks the folder-permission screens: the tabs that list READ, WRITE and Custodian holders,
 * adding a person until a date, and removing one. It also checks the received and sent access
 * requests and what an approval or a decline does. Most tests start with ownerWithFolder, which
 * signs in a new owner, makes and uploads a folder called Records and keeps its short id in
 * mShortId. request and serverPermissions call the controller directly, and signInAgain switches
 * users on the same phone.
 */
package com.prirorel.federatedid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.view.View;

import com.prirorel.fedlib.CustodianPermissionAndExpiration;
import com.prirorel.fedlib.FedLibController;
import com.prirorel.fedlib.ReadWritePermission;
import com.prirorel.fedlib.RequestAccess;
import com.prirorel.fedlib.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** J42 to J46: who holds what on a folder, granting and revoking it, access requests and their answers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PermissionsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own owner and bob emails.
     */
    private final String mOwner = user("owner"), mBob = user("bob");
    /**
     * Set by ownerWithFolder; request, openByShortId and serverPermissions need it set first.
     */
    private String mShortId;

    @Before
    public void setUp() {
        StandIns.use();
    }

    @Test
    public void tabsListWhoHoldsWhatOnAFolder() {
        AppDriver app = ownerWithFolder();
        View icon = app.current().findViewById(R.id.custodian_permission);
        CustodianPermissionAndExpiration read = new CustodianPermissionAndExpiration(mBob, ReadWritePermission.READ);
        // READ is granted through the controller with validationTime 0 before the Permissions
        // screen opens, so the READ tab lists it.
        FedLibController.getInstance().updateCustodianPermissionAndExpirationByShortId(mShortId, read, "{\"email\":\"" + mBob + "\",\"validationTime\":\"0\",\"permission\":\"READ\"}", "UPDATE");
        app.click("Permissions");
        assertNull(icon.getAnimation()); // the icon turned, on the UI thread, and stopped
        assertTrue(app.texts().contains(mBob));
        app.click("Write");
        // The Write tab lists only WRITE holders, so the READ holder is gone.
        assertFalse(app.texts().contains(mBob));
        app.click("Custodian");
        // The owner is listed as Custodian.
        assertTrue(app.texts().containsAll(List.of(mOwner, "Add person")));
        Robolectric.buildActivity(CustodianPermissions.class).setup().recreate(); // rebuilt, as after a rotation
    }

    @Test
    public void grantsAPermissionUntilADateAndRefusesAnInvalidEmail() {
        AppDriver app = ownerWithFolder().click("Permissions").click("Write").click("Add person");
        // Add person opened from the Write tab grants WRITE.
        assertTrue(app.texts().contains("WRITE"));
        app.type("Email", mBob).click("Valid until");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2040, 0, 15);
        app.click("OK").click("Add").back().click("Permissions").click("Write");
        // The chosen date shows as day, three-letter month and year, and the server records WRITE.
        assertTrue(app.texts().containsAll(List.of(mBob, "15-Jan-2040")));
        assertTrue(serverPermissions().contains("\"permission\":\"WRITE\""));

        app.back().click("Permissions").click("Add person"); // reopened on the READ tab, it grants READ
        assertTrue(app.texts().contains("READ"));
        app.type("Email", "no-email").click("Add");
        assertTrue(app.toasts().contains("Something went wrong!!"));
        // The refused address is neither listed nor stored on the server.
        assertFalse(app.texts().contains("no-email"));
        assertFalse(serverPermissions().contains("no-email"));
    }

    @Test
    public void revokesAPermissionButNotTheOwners() {
        AppDriver app = ownerWithFolder().click("Permissions").click("Add person").type("Email", mBob).click("Add");
        assertTrue(app.texts().contains(mBob));
        app.click("Remove").click("Delete");
        assertFalse(app.texts().contains(mBob));
        // Remove then Delete takes the person off both the screen and the server.
        assertFalse(serverPermissions().contains(mBob));
        app.click("Custodian").click("Remove");
        // The owner can't be removed.
        assertTrue(app.toasts().contains("You do not have permission to delete " + mOwner));
    }

    @Test
    public void listsTheRequestsReceivedAndSent() {
        AppDriver app = ownerWithFolder();
        request(mBob);
        app.click("Menu").click("Requests");
        // A received request shows the requester, the short id and both answers; the Sent tab of
        // the owner stays without it.
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of(mBob, mShortId, "Approve", "Decline")));
        app.click("Sent");
        assertFalse(app.texts().contains(mShortId));
        signInAgain(app.click("Back"), mBob).click("Menu").click("Requests").click("Sent");
        assertTrue(app.texts().stream().anyMatch(t -> t.startsWith("You have requested for medical records from " + mOwner)));
        // The requester sees the same request as PENDING on their own Sent tab.
        assertTrue(app.texts().containsAll(List.of(mShortId, "PENDING")));
        RequestAccess noStatus = new RequestAccess();
        noStatus.requesterEmail = "nostatus@example.com";
        noStatus.approvedMsg = null;
        All_Request_fltr screen = (All_Request_fltr) app.current();
        // A request whose approvedMsg is null is put into a new fragment; its card must still show
        // the requester's email.
        screen.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new CardFragmentAllRequest_fltr(screen, new ArrayList<>(List.of(noStatus)), true)).commitNow();
        assertTrue(app.idle().texts().contains("nostatus@example.com"));
    }

    @Test
    public void anApprovedRequesterOpensTheFolderADeclinedOneCannot() throws IOException {
        String carol = user("carol");
        // Approving and declining both ask for a face capture, so the camera image is set before
        // the owner signs in.
        FaceTest.camera(FaceTest.face("good", Color.GRAY, FaceTest.SKIN, 60, 75));
        AppDriver app = ownerWithFolder();
        request(mBob);
        app.click("Menu").click("Requests").click("Approve").idle(500).click("Take photo");
        assertTrue(app.texts().toString(), app.texts().contains("APPROVED"));
        request(carol);
        app.click("Received").click("Decline").idle(500).click("Take photo");
        // The declined request shows its requester and the DECLINE status.
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of(carol, "DECLINE")));

        openByShortId(signInAgain(app.click("Back"), mBob));
        assertEquals(ReportActivity.class, app.current().getClass());
        // The approved requester opens the folder by its short id.
        assertTrue(app.texts().contains("Records Folder"));
        openByShortId(signInAgain(app.click("Back"), carol));
        // The declined requester gets the not-authorised alert.
        assertTrue(app.texts().stream().anyMatch(t -> t.startsWith("You are not authorized to access this folder")));
    }

    private static String user(String name) {
        // nanoTime makes each email new, even across the fields of one instance.
        return name + System.nanoTime() + "@example.com";
    }

    /** The owner, a new user, signs in, makes the folder "Records" and uploads it; the folder is left open. */
    private AppDriver ownerWithFolder() {
        System.setProperty("standin.signin.email", mOwner);
        System.setProperty("standin.signin.authCode", "code1");
        AppDriver app = new AppDriver().start(SplashScreenActivity.class).click("Continue").click("Sign in with Google").click("New folder");
        // A first-time user may land on the CreatorOrGranter10 screens; four Skips lead back,
        // where New folder is pressed again.
        if (app.current() instanceof CreatorOrGranter10) app.click("Skip").click("Skip").click("Skip").click("Skip").click("New folder");
        // The card opens the new folder, where Upload sends it to the server.
        app.type("Folder name", "Records").click("Continue").click("bottomcard").click("Upload");
        // Waits up to 40 × 250 ms = 10 s for the success toast and goes on even if none appears.
        for (int i = 0; i < 40 && !app.toasts().contains("Successfully Uploaded"); i++) app.idle(250);
        mShortId = FedLibController.getInstance().getShortID();
        return app;
    }

    /** From Home: logs out and signs in as another user of the same phone. */
    private static AppDriver signInAgain(AppDriver app, String email) {
        app.click("Menu").click("Logout");
        System.setProperty("standin.signin.email", email);
        // Only the email changes; the authCode set by ownerWithFolder stays in place.
        return app.click("Sign in with Google");
    }

    private AppDriver openByShortId(AppDriver app) {
        return app.click("Retrieve a folder").click("Enter a short ID").type("Short ID", mShortId).click("Search");
    }

    /** The requester asks for the folder, as the QR scan screen does. */
    private void request(String requester) {
        // 86400 s is one day of access; the two buffers take the call's replies and are not read.
        FedLibController.getInstance().requestAccessForEncounter(requester, mShortId, 86400, new StringBuffer(), new StringBuffer());
    }

    private String serverPermissions() {
        HashMap<String, Object> out = new HashMap<>();
        // The controller must return true and fill data, whose text the tests search with
        // contains.
        assertTrue(FedLibController.getInstance().getCustodianPermissionAndExpirationByShortId(mShortId, out));
        return out.get("data").toString();
    }
}
