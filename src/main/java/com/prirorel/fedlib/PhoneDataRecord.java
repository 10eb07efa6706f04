/*
 * Maps a phone number record to and from a document-store revision, a JSON byte array and a plain
 * map. Through the DataItem interface, the phone number is the content and mCC is the subject.
 * asMap adds an md5 digest of the body. fromRevisionGetBytes removes that digest again to produce
 * the transferable JSON, which getPhoneDataRecordFromBytes parses back into a record.
 */
package com.prirorel.fedlib;

import android.util.Log;

import com.cloudant.sync.documentstore.DocumentRevision;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties (ignoreUnknown = true)
public class PhoneDataRecord extends SimpleDoc implements DataItem {

    String mEncounterID;
    DATA_TYPE mDataType = DATA_TYPE.PhoneDataRecord;
    // Both start as "", but fromMap assigns the map value directly, so a body missing these keys
    // leaves them null.
    String mCC="";
    String mPhone="" ;
    Proof proof;

    @Override
    public String getID() {
        return getmId();
    }

    @Override
    public long getTime() {
        return getmTimeEpocSec();
    }

    @Override
    public void setEncounterID(String encounterID) {
        mEncounterID = encounterID;
    }

    @Override
    public String getEncounterID() {
        return mEncounterID;
    }

    @Override
    public String getmContent() {
        return mPhone;
    }

    @Override
    public void setmContent(String s) {
        mPhone = s;
    }

    @Override
    public String getmSubject() {
        return mCC;
    }

    @Override
    public void setmSubject(String s) {
        mCC=s;
    }

    // An unsaved record with no revision is always editable; a saved one is editable only while
    // unlocked.
    @Override
    public boolean isEditable() {
        if (getDocumentRevision()==null)
            return true;
        return !getmLocked();
    }

    @Override
    public Boolean getUploaded() {return getmUploaded();}

    public PhoneDataRecord ()
    {
        super();
        // Prefixes the base constructor's id with "PR_"; fromRevision replaces it with the stored
        // document id.
        setmId("PR_"+ getmId());
    }

    @Override
    public void setmDataType(DATA_TYPE dataType) {
        mDataType=dataType;
    }

    @Override
    public DATA_TYPE getmDataType() {
        return mDataType;
    }

    // Phone records carry no image, so the image setter does nothing and getmImage returns null.
    @Override
    public void setImageDataRecord(byte[] imageDataRecord) {
    }

    @Override
    public byte[] getmImage() {
        return null;
    }

    public void setmTestName(String s)     {
    }

    public void setmTestResult(String s)
    {

    }

    public void setmVaccineName_barcode(String s)
    {

    }


    static public PhoneDataRecord fromRevision(DocumentRevision dr){
        Map<String, Object> dbMap = dr.getBody().asMap();
        PhoneDataRecord phoneDataRecord;
        // Returns null for a missing or different type, so callers can try each record class
        // against the same revision.
        if (dbMap.containsKey("type")&&dbMap.get("type").equals(DATA_TYPE.PhoneDataRecord.toString())) {
            phoneDataRecord= new PhoneDataRecord();
            phoneDataRecord.fromMap(dbMap);
            phoneDataRecord.setmId(dr.getId());
            phoneDataRecord.setDocumentRevision(dr);
        } else return null;
        return phoneDataRecord;
    }

    static public PhoneDataRecord getPhoneDataRecordFromBytes (byte[] dataRecordBytes)
    {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> dbMap = null;
        try {
            // Parse errors are printed and give null instead of an exception.
            dbMap = mapper.readValue(dataRecordBytes, new TypeReference<Map<String, Object>>() {});
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return getPhoneDataRecordFromMap(dbMap);

    }

    static public PhoneDataRecord getPhoneDataRecordFromMap(Map<String, Object> dbMap)
    {
        PhoneDataRecord phoneDataRecord = null;
        // Unlike fromRevision, this sets no revision, so a record built from bytes reports itself
        // as editable.
        if (dbMap.containsKey("type")&&dbMap.get("type").equals(DATA_TYPE.PhoneDataRecord.toString())) {
            phoneDataRecord = new PhoneDataRecord();
            phoneDataRecord.fromMap(dbMap);
        }
        return phoneDataRecord;
    }

    static public byte[] fromRevisionGetBytes(DocumentRevision dr){
        byte[] retBytes = null;
        Map<String, Object> dbMap = dr.getBody().asMap();
        if (dbMap.containsKey("type")&&dbMap.get("type").equals(DATA_TYPE.PhoneDataRecord.toString())) {
            String dbMd5sum=(String)dbMap.get("md5sum");
            // Removing the digest reproduces the body that asMap hashed, so the recomputed digest
            // can be compared with the stored one in the log.
            dbMap.remove("md5sum");
            try {
                ObjectMapper mapper = new ObjectMapper();

                // On a serialisation failure this stays null, which is also what a type mismatch
                // returns.
                retBytes= mapper.writeValueAsBytes(dbMap);
                String calculatedMd5=UtilsIPRD.md5Bytes(retBytes);

                Log.d("fromRevision", dbMap.get("type")+" "+dbMd5sum+" db -> gen "+calculatedMd5);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        return retBytes;
    }

    public void fromMap(Map<String, Object> dbMap) {
        mandatoryfromMap(dbMap);
        // Casts to String, so a non-text value under any of these keys throws ClassCastException.
        mCC= (String) dbMap.get("mCC");
        mPhone= (String) dbMap.get("mPhone");
        mEncounterID= (String) dbMap.get("mEncounterID");
        // Always assigned, even when the body has no "proof" key; whatever getProofFromMap returns
        // for a null input becomes the proof.
        proof=FedLibController.getInstance().getProofFromMap(dbMap.get("proof"));
    }

    public Boolean getLocked() {
        return getmLocked();
    }

    public Map<String, Object> asMap(){
        Map<String, Object> dbMap = mandatoryasMap(); // Get shared fields.
        dbMap.put("type", DATA_TYPE.PhoneDataRecord.toString());
        dbMap.put("mCC", mCC);
        dbMap.put("mPhone", mPhone);
        dbMap.put("mEncounterID", mEncounterID);
        try {
            if (proof!=null)
                dbMap.put("proof", proof.asMap());
            ObjectMapper mapper = new ObjectMapper();
            // The digest covers every key put so far and is added last, so "md5sum" never hashes
            // itself; a failure leaves the map without it.
            byte[] jsonBytes = mapper.writeValueAsBytes(dbMap);
            String md5=UtilsIPRD.md5Bytes(jsonBytes);
            dbMap.put("md5sum", md5);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return dbMap;
    }

    public Proof getProof() {
        return proof;
    }

    public void setProof(Proof proof) {
        this.proof = proof;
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

}
