package com.prirorel.fedlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirorel.FHIRMessageHandler.Coding;
import com.prirorel.FHIRMessageHandler.EntryObj;
import com.prirorel.FHIRMessageHandler.LOINCCode;
import com.prirorel.FHIRMessageHandler.ResponsInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The library's hub: the screens' one way to the session, the local document store (DocModel)
 * and the fedController server (RestAPIClient).
 */
public class FedLibController {

    // ---------------------------------------------------------------------------------------
    // Session state and the local document store
    // ---------------------------------------------------------------------------------------

    private static FedLibController sInstance;

    /** The phone's own id (the store's PhoneGUID document), sent to the server after a sync. */
    public String mDeviceID;

    private Context mContext;
    private DocModel mDocModel;
    private Replication mReplication;
    private PhoneRegistration mPhoneRegistration = new PhoneRegistration();

    /** The signed-in user; survives clear(). */
    private String mEmail = "";
    private Bitmap mAvatar;
    private String mRecvdEncShortId;
    private String mLastEncounterID;

    /** The open folder and its records. */
    private EncounterSystemA mCurrentEncounter = new EncounterSystemA();
    private ArrayList<DataItem> mDataRecordList = new ArrayList<>();

    private CustodianData mCustodianData = new CustodianData();
    private CustodianAvailableData mCustodianAvailableData = new CustodianAvailableData();

    /** What the demographic screen typed last. */
    private final DemographicDataRecord mDemographic = new DemographicDataRecord();

    /** The vaccination the vaccination screen hands to the certificate screen. */
    private String mVaccineVerifierID;
    private String mVaccineName;
    private byte[] mVaccineImage;
    private String mBarcodeData;
    private String mCommentBarcode;

    public static synchronized FedLibController getInstance() {
        if (sInstance == null)
            sInstance = new FedLibController();
        return sInstance;
    }

    /**
     * Opens the local store, the replication over it, the phone's id and its registration.
     */
    public void initialize(Context context) {
        mContext = context;
        mDocModel = new DocModel(context);
        mReplication = new Replication(mDocModel.getmDocumentStore());
        mDeviceID = mDocModel.getLocalPhoneGUID();
        if (mDeviceID == null)
            mDeviceID = mDocModel.setLocalPhoneGUID(UtilsIPRD.getGUID());
        mPhoneRegistration = mDocModel.getRegistrationDoc();
        if (mPhoneRegistration == null)
            mPhoneRegistration = mDocModel.createDocument(new PhoneRegistration());
    }

    /**
     * Starts a new folder of the signed-in user, with a new GUID and short id.
     */
    public void clear() {
        mCurrentEncounter = new EncounterSystemA();
        mCurrentEncounter.setmEmail(mEmail);
        mDataRecordList = new ArrayList<>();
    }

    public String getEmail() { return mEmail; }

    public void updateEmail(String email) { mEmail = email; }

    public String getPhone() { return mPhoneRegistration.getmPhone(); }

    public String getCountryCode() { return mPhoneRegistration.getmCountryCode(); }

    public void setmAvatar(Bitmap avatar) { mAvatar = avatar; }

    public Bitmap getmAvatar() { return mAvatar; }

    public void setmRecvdEncShortId(String shortId) { mRecvdEncShortId = shortId; }

    // ----- registration

    /** The signed-in Google account: the session's email and the phone registration's. */
    public void updateRegisterEmail(String email) {
        mEmail = email;
        mPhoneRegistration.setmEmail(email);
        savePhoneRegistration();
    }

    public void updateRegisterPhone(String countryCode, String phone) {
        mPhoneRegistration.setmCountryCode(countryCode);
        mPhoneRegistration.setmPhone(phone);
        savePhoneRegistration();
    }

    private void savePhoneRegistration() {
        PhoneRegistration saved = mDocModel.updatePhoneRegistration(mPhoneRegistration);
        if (saved != null)
            mPhoneRegistration = saved;
    }

    public boolean isEmailRegistered() { return isEmailRegistered(getEmail()); }

    public boolean isEmailRegistered(String email) {
        return mDocModel.getEmailRegistrationDoc().containsKey(email);
    }

    /** Takes phone, country code, PIN and face from the email's stored registration. */
    public void updateDataFromRegisteredEmail(String email) {
        EmailRegistrationDoc reg = mDocModel.getEmailRegistrationDoc().get(email);
        if (reg == null)
            return;
        mPhoneRegistration.setmCountryCode(reg.getmCountryCode());
        mPhoneRegistration.setmPhone(reg.getmPhone());
        mCurrentEncounter.mCreator.setmPin(reg.getmPin());
        mCurrentEncounter.mCreator.setmFaceImage(reg.getmFace());
    }

    /** The signed-in user's registration: phone, PIN and face of the current creator. */
    private EmailRegistrationDoc getRegistration() {
        EmailRegistrationDoc reg = new EmailRegistrationDoc();
        reg.setmEmail(getEmail());
        reg.setmCountryCode(getCountryCode());
        reg.setmPhone(getPhone());
        reg.setmPin(mCurrentEncounter.mCreator.getmPin());
        reg.setmFace(mCurrentEncounter.mCreator.getmFaceImage());
        return reg;
    }

    public void saveRegistration() { mDocModel.createDocument(getRegistration()); }

