/*
 * Drives FedLibController over its local store only, as the folder and record screens do. It
 * checks that saved folders are found by SearchPerson, that each record kind reads back with its
 * fields, and that edits, removals and locks show in the record list. signIn points every server
 * setting at this machine, initialises and clears the controller and sets the user's e-mail before
 * each test. newFolder builds a folder owned and kept by that user and returns its GUID.
 */
package com.prirorel.fedlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FedLibController over the real DocModel and document store, called as the folder and record
 * screens call it.
 */
@RunWith(RobolectricTestRunner.class)
public class FedLibControllerTest {

    /**
     * The instance that getInstance returns; signIn re-initialises, clears and signs it in before
     * each test.
     */
    private final FedLibController c = FedLibController.getInstance();

    @Before
    public void signIn() {
        // every server on this machine; nothing here contacts one
        ConfigVar.M_REMOTE_REST_SERVER = "127.0.0.1";
        ConfigVar.HTTPS_SERVER = false;
        ConfigVar.REMOTE_COUCHDB_HOST = "127.0.0.1:5984";
        ConfigVar.REMOTE_COUCHDB_PWD = "test";
        ConfigVar.HTTPS_COUCH = false;
        // Servers are set first, then initialize, then clear, then the e-mail, so each test begins
        // with no folder selected and the same signed-in user.
        c.initialize(RuntimeEnvironment.getApplication());
        c.clear();
        c.updateEmail("me@example.com");
    }

    /** CreateNewRecord_fltr's way: a named folder of my own, owner and custodian permitted. */
    private String newFolder(String name) {
        // Each step fills the folder that saveEncounter then stores; clear drops whatever an
        // earlier folder left. The GUID it returns keys that folder everywhere else.
        c.clear();
        c.setEncounterName(name);
        c.setCustodianEmail("me@example.com");
        c.updatePersonEmail(c.getEmail());
        c.updatePermission();
        return c.saveEncounter();
    }

    @Test
    public void savedFoldersAreFoundAgainBySearchPerson() {
        // This folder has a name only, with no person e-mail or permission. SearchPerson(true)
        // still lists it as the user's own.
        c.clear();
        c.setEncounterName("Skipped");
        String skipped = c.saveEncounter();
        String named = newFolder("Flu shots");
        c.clear();
        // Only this folder names another person, so it alone appears in SearchPerson(false).
        c.updatePersonEmail("pat@example.com");
        String others = c.saveEncounter();

        Map<String, Result> mine = new HashMap<>();
        for (Result r : c.SearchPerson(true))
            mine.put(r.mId, r);
        // Two folders count as mine: "Skipped" and "Flu shots".
        assertEquals(2, mine.size());
        assertEquals("Skipped", mine.get(skipped).mName);
        Result folder = mine.get(named);
        assertEquals("Flu shots", folder.mName);
        // The short id is derived from the GUID, and getGUIDFromShortId maps it back.
        assertEquals(UtilsIPRD.getShortIDFromGUID(named), folder.mShortID);
        // The double cast through Object lets the entry be read as a Map, whatever the list's
        // declared element type.
        Map<?, ?> permission = (Map<?, ?>) (Object) folder.mCustodianPermissionAndExpiration.get(0);
        assertEquals("me@example.com", permission.get("email"));
        assertEquals("CUSTODIAN", permission.get("permission"));
        // updatePermission gave exactly one entry, the custodian's.
        assertEquals(1, folder.mCustodianPermissionAndExpiration.size());

        ArrayList<Result> theirs = c.SearchPerson(false);
        assertEquals(1, theirs.size());
        assertEquals(others, theirs.get(0).mId);
        assertEquals(named, c.getGUIDFromShortId(folder.mShortID));
    }

