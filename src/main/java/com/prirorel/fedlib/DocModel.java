/*
 * Stores and retrieves the app's records in one on-device Cloudant Sync document store, converting
 * each record type to and from a DocumentRevision. A record's mId becomes the document _id, and
 * the body's "type" field later decides which class (or DataFactory) rebuilds it. Most reads go
 * through the shared Query object with a selector on _id, type, mEncounterID or mShortId. Create
 * methods refuse an id that already exists, while the update-or-create methods use findRevision to
 * choose between create and update. Many writes then call
 * FedLibController.getInstance().readDataItemFromDB(), and most errors are logged or swallowed and
 * come back as null or false.
 */
package com.prirorel.fedlib;

import android.content.Context;
import android.util.Log;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.ConflictException;
import com.cloudant.sync.documentstore.DocumentBodyFactory;
import com.cloudant.sync.documentstore.DocumentException;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStore;
import com.cloudant.sync.documentstore.DocumentStoreException;
import com.cloudant.sync.documentstore.DocumentStoreNotOpenedException;
import com.cloudant.sync.query.FieldSort;
import com.cloudant.sync.query.Query;
import com.cloudant.sync.query.QueryException;
import com.cloudant.sync.query.QueryResult;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps one open DocumentStore and the Query built from it for the life of the instance, and the
 * methods below read and write through these two fields.
 */
public class DocModel {
    private final Context mContext;
    /**
     * getClass().getName() gives the fully qualified runtime class name, so the tag is computed
     * per instance rather than being a fixed constant.
     */
    private final String LOG_TAG = this.getClass().getName();
    // default directory for data storage
    private static final String DOCUMENT_STORE_DIR = "data";
    // name of the document store
    private static final String DOCUMENT_STORE_NAME = "01Sept-2020";

    /**
     * Set once in the constructor from mDocumentStore.query(). It is shared by every
     * selector-based lookup here, so the JSON index created on it covers all of them.
     */
    private Query mQuery;

    /**
     * These values are written into the body's "type" field and matched by the String switches
     * below. Matching is exact and case-sensitive. Singleton documents such as PHONE_REG,
     * DEVICE_NAMES and PHONE_GUID also use their constant as the _id, while the match matrix pairs
     * type MATCH_MATRIX with _id PHONE_MATCH.
     */
    public static final String PHONE_REG = "PhoneREG";//Phone Registration Record
    public static final String EMAIL_REG = "EmailREG";
    public static final String DEVICE_NAMES = "DeviceNames";
    public static final String PHONE_MATCH = "PhoneMatch";//Phone Match Records
    public static final String PHONE_GUID = "PhoneGUID";
    public static final String MATCH_MATRIX = "MatchMatrix";

    public static final String CUSTODIAN_DATA = "CustodianData";
    public static final String CUSTODIAN_AVAILABLE_DATA = "CustodianAvailableData";

    /**
     * ENC_SYSTEMA is the encounter type that the upload-flag methods update through updatePerson,
     * while ENCOUNTER documents are only created, listed and serialised.
     */
    public static final String ENC_SYSTEMA = "EncounterSystemA";
    public static final String ENCOUNTER = "Encounter";

    /**
     * The data-record type names drive DataFactory.getDataFromRevision and the switch statements
     * in getDatatoUpload, putDatatoDB and the upload-flag methods. Each switch lists its own
     * subset of these names, so a new type must be added to each switch that should handle it.
     */
    public static final String TEXTDATA_RECORD = "TextDataRecord";
    public static final String PHONEDATA_RECORD = "PhoneDataRecord";
    public static final String IMAGEDATA_RECORD = "ImageDataRecord";
    public static final String FACEDATA_RECORD = "FaceDataRecord";
    public static final String RESULTDATA_RECORD = "ResultDataRecord";
    public static final String DEMOGRAPHIC_RECORD = "DemographicDataRecord";
    public static final String ADVERSEREACTION_RECORD = "AdverseReactionRecord";
    public static final String BARCODEDATA_RECORD = "BarcodeDataRecord";
    public static final String BARCODEDATA_RECORD_OLD = "BarcodeDataRecordOld";

    private DocumentStore mDocumentStore;
    private PersonModelListner mListener;

    public DocModel(Context context)
    {
        mContext = context;
        // getDir creates the directory if it is missing and places it in the app's private
        // storage. Going through the application context makes the path independent of which
        // Activity or Service built this object.
        File path = context.getApplicationContext().getDir(DOCUMENT_STORE_DIR, Context.MODE_PRIVATE);
        try {
            // DocumentStore.getInstance opens the store in that folder and creates it on first
            // use, so the first run starts with an empty database.
            mDocumentStore = DocumentStore.getInstance(new File(path, DOCUMENT_STORE_NAME));
            mQuery = mDocumentStore.query();
        } catch (DocumentStoreNotOpenedException e) {
            // Only a DocumentStoreNotOpenedException is logged here. In that case mDocumentStore
            // and mQuery stay null for the rest of this instance.
            Log.e(LOG_TAG, "Unable to open DocumentStore", e);
        }
        //Used for Query Optimization
        try {
            // The index covers the fields queried through mQuery in this class (_id, type,
            // mEncounterID, mShortId) plus md5sum, mPhone and mEmail. A new query field belongs in
            // this list for the index to apply. A QueryException from creating it is ignored, and
            // the store stays usable without it.
            mQuery.createJsonIndex(Arrays.asList(new FieldSort("_id"),
                            new FieldSort("type"),
                            new FieldSort("md5sum"),
                            new FieldSort("mPhone"),
                            new FieldSort("mEmail"),
                            new FieldSort("mEncounterID"),
                            new FieldSort("mShortId")),
                    "typeAndId");
        } catch (QueryException e) {
        }
        // The path is logged whether or not the open and the index creation above succeeded.
        Log.d(LOG_TAG, "Set up database at " + path.getAbsolutePath());
   }
    /**
     * Hands out the live store, so callers that write through it directly bypass the
     * readDataItemFromDB refresh and the duplicate checks done by the methods here.
     */
    public DocumentStore getmDocumentStore() {
        return mDocumentStore;
    }
    //------------------------- CRUD operation for different doc type --------------------------------------
    ////$$$$$$$$$$$$$$$$$$$$$$$$ Encounter ENC_SYSTEMA  DocType $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$

    public Encounter createDocument(Encounter encounter)
    {
        // The duplicate check makes this a create-only call. An existing id returns null, which a
        // caller cannot tell apart from a failed write.
        if(documentExists(encounter.getmId()))
            return null;
        // Building the revision from the record's own mId makes the document _id equal to that id,
        // and the lookups by _id elsewhere depend on this.
        DocumentRevision revision = new DocumentRevision(encounter.getmId());
        revision.setAttachments(encounter.createAttachment());
        revision.setBody(DocumentBodyFactory.create(encounter.asMap()));
        try {
            DocumentRevision rev = mDocumentStore.database().create(revision);
            Log.d(LOG_TAG, "Create Person doc:: "+rev.getId());

            // The record is rebuilt from the stored revision instead of the argument, so the
            // returned object carries the revision the store just assigned, which later updates
            // need.
            return Encounter.fromRevision(rev);
        } catch (DocumentException de) {
            Log.d(LOG_TAG, "Exception Create Person doc:: "+de.getMessage());
            // A DocumentException is logged and gives null, while a DocumentStoreException falls
            // through silently to the same null result.
            return null;
        }catch (DocumentStoreException e) {
        }
        return null;
    }