    /** The registration as the QR payload that folders carry: C, P, E and S (short id). */
    public String getRegisteredDataAsJSON() {
        Map<String, Object> qr = new HashMap<>();
        qr.put("C", getCountryCode());
        qr.put("P", getPhone());
        // The registration's own e-mail, kept from one start to the next, as its phone is.
        EmailRegistrationDoc reg = new EmailRegistrationDoc();
        reg.setmEmail(mPhoneRegistration.getmEmail());
        qr.put("E", reg.getmEmail());
        qr.put("S", reg.getmShortId());
        try {
            return new ObjectMapper().writeValueAsString(qr);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return "";
        }
    }

    // ----- the open folder

    public EncounterSystemA getCurrentEncounter() { return mCurrentEncounter; }

    public String getGUID() { return mCurrentEncounter.getmId(); }

    public String getShortID() { return mCurrentEncounter.getmShortId(); }

    /** Opens the stored folder with this GUID and reads its records. */
    public void setmSeletedGUID(String guid) {
        EncounterSystemA encounter = mDocModel.getEncounterSystemADocByID(guid);
        if (encounter != null)
            mCurrentEncounter = encounter;
        readDataItemFromDB();
    }

    public String getmSeletedGUID() { return getGUID(); }

    public String getmEName() { return mCurrentEncounter.getmEName(); }

    public void setEncounterName(String name) { mCurrentEncounter.setmEName(name); }

    public void updateHeader(String name) { mCurrentEncounter.setmEName(name); }

    /** The folder's owner. */
    public void updatePersonEmail(String email) { mCurrentEncounter.setmEmail(email); }

    public String getPersonEmail() { return mCurrentEncounter.getmEmail(); }

    public void setCustodianEmail(String email) { mCurrentEncounter.setmCustodianEmail(email); }

    public void updateAddedBy(String email) { mCurrentEncounter.setmAddedBy(email); }

    public void setCreatorEmail(String email) {
        mCurrentEncounter.setmCreatorEmail(email);
        mCurrentEncounter.mCreator.setmEmail(email);
    }

    public void setCreatorPhone(String phone) { mCurrentEncounter.mCreator.setmPhone(phone); }

    public String getCreatorPhone() { return mCurrentEncounter.mCreator.getmPhone(); }

    public void setCreatorCountryCode(String cc) { mCurrentEncounter.mCreator.setmCountryCode(cc); }

    public String getCreatorCountryCode() { return mCurrentEncounter.mCreator.getmCountryCode(); }

    public void setCreatorPin(String pin) { mCurrentEncounter.mCreator.setmPin(pin); }

    public boolean isCreatorPinSet() { return mCurrentEncounter.mCreator.ismIsPin(); }

    public void setCreatorPhoneVerified(boolean verified) { mCurrentEncounter.mCreator.setmPhoneVerified(verified); }

    /** Only the creator is kept (no granter), whatever isCreator says. */
    public boolean isPhoneVerified(boolean isCreator) { return mCurrentEncounter.mCreator.ismPhoneVerified(); }

    public void setCreatorFace(byte[] face) { mCurrentEncounter.mCreator.setmFaceImage(face); }

    public void setFaceAvailable(boolean isCreator, boolean available) { mCurrentEncounter.mCreator.setmFaceAvailable(available); }

    public boolean isFaceAvailable(boolean isCreator) { return mCurrentEncounter.mCreator.ismFaceAvailable(); }

    public byte[] getFaceImage() { return mCurrentEncounter.mCreator.getmFaceImage(); }

    public void UpdateFaceImage(byte[] face) { mCurrentEncounter.mCreator.setmFaceImage(face); }

    public void clearImage() { mCurrentEncounter.mCreator.clearFace(); }

    /** The face of the signed-in user's stored registration, or null. */
    public byte[] getFaceImageRegistration() {
        EmailRegistrationDoc reg = mDocModel.getEmailRegistrationDoc().get(getEmail());
        return reg == null ? null : reg.getmFace();
    }

    /** Gives the owner and the custodian of the open folder custodian rights without expiry. */
    public void updatePermission() {
        List<CustodianPermissionAndExpiration> permissions = mCurrentEncounter.getmCustodianPermissionAndExpiration();
        for (String email : new String[]{getPersonEmail(), mCurrentEncounter.getmCustodianEmail()}) {
            CustodianPermissionAndExpiration permission = new CustodianPermissionAndExpiration(email, ReadWritePermission.CUSTODIAN);
            if (email != null && email.length() > 0 && !permissions.contains(permission))
                permissions.add(permission);
        }
    }

    /** Stores the open folder (new or changed) and returns its GUID, or null if it failed. */
    public String saveEncounter() {
        EncounterSystemA saved = mDocModel.updateSysADoc(mCurrentEncounter);
        if (saved == null)
            return null;
        mCurrentEncounter = saved;
        return saved.getmId();
    }

    public void saveDataRecord(boolean back) { saveEncounter(); }

    public void setLastEncounterID() { mLastEncounterID = getGUID(); }

    public boolean isEncounterLocked(String guid) {
        EncounterSystemA encounter = mDocModel.getEncounterSystemADocByID(guid);
        return encounter != null && encounter.getmLocked();
    }

    /** Locks every record of the open folder. */
    public void LockAllDataItems(boolean flag) {
        for (DataItem item : getDataRecordList()) {
            item.setmLocked(true);
            try {
                mDocModel.updateDocument(item);
            } catch (com.cloudant.sync.documentstore.DocumentException | com.cloudant.sync.documentstore.DocumentStoreException e) {
                Log.e("FedLibController", "Cannot lock " + item.getID(), e);
            }
        }
    }

