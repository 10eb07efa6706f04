/*
 * Represents an adverse reaction report as a document-store record and converts it to and from
 * maps. asMap lays its fields over the base map from mandatoryasMap, nests the proof, and appends
 * an MD5 of the Jackson-serialized content. fromMap and the static factories reverse this,
 * accepting only bodies whose type field names this record. fromRevisionGetBytes reserializes a
 * stored body without its md5sum so the stored and recomputed sums can be compared in the log.
 */
package com.prirorel.fedlib;

import android.util.Log;

import com.cloudant.sync.documentstore.DocumentRevision;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class AdverseReactionRecord extends SimpleDoc implements DataItem {
    DATA_TYPE mDataType = DATA_TYPE.AdverseReactionRecord;
    String mEncounterID;
    String mSubject;
    Proof proof;

    private String mMedicalTests = "";  // Short description of relevant medical conditions and test
    private String mEventDetails = "";  // Detail event information
    private RecoveryData mRecoveryState = RecoveryData.NONE;
    private AdverseEventResult mResult = null;  // One or more outcomes of the patient

    /**
     * The superclass constructor runs first, so the ARR_ prefix goes in front of whatever id it
     * produced.
     */
    public AdverseReactionRecord() {
        super();
        this.setmId("ARR_" + this.getmId());
    }

    public String getmEventDetails() {
        return mEventDetails;
    }

    public void setmEventDetails(String mEventDetails) {
        this.mEventDetails = mEventDetails;
    }

    public String getmMedicalTests() {
        return mMedicalTests;
    }

    public void setmMedicalTests(String mMedicalTests) {
        this.mMedicalTests = mMedicalTests;
    }

    public RecoveryData getmRecoveryState() {
        return mRecoveryState;
    }

    public void setmRecoveryState(RecoveryData mRecoveryState) {
        this.mRecoveryState = mRecoveryState;
    }

    public AdverseEventResult getmResult() {
        return mResult;
    }

    public void setmResult(AdverseEventResult mResult) {
        this.mResult = mResult;
    }

    @Override
    public void setmDataType(DATA_TYPE type) {
        // asMap always writes the fixed AdverseReactionRecord type name, whatever this field is
        // set to.
        mDataType = type;
        return;
    }

    /**
     * Converts the record to a map for document store insertion, with an md5sum of its content.
     */
    @Override
    public Map<String, Object> asMap() {
        HashMap<String, Object> map = this.mandatoryasMap();
        map.put("type", DATA_TYPE.AdverseReactionRecord.toString());
        map.put("mEncounterID", mEncounterID);
        map.put("mSubject", mSubject);
        map.put("mEventDetails", mEventDetails);
        map.put("mMedicalTests", mMedicalTests);
        map.put("mRecoveryState", mRecoveryState);
        map.put("mResult", mResult);
        // The proof is stored as its own nested map and left out entirely when null, so readers
        // must handle an absent key.
        if (proof != null) map.put("proof", proof.asMap());
        // The hash covers every entry put so far but not md5sum itself, which is added afterwards;
        // if serialization fails, the map is returned without md5sum.
        try {
            byte [] data = new ObjectMapper().writeValueAsBytes(map);
            String md5Sum = UtilsIPRD.md5Bytes(data);
            map.put("md5sum", md5Sum);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return map;
    }

    @Override
    public DATA_TYPE getmDataType() {
        return mDataType;
    }

    public static AdverseReactionRecord getAdverseReactionRecordFromMap(Map<String, Object> data) {
        AdverseReactionRecord record = null;

        // Returns null instead of throwing when the type is missing or different; a null map
        // throws NullPointerException.
        if (data.containsKey("type") && data.get("type").equals("AdverseReactionRecord")) {
            record = new AdverseReactionRecord();
            record.fromMap(data);
        }
        return record;
    }

    public static AdverseReactionRecord fromRevision(DocumentRevision revision) {
        Map<String, Object> data = revision.getBody().asMap();
        AdverseReactionRecord record = null;

        if (data.containsKey("type") && data.get("type").equals(DATA_TYPE.AdverseReactionRecord.toString())) {
            record = new AdverseReactionRecord();
            record.fromMap(data);
            // These run after fromMap, so the revision's own id overrides any id read from the
            // body, and the record keeps the revision before setFromAttachment reads from it.
            record.setmId(revision.getId());
            record.setDocumentRevision(revision);
            record.setFromAttachment(revision);
        }
        return record;
    }

    public static byte[] fromRevisionGetBytes(DocumentRevision revision) {
        Map<String, Object> data = revision.getBody().asMap();
        byte [] bytes = null;

        if (data.containsKey("type") && data.get("type").equals(DATA_TYPE.AdverseReactionRecord.toString())) {
            String origMd5Sum = (String)data.get("md5sum");
            // md5sum is removed before reserializing because asMap computed the stored sum over a
            // map that did not yet contain it; the result is only logged, and the bytes are
            // returned whether or not the sums agree.
            data.remove("md5sum");
            String md5Sum = "";
            try {
                bytes = new ObjectMapper().writeValueAsBytes(data);
                md5Sum = UtilsIPRD.md5Bytes(bytes);
                Log.d("fromRevision","" + data.get("type")+" "+origMd5Sum+" db -> gen "+md5Sum);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        // Null when the type does not match or serialization fails.
        return bytes;
    }

    @Override
    public void fromMap(Map<String, Object> data) {
        this.mandatoryfromMap(data);
        mEncounterID = (String) data.get("mEncounterID");
        // These three entries must be present, since calling toString on a missing one throws
        // NullPointerException; mEncounterID, by contrast, may be absent and becomes null.
        mEventDetails =  data.get("mEventDetails").toString();
        mMedicalTests =  data.get("mMedicalTests").toString();
        // Going through toString accepts either the enum itself or its name as a string, as found
        // after a JSON round trip.
        mRecoveryState = getRecoveryStateFromStr(data.get("mRecoveryState").toString());
        mResult = AdverseEventResult.getAdverseResultFromMap((Map)data.get("mResult"));
        this.setProof(FedLibController.getInstance().getProofFromMap(data.get("proof")));
        return;
    }

    /**
     * Any text other than the exact names RECOVERED or NOT_RECOVERED, for example "recovered",
     * maps to NONE rather than failing.
     */
    private RecoveryData getRecoveryStateFromStr(String stateStr) {
        RecoveryData recoveryData = RecoveryData.NONE;
        switch (stateStr)
        {
            case "RECOVERED":
                recoveryData = RecoveryData.RECOVERED;
                break;

            case "NOT_RECOVERED":
                recoveryData = RecoveryData.NOT_RECOVERED;
                break;
        }
        return recoveryData;
    }

    public Boolean getLocked() {
        return getmLocked();
    }

    public Boolean getUploaded() {
        return getmUploaded();
    }

    public String getmSubject() {
        return mSubject;
    }

    public void setmSubject(String mSubject) {
        this.mSubject = mSubject;
    }

    @Override
    public void setEncounterID(String mEncounterID) {
        this.mEncounterID = mEncounterID;
    }

    @Override
    public String getEncounterID() {
        return mEncounterID;
    }

    @Override
    public String getID() {
        return getmId();
    }

    @Override
    public long getTime() {
        return getmTimeEpocSec();
    }

    public void setProof(Proof p) { proof = p; return;}
    public Proof getProof() { return proof; }

    /**
     * The DataItem members below that do not apply to this record return null, an empty array or
     * false, and their setters ignore the value.
     */
    @Override
    public String getmContent() {
        return null;
    }

    @Override
    public byte[] getmImage() {
        return new byte[0];
    }

    @Override
    public String getmTestName() {
        return null;
    }

    @Override
    public String getmTestResult() {
        return null;
    }

    @Override
    public String getmVaccineName_barcode() {
        return null;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void setmContent(String content) {

    }

    @Override
    public void setImageDataRecord(byte[] image) {

    }

    @Override
    public void setmTestName(String testName) {

    }

    @Override
    public void setmTestResult(String result) {

    }

    @Override
    public void setmVaccineName_barcode(String vaccineName_barcode) {

    }
}