    /**
     * Upserts an EncounterSystemA by its mId. With no stored document it creates one with
     * attachments; otherwise it replaces the stored body. It returns the stored copy, or null if
     * either write fails. Unlike the data-record variants below, neither branch calls
     * readDataItemFromDB.
     */
    public EncounterSystemA updateSysADoc(EncounterSystemA newRecord){
        EncounterSystemA returnedObj = null;
        // findRevision returns the first revision whose _id matches, or null. That null is the
        // only signal used to choose create over update.
        DocumentRevision existingDoc = findRevision(newRecord.getmId());
        if(existingDoc==null)
        {
            //create doc, if doc does not exist local
            DocumentRevision revision = new DocumentRevision(newRecord.getmId());
            revision.setAttachments(newRecord.createAttachment());
            revision.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().create(revision);
                Log.d(LOG_TAG, "Create Person doc:: "+rev.getId());

                return EncounterSystemA.fromRevision(rev);
            } catch (DocumentException de) {
                Log.d(LOG_TAG, "Exception Create Person doc:: "+de.getMessage());
                return null;
            }catch (DocumentStoreException e) {
            }
            // Reached only when create threw a DocumentStoreException, and returnedObj is still
            // null here.
            return returnedObj;
        }
        else { //doc already exists local
            //updating local doc
            existingDoc.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                // Updating the revision just read from the store means the write builds on the
                // current revision of that document.
                DocumentRevision rev = mDocumentStore.database().update(existingDoc);
                returnedObj = EncounterSystemA.fromRevision(rev);
            } catch (DocumentException  de) {
            } catch (DocumentStoreException e) {
            }
        }
        return returnedObj;
    }
    
    /**
     * Used by putDatatoDB for downloaded encounters. It follows the same check-then-create steps
     * as the Encounter overload, so an id that is already stored yields null.
     */
    public EncounterSystemA createDocument(EncounterSystemA encounterSystemA)
    {
        if(documentExists(encounterSystemA.getmId()))
            return null;
        DocumentRevision revision = new DocumentRevision(encounterSystemA.getmId());
        revision.setAttachments(encounterSystemA.createAttachment());
        revision.setBody(DocumentBodyFactory.create(encounterSystemA.asMap()));
        try {
            DocumentRevision rev = mDocumentStore.database().create(revision);
            Log.d(LOG_TAG, "Create Person doc:: "+rev.getId());

            return EncounterSystemA.fromRevision(rev);
        } catch (DocumentException de) {
            Log.d(LOG_TAG, "Exception Create Person doc:: "+de.getMessage());
            return null;
        }catch (DocumentStoreException e) {
        }
        return null;
    }
    /**
     * Writes through the revision the record carried when it was read, not a fresh lookup. If the
     * stored document moved on since then, the store's ConflictException reaches the caller. A
     * DocumentException is swallowed and returns null, and no controller refresh follows.
     */
    public EncounterSystemA updateEncounter(EncounterSystemA encounter) throws ConflictException, DocumentStoreException {
        DocumentRevision rev = encounter.getDocumentRevision();
        rev.setBody(DocumentBodyFactory.create(encounter.asMap()));
        try {
            DocumentRevision updated = mDocumentStore.database().update(rev);
            return EncounterSystemA.fromRevision(updated);
        } catch (DocumentException de) {
        }
        return null;
    }
    //*************************************** CustodianData CRUD********************************************

    public CustodianData createDocument(CustodianData record)
    {
        // Same create-only pattern as the encounter overloads. Here both store exceptions are
        // logged at error level, and either one yields null.
        if(documentExists(record.getmId()))
            return null;
        DocumentRevision revision = new DocumentRevision(record.getmId());
        revision.setAttachments(record.createAttachment());
        revision.setBody(DocumentBodyFactory.create(record.asMap()));
        try {
            DocumentRevision rev = mDocumentStore.database().create(revision);
            Log.d(LOG_TAG, "Create Person doc:: "+rev.getId());

            return CustodianData.fromRevision(rev);
        } catch (DocumentException de) {
            Log.e(LOG_TAG, "Exception Create Person doc:: "+de.getMessage());
            return null;
        }catch (DocumentStoreException e) {
            Log.e(LOG_TAG, "Exception Create Person doc:: "+e.toString());
        }
        return null;
    }
    //*************************************** CustodianAvailableData CRUD********************************************

    public CustodianAvailableData createDocument(CustodianAvailableData record)
    {
        // Create-only like the CustodianData overload. An existing _id or a failed write gives
        // null, and both store exceptions are logged as errors.
        if(documentExists(record.getmId()))
            return null;
        DocumentRevision revision = new DocumentRevision(record.getmId());
        revision.setAttachments(record.createAttachment());
        revision.setBody(DocumentBodyFactory.create(record.asMap()));
        try {
            DocumentRevision rev = mDocumentStore.database().create(revision);
            Log.d(LOG_TAG, "Create Person doc:: "+rev.getId());

            return CustodianAvailableData.fromRevision(rev);
        } catch (DocumentException de) {
            Log.e(LOG_TAG, "Exception Create Person doc:: "+de.getMessage());
            return null;
        }catch (DocumentStoreException e) {
            Log.e(LOG_TAG, "Exception Create Person doc:: "+e.toString());
        }
        return null;
    }

    //------------------------------- PersonMatchInfo Operations -------------------------------

    public PersonMatchInfo createDocument(PersonMatchInfo matrix)
    {
        // Unlike the other create methods, no attachments are set, so only the asMap() body is
        // stored. Both store exceptions are swallowed and give null.
        if(documentExists(matrix.getmId()))
            return null;
        DocumentRevision revision = new DocumentRevision(matrix.getmId());
        revision.setBody(DocumentBodyFactory.create(matrix.asMap()));
        try {
            DocumentRevision rev = mDocumentStore.database().create(revision);
            Log.d(LOG_TAG, "Create Matrix doc:: "+rev.getId());

            return PersonMatchInfo.fromRevision(rev);
        } catch (DocumentException | DocumentStoreException de) {
        }
        return null;
    }
    //------------------------------- PhoneDataRecord Operations -------------------------------

    public PhoneDataRecord updatePhoneRec(PhoneDataRecord newRecord){
        // Upserts a PhoneDataRecord by mId, then asks the controller to reread data items before
        // the stored copy is converted back. The refresh runs only after a successful write, since
        // a thrown exception skips it.
        PhoneDataRecord returnedObj = null;
        DocumentRevision existingDoc = findRevision(newRecord.getmId());
        if(existingDoc==null)
        {
            //create doc, if doc does not exist local
            DocumentRevision revision = new DocumentRevision(newRecord.getmId());
            // The create branch copies the record's attachments, while the update branch further
            // down only replaces the body.
            revision.setAttachments(newRecord.createAttachment());
            revision.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().create(revision);
                Log.d(LOG_TAG, "Create Person doc:: "+rev.getId());

                // The refresh runs before fromRevision, so the controller sees the new document
                // even though this method has not returned yet.
                FedLibController.getInstance().readDataItemFromDB();
                return PhoneDataRecord.fromRevision(rev);
            } catch (DocumentException de) {
                Log.d(LOG_TAG, "Exception Create Person doc:: "+de.getMessage());
                return null;
            }catch (DocumentStoreException e) {
            }
            return returnedObj;
        }
        else { //doc already exists local
            //updating local doc
            existingDoc.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().update(existingDoc);
                FedLibController.getInstance().readDataItemFromDB();
                returnedObj = PhoneDataRecord.fromRevision(rev);
            } catch (DocumentException  de) {
            } catch (DocumentStoreException e) {
            }
        }
        return returnedObj;
    }

    public TextDataRecord updateTextDataRec(TextDataRecord newRecord){
        // Upserts a TextDataRecord with the same steps as updatePhoneRec: findRevision picks
        // create or update, a successful write triggers readDataItemFromDB, and any failure
        // returns null.
        TextDataRecord returnedObj = null;
        DocumentRevision existingDoc = findRevision(newRecord.getmId());
        if(existingDoc==null)
        {
            //create doc, if doc does not exist local
            DocumentRevision revision = new DocumentRevision(newRecord.getmId());
            revision.setAttachments(newRecord.createAttachment());
            revision.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().create(revision);
                Log.d(LOG_TAG, "Create Person doc:: "+rev.getId());

                FedLibController.getInstance().readDataItemFromDB();
                return TextDataRecord.fromRevision(rev);
            } catch (DocumentException de) {
                Log.d(LOG_TAG, "Exception Create Person doc:: "+de.getMessage());
                return null;
            }catch (DocumentStoreException e) {
            }
            return returnedObj;
        }
        else { //doc already exists local
            //updating local doc
            existingDoc.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().update(existingDoc);
                FedLibController.getInstance().readDataItemFromDB();
                returnedObj = TextDataRecord.fromRevision(rev);
            } catch (DocumentException  de) {
            } catch (DocumentStoreException e) {
            }
        }
        return returnedObj;
    }

    public ResultDataRecord updateResultDataRec(ResultDataRecord newRecord){
        // Upserts a ResultDataRecord by mId. It follows the same create-or-update path as
        // updatePhoneRec, with the controller refresh after a successful write.
        ResultDataRecord returnedObj = null;
        DocumentRevision existingDoc = findRevision(newRecord.getmId());
        if(existingDoc==null)
        {
            //create doc, if doc does not exist local
            DocumentRevision revision = new DocumentRevision(newRecord.getmId());
            revision.setAttachments(newRecord.createAttachment());
            revision.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().create(revision);
                Log.d(LOG_TAG, "Create Person doc:: "+rev.getId());

                FedLibController.getInstance().readDataItemFromDB();
                return ResultDataRecord.fromRevision(rev);
            } catch (DocumentException de) {
                Log.d(LOG_TAG, "Exception Create Person doc:: "+de.getMessage());
                return null;
            }catch (DocumentStoreException e) {
            }
            return returnedObj;
        }
        else { //doc already exists local
            //updating local doc
            existingDoc.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().update(existingDoc);
                FedLibController.getInstance().readDataItemFromDB();
                returnedObj = ResultDataRecord.fromRevision(rev);
            } catch (DocumentException  de) {
            } catch (DocumentStoreException e) {
            }
        }
        return returnedObj;
    }
    public BarcodeDataRecord updateBarcodeDataRecord(BarcodeDataRecord newRecord){
        // Upserts a BarcodeDataRecord. Unlike most update branches here, the update path also
        // replaces the stored attachments.
        BarcodeDataRecord returnedObj = null;
        DocumentRevision existingDoc = findRevision(newRecord.getmId());
        if(existingDoc==null)
        {
            //create doc, if doc does not exist local
            DocumentRevision revision = new DocumentRevision(newRecord.getmId());
            revision.setAttachments(newRecord.createAttachment());
            revision.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().create(revision);
                Log.d(LOG_TAG, "Create Person doc:: "+rev.getId());

                FedLibController.getInstance().readDataItemFromDB();
                return BarcodeDataRecord.fromRevision(rev);
            } catch (DocumentException de) {
                Log.d(LOG_TAG, "Exception Create Person doc:: "+de.getMessage());
                return null;
            }catch (DocumentStoreException e) {
            }
            return returnedObj;
        }
        else { //doc already exists local
            //updating local doc
            existingDoc.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            // The update branch takes its attachments from createAttachments(), while the create
            // branch above uses createAttachment(). The attachments written on update therefore
            // come from that plural method.
            existingDoc.setAttachments(newRecord.createAttachments());
            try {
                DocumentRevision rev = mDocumentStore.database().update(existingDoc);
                FedLibController.getInstance().readDataItemFromDB();
                returnedObj = BarcodeDataRecord.fromRevision(rev);
            } catch (DocumentException  de) {
            } catch (DocumentStoreException e) {
            }
        }
        return returnedObj;
    }
    public ImageDataRecord updateImageDataRec(ImageDataRecord newRecord){
        // Upserts an ImageDataRecord. Both branches set attachments from createAttachment(), so an
        // update replaces the stored attachments with the record's current ones.
        ImageDataRecord returnedObj = null;
        DocumentRevision existingDoc = findRevision(newRecord.getmId());
        if(existingDoc==null)
        {
            //create doc, if doc does not exist local
            DocumentRevision revision = new DocumentRevision(newRecord.getmId());
            revision.setAttachments(newRecord.createAttachment());
            revision.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().create(revision);
                Log.d(LOG_TAG, "Create Person doc:: "+rev.getId());

                FedLibController.getInstance().readDataItemFromDB();
                return ImageDataRecord.fromRevision(rev);
            } catch (DocumentException de) {
                Log.d(LOG_TAG, "Exception Create Person doc:: "+de.getMessage());
                return null;
            }catch (DocumentStoreException e) {
            }
            return returnedObj;
        }
        else { //doc already exists local
            //updating local doc
            existingDoc.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            // Attachments are reset together with the body, so the updated revision carries
            // whatever createAttachment() returns for the new record.
            existingDoc.setAttachments(newRecord.createAttachment());
            try {
                DocumentRevision rev = mDocumentStore.database().update(existingDoc);
                FedLibController.getInstance().readDataItemFromDB();
                returnedObj = ImageDataRecord.fromRevision(rev);
            } catch (DocumentException  de) {
            } catch (DocumentStoreException e) {
            }
        }
        return returnedObj;
    }

    public FaceDataRecord updateFaceDataRec(FaceDataRecord newRecord){
        // Upserts a FaceDataRecord by mId. The update branch rewrites only the body, and the
        // controller is refreshed after either successful write.
        FaceDataRecord returnedObj = null;
        DocumentRevision existingDoc = findRevision(newRecord.getmId());
        if(existingDoc==null)
        {
            //create doc, if doc does not exist local
            DocumentRevision revision = new DocumentRevision(newRecord.getmId());
            revision.setAttachments(newRecord.createAttachment());
            revision.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().create(revision);
                Log.d(LOG_TAG, "Create Person doc:: "+rev.getId());

                FedLibController.getInstance().readDataItemFromDB();
                return FaceDataRecord.fromRevision(rev);
            } catch (DocumentException de) {
                Log.d(LOG_TAG, "Exception Create Person doc:: "+de.getMessage());
                return null;
            }catch (DocumentStoreException e) {
            }
            return returnedObj;
        }
        else { //doc already exists local
            //updating local doc
            existingDoc.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().update(existingDoc);
                FedLibController.getInstance().readDataItemFromDB();
                returnedObj = FaceDataRecord.fromRevision(rev);
            } catch (DocumentException  de) {
            } catch (DocumentStoreException e) {
            }
        }
        return returnedObj;
    }

    public AdverseReactionRecord updateAdverseRecDoc(AdverseReactionRecord newRecord){
        // Upserts an AdverseReactionRecord with the same create-or-update steps and controller
        // refresh as the other data records. A failed write returns null.
        AdverseReactionRecord returnedObj = null;
        DocumentRevision existingDoc = findRevision(newRecord.getmId());
        if(existingDoc==null)
        {
            //create doc, if doc does not exist local
            DocumentRevision revision = new DocumentRevision(newRecord.getmId());
            revision.setAttachments(newRecord.createAttachment());
            revision.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().create(revision);
                Log.d(LOG_TAG, "Create Person doc:: "+rev.getId());

                FedLibController.getInstance().readDataItemFromDB();
                return AdverseReactionRecord.fromRevision(rev);
            } catch (DocumentException de) {
                Log.d(LOG_TAG, "Exception Create Person doc:: "+de.getMessage());
                return null;
            }catch (DocumentStoreException e) {
            }
            return returnedObj;
        }
        else { //doc already exists local
            //updating local doc
            existingDoc.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().update(existingDoc);
                FedLibController.getInstance().readDataItemFromDB();
                returnedObj = AdverseReactionRecord.fromRevision(rev);
            } catch (DocumentException  de) {
            } catch (DocumentStoreException e) {
            }
        }
        return returnedObj;
    }

    public DemographicDataRecord updateDemographicRecDoc(DemographicDataRecord newRecord){
        // Upserts a DemographicDataRecord by mId. It creates with attachments when the id is new,
        // otherwise replaces the body, and refreshes the controller after success.
        DemographicDataRecord returnedObj = null;
        DocumentRevision existingDoc = findRevision(newRecord.getmId());
        if(existingDoc==null)
        {
            //create doc, if doc does not exist local
            DocumentRevision revision = new DocumentRevision(newRecord.getmId());
            revision.setAttachments(newRecord.createAttachment());
            revision.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().create(revision);
                Log.d(LOG_TAG, "Create Person doc:: "+rev.getId());

                FedLibController.getInstance().readDataItemFromDB();
                return DemographicDataRecord.fromRevision(rev);
            } catch (DocumentException de) {
                Log.d(LOG_TAG, "Exception Create Person doc:: "+de.getMessage());
                return null;
            }catch (DocumentStoreException e) {
            }
            return returnedObj;
        }
        else { //doc already exists local
            //updating local doc
            existingDoc.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().update(existingDoc);
                FedLibController.getInstance().readDataItemFromDB();
                returnedObj = DemographicDataRecord.fromRevision(rev);
            } catch (DocumentException  de) {
            } catch (DocumentStoreException e) {
            }
        }
        return returnedObj;
    }

    public TextDataRecord updateTextRecord(TextDataRecord newRecord){
        // Performs the same steps as updateTextDataRec on a TextDataRecord: lookup by mId, create
        // or body-only update, controller refresh, then conversion of the stored revision.
        TextDataRecord returnedObj = null;
        DocumentRevision existingDoc = findRevision(newRecord.getmId());
        if(existingDoc==null)
        {
            //create doc, if doc does not exist local
            DocumentRevision revision = new DocumentRevision(newRecord.getmId());
            revision.setAttachments(newRecord.createAttachment());
            revision.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().create(revision);
                Log.d(LOG_TAG, "Create Person doc:: "+rev.getId());

                FedLibController.getInstance().readDataItemFromDB();
                return TextDataRecord.fromRevision(rev);
            } catch (DocumentException de) {
                Log.d(LOG_TAG, "Exception Create Person doc:: "+de.getMessage());
                return null;
            }catch (DocumentStoreException e) {
            }
            return returnedObj;
        }
        else { //doc already exists local
            //updating local doc
            existingDoc.setBody(DocumentBodyFactory.create(newRecord.asMap()));
            try {
                DocumentRevision rev = mDocumentStore.database().update(existingDoc);
                FedLibController.getInstance().readDataItemFromDB();
                returnedObj = TextDataRecord.fromRevision(rev);
            } catch (DocumentException  de) {
            } catch (DocumentStoreException e) {
            }
        }
        return returnedObj;
    }
    
    public DataItem createDocument(DataItem document)
    {
        // The cast is a precondition: any DataItem passed here must also be a SimpleDoc, or a
        // ClassCastException is thrown before anything is written.
        SimpleDoc record = (SimpleDoc)document;

        if(documentExists(record.getmId()))
            return null;
        DocumentRevision revision = new DocumentRevision(record.getmId());
        // This overload uses createAttachments() (plural), unlike the type-specific creates that
        // call createAttachment().
        revision.setAttachments(record.createAttachments());
        revision.setBody(DocumentBodyFactory.create(document.asMap()));
        try {
            DocumentRevision rev = mDocumentStore.database().create(revision);
            Log.d(LOG_TAG, "Create DataItem doc:: "+rev.getId()+" of Type "+document.getmDataType().toString());

            FedLibController.getInstance().readDataItemFromDB();
            // The stored revision is rebuilt through DataFactory using the caller's data type, not
            // the "type" field read back from the store.
            return DataFactory.getDataFromRevision(rev,(document.getmDataType()).toString());
        } catch (DocumentException | DocumentStoreException de) {
        }
        return null;
    }
    
    public DataItem updateDocument(DataItem record) throws ConflictException, DocumentStoreException {
        record.getDocumentRevision();

        // Instead of using the record's own revision, this reads every document and scans for a
        // case-insensitive id match, so the update starts from the revision currently stored. The
        // cost grows with the number of documents in the store.
        List<DocumentRevision> revisionList = getAllDoc();
        DocumentRevision tempRev = null;
        for(DocumentRevision revision:revisionList)
        {
            if(revision.getId().equalsIgnoreCase(record.getID()))
            {
                tempRev = revision;
                break;
            }
        }
        // The record must already exist: tempRev is only assigned when an id matches, and the body
        // is then replaced wholesale by record.asMap().
        tempRev.setBody(DocumentBodyFactory.create(record.asMap()));
        try {
            // ConflictException and DocumentStoreException from the update reach the caller, while
            // a DocumentException is swallowed and returns null.
            DocumentRevision updated = mDocumentStore.database().update(tempRev);
            FedLibController.getInstance().readDataItemFromDB();
            return DataFactory.getDataFromRevision(updated,(record.getmDataType()).toString());
        } catch (DocumentException de) {
        }
        return null;
    }

    //***************CRUD for a generic doctype********************************************

    public DataItem getDocument(String id)
    {
        // Looks a document up by _id and converts it through DataFactory using its stored "type".
        // It returns the first non-null conversion, or null if none converts or the query fails.
        try {
            // The count is only logged and does not affect the lookup.
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, " getDocument Local NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("_id", id);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "getDocument Local NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();

                // Every document reached here needs a "type" field, because get("type").toString()
                // is called without a null check.
                DataItem mItem = DataFactory.getDataFromRevision(revision,revision.getBody().asMap().get("type").toString());
                if(mItem!=null)
                    return mItem;
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return null;
    }
    public boolean documentExists(String id)
    {
        // Reports whether any revision has this _id. The create methods rely on it as their
        // duplicate guard, so a failed query that prints its stack trace and returns false lets
        // the create go ahead.
        boolean mRecord= false;
        try {
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("_id", id);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "getDocument Local NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                if(revision!=null)
                {
                    mRecord = true;
                    Log.d(LOG_TAG, "Doc Exixts:: "+result.size());
                }
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mRecord;
    }
    public DocumentRevision findRevision(String id)
    {
        // Returns the first revision whose _id matches, or null when there is none or the query
        // throws. The update-or-create methods treat null as "not stored yet".
        DocumentRevision mRecord = null;
        try {
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("_id", id);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "getDocument Local NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                if(revision!=null)
                    return revision;
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mRecord;
    }

    public Map<String,String> getDocumentMd5Sum()
    {
        // Builds a map from each document's body mId to its md5sum across the nine types appended
        // below. Types missing from this list, such as PHONEDATA_RECORD and DEMOGRAPHIC_RECORD,
        // never appear in the result.
        Map<String,String> map = new HashMap<String, String>();

        appendToList(map,ENCOUNTER);
        // Order matters when two types share an mId. For example, an ENCOUNTER and an ENC_SYSTEMA
        // document both with mId "x" leave the ENC_SYSTEMA md5sum in the map, because map.put from
        // the later call overwrites the earlier one.
        appendToList(map,ENC_SYSTEMA);
        appendToList(map,EMAIL_REG);
        appendToList(map,TEXTDATA_RECORD);
        appendToList(map,RESULTDATA_RECORD);
        appendToList(map,BARCODEDATA_RECORD);
        appendToList(map,BARCODEDATA_RECORD_OLD);
        appendToList(map,IMAGEDATA_RECORD);
        appendToList(map,FACEDATA_RECORD);

        return  map;
    }

    private void appendToList(Map<String,String> map, String type)
    {
        // Adds one type's documents to the shared map. The key is the body's mId, not the document
        // _id, and documents without an md5sum are skipped.
        try {
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("type", type);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "getDocumentMd5Sum :: " + result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                // The mId field is required here: a document of a listed type without mId makes
                // toString() throw a NullPointerException, which the DocumentStoreException catch
                // does not handle.
                String mRecordId = revision.getBody().asMap().get("mId").toString();
                if(revision.getBody().asMap().get("md5sum")!=null) {
                    String mRecordMd5 = revision.getBody().asMap().get("md5sum").toString();
                    map.put(mRecordId,mRecordMd5);
                }
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
    }

    /* Multiple Documents Pull from Local Database to Upload to Central Server and
       Single Document download from Central Sever and insert into local SQLite DB */

    public byte[] getDatatoUpload(String encounterID)
    {
        // Serialises the document with this _id for upload, using the fromRevisionGetBytes of the
        // class that its "type" names. A type outside the switch, such as PHONE_REG, leaves the
        // result null, as does a missing document or a query error.
        byte[] mRecord = null;
        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, " getDocumentByEncounterID Local NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("_id", encounterID);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "getDocumentByEncounterID Local NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                // When several revisions match, each one overwrites mRecord, so the last one wins.
                switch (revision.getBody().asMap().get("type").toString())
                {
                    case ENCOUNTER:
                        mRecord = Encounter.fromRevisionGetBytes(revision);
                        break;
                    case ENC_SYSTEMA:
                        mRecord = EncounterSystemA.fromRevisionGetBytes(revision);
                        break;
                    case EMAIL_REG:
                        mRecord = EmailRegistrationDoc.fromRevisionGetBytes(revision);
                        break;
                    case TEXTDATA_RECORD:
                        mRecord = TextDataRecord.fromRevisionGetBytes(revision);
                        break;
                    case PHONEDATA_RECORD:
                        mRecord = PhoneDataRecord.fromRevisionGetBytes(revision);
                        break;
                    case RESULTDATA_RECORD:
                        mRecord = ResultDataRecord.fromRevisionGetBytes(revision);
                        break;
                    case BARCODEDATA_RECORD:
                        mRecord = BarcodeDataRecord.fromRevisionGetBytes(revision);
                        break;
                    // Old-format barcode documents are serialised with the same BarcodeDataRecord
                    // code as the current format.
                    case BARCODEDATA_RECORD_OLD:
                        mRecord = BarcodeDataRecord.fromRevisionGetBytes(revision);
                        break;
                    case IMAGEDATA_RECORD:
                        mRecord = ImageDataRecord.fromRevisionGetBytes(revision);
                        break;
                    case FACEDATA_RECORD:
                        mRecord = FaceDataRecord.fromRevisionGetBytes(revision);
                        break;
                    case ADVERSEREACTION_RECORD:
                        mRecord = AdverseReactionRecord.fromRevisionGetBytes(revision);
                        break;
                    case DEMOGRAPHIC_RECORD:
                        mRecord = DemographicDataRecord.fromRevisionGetBytes(revision);
                        break;
                }
            }
            if(mRecord!=null)
                return mRecord;
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mRecord;
    }
    public boolean checkIfAnyLocalOnlyRecord(String encId){
        // Returns true as soon as the document with this _id is of a handled type and its uploaded
        // flag is false. Types outside the switch, such as ENCOUNTER and EMAIL_REG, count as
        // already uploaded and give false.
        Map<String, Object> selector = new HashMap<String, Object>();
        selector.put("_id", encId);
        try {
            QueryResult result = mQuery.find(selector);
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                switch (revision.getBody().asMap().get("type").toString()) {
                    case ENC_SYSTEMA:
                        EncounterSystemA mEncounter = EncounterSystemA.fromRevision(revision);
                        if(!mEncounter.getmUploaded()) {
                            Log.i(LOG_TAG, "Local doc exists for - "+encId);
                            return true;
                        }
                        break;
                    case PHONEDATA_RECORD:
                    case RESULTDATA_RECORD:
                    case BARCODEDATA_RECORD:
                    case IMAGEDATA_RECORD:
                    case FACEDATA_RECORD:
                    case TEXTDATA_RECORD:
                    case ADVERSEREACTION_RECORD:
                    case DEMOGRAPHIC_RECORD:
                        // The item is re-read by id through DataFactory. Its getUploaded() is
                        // called without a null check, so DataFactory must recognise every type
                        // listed in this group.
                        DataItem mTempDataItem = getDocumentById(revision.getId());
                        if(!mTempDataItem.getUploaded()) {
                            Log.i(LOG_TAG, "Local doc exists for - "+encId);
                            return true;
                        }
                        break;
                }
            }
            return false; //no local-only doc
        } catch (QueryException e){
            // Only a QueryException is caught here, and it is logged and reported as false,
            // meaning "no local-only record".
            Log.e(LOG_TAG, "Issue while querying DB for local docs - "+e.toString());
        }
        return false;
    }
    //**************************************** Set Doc Uplodaded flag to true by encounter ID****************************************
    public boolean setDocUploaded(String encounterId)
    {
        // Marks the document with this _id as uploaded and returns true only if the saved copy
        // reports uploaded. Unlike setDocUploaded(String, boolean), DEMOGRAPHIC_RECORD is not
        // among these cases, so such a document is left unchanged and the method returns false.
        boolean docExist = false;
        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, " setDocUploaded Local NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("_id", encounterId);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "setDocUploaded Local NumDoc:: " + result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                switch (revision.getBody().asMap().get("type").toString()) {
                    case ENC_SYSTEMA:
                        EncounterSystemA mEncounter = EncounterSystemA.fromRevision(revision);
                        mEncounter.setmUploaded(true);
                        // updatePerson writes through the revision that fromRevision just read,
                        // which is current, and it also refreshes the controller.
                        mEncounter = updatePerson(mEncounter);
                        if(mEncounter!=null && mEncounter.getmUploaded())
                            docExist = true;
                        break;
                    case PHONEDATA_RECORD:
                    case RESULTDATA_RECORD:
                    case BARCODEDATA_RECORD:
                    case IMAGEDATA_RECORD:
                    case FACEDATA_RECORD:
                    case TEXTDATA_RECORD:
                    case ADVERSEREACTION_RECORD:
                        DataItem mTempDataItem = getDocumentById(revision.getId());
                        if(mTempDataItem!=null) {
                            mTempDataItem.setmUploaded(true);
                            // updateDocument re-reads every document to find this id, so each call
                            // costs a full scan of the store.
                            mTempDataItem = updateDocument(mTempDataItem);
                        }
                        if(mTempDataItem != null && mTempDataItem.getUploaded())
                            docExist = true;
                        break;
                }
            }
            return docExist;
        } catch (DocumentStoreException  | ConflictException e) {
            e.printStackTrace();
        }
        return docExist;
    }
    public boolean addProofToRecord(String encId, String proofObj)
    {
        // Attaches a parsed Proof to the data record with this _id and saves it. It returns true
        // only if the saved record is already flagged uploaded, so a proof saved onto a
        // not-yet-uploaded record still returns false. ENC_SYSTEMA documents are not handled.
        boolean docExist = false;
        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, " setDocUploaded Local NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("_id", encId);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "setDocUploaded Local NumDoc:: " + result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                switch (revision.getBody().asMap().get("type").toString()) {
                    case PHONEDATA_RECORD:
                    case RESULTDATA_RECORD:
                    case BARCODEDATA_RECORD:
                    case IMAGEDATA_RECORD:
                    case FACEDATA_RECORD:
                    case TEXTDATA_RECORD:
                    case ADVERSEREACTION_RECORD:
                    case DEMOGRAPHIC_RECORD:
                        DataItem mTempDataItem = getDocumentById(revision.getId());
                        if(mTempDataItem!=null) {
                            //add proof to the document
                            Proof prf = Proof.getProofFromString(proofObj);
                            // A proof whose JWS is null or empty is rejected before any write, so
                            // the stored document is left unchanged and the method returns false.
                            if(prf.getJws()==null || prf.getJws().length()==0)
                                return false;
                            mTempDataItem.setProof(prf);

                            // The proof travels inside the body map, because updateDocument
                            // rewrites the stored body from asMap().
                            mTempDataItem = updateDocument(mTempDataItem);
                        }
                        if(mTempDataItem != null && mTempDataItem.getUploaded())
                            docExist = true;
                        break;
                }
            }
            return docExist;
        } catch (DocumentStoreException  | ConflictException e) {
            e.printStackTrace();
        }
        return docExist;
    }


    public boolean setDocUploaded(String encounterId, boolean value)
    {
        // Sets the uploaded flag to the given value on the document with this _id. The result
        // reports whether the saved copy is flagged uploaded, so with value false it returns false
        // even after a successful write.
        boolean docExist = false;
        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, " setDocUploaded Local NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("_id", encounterId);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "setDocUploaded Local NumDoc:: " + result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                switch (revision.getBody().asMap().get("type").toString()) {
                    case ENC_SYSTEMA:
                        EncounterSystemA mEncounter = EncounterSystemA.fromRevision(revision);
                        mEncounter.setmUploaded(value);
                        mEncounter = updatePerson(mEncounter);
                        // The check reads back the saved flag, which gives true only when value
                        // was true and the update succeeded.
                        if(mEncounter!=null && mEncounter.getmUploaded())
                            docExist = true;
                        break;
                    case PHONEDATA_RECORD:
                    case RESULTDATA_RECORD:
                    case BARCODEDATA_RECORD:
                    case IMAGEDATA_RECORD:
                    case FACEDATA_RECORD:
                    case TEXTDATA_RECORD:
                    case ADVERSEREACTION_RECORD:
                    case DEMOGRAPHIC_RECORD:
                        DataItem mTempDataItem = getDocumentById(revision.getId());
                        if(mTempDataItem!=null) {
                            mTempDataItem.setmUploaded(value);
                            mTempDataItem = updateDocument(mTempDataItem);
                        }

                        if(mTempDataItem != null && mTempDataItem.getUploaded())
                            docExist = true;
                        break;
                }
            }
            return docExist;
        } catch (DocumentStoreException  | ConflictException e) {
            e.printStackTrace();
        }
        return docExist;
    }

    public boolean areAllSubDocsUploaded(String encounterId){
        // Reports the ENC_SYSTEMA document's all-docs-uploaded flag. It returns false when no
        // document matches, when the first match is another type, or when the query throws a
        // QueryException.
        boolean docUploaded = false;
        Map<String, Object> selector = new HashMap<String, Object>();
        selector.put("_id", encounterId);
        try {
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "setDocUploaded Local NumDoc:: " + result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            // only the first matching document is checked
            if (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                switch (revision.getBody().asMap().get("type").toString()) {
                    case ENC_SYSTEMA:
                        EncounterSystemA mEncounter = EncounterSystemA.fromRevision(revision);
                        // The flag is read from the stored body through fromRevision, so it
                        // reflects only what was last written with setAllDocsUploaded.
                        docUploaded = mEncounter.ismAllDocsUploaded();
                        break;
                    default:
                        return false;
                }
            }
        } catch (QueryException e){
            e.printStackTrace();
            return false;
        }
        return docUploaded;
    }
    public boolean setAllDocsUploaded(String encounterId, boolean value)
    {
        // For an ENC_SYSTEMA document this stores the given all-docs-uploaded flag, but the result
        // tests the separate uploaded flag. For the six data types listed, it ignores value, marks
        // the item uploaded and then marks its parent encounter uploaded through setDocUploaded.
        boolean docExist = false;
        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, " setDocUploaded Local NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("_id", encounterId);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "setDocUploaded Local NumDoc:: " + result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                switch (revision.getBody().asMap().get("type").toString()) {
                    case ENC_SYSTEMA:
                        EncounterSystemA mEncounter = EncounterSystemA.fromRevision(revision);
                        mEncounter.setmAllDocsUploaded(value);
                        mEncounter = updatePerson(mEncounter);
                        // docExist depends on getmUploaded(), not on the all-docs flag that was
                        // just set, so storing value true still returns false for an encounter
                        // that is not yet marked uploaded.
                        if(mEncounter!=null && mEncounter.getmUploaded())
                            docExist = true;
                        break;
                    case PHONEDATA_RECORD:
                    case RESULTDATA_RECORD:
                    case BARCODEDATA_RECORD:
                    case IMAGEDATA_RECORD:
                    case FACEDATA_RECORD:
                    case TEXTDATA_RECORD:
                        DataItem mTempDataItem = getDocumentById(revision.getId());
                        if(mTempDataItem!=null) {
                            // Data items are always marked uploaded here, whatever value was
                            // passed in.
                            mTempDataItem.setmUploaded(true);
                            // The encounter id is read before updateDocument replaces
                            // mTempDataItem, because the update may return null and the parent id
                            // would then be lost.
                            String itemEncounterId = mTempDataItem.getEncounterID();
                            mTempDataItem = updateDocument(mTempDataItem);
                            // This nested setDocUploaded call marks the parent document with that
                            // id as uploaded too, and its success alone makes the method return
                            // true.
                            if(setDocUploaded(itemEncounterId))
                                docExist = true;
                        }

                        if(mTempDataItem != null && mTempDataItem.getUploaded())
                            docExist = true;
                        break;
                }
            }
            return docExist;
        } catch (DocumentStoreException  | ConflictException e) {
            e.printStackTrace();
        }
        return docExist;
    }

    /**
     * Stores one downloaded record given as JSON bytes. The body's "type" selects the class used
     * to parse it, and the record is then created locally. Downloaded data records are marked
     * uploaded and locked first, so they are treated as already on the server. It returns false
     * for unparsable JSON, an unknown type, a null parse result, or a failed or duplicate create.
     */
    public boolean putDatatoDB(byte[] content)
    {
        //saparate doctype and cast and store into local DB
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> map = null;
        try {
            // Jackson parses the bytes into a generic map only so the "type" field can be read.
            // The per-type factories then build the real record from this map.
            map = mapper.readValue(content, new TypeReference<Map<String, Object>>() {});
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The payload must contain "type": a missing field makes toString() throw a
        // NullPointerException, because only the IOException from parsing is caught.
        switch (map.get("type").toString()) {
            case ENCOUNTER:
                Encounter encounter_v1 = Encounter.getEncounterFromMap(map);
                // The check looks for an ENC_SYSTEMA document with this id, and createDocument
                // then also refuses any existing _id. Either case returns false.
                if(getPersonWithID(encounter_v1.getmId())==null)
                {
                    if(createDocument(encounter_v1)==null)
                        return false;
                }else
                    return false;
                break;
            case ENC_SYSTEMA:
                // This type is rebuilt from the raw bytes, not from the parsed map, and only the
                // uploaded flag is set before the create.
                EncounterSystemA mEncounter = EncounterSystemA.getEncounterSystemAFromBytes(content);
                if(mEncounter!=null)
                {
                    mEncounter.setmUploaded(true);
                    if(createDocument(mEncounter)==null)
                        return false;
                }else
                    return false;
                break;
            case EMAIL_REG:
                // Email registrations are stored as received, with no uploaded or locked flag set.
                // The EmailRegistrationDoc overload used here does no duplicate check of its own.
                EmailRegistrationDoc emailReg_v1 = EmailRegistrationDoc.getEmailRegistrationFromMap(map);
                if(emailReg_v1!=null)
                {
                    if(createDocument(emailReg_v1)==null)
                        return false;
                }else
                    return false;
                break;
            case TEXTDATA_RECORD:
                TextDataRecord mTextRec = TextDataRecord.getTextDataRecordFromMap(map);
                if(mTextRec!=null) {
                    mTextRec.setmUploaded(true);
                    mTextRec.setmLocked(true);
                    if (createDocument(mTextRec) == null)
                        return false;
                }else
                    return false;
                break;
            case PHONEDATA_RECORD:
                PhoneDataRecord mPhoneRec = PhoneDataRecord.getPhoneDataRecordFromMap(map);
                if(mPhoneRec!=null) {
                    mPhoneRec.setmUploaded(true);
                    mPhoneRec.setmLocked(true);
                    if (createDocument(mPhoneRec) == null)
                        return false;
                }else
                    return false;
                break;
            case RESULTDATA_RECORD:
                ResultDataRecord mResultRec = ResultDataRecord.getResultDataRecordFromMap(map);
                if(mResultRec!=null)
                {
                    mResultRec.setmUploaded(true);
                    mResultRec.setmLocked(true);
                    if(createDocument(mResultRec)==null)
                        return false;
                }else
                    return false;
                break;
            case BARCODEDATA_RECORD:
                BarcodeDataRecord mBarcodeRec = BarcodeDataRecord.getBarcodeDataRecordFromMap(map);
                if(mBarcodeRec!=null)
                {
                    mBarcodeRec.setmUploaded(true);
                    mBarcodeRec.setmLocked(true);
                    if(createDocument(mBarcodeRec)==null)
                        return false;
                }else
                    return false;
                break;
            case BARCODEDATA_RECORD_OLD:
                // Old-format barcode payloads are parsed by BarcodeDataRecordOld and get the same
                // uploaded and locked flags as the current format.
                BarcodeDataRecordOld mBarcodeRec_Old = BarcodeDataRecordOld.getBarcodeDataRecordFromMap(map);
                if(mBarcodeRec_Old!=null)
                {
                    mBarcodeRec_Old.setmUploaded(true);
                    mBarcodeRec_Old.setmLocked(true);
                    if(createDocument(mBarcodeRec_Old)==null)
                        return false;
                }else
                    return false;
                break;
            case IMAGEDATA_RECORD:
                ImageDataRecord mImage = ImageDataRecord.getImageDataRecordFromMap(map);
                if(mImage!=null)
                {
                    mImage.setmUploaded(true);
                    mImage.setmLocked(true);
                    if(createDocument(mImage)==null)
                        return false;
                }else
                    return false;
                break;
            case FACEDATA_RECORD:
                FaceDataRecord mFaceData = FaceDataRecord.getFaceDataRecordFromMap(map);
                if(mFaceData!=null)
                {
                    mFaceData.setmUploaded(true);
                    mFaceData.setmLocked(true);
                    if(createDocument(mFaceData)==null)
                        return false;
                }else
                    return false;
                break;
            case ADVERSEREACTION_RECORD:
                AdverseReactionRecord mAdverseReactionRec = AdverseReactionRecord.getAdverseReactionRecordFromMap(map);
                if(mAdverseReactionRec!=null)
                {
                    mAdverseReactionRec.setmLocked(true);
                    mAdverseReactionRec.setmUploaded(true);
                    if(createDocument(mAdverseReactionRec)==null)
                        return false;
                }else
                    return false;
                break;
            case DEMOGRAPHIC_RECORD:
                DemographicDataRecord mDemographicDataRec = DemographicDataRecord.getDemographicDataRecordFromMap(map);
                if(mDemographicDataRec!=null)
                {
                    mDemographicDataRec.setmLocked(true);
                    mDemographicDataRec.setmUploaded(true);
                    if(createDocument(mDemographicDataRec)==null)
                        return false;
                }else
                    return false;
                break;
            default:
                // An unrecognised type is reported as a failure without writing anything.
                return false;
        }
        return true;
    }

    public DataItem getDocumentById(String idValue)
    {
        // Looks a document up by _id and converts it through DataFactory. Unlike getDocument, it
        // keeps the last conversion even if that is null, and it returns null when nothing matches
        // or the query fails.
        DataItem mItem = null;
        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, " getDocumentByEncounterID Local NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("_id", idValue);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "getDocumentByEncounterID Local NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                mItem = DataFactory.getDataFromRevision(revision,revision.getBody().asMap().get("type").toString());
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mItem;
    }
    public ArrayList<DataItem> getDocumentByEncounterID(String idValue)
    {
        // Collects every document whose body mEncounterID equals the given id, converting each
        // through DataFactory and skipping those it cannot convert. No match or a query error
        // gives an empty list, never null.
        ArrayList<DataItem> mList = new ArrayList<DataItem>();
        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, " getDocumentByEncounterID Local NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("mEncounterID", idValue);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "getDocumentByEncounterID Local NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                DataItem mItem = DataFactory.getDataFromRevision(revision,revision.getBody().asMap().get("type").toString());
                if(mItem!=null)
                    mList.add(mItem);
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mList;
    }
    
    /**
     * Saves the encounter through the revision it carries, then refreshes the controller. A
     * ConflictException or DocumentStoreException reaches the caller, while a DocumentException
     * returns null. setDocUploaded and setAllDocsUploaded use this for ENC_SYSTEMA documents.
     */
    public EncounterSystemA updatePerson(EncounterSystemA encounter) throws ConflictException, DocumentStoreException {
        DocumentRevision rev = encounter.getDocumentRevision();
        rev.setBody(DocumentBodyFactory.create(encounter.asMap()));
        try {
            DocumentRevision updated = mDocumentStore.database().update(rev);
            FedLibController.getInstance().readDataItemFromDB();
            return EncounterSystemA.fromRevision(updated);
        } catch (DocumentException de) {
        }
        return null;
    }

    /**
     * Deletes through the revision the document carries, so a document changed since it was read
     * raises ConflictException. All store exceptions reach the caller, and the controller refresh
     * runs only after a successful delete.
     */
    public void delete(SimpleDoc document) throws ConflictException, DocumentNotFoundException, DocumentStoreException
    {
        Log.d(LOG_TAG, "Delete doc:: "+document.getDocumentRevision().getId());
        mDocumentStore.database().delete(document.getDocumentRevision());
        FedLibController.getInstance().readDataItemFromDB();
    }

    public DeviceNameInfo getDeviceNameInfo() {
        // Reads the single device-name document, whose _id and type are both DEVICE_NAMES. It
        // returns the first revision that converts, or null.
        DeviceNameInfo mRecord = null;
        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, " DeviceName NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("type", DEVICE_NAMES);
            selector.put("_id", DEVICE_NAMES);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "DeviceName NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                DeviceNameInfo rec = DeviceNameInfo.fromRevision(revision);
                if(rec!=null)
                    return rec;
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mRecord;
    }

    public PersonMatchInfo getLocalMatchMatrix() {
        // Reads the local match matrix stored under _id PHONE_MATCH with type MATCH_MATRIX,
        // returning the first revision that converts or null.
        PersonMatchInfo mRecord = null;
        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, " Match Matrix Local NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("type", MATCH_MATRIX);
            selector.put("_id", PHONE_MATCH);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "Match Matrix Local NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                PersonMatchInfo rec = PersonMatchInfo.fromRevision(revision);
                if(rec!=null)
                    return rec;
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mRecord;
    }

    public PersonMatchInfo getRemoteMatchMatrix(String id) {
        // With a null or empty id, the selector holds only the type, so the first MATCH_MATRIX
        // document that converts is returned. That can be the local PHONE_MATCH matrix. For
        // example, "" and null both search by type alone, while "abc" adds _id "abc".
        PersonMatchInfo mRecord = null;
        try {
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("type", MATCH_MATRIX);
            if(id!=null)
            {
                if(id.length()>0)
                    selector.put("_id", id);
            }
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "Match Matrix Remote NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                PersonMatchInfo rec = PersonMatchInfo.fromRevision(revision);
                if(rec!=null)
                    return rec;
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mRecord;
    }

    /**
     * Creates the email registration without checking whether the id exists. Any error from create
     * is swallowed, and returnObj stays null.
     */
    public  EmailRegistrationDoc putEmailRegistrationDoc(EmailRegistrationDoc mEmailRecord) {
        DocumentRevision revision = new DocumentRevision(mEmailRecord.getmId());
        revision.setAttachments(mEmailRecord.createAttachment());
        revision.setBody(DocumentBodyFactory.create(mEmailRecord.asMap()));
       EmailRegistrationDoc returnObj = null;
        try {
            DocumentRevision rev = mDocumentStore.database().create(revision);
            Log.d(LOG_TAG, "Create Email Registration doc:: "+rev.getId());

            returnObj = EmailRegistrationDoc.fromRevision(rev);
        } catch (DocumentException | DocumentStoreException de) {
        }
        return returnObj;
    }
    public ArrayList<EncounterSystemA> getEncounterSystemADoc()
    {
        ArrayList<EncounterSystemA> mRecordList = new ArrayList<EncounterSystemA>();

        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, "Total NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("type", ENC_SYSTEMA);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "Specific EncounterSystemADoc NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                EncounterSystemA rec = EncounterSystemA.fromRevision(revision);
                if(rec!=null)
                    mRecordList.add(rec);
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mRecordList;
    }
    public EncounterSystemA getEncounterSystemADocByID(String encounterID)
    {
        EncounterSystemA mRecord = null;
        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, "Total NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("type", ENC_SYSTEMA);
            selector.put("_id", encounterID);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "Specific EncounterSystemADoc NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                EncounterSystemA rec = EncounterSystemA.fromRevision(revision);
                if(rec!=null)
                    mRecord = rec;
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mRecord;
    }
    public EncounterSystemA getEncounterSystemADocByShortID(String id)
    {
        EncounterSystemA mRecord = null;
        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, "Total NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("type", ENC_SYSTEMA);
            selector.put("mShortId", id);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "Specific EncounterSystemADoc NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                EncounterSystemA rec = EncounterSystemA.fromRevision(revision);
                if(rec!=null)
                    mRecord = rec;
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mRecord;
    }
    public HashMap<String,EmailRegistrationDoc> getEmailRegistrationDoc() {
        // Keys each EmailRegistrationDoc by its email. Two documents with the same email leave
        // only the later one in the map.
        HashMap<String,EmailRegistrationDoc> mRecrodMap = new HashMap<String,EmailRegistrationDoc>();

        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, "total NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("type", EMAIL_REG);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "Specific EmailRegistrationDoc NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                EmailRegistrationDoc rec = EmailRegistrationDoc.fromRevision(revision);
                if(rec!=null)
                    mRecrodMap.put(rec.getmEmail(), rec);
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mRecrodMap;
    }

    /**
     * Updates through the registration's own revision and returns a record only if the stored
     * body's type is PHONE_REG. Otherwise it returns null even though the write already happened,
     * and errors also give null.
     */
    public PhoneRegistration updatePhoneRegistration(PhoneRegistration phoneReg)
    {
        DocumentRevision rev = phoneReg.getDocumentRevision();
        rev.setBody(DocumentBodyFactory.create(phoneReg.asMap()));
        try {
            DocumentRevision updated = mDocumentStore.database().update(rev);
            Log.d(LOG_TAG, "Create updatePhoneRegistration doc:: "+updated.getId());
            Map<String,Object> body = updated.getBody().asMap();
            if(body.containsKey("type") && body.get("type").equals(PHONE_REG))
                return PhoneRegistration.fromRevision(updated);
        } catch (DocumentException  | DocumentStoreException de) {
        }
        return null;
    }

    /**
     * Unlike the other create overloads, there is no duplicate check, and attachments are set only
     * when createAttachment() returns a non-null map. putDatatoDB uses this overload for EMAIL_REG
     * payloads.
     */
    public EmailRegistrationDoc createDocument(EmailRegistrationDoc document)
    {
        DocumentRevision revision = new DocumentRevision(document.getmId());
        Map<String, Attachment> myAttachs = document.createAttachment();
        if(myAttachs!=null)
            revision.setAttachments(myAttachs);
        revision.setBody(DocumentBodyFactory.create(document.asMap()));
        try {
            DocumentRevision rev = mDocumentStore.database().create(revision);
            Log.d(LOG_TAG, "Create EmailRegistrationDoc doc:: "+rev.getId()+" of Type "+document.getType());
            return EmailRegistrationDoc.fromRevision(rev);
        } catch (DocumentException | DocumentStoreException de) {
        }
        return null;
    }
    /**
     * Creates the phone registration with a body only and no attachments or duplicate check. The
     * _id comes from the record's mId, and errors give null.
     */
    public PhoneRegistration createDocument(PhoneRegistration document)
    {
        DocumentRevision revision = new DocumentRevision(document.getmId());
        revision.setBody(DocumentBodyFactory.create(document.asMap()));
        try {
            DocumentRevision rev = mDocumentStore.database().create(revision);
            Log.d(LOG_TAG, "Create PhoneRegistration doc:: "+rev.getId()+" of Type "+document.getType());
            return PhoneRegistration.fromRevision(rev);
        } catch (DocumentException | DocumentStoreException de) {
        }
        return null;
    }

    public PhoneRegistration getRegistrationDoc() {
        // Reads the singleton registration whose _id and type are both PHONE_REG, returning the
        // first revision that converts or null.
        PhoneRegistration mRec = null;
        try {
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("type", PHONE_REG);
            selector.put("_id", PHONE_REG);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, PHONE_REG+" NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                Map<String,Object> body = revision.getBody().asMap();
                mRec = PhoneRegistration.fromRevision(revision);
                if(mRec!=null)
                    return mRec;
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mRec;
    }
    public String getLocalPhoneGUID() {
        // Returns the guid from the PHONE_GUID singleton document. If several matched, the last
        // one with a non-null guid would win, and null means none was stored.
        String mRecord = null;
        try {
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("type", PHONE_GUID);
            selector.put("_id", PHONE_GUID);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "Phone GUID NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                Map<String, Object> content = revision.getBody().asMap();

                if(content.get("guid") != null)
                {
                    mRecord = content.get("guid").toString();
                }
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mRecord;
    }

    public String updateLocalPhoneGUID(String phoneGUID) {
        // This requires that setLocalPhoneGUID already created the PHONE_GUID document:
        // findRevision returns null otherwise, and setBody is called on the result with no check.
        DocumentRevision revision = findRevision(PHONE_GUID);
        Map<String, Object> content = new HashMap<>();
        content.put("guid", phoneGUID);
        content.put("type", PHONE_GUID);
        // The body is replaced with exactly these two keys, so any other field in the stored
        // document is removed.
        revision.setBody(DocumentBodyFactory.create(content));
        String returnVal = null;
        try {
            DocumentRevision rev = mDocumentStore.database().update(revision);
            Log.d(LOG_TAG, "Create local phoneguid doc:: "+rev.getId());
            // The guid is read back from the stored revision, so the return value reflects what
            // was saved, not just the argument.
            Map<String,Object> body =rev.getBody().asMap();
            if(body.containsKey("type") && body.get("type").equals(PHONE_GUID)) {
                if(body.get("guid") !=null)
                    returnVal =body.get("guid").toString();
            }
            return returnVal;
        } catch (DocumentException | DocumentStoreException de) {
        }
        return  returnVal;
    }

    public String setLocalPhoneGUID(String phoneGUID) {
        // Creates the PHONE_GUID singleton for the first time, with updateLocalPhoneGUID used for
        // later changes. If create fails, for example on an id already in use, the error is
        // swallowed and null is returned.
        DocumentRevision revision = new DocumentRevision(PHONE_GUID);
        Map<String, Object> content = new HashMap<>();
        content.put("guid", phoneGUID);
        content.put("type", PHONE_GUID);
        revision.setBody(DocumentBodyFactory.create(content));
        String returnVal = null;
        try {
            DocumentRevision rev = mDocumentStore.database().create(revision);
            Log.d(LOG_TAG, "Create local phoneguid doc" + rev.getId());
            Map<String, Object> body = rev.getBody().asMap();
            if (body.containsKey("type") && body.get("type").equals(PHONE_GUID)) {
                if (body.get("guid") != null)
                    returnVal = body.get("guid").toString();
            }
            return returnVal;
        } catch (DocumentException | DocumentStoreException de) {
        }
        return returnVal;
    }
    public EncounterSystemA getPersonWithID(String id)
    {
        EncounterSystemA mRecord = null;
        try {

            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, "total NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("_id", id);
            selector.put("type", ENC_SYSTEMA);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "Specific enc id NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                EncounterSystemA rec = EncounterSystemA.fromRevision(revision);
                if(rec!=null)
                    return rec;
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mRecord;
    }

    public ArrayList<String> getEncounterList() {
        // Returns the _id of every document typed ENCOUNTER. ENC_SYSTEMA documents are not
        // included.
        ArrayList<String> mList = new ArrayList<String>();
        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, "total NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("type", ENCOUNTER);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "Specific enc id NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                mList.add(revision.getId());
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mList;
    }
    public ArrayList<String> getLockedDocList() {
        // Lists the ids of documents whose body has mLocked set to true, which includes records
        // downloaded through putDatatoDB. A query error gives whatever was gathered so far.
        ArrayList<String> mList = new ArrayList<String>();
        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, "total NumDoc:: "+count);
            Map<String, Object> selector = new HashMap<String, Object>();
            selector.put("mLocked", true);
            QueryResult result = mQuery.find(selector);
            Log.d(LOG_TAG, "Specific getLockedDocList NumDoc:: "+result.size());
            Iterator<DocumentRevision> itr = result.iterator();
            while (itr.hasNext()) {
                DocumentRevision revision = itr.next();
                mList.add(revision.getId());
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mList;
    }

    public HashMap<String, CustodianAvailableData> getAllCustAvailData() {
        // Reads every document in the store and tries each one as CustodianAvailableData, keyed by
        // mId. Documents that do not convert are only logged, so the map can be smaller than the
        // document count.
        HashMap<String, CustodianAvailableData> mRecord = new HashMap<String, CustodianAvailableData>();

        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, "Number of doc "+count);
            // read(0, count, true) asks for up to count documents from offset 0 in descending
            // order, which covers the whole store at the moment it was counted.
            List<DocumentRevision> mRevisionList = mDocumentStore.database().read(0,count,true);
            for(DocumentRevision revision: mRevisionList)
            {
                CustodianAvailableData rec = CustodianAvailableData.fromRevision(revision);
                if(rec!=null)
                    mRecord.put(rec.getmId(), rec);
                else
                    Log.e("BUG", "BreakPoint");
            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "Number of custodians "+mRecord.size());
        return mRecord;
    }
    public HashMap<String, EncounterSystemA> getAllPersons() {
        // Scans the whole store like getAllCustAvailData and keeps what
        // EncounterSystemA.fromRevision accepts, keyed by mId. A later document with the same mId
        // replaces an earlier one.
        HashMap<String, EncounterSystemA> mRecord = new HashMap<String, EncounterSystemA>();

        try {
            int count = mDocumentStore.database().getDocumentCount();
            Log.d(LOG_TAG, "Number of doc "+count);
            List<DocumentRevision> mRevisionList = mDocumentStore.database().read(0,count,true);
            for(DocumentRevision revision: mRevisionList)
            {
                EncounterSystemA rec = EncounterSystemA.fromRevision(revision);
                if(rec!=null)
                    mRecord.put(rec.getmId(), rec);
                else
                    Log.d("BUG", "BreakPoint");

            }
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "Number of Encounter "+mRecord.size());
        return mRecord;
    }
    public List<DocumentRevision> getAllDoc() {
        // Returns every current document in descending order, or an empty list on error.
        // updateDocument scans this list on each call.
        List<DocumentRevision> mRevisionList = new ArrayList<DocumentRevision>();
        try {
            int count = mDocumentStore.database().getDocumentCount();
            mRevisionList = mDocumentStore.database().read(0,count,true);
        } catch (DocumentStoreException e) {
            e.printStackTrace();
        }
        return mRevisionList;
    }
    public void clearDB() throws DocumentStoreException {
        // Deletes documents one by one. A conflict or not-found error on one document is printed
        // and skipped, while a DocumentStoreException stops the loop and reaches the caller. No
        // controller refresh follows.
        List<DocumentRevision> mRevisionList = new ArrayList<DocumentRevision>();
        int count = mDocumentStore.database().getDocumentCount();
        // The list is read once before deleting, so documents created during the loop are not
        // removed.
        mRevisionList = mDocumentStore.database().read(0,count,true);
        for(DocumentRevision revision : mRevisionList)
        {
            try {
                mDocumentStore.database().delete(revision);
            } catch (ConflictException e) {
                e.printStackTrace();
            } catch (DocumentNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