    /** The signed-in user's own folders (isSelf) or everyone else's, as the home list shows them. */
    public ArrayList<Result> SearchPerson(boolean isSelf) {
        ArrayList<Result> results = new ArrayList<>();
        for (EncounterSystemA encounter : mDocModel.getEncounterSystemADoc())
            if (encounter.match(encounter) == isSelf)
                results.add(toResult(encounter));
        return results;
    }

    /** The open folder as stored, in a list of one; empty if it is not stored. */
    public ArrayList<Result> getCurrentPerson() {
        ArrayList<Result> results = new ArrayList<>();
        EncounterSystemA encounter = mDocModel.getPersonWithID(getGUID());
        if (encounter != null)
            results.add(toResult(encounter));
        return results;
    }

    private static Result toResult(EncounterSystemA encounter) {
        Result result = new Result();
        result.mId = encounter.getmId();
        result.mName = encounter.getmEName();
        result.mEmail = encounter.getmEmail();
        result.mPhone = encounter.getmPhone();
        result.mShortID = encounter.getmShortId();
        result.mLocked = encounter.getmLocked();
        result.mUploaded = encounter.getmUploaded();
        result.mTimeStamp = encounter.getmTimeEpocSec();
        result.mQR = encounter.getmQR();
        result.mCustodianPermissionAndExpiration = encounter.getmCustodianPermissionAndExpiration();
        return result;
    }

    public String getGUIDFromShortId(String shortId) {
        EncounterSystemA encounter = mDocModel.getEncounterSystemADocByShortID(shortId);
        return encounter == null ? null : encounter.getmId();
    }