    @Test
    public void recordsOfEachKindAreReadBackAndListedInTheirFolder() {
        String guid = newFolder("Visit");
        // Selecting the folder makes the records added below belong to it, as the getEncounterID
        // check confirms.
        c.setmSeletedGUID(guid);
        TextDataRecord note = new TextDataRecord();
        note.setmSubject("Note");
        note.setmContent("felt fine");
        c.addTextDataRecord(note);
        c.addPhoneDataRecord("1", "5550100");
        c.addResultDataRecord("Antigen", "Negative(-)");
        c.addBarcodeDataRecord("0123456789", "left arm");
        c.addImageDataRecord(new byte[]{1, 2, 3});
        c.addDemographicDataRecord("Ada", "ID7", "F", "36", "UK", "", "1 Main St", "", "West", "London", "LDN", "UK",
                "N1", "44", "7700900");
        AdverseReactionRecord adverse = new AdverseReactionRecord();
        adverse.setmEventDetails("rash");
        adverse.setmRecoveryState(RecoveryData.RECOVERED);
        adverse.setmResult(new AdverseEventResult());
        c.addAdverseEventRecord(adverse, true);
        c.addFaceDataRecord(new byte[]{4, 5});

        // Records are keyed by type. Eight kinds were added, so a size of 8 means each add made
        // one record of its own type; a duplicate type would overwrite an entry and lower the
        // count.
        Map<DATA_TYPE, DataItem> byType = new HashMap<>();
        for (DataItem item : c.getDataRecordList()) {
            assertEquals(guid, item.getEncounterID());
            // Each record is fetched again by ID, so the checks read back stored data rather than
            // the listed objects.
            byType.put(item.getmDataType(), c.fetchResultDataRecordByID(item.getID()));
        }
        assertEquals(8, byType.size());
        assertEquals("felt fine", byType.get(DATA_TYPE.TextDataRecord).getmContent());
        assertEquals("1", byType.get(DATA_TYPE.PhoneDataRecord).getmSubject());
        assertEquals("5550100", byType.get(DATA_TYPE.PhoneDataRecord).getmContent());
        assertEquals("Negative(-)", byType.get(DATA_TYPE.ResultDataRecord).getmTestResult());
        assertEquals("0123456789", byType.get(DATA_TYPE.BarcodeDataRecord).getmSubject());
        assertEquals("left arm", byType.get(DATA_TYPE.BarcodeDataRecord).getmContent());
        assertArrayEquals(new byte[]{1, 2, 3}, byType.get(DATA_TYPE.ImageDataRecord).getmImage());
        assertArrayEquals(new byte[]{4, 5}, byType.get(DATA_TYPE.FaceDataRecord).getmImage());
        DemographicDataRecord person = (DemographicDataRecord) byType.get(DATA_TYPE.DemographicDataRecord);
        assertEquals("Ada", person.getName());
        assertEquals("ID7", person.getId());
        assertEquals("7700900", person.getmPhone());
        assertEquals(RecoveryData.RECOVERED, ((AdverseReactionRecord) byType.get(DATA_TYPE.AdverseReactionRecord)).getmRecoveryState());
        // The "DR_" prefix selects the demographic records.
        List<DemographicDataRecord> demographics = c.getSpecificDataRecordList("DR_");
        assertEquals("Ada", demographics.get(0).getName());

        newFolder("Other");
        // Saving another folder leaves the list empty, and selecting the first GUID again brings
        // back all eight records.
        assertTrue(c.getDataRecordList().isEmpty());
        c.setmSeletedGUID(guid);
        assertEquals(8, c.getDataRecordList().size());
    }

    @Test
    public void editsRemovalsAndLocksShow() {
        c.setmSeletedGUID(newFolder("Visit"));
        TextDataRecord note = new TextDataRecord();
        note.setmContent("first");
        c.addTextDataRecord(note);
        c.addPhoneDataRecord("1", "5550100");
        c.addImageDataRecord(new byte[]{1, 2});
        String phoneId = null, imageId = null;
        for (DataItem item : c.getDataRecordList()) {
            if (item instanceof PhoneDataRecord)
                phoneId = item.getID();
            if (item instanceof ImageDataRecord)
                imageId = item.getID();
        }

        // The edit reuses the note's ID, so addTextDataRecord replaces the note. That is why the
        // count stays 3.
        TextDataRecord edited = new TextDataRecord();   // ReportAccordianAdapter's inline edit
        edited.setmContent("second");
        edited.setmId(note.getID());
        c.addTextDataRecord(edited);
        c.updatePhoneDataRecord(phoneId, "44", "7700900", null, false);
        c.updateImageDataRecord(imageId, new byte[]{9, 9, 9}, false);   // CaptureActivity's edit
        assertEquals("second", c.fetchResultDataRecordByID(note.getID()).getmContent());
        assertEquals("7700900", c.fetchResultDataRecordByID(phoneId).getmContent());
        assertArrayEquals(new byte[]{9, 9, 9}, c.fetchResultDataRecordByID(imageId).getmImage());
        assertEquals(3, c.getDataRecordList().size());

        // Removing by ID makes the record unfetchable (null) and shrinks the list from 3 to 2.
        c.fetchAndRemoveResultDataRecordByID(phoneId);
        assertNull(c.fetchResultDataRecordByID(phoneId));
        assertEquals(2, c.getDataRecordList().size());

        // Records are editable until LockAllDataItems runs. After it, every listed record is
        // locked and not editable.
        assertTrue(c.fetchResultDataRecordByID(note.getID()).isEditable());
        c.LockAllDataItems(false);
        DataItem locked = c.fetchResultDataRecordByID(note.getID());
        assertTrue(locked.getLocked());
        assertFalse(locked.isEditable());
        for (DataItem item : c.getDataRecordList())
            assertTrue(item.getLocked());
    }
}
