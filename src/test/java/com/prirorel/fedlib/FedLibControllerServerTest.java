package com.prirorel.fedlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cloudant.sync.documentstore.DocumentStore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** FedLibController's server calls against the running stand-ins (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class FedLibControllerServerTest {
    /**
     * The two identities the tests switch between with updateEmail: OWNER creates and uploads
     * folders, and REQUESTER asks for access to them.
     */
    static final String OWNER = "owner@example.org", REQUESTER = "requester@example.org";
    /**
     * The instance that getInstance returns; setUp re-points, initialises and signs it in before
     * each test.
     */
    final FedLibController c = FedLibController.getInstance();
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // This must come before initialize, because the controller reads the ConfigVar fields it
        // sets. It also restores M_REMOTE_REST_PORT after appVersionIsValidRefusedOrUnreachable
        // has overwritten it.
        StandIns.use();
        c.initialize(ctx);
        c.updateEmail(OWNER);
    }

    @Test
    public void appVersionIsValidRefusedOrUnreachable() {
        // The three outcomes are 1 for an accepted version, 0 for a refused one and -1 when the
        // server cannot be reached.
        assertEquals(1, c.isAppVersionValid("1.0"));
        assertEquals(0, c.isAppVersionValid("0.9"));
        // Nothing is expected to listen on port 1, so the call cannot connect and must give -1.
        ConfigVar.M_REMOTE_REST_PORT = "1";
        assertEquals(-1, c.isAppVersionValid("1.0"));
    }

    @Test
    public void otpMadeByTheServerVerifiesAndAWrongOneFails() throws Exception {
        // nanoTime % 10000000 keeps at most seven digits, so each run gets a fresh number (for
        // example ...12345678 gives "5552345678").
        String phone = "555" + System.nanoTime() % 10000000;
        assertTrue(c.generateOTPNew(phone, "1"));
        // The OTP is the last space-separated token of a matching log line, and a later match
        // overwrites an earlier one. If no line matches, otp stays null and the next assertion
        // throws.
        String otp = null;
        for (String line : Files.readAllLines(StandIns.log().toPath()))
            if (line.startsWith("OTP for +1 " + phone + ": "))
                otp = line.substring(line.lastIndexOf(' ') + 1);
        // The wrong code is "0000" unless the real one is "0000", in which case it is "1111". It
        // is tried before the real one.
        assertFalse(c.verifyOTPCreatorGranter(otp.equals("0000") ? "1111" : "0000", phone, "1"));
        assertTrue(c.verifyOTPCreatorGranter(otp, phone, "1"));
    }

    @Test
    public void uploadedRecordsReachCouchDbWithProofsAndComeBackIntoAnEmptyStore() throws Exception {
        String shortId = uploadFolder();
        String guid = c.getGUID();
        // This list is copied so remove works. It holds the folder's GUID plus its records, so
        // removing the GUID must leave exactly the two records.
        List<String> records = new ArrayList<>(c.getUploadedFilesInFolder(shortId));
        records.remove(guid);
        assertEquals(2, records.size());
        for (String id : records)
            assertFalse(((Map<?, ?>) couchDoc(id).get("proof")).get("jws").toString().isEmpty());

        // This deletes the local store so the download is checked against an empty store.
        // initialize then opens it again.
        DocumentStore.getInstance(new File(ctx.getDir("data", Context.MODE_PRIVATE), "01Sept-2020")).delete();
        c.initialize(ctx);
        // The folder document is fetched first, so the short id can be resolved to a GUID on the
        // next line.
        assertTrue(c.downloadFilesFolders(shortId, guid));
        c.setmSeletedGUID(c.getGUIDFromShortId(shortId));
        // The list is still empty because only the folder has been downloaded so far.
        assertTrue(c.getDataRecordList().isEmpty());
        for (String id : records)
            assertTrue(c.downloadFileByShortIdAndFileIdSystemA(shortId, id));
        // The list fills only after readDataItemFromDB reloads it from the store.
        c.readDataItemFromDB();
        assertEquals(2, c.getDataRecordList().size());
        for (DataItem item : c.getDataRecordList())
            assertFalse(item.getProof().getJws().isEmpty());
    }

    @Test
    public void approvedAccessRequestAuthorisesTheRequester() {
        String shortId = uploadFolder();
        c.updateEmail(REQUESTER);
        HashMap<String, Object> folder = new HashMap<>();
        assertTrue(c.verifyUserData(shortId, folder));
        // Before any request is approved, the requester gets NONE.
        assertEquals(ReadWritePermission.NONE.value, c.isLoggedInUserAuthorizedToAccessFolder(folder));
        StringBuffer msg = new StringBuffer(), color = new StringBuffer();
        // The outcome comes back through the msg and color buffers, and "green" is taken as
        // success.
        c.requestAccessForEncounter(REQUESTER, shortId, 86400, msg, color);
        assertEquals("green", color.toString());

        c.updateEmail(OWNER);
        // Finds the owner's incoming request for this folder. get() throws if none arrived.
        RequestAccessDTO request = c.requestAccessAllEncounter(OWNER).stream()
                .filter(r -> r.getmEncounterShortId().equals(shortId)).findFirst().get();
        assertEquals(REQUESTER, request.getmDstEmail());
        assertEquals("PENDING", request.getmApproved());
        ArrayList<String> shortIds = new ArrayList<>(List.of(shortId));
        assertTrue(c.requestApproveEncounter(OWNER, REQUESTER, shortIds));
        // Once a request is approved, declining the same request must fail.
        assertFalse(c.requestDeclineEncounter(OWNER, REQUESTER, shortIds));

        c.updateEmail(REQUESTER);
        assertTrue(c.sentAccessAllEncounter(REQUESTER).stream().anyMatch(r -> r.getmApproved().equals("APPROVED")));
        // The map is cleared so the second verifyUserData fills it afresh rather than adding to
        // the earlier data.
        folder.clear();
        assertTrue(c.verifyUserData(shortId, folder));
        assertEquals(ReadWritePermission.READ.value, c.isLoggedInUserAuthorizedToAccessFolder(folder));
    }

    @Test
    public void permissionIsUpdatedThenDeletedByShortId() {
        String shortId = uploadFolder();
        // The expiry is now plus 86400000 ms (24 hours), written as a decimal string of epoch
        // millis.
        CustodianPermissionAndExpiration cpe = new CustodianPermissionAndExpiration(REQUESTER,
                Long.toString(System.currentTimeMillis() + 86400000L), ReadWritePermission.WRITE);
        String json = new Gson().toJson(cpe);
        assertTrue(c.updateCustodianPermissionAndExpirationByShortId(shortId, cpe, json, "UPDATE"));
        // The stored permissions JSON must now show WRITE for the custodian.
        assertTrue(permissions(shortId).contains("\"permission\":\"WRITE\""));
        assertTrue(c.updateCustodianPermissionAndExpirationByShortId(shortId, cpe, json, "DELETE"));
        assertFalse(permissions(shortId).contains(REQUESTER));
        // A second DELETE of an entry that is already gone must return false.
        assertFalse(c.updateCustodianPermissionAndExpirationByShortId(shortId, cpe, json, "DELETE"));
    }

    @Test
    public void certificateIsSignedAndAnAlteredOneFails() {
        String signed = c.generateVaccineCertificate("{\"issuer\":\"Clinic\",\"credentialSubject\":{\"name\":\"Ann\"}}");
        assertTrue(signed.contains("\"proof\""));
        assertTrue(c.verifyVaccinationCertificate(signed));
        // Changing the subject's name after signing must make the proof fail.
        assertFalse(c.verifyVaccinationCertificate(signed.replace("Ann", "Bob")));
    }

    /** J8: the custodian data sent for an e-mail with a "+" comes back by that e-mail, with its PIN. */
    @Test
    public void custodianDataComesBackByAPlusAddressWithItsPin() {
        // The "+" is the case under test, and nanoTime keeps each run's address unique.
        String email = "ann+" + System.nanoTime() + "@example.org";
        c.setCustodianData("Email", email);
        c.setCustodianData("Pin", "1234");
        c.uploadCustodianData();
        // The downloaded map gives the PIN under the key "mPin".
        assertEquals("1234", c.downloadCustodianData(email).get("mPin"));
    }

    /** A folder of OWNER with two records, uploaded and locked as the home screen does it. */
    private String uploadFolder() {
        c.clear();
        c.setEncounterName("Visit");
        c.updatePersonEmail(OWNER);
        c.updatePermission();
        c.saveEncounter();
        c.addPhoneDataRecord("1", "5550100");
        c.addResultDataRecord("Covid", "Negative");
        // Records are locked before upload.
        c.LockAllDataItems(false);
        // The folder's GUID comes first, so the folder document is uploaded before its records.
        List<String> ids = new ArrayList<>(List.of(c.getGUID()));
        c.getDataRecordList().forEach(item -> ids.add(item.getID()));
        for (String id : ids) {
            c.setUploadedForRecord(id, true);
            StringBuffer failed = new StringBuffer(), jws = new StringBuffer();
            // The stored document bytes are sent Base64-encoded, as a one-element list.
            List<String> doc = List.of(Base64.getEncoder().encodeToString(c.getDocumentsToUpload(id)));
            // Only HTTP 200 is accepted. The jws buffer receives the proof the server made for
            // this document.
            assertEquals(200, c.uploadEncounterSystemA(doc, OWNER, new ArrayList<>(), failed, jws));
            // Only records take a proof; the folder document is skipped.
            if (!id.equals(c.getGUID()))
                assertTrue(c.addProofToRecord(id, jws.toString()));
        }
        return c.getShortID();
    }

    private String permissions(String shortId) {
        HashMap<String, Object> out = new HashMap<>();
        // The permissions come back as a JSON string under the key "data".
        assertTrue(c.getCustodianPermissionAndExpirationByShortId(shortId, out));
        return (String) out.get("data");
    }

    /** The document as CouchDB (the stand-in) holds it. */
    private static Map<?, ?> couchDoc(String id) throws Exception {
        // The document's URL is host/database/id, read with HTTP Basic authentication using
        // ConfigVar's CouchDB user and password.
        HttpURLConnection con = (HttpURLConnection) new URL("http://" + ConfigVar.REMOTE_COUCHDB_HOST + "/"
                + ConfigVar.REMOTE_COUCHDB_NAME + "/" + id).openConnection();
        String auth = ConfigVar.REMOTE_COUCHDB_USER + ":" + ConfigVar.REMOTE_COUCHDB_PWD;
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, con.getResponseCode());
        return new ObjectMapper().readValue(con.getInputStream(), Map.class);
    }
}