    /** The open folder's receipt: its QR (also kept in the folder) on a plain template. */
    public Bitmap generateQRofCurrentEncounter() {
        Bitmap template = Bitmap.createBitmap(600, 1060, Bitmap.Config.ARGB_8888);
        template.eraseColor(QRCode.Colors.BLUE.getArgb());
        byte[] png = mCurrentEncounter.generateQR(template, null, null, mContext);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    public String getEncounterMessageWithQR() {
        return "Folder " + getmEName() + ": scan the QR code or enter the short ID " + getShortID();
    }

    // ----- records of the open folder

    /** Re-reads the open folder's records; DocModel calls it after each write. */
    public void readDataItemFromDB() {
        if (mDocModel != null)
            mDataRecordList = mDocModel.getDocumentByEncounterID(getGUID());
    }

    public ArrayList<DataItem> getDataRecordList() { return mDataRecordList; }

    /** The open folder's records whose id starts with idPrefix (e.g. "DR_"). */
    @SuppressWarnings("unchecked")
    public <T extends DataItem> List<T> getSpecificDataRecordList(String idPrefix) {
        List<T> records = new ArrayList<>();
        for (DataItem item : getDataRecordList())
            if (item.getID().startsWith(idPrefix))
                records.add((T) item);
        return records;
    }

    /** The stored record of any kind with this id, or null. */
    public DataItem fetchResultDataRecordByID(String id) { return mDocModel.getDocumentById(id); }

    public DataItem fetchDemographicDataRecordByID(String id) { return mDocModel.getDocumentById(id); }

    public void fetchAndRemoveResultDataRecordByID(String id) {
        DataItem item = mDocModel.getDocumentById(id);
        if (item == null)
            return;
        try {
            mDocModel.delete((SimpleDoc) item);
        } catch (com.cloudant.sync.documentstore.DocumentException | com.cloudant.sync.documentstore.DocumentStoreException e) {
            Log.e("FedLibController", "Cannot delete " + id, e);
        }
    }

    /** Adds a new record to the open folder. */
    private void addToEncounter(SimpleDoc record) {
        ((DataItem) record).setEncounterID(getGUID());
        mDocModel.createDocument((DataItem) record);
    }

    /** Adds the note to the open folder, or replaces the stored one with its id. */
    public void addTextDataRecord(TextDataRecord record) {
        record.setEncounterID(getGUID());
        mDocModel.updateTextDataRec(record);
    }

    public void updateTextDataRecord(TextDataRecord record) { mDocModel.updateTextDataRec(record); }

    public void addPhoneDataRecord(String countryCode, String phone) {
        PhoneDataRecord record = new PhoneDataRecord();
        record.setmSubject(countryCode);
        record.setmContent(phone);
        addToEncounter(record);
    }

    public void updatePhoneDataRecord(String id, String countryCode, String phone, Proof proof, boolean locked) {
        PhoneDataRecord record = (PhoneDataRecord) mDocModel.getDocumentById(id);
        record.setmSubject(countryCode);
        record.setmContent(phone);
        mDocModel.updatePhoneRec(record);
    }

    public void updatePhoneDataRecord(PhoneDataRecord record) { mDocModel.updatePhoneRec(record); }

    public void addResultDataRecord(String testName, String result) {
        ResultDataRecord record = new ResultDataRecord();
        record.setmTestName(testName);
        record.setmTestResult(result);
        addToEncounter(record);
    }

    public void updateResultDataRecord(String id, String testName, String result, Proof proof, boolean locked) {
        ResultDataRecord record = (ResultDataRecord) mDocModel.getDocumentById(id);
        record.setmTestName(testName);
        record.setmTestResult(result);
        mDocModel.updateResultDataRec(record);
    }

    public void updateResultDataRecord(ResultDataRecord record) { mDocModel.updateResultDataRec(record); }

    public void addBarcodeDataRecord(String barcode, String comment) {
        addBarcodeDataRecord(barcode, comment, "", null, null, "");
    }

    /** A vaccination: barcode, comment, vaccine name, photo, certificate QR and certificate. */
    public void addBarcodeDataRecord(String barcode, String comment, String vaccineName, byte[] image, byte[] certificateQR, String certificate) {
        BarcodeDataRecord record = new BarcodeDataRecord();
        setBarcode(record, barcode, comment, vaccineName, image, certificate);
        record.setmCertificateQR(certificateQR);
        addToEncounter(record);
    }

    private static void setBarcode(BarcodeDataRecord record, String barcode, String comment, String vaccineName, byte[] image, String certificate) {
        record.setmSubject(barcode);
        record.setmContent(comment);
        record.setmVaccineName_barcode(vaccineName);
        record.setmImageData(image);
        record.setmVaccineCertificate(certificate);
    }

    public void updateBarcodeDataRecord(String id, String barcode, String comment, Proof proof, boolean locked) {
        BarcodeDataRecord record = (BarcodeDataRecord) mDocModel.getDocumentById(id);
        record.setmSubject(barcode);
        record.setmContent(comment);
        mDocModel.updateBarcodeDataRecord(record);
    }

    public void updateBarcodeDataRecord(String id, String barcode, String comment, String vaccineName, byte[] image, String certificate, boolean locked) {
        BarcodeDataRecord record = (BarcodeDataRecord) mDocModel.getDocumentById(id);
        setBarcode(record, barcode, comment, vaccineName, image, certificate);
        mDocModel.updateBarcodeDataRecord(record);
    }

    public void updateBarCodeDataRecord(BarcodeDataRecord record) { mDocModel.updateBarcodeDataRecord(record); }

    public void addImageDataRecord(byte[] image) {
        ImageDataRecord record = new ImageDataRecord();
        record.setmImageData(image);
        addToEncounter(record);
    }

    public void updateImageDataRecord(String id, byte[] image, boolean locked) {
        ImageDataRecord record = (ImageDataRecord) mDocModel.getDocumentById(id);
        record.setmImageData(image);
        mDocModel.updateImageDataRec(record);
    }

    public void updateImageDataRecord(ImageDataRecord record) { mDocModel.updateImageDataRec(record); }

    public void addFaceDataRecord(byte[] face) {
        FaceDataRecord record = new FaceDataRecord();
        record.setmImageData(face);
        addToEncounter(record);
    }

    public void updateFaceDataRecord(FaceDataRecord record) { mDocModel.updateFaceDataRec(record); }

    /** Adds the adverse event to the open folder, or replaces the stored one with its id. */
    public void addAdverseEventRecord(AdverseReactionRecord record, boolean save) {
        record.setEncounterID(getGUID());
        mDocModel.updateAdverseRecDoc(record);
    }

    public void addDemographicRecord(DemographicDataRecord record, boolean save) { mDocModel.updateDemographicRecDoc(record); }

    public void addDemographicDataRecord(String name, String id, String gender, String age, String nationality, String race,
                                         String street1, String street2, String district, String city, String addressRegion,
                                         String country, String postalCode, String countryCode, String phone) {
        DemographicDataRecord record = new DemographicDataRecord();
        setDemographic(record, id, name, gender, age, nationality, race, street1, street2, district, city, addressRegion, country, postalCode, countryCode, phone);
        addToEncounter(record);
    }

    public void updateDemographicDataRecord(String recordKey, String id, String name, String gender, String age, String nationality,
                                            String race, String street1, String street2, String district, String city,
                                            String addressRegion, String country, String postalCode, String countryCode,
                                            String phone, boolean defaultEntry) {
        DemographicDataRecord record = (DemographicDataRecord) mDocModel.getDocumentById(recordKey);
        setDemographic(record, id, name, gender, age, nationality, race, street1, street2, district, city, addressRegion, country, postalCode, countryCode, phone);
        mDocModel.updateDemographicRecDoc(record);
    }

    private static void setDemographic(DemographicDataRecord record, String id, String name, String gender, String age,
                                       String nationality, String race, String street1, String street2, String district,
                                       String city, String addressRegion, String country, String postalCode,
                                       String countryCode, String phone) {
        record.setId(id);
        record.setName(name);
        record.setGender(gender);
        record.setAge(age);
        record.setNationality(nationality);
        record.setRace(race);
        record.setStreetAddress1(street1);
        record.setStreetAddress2(street2);
        record.setDistrict(district);
        record.setCity(city);
        record.setAddressRegion(addressRegion);
        record.setCountry(country);
        record.setPostalCode(postalCode);
        record.setmCountryCode(countryCode);
        record.setmPhone(phone);
    }

    public void setmName(String v) { mDemographic.setName(v); }
    public void setmId(String v) { mDemographic.setId(v); }
    public void setmGender(String v) { mDemographic.setGender(v); }
    public void setmAge(String v) { mDemographic.setAge(v); }
    public void setmNationality(String v) { mDemographic.setNationality(v); }
    public void setmRace(String v) { mDemographic.setRace(v); }
    public void setmStreetAddress1(String v) { mDemographic.setStreetAddress1(v); }
    public void setmStreetAddress2(String v) { mDemographic.setStreetAddress2(v); }
    public void setmDistrict(String v) { mDemographic.setDistrict(v); }
    public void setmCity(String v) { mDemographic.setCity(v); }
    public void setmAddressRegion(String v) { mDemographic.setAddressRegion(v); }
    public void setmCountry(String v) { mDemographic.setCountry(v); }
    public void setmPostalCode(String v) { mDemographic.setPostalCode(v); }

    /** A typed temperature as a FHIR Bundle with one body-temperature Observation. */
    public ResponsInfo sendTemperatureFHIRResponse(String temperature, String unit) {
        ResponsInfo info = new ResponsInfo();
        EntryObj entry = new EntryObj();
        Coding coding = new Coding();
        coding.system = "http://loinc.org";
        coding.code = LOINCCode.THINKMD_TEMPERATURE_CODE;
        coding.display = "Body temperature";
        entry.resource.status = "final";
        entry.resource.code.coding.add(coding);
        entry.resource.effectiveDateTime = java.time.Instant.now().toString();
        entry.resource.valueQuantity.value = Float.valueOf(temperature);
        entry.resource.valueQuantity.unit = unit;
        entry.resource.valueQuantity.system = "http://unitsofmeasure.org";
        info.entry.add(entry);
        return info;
    }

    // ----- stored documents for upload and download

    public byte[] getDocumentsToUpload(String id) { return mDocModel.getDatatoUpload(id); }

    /** Marks a stored folder or record uploaded (or not); the open folder is re-read. */
    public void setUploadedForRecord(String id, boolean uploaded) {
        mDocModel.setDocUploaded(id, uploaded);
        if (getGUID().equals(id))
            setmSeletedGUID(id);
    }

    public boolean anyLocalOnlyDocs(String id) { return mDocModel.checkIfAnyLocalOnlyRecord(id); }

    public boolean addProofToRecord(String id, String jws) { return mDocModel.addProofToRecord(id, jws); }

    public Map<String, String> getDocumentsMd5Sum() { return mDocModel.getDocumentMd5Sum(); }

    public void pushEncountertoPhone(byte[] document) { mDocModel.putDatatoDB(document); }

    /** The stored "proof" map of a record (Proof.asMap) as a Proof; null stays null. */
    public Proof getProofFromMap(Object proof) {
        if (proof == null)
            return null;
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .convertValue(proof, Proof.class);
    }

    // ----- custodian

    /** Keys: Email, PhoneNumber, CountryCode, Validity (ms), FaceCaptured, PhoneVerified, PinSet, Pin, Face. */
    public void setCustodianData(String key, String value) {
        switch (key) {
            case "Email": mCustodianData.setmEmail(value); break;
            case "PhoneNumber": mCustodianData.setmPhoneNumber(value); break;
            case "CountryCode": mCustodianData.setmCountryCode(value); break;
            case "Validity": mCustodianData.setmDefaultValidity(Long.parseLong(value)); break;
            case "FaceCaptured": mCustodianData.setmIsFace(Boolean.parseBoolean(value)); break;
            case "PhoneVerified": mCustodianData.setmIsPhoneVerified(Boolean.parseBoolean(value)); break;
            case "PinSet": mCustodianData.setmIsPin(Boolean.parseBoolean(value)); break;
            case "Pin": mCustodianData.setmPin(value); break;
            case "Face": mCustodianData.setmFace(value); break;
        }
    }

    public String getCustodianData(String key) {
        switch (key) {
            case "Email": return mCustodianData.getmEmail();
            case "PhoneNumber": return mCustodianData.getmPhoneNumber();
            case "CountryCode": return mCustodianData.getmCountryCode();
            case "Validity": return Long.toString(mCustodianData.getmDefaultValidity());
            case "FaceCaptured": return Boolean.toString(mCustodianData.ismIsFace());
            case "PhoneVerified": return Boolean.toString(mCustodianData.ismIsPhoneVerified());
            case "PinSet": return Boolean.toString(mCustodianData.ismIsPin());
            case "Pin": return mCustodianData.getmPin();
            case "Face": return mCustodianData.getmFace();
            default: return null;
        }
    }

    /** Keys: Email, PhoneNumber, CountryCode, PinSet, PhoneVerified, FaceCaptured. */
    public void setCustodianAvailabilityData(String key, String value) {
        switch (key) {
            case "Email": mCustodianAvailableData.setmEmail(value); break;
            case "PhoneNumber": mCustodianAvailableData.setmPhone(value); break;
            case "CountryCode": mCustodianAvailableData.setmCountryCode(value); break;
            case "PinSet": mCustodianAvailableData.setmIsPinSet(Boolean.parseBoolean(value)); break;
            case "PhoneVerified": mCustodianAvailableData.setmIsPhoneVerified(Boolean.parseBoolean(value)); break;
            case "FaceCaptured": mCustodianAvailableData.setmIsFaceAvailable(Boolean.parseBoolean(value)); break;
        }
    }

    /** Creates the availability document on the first save and updates it on later ones. */
    public void saveCustodianAvailabilityDataToPhoneDB() {
        com.cloudant.sync.documentstore.DocumentRevision stored = mDocModel.findRevision(mCustodianAvailableData.getmId());
        if (stored == null) {
            mDocModel.createDocument(mCustodianAvailableData);
            return;
        }
        stored.setBody(com.cloudant.sync.documentstore.DocumentBodyFactory.create(mCustodianAvailableData.asMap()));
        try {
            mDocModel.getmDocumentStore().database().update(stored);
        } catch (com.cloudant.sync.documentstore.DocumentException | com.cloudant.sync.documentstore.DocumentStoreException e) {
            Log.e("FedLibController", "Cannot save the custodian availability", e);
        }
    }

    /** The stored custodian availability, by email. */
    public Map<String, CustodianAvailableData> getCustodianAvailabilityDataFromDB() {
        Map<String, CustodianAvailableData> byEmail = new HashMap<>();
        for (CustodianAvailableData data : mDocModel.getAllCustAvailData().values())
            byEmail.put(data.getmEmail(), data);
        return byEmail;
    }

    /**
     * The signed-in user's ReadWritePermission value on a folder that verifyUserData described:
     * CUSTODIAN for its owner ("mEmail"), else the user's entry in "mCustodianPermissionAndExpiration"
     * (a map by email of permission and validationTime in ms, "0" for none), EXPIRED once past it.
     */
    @SuppressWarnings("unchecked")
    public int isLoggedInUserAuthorizedToAccessFolder(HashMap<String, Object> userData) {
        if (String.valueOf(userData.get("mEmail")).equalsIgnoreCase(getEmail()))
            return ReadWritePermission.CUSTODIAN.value;
        Map<String, Object> permissions = (Map<String, Object>) userData.get("mCustodianPermissionAndExpiration");
        Map<String, Object> mine = permissions == null ? null : (Map<String, Object>) permissions.get(getEmail());
        if (mine == null)
            return ReadWritePermission.NONE.value;
        Map<String, String> entry = new HashMap<>();
        mine.forEach((k, v) -> entry.put(k, String.valueOf(v)));
        CustodianPermissionAndExpiration permission = new CustodianPermissionAndExpiration(entry);
        long validUntil = Long.parseLong(permission.getValidationTime());
        if (validUntil != 0 && validUntil < System.currentTimeMillis())
            return ReadWritePermission.EXPIRED.value;
        return permission.getPermission().value;
    }

    // ----- what the vaccination screen hands to the certificate screen

    public void setVaccineVerifierID(String id) { mVaccineVerifierID = id; }

    public String getVaccineVerifierID() { return mVaccineVerifierID; }

    public void setmVaccineName(String name) { mVaccineName = name; }

    public String getmVaccineName() { return mVaccineName; }

    public void setmVaccineImage(byte[] image) { mVaccineImage = image; }

    public byte[] getmVaccineImage() { return mVaccineImage; }

    /** Each vaccination hands its barcode first, so the photo held for the one before is dropped. */
    public void setmBarcodeData(String barcode) { mBarcodeData = barcode; mVaccineImage = null; }

    public String getmBarcodeData() { return mBarcodeData; }

    public void setmCommentBarcode(String comment) { mCommentBarcode = comment; }

    public String getmCommentBarcode() { return mCommentBarcode; }


    // ---------------------------------------------------------------------------------------
    // Server calls (fedController through RestAPIClient)
    // ---------------------------------------------------------------------------------------

    /** Sent as x-api-key with each fedController call; null sends none. */
    public static String AWS_GWY_KEY;

    private static final ObjectMapper SERVER_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * A client for the server ConfigVar names now. Built on the calling thread, as RestAPIClient
     * opens StrictMode only on the thread that constructs it.
     */
    private static RestAPIClient restClient() {
        RestAPIClient client = new RestAPIClient(ConfigVar.M_REMOTE_REST_SERVER, ConfigVar.M_REMOTE_REST_PORT);
        client.setSecureProtocol(ConfigVar.HTTPS_SERVER);
        return client;
    }

    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    /** The reply as a map; null when it is no JSON object. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> reply(StringBuffer json) {
        try {
            return SERVER_MAPPER.readValue(json.toString(), Map.class);
        } catch (java.io.IOException e) {
            Log.e("FedLibController", "Reply is no JSON: " + json, e);
            return null;
        }
    }

    /** GET; null when the server can't be reached or does not answer 200. */
    private static Map<String, Object> get(String path, String... keysAndValues) {
        StringBuffer json = new StringBuffer();
        if (!restClient().handleGetRequest(path, params(keysAndValues), json, ConfigVar.HTTPS_SERVER, AWS_GWY_KEY))
            return null;
        return reply(json);
    }

    /** POST as a form; the server's reply whatever its status (RestAPIClient's failure JSON when unreachable). */
    private static Map<String, Object> post(String path, String... keysAndValues) {
        StringBuffer json = new StringBuffer();
        restClient().handlePostRequest(path, ConfigVar.HTTPS_SERVER, params(keysAndValues), json, AWS_GWY_KEY);
        return reply(json);
    }

    /** The server's "state": "1" means yes / done. */
    private static boolean ok(Map<String, Object> reply) {
        return reply != null && "1".equals(String.valueOf(reply.get("state")));
    }

    private static String toJson(Object value) {
        try {
            return SERVER_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** 1 when the server accepts this version, 0 when it refuses it, -1 when it can't be reached. */
    public int isAppVersionValid(String appVersion) {
        Map<String, Object> reply = get(RestAPIClient.APP_VALID, "appVersion", appVersion);
        if (reply == null)
            return -1;
        return ok(reply) ? 1 : 0;
    }

    public boolean isEmailAndAuthPresent(String email) {
        return ok(get(RestAPIClient.EMAIL_AUTH_PRESENT, "email", email));
    }

    /** Fills countryCode and phone of the registered custodian. */
    public boolean isEmailPresent(String email, HashMap<String, String> userDataOut) {
        Map<String, Object> reply = get(RestAPIClient.IS_EMAIL_PRESENT, "email", email);
        if (!ok(reply))
            return false;
        for (String key : new String[]{"countryCode", "phone"})
            if (reply.get(key) != null)
                userDataOut.put(key, reply.get(key).toString());
        return true;
    }

    /** Whether the server holds a Drive refresh token for the email; fills "refreshToken". */
    public boolean isAuthCodeValid(String email, HashMap<String, String> tokensOut) {
        Map<String, Object> reply = get(RestAPIClient.IS_AUTH_VALID, "email", email);
        if (!ok(reply))
            return false;
        tokensOut.put("refreshToken", String.valueOf(reply.get("refreshToken")));
        return true;
    }

    public boolean isAuthCodeValid(String email, String serverAuthCode) {
        return ok(post(RestAPIClient.IS_SERVER_AUTH_CODE_VALID, "email", email, "serverAuthCode", serverAuthCode));
    }

    public boolean updateAuthCode(String email, String serverAuthCode) {
        return ok(post(RestAPIClient.UPDATE_AUTH, "email", email, "serverAuthCode", serverAuthCode));
    }

    public boolean isFaceRegistered(String email) {
        return ok(get(RestAPIClient.FACE_REGISTERED, "email", email));
    }

    /** The server sends an OTP to the phone. */
    public boolean generateOTPNew(String phone, String countryCode) {
        return ok(post(RestAPIClient.GEN_OTP_NEW, "phone", phone, "countryCode", countryCode));
    }

    public boolean verifyOTPCreatorGranter(String otp, String phone, String countryCode) {
        return ok(post(RestAPIClient.VERIFY_OTP_NEW, "otp", otp, "phone", phone, "countryCode", countryCode));
    }

    /** Sends the custodian data set with setCustodianData. */
    public void uploadCustodianData() {
        post(RestAPIClient.UPLOAD_CUSTODIAN_DATA, "data", toJson(mCustodianData.asMap()));
    }

    /** The custodian data stored for the email (CustodianData's keys), or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> downloadCustodianData(String email) {
        Map<String, Object> reply = get(RestAPIClient.DOWNLOAD_CUSTODIAN_DATA, "email", email);
        return ok(reply) ? (Map<String, Object>) reply.get("data") : null;
    }

    /** Puts the folder's permissions under "data", as a JSON array of CustodianPermissionAndExpiration. */
    public boolean getCustodianPermissionAndExpirationByShortId(String shortId, HashMap<String, Object> out) {
        Map<String, Object> reply = get(RestAPIClient.GET_CUSTODIAN_PERMISIIONS_AND_EXPIRATION, "shortId", shortId);
        if (!ok(reply))
            return false;
        out.put("data", reply.get("data"));
        return true;
    }

    /** operation "UPDATE" sets the permission of cpe's email, "DELETE" removes it. */
    public boolean updateCustodianPermissionAndExpirationByShortId(String shortId, CustodianPermissionAndExpiration cpe, String cpeJson, String operation) {
        return ok(post(RestAPIClient.UPDATE_CUSTODIAN_PERMISIIONS_AND_EXPIRATION,
                "shortId", shortId, "data", cpeJson, "operation", operation, "email", getEmail()));
    }

    /** The folder's owner ("mEmail") and its permissions by email ("mCustodianPermissionAndExpiration"). */
    public boolean verifyUserData(String shortId, HashMap<String, Object> out) {
        Map<String, Object> reply = get(RestAPIClient.VERIFY_USER_DATA, "shortId", shortId);
        if (!ok(reply))
            return false;
        out.putAll(reply);
        return true;
    }

    /** Puts the email of the folder's owner under "email". */
    public boolean requestEmailId(String shortId, HashMap<String, String> out) {
        Map<String, Object> reply = get(RestAPIClient.REQUEST_EMAIL_ID, "shortId", shortId);
        if (!ok(reply))
            return false;
        out.put("email", String.valueOf(reply.get("email")));
        return true;
    }

    /** The ids of the folder's uploaded files; empty when there are none. */
    @SuppressWarnings("unchecked")
    public ArrayList<String> getUploadedFilesInFolder(String shortId) {
        Map<String, Object> reply = get(RestAPIClient.GET_UPLOADED_FILES_IN_FOLDER, "shortId", shortId);
        return ok(reply) ? new ArrayList<>((List<String>) reply.get("files")) : new ArrayList<>();
    }

    /**
     * Sends Base64 documents (getDocumentsToUpload) of a folder owned by ownerEmail. Returns the
     * HTTP status (200 done, 401 no permission, whose text goes to failureOut), -1 when the server
     * can't be reached. On success the ids go to uploadedIdsOut, the proof (JWS) of the last document
     * to jwsOut, and the records, with their proofs, are pushed to CouchDB.
     */
    @SuppressWarnings("unchecked")
    public int uploadEncounterSystemA(List<String> documents, String ownerEmail, ArrayList<String> uploadedIdsOut,
                                      StringBuffer failureOut, StringBuffer jwsOut) {
        Map<String, Object> reply = post(RestAPIClient.UPLOAD_SYSA_DRIVE,
                "email", ownerEmail, "userEmail", getEmail(), "files", toJson(documents));
        if (reply == null || reply.get("statusCode") == null)
            return -1;
        if (!ok(reply)) {
            failureOut.append(reply.get("description"));
            return ((Number) reply.get("statusCode")).intValue();
        }
        HashSet<String> ids = new HashSet<>();
        // One proof-and-push at a time: pushes of this store share one checkpoint, so a proof
        // written while another push runs could be passed over.
        synchronized (mReplication) {
            for (Map<String, Object> file : (List<Map<String, Object>>) reply.get("files")) {
                addProofToRecord(file.get("id").toString(), file.get("jws").toString());
                ids.add(file.get("id").toString());
            }
            mReplication.pushReplicate(new ArrayList<>(Arrays.asList(DocModel.ENC_SYSTEMA,
                    DocModel.TEXTDATA_RECORD, DocModel.PHONEDATA_RECORD, DocModel.IMAGEDATA_RECORD, DocModel.FACEDATA_RECORD,
                    DocModel.RESULTDATA_RECORD, DocModel.DEMOGRAPHIC_RECORD, DocModel.ADVERSEREACTION_RECORD,
                    DocModel.BARCODEDATA_RECORD)), ids);
        }
        uploadedIdsOut.addAll(ids);
        jwsOut.append(reply.get("jws"));
        return ((Number) reply.get("statusCode")).intValue();
    }

    /** Stores one uploaded file of the folder in the phone's store; false if it could not (or is there already). */
    public boolean downloadFilesFolders(String shortId, String fileId) {
        Map<String, Object> reply = post(RestAPIClient.DOWNLOAD_SELECTED_ENCOUNTER_FROM_DRIVE,
                "shortId", shortId, "fileId", fileId, "email", getEmail());
        return ok(reply) && mDocModel.putDatatoDB(Base64.getMimeDecoder().decode(reply.get("data").toString()));
    }

    /** Once the server grants it, pulls the folder's record from CouchDB into the phone's store. */
    public boolean downloadFileByShortIdAndFileIdSystemA(String shortId, String fileId) {
        if (!ok(post(RestAPIClient.DOWNLOAD_FILE_BY_SHORTID_FILEID_FROM_DRIVE, "shortId", shortId, "fileId", fileId, "email", getEmail())))
            return false;
        mReplication.pullReplicate(Collections.singletonList(fileId));
        return mDocModel.getDocumentById(fileId) != null;
    }

    /** Asks the folder's owner for read access for durationSeconds; the reply's text and colour go to the out buffers. */
    public void requestAccessForEncounter(String myEmail, String shortId, long durationSeconds, StringBuffer msgOut, StringBuffer colorOut) {
        Map<String, Object> reply = post(RestAPIClient.REQUEST_ACCESS_FOR_ENCOUNTER,
                "email", myEmail, "shortId", shortId, "duration", Long.toString(durationSeconds));
        msgOut.append(reply == null ? "Unable to connect to server" : reply.get("description"));
        colorOut.append(reply != null && reply.get("color") != null ? reply.get("color") : "red");
    }

    /** Requests made to the email's folders. */
    public ArrayList<RequestAccessDTO> requestAccessAllEncounter(String email) {
        return requestList(RestAPIClient.REQUEST_ACCESS_LIST, email);
    }

    /** Requests the email made. */
    public ArrayList<RequestAccessDTO> sentAccessAllEncounter(String email) {
        return requestList(RestAPIClient.SENT_ACCESS_LIST, email);
    }

    private static ArrayList<RequestAccessDTO> requestList(String path, String email) {
        Map<String, Object> reply = get(path, "email", email);
        if (!ok(reply))
            return new ArrayList<>();
        return SERVER_MAPPER.convertValue(reply.get("data"), new TypeReference<ArrayList<RequestAccessDTO>>() {});
    }

    /** Grants requesterEmail the read access it asked for to these folders. */
    public boolean requestApproveEncounter(String myEmail, String requesterEmail, ArrayList<String> shortIds) {
        return ok(post(RestAPIClient.REQUEST_APPROVED, "email", myEmail, "requesterEmail", requesterEmail, "shortIds", toJson(shortIds)));
    }

    public boolean requestDeclineEncounter(String myEmail, String requesterEmail, ArrayList<String> shortIds) {
        return ok(post(RestAPIClient.REQUEST_DECLINED, "email", myEmail, "requesterEmail", requesterEmail, "shortIds", toJson(shortIds)));
    }

    /** The server mails these uploaded records to the email. */
    public boolean shareListofEncounter(String email, List<String> encounterIds) {
        return ok(post(RestAPIClient.SHARE_LIST_ENCOUNTER, "email", email, "userEmail", getEmail(), "encounterIds", toJson(encounterIds)));
    }

    /** Whether the two Base64 images show the same face; the server's score goes to scoreOut. */
    public boolean verifyFace(String currentFace, String storedFace, String template, StringBuffer scoreOut) {
        Map<String, Object> reply = post(RestAPIClient.VERIFY_FACE, "currentFace", currentFace, "storedFace", storedFace, "template", template);
        if (reply != null && reply.get("score") != null)
            scoreOut.append(reply.get("score"));
        return ok(reply);
    }

    /** The certificate JSON signed by the server (with its "proof"); "" when it was refused. */
    public String generateVaccineCertificate(String json) {
        Map<String, Object> reply = post(RestAPIClient.GENERATE_VACCINATION_CERTIFICATE, "data", json);
        return ok(reply) ? reply.get("data").toString() : "";
    }

    /** Whether the server's proof in a certificate or an uploaded record still holds. */
    public boolean verifyVaccinationCertificate(String json) {
        return ok(post(RestAPIClient.VERIFY_VACCINATION_CERTIFICATE, "data", json));
    }


}
