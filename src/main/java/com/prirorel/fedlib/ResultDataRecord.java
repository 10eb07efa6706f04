/*
 * Stores a record with a test name, result text, encounter ID and optional proof on top of the
 * shared SimpleDoc metadata, and converts it to and from a map, JSON bytes and a Cloudant
 * DocumentRevision. Each loader checks the body's "type" against DATA_TYPE.ResultDataRecord and
 * returns null on a mismatch. asMap starts from mandatoryasMap, adds its own keys and appends an
 * md5sum of the rest, and fromMap reads the same keys back. Accessors meant for other record kinds
 * return null or ignore their input.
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

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultDataRecord extends SimpleDoc implements DataItem {

    /**
     * The SimpleDoc constructor has already assigned a fresh GUID; prefixing it with "RR_" through
     * setmId also recomputes mShortId from the prefixed value.
     */
    public ResultDataRecord()
    {
        this.setmId("RR_" + this.getmId());
    }

    /**
     * asMap and the type checks use the DATA_TYPE constant directly, so changing this field
     * affects neither the stored "type" nor what the loaders accept.
     */
    DATA_TYPE mDataType = DATA_TYPE.ResultDataRecord;

    public void setmDataType(DATA_TYPE dataType)
    {
        mDataType = dataType;
    }

    public DATA_TYPE getmDataType()
    {
        return mDataType;
    }

    String mEncounterID;
    @Override
    public long getTime() {return getmTimeEpocSec();}
    @Override
    public String getID() {return getmId(); }
    @Override
    public String getEncounterID() {return mEncounterID;}
    @Override
    public void setEncounterID(String id) {mEncounterID = id;}


    String mTestName = "";

    public String getmTestName() {
        return mTestName;
    }

    public void setmTestName(String mTestName) {
        this.mTestName = mTestName;
    }

    String mTestResult = "";

    public String getmTestResult() {
        return mTestResult;
    }

    public void setmTestResult(String mTestResult) {
        this.mTestResult = mTestResult;
    }


    /**
     * fromMap runs first and the id is then taken from revision.getId(), so it overrides any mId
     * in the body. Keeping the revision makes isEditable depend on the lock flag.
     */
    static public ResultDataRecord fromRevision(DocumentRevision revision)
    {
        Map<String, Object> map = revision.getBody().asMap();
        if (!map.containsKey("type") || !map.get("type").equals(DATA_TYPE.ResultDataRecord.toString())) {
            return null;
        }
        ResultDataRecord resultDataRecord = new ResultDataRecord();
        resultDataRecord.fromMap(map);
        resultDataRecord.setmId(revision.getId());
        resultDataRecord.setDocumentRevision(revision);
        resultDataRecord.setFromAttachment(revision);
        return resultDataRecord;
    }

    /**
     * A parse failure prints the trace and returns null, as does a wrong type. The result has no
     * revision, so isEditable reports true for it.
     */
    static public ResultDataRecord getResultDataRecordFromBytes(byte[] bytes)
    {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> map = null;
        try {
            map = objectMapper.readValue(bytes, new TypeReference<Map<String, Object>>(){});
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return getResultDataRecordFromMap(map);
    }

    static public ResultDataRecord getResultDataRecordFromMap(Map<String, Object> map)
    {
        ResultDataRecord resultDataRecord = null;
        if (!map.containsKey("type") || !map.get("type").equals(DATA_TYPE.ResultDataRecord.toString())) {
            resultDataRecord = null;
        }
        else {
            resultDataRecord = new ResultDataRecord();
            resultDataRecord.fromMap(map);
        }
        return resultDataRecord;
    }

    /**
     * Removing md5sum leaves the key set that asMap hashed, and the stored hash is logged next to
     * one recomputed from these bytes. Returns null on a type mismatch or a serialization failure.
     */
    static public byte[] fromRevisionGetBytes(DocumentRevision revision)
    {
        byte[] bytes = null;
        Map<String, Object> map = revision.getBody().asMap();
        if (!map.containsKey("type") || !map.get("type").equals(DATA_TYPE.ResultDataRecord.toString())) {
            return bytes;
        }
        String md5_in = (String) map.get("md5sum");
        map.remove("md5sum");
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            bytes = objectMapper.writeValueAsBytes(map);
            String gen_md5 = UtilsIPRD.md5Bytes(bytes);
            Log.d("fromRevision", map.get("type") + " " + md5_in + " db -> gen " + gen_md5);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return bytes;
    }


    public Boolean getUploaded() {
        return getmUploaded();
    }


    /**
     * Missing keys become null rather than the "" defaults, and a non-string value throws
     * ClassCastException.
     */
    public void fromMap(Map<String, Object> map) {
        mandatoryfromMap(map);
        mTestName = (String) map.get("mTestName");
        mTestResult = (String) map.get("mTestResult");
        mEncounterID = (String) map.get("mEncounterID");
        proof = FedLibController.getInstance().getProofFromMap(map.get("proof"));
    }

    public Boolean getLocked() {
        return getmLocked();
    }

    /**
     * A record not tied to a revision is always editable; a stored one is editable only while
     * unlocked.
     */
    @Override
    public boolean isEditable() {
        DocumentRevision revision = getDocumentRevision();
        if (revision == null) {
            return true;
        } else {
            return !getmLocked();
        }
    }

    public Map<String, Object> asMap() {
        HashMap<String, Object> data = mandatoryasMap();
        data.put("type", DATA_TYPE.ResultDataRecord.toString());
        data.put("mTestName", mTestName);
        data.put("mTestResult", mTestResult);
        data.put("mEncounterID", mEncounterID);

        if (this.proof != null)
        data.put("proof", proof.asMap());
        // md5sum is computed last, over every other key including type and proof; if serialization
        // fails the map is returned without it.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            data.put("md5sum", UtilsIPRD.md5Bytes(objectMapper.writeValueAsBytes(data)));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return data;
    }
    Proof proof;
    public void setProof(Proof maProof)
    {
        proof = maProof;
    }
    public Proof getProof() {return proof;}




    //not applicable
    public String getmSubject() {
        // These stubs return null or drop their argument for a result record.
        return null;
    }
    public void setmSubject(String subject) {}
    public String getmVaccineName_barcode() {
        return null;
    }
    public void setmVaccineName_barcode(String vaccineName_barcode) {}
    public String getmContent() {
        return null;
    }
    public void setmContent(String content) {}
    public byte[] getmImage() {
        return null;
    }
    public void setImageDataRecord(byte[] image) {}

}
