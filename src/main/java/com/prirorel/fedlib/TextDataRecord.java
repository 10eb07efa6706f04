/*
 * Stores a record with a subject, content, reading type, encounter ID and optional proof on top of
 * the shared SimpleDoc metadata, and converts it to and from a map, JSON bytes and a Cloudant
 * DocumentRevision. Each loader checks the body's "type" against DATA_TYPE.TextDataRecord and
 * returns null on a mismatch. asMap starts from mandatoryasMap, adds its own keys and appends an
 * md5sum of the rest, and fromMap reads them back. Accessors meant for other record kinds return
 * null or ignore their input.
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
public class TextDataRecord extends SimpleDoc implements DataItem {

    /**
     * The stored "type" and the loaders' checks use the DATA_TYPE constant, not this field.
     */
    DATA_TYPE mDataType = DATA_TYPE.TextDataRecord;

    public void setmDataType(DATA_TYPE dataType) {
        mDataType = dataType;
    }

    public DATA_TYPE getmDataType() {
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

    /**
     * Defaults to NONE; asMap stores it by name, and fromMap requires the key to be present.
     */
    private ReadingType mReadingType = ReadingType.NONE;


    public ReadingType getmReadingType() {
        return mReadingType;
    }

    public void setmReadingType(ReadingType mReadingType) {
        this.mReadingType = mReadingType;
    }


    String mSubject = "";
    public String getmSubject() {
        return mSubject;
    }

    public void setmSubject(String mData) {
        this.mSubject = mData;
    }

    String mContent = "";
    public String getmContent() {
        return mContent;
    }

    public void setmContent(String mData) {
        this.mContent = mData;
    }

    Proof proof;
    public void setProof(Proof maProof)
    {
        proof = maProof;
    }
    public Proof getProof() {return proof;}

    /**
     * The SimpleDoc constructor has already assigned a GUID; the "TR_" prefix is applied through
     * setmId, so mShortId is recomputed from the prefixed id.
     */
    public TextDataRecord() {
        this.setmId("TR_" + this.getmId());
    }

    /**
     * fromMap runs first and the id is then taken from revision.getId(), overriding any mId in the
     * body; the kept revision makes isEditable follow the lock flag.
     */
    static public TextDataRecord fromRevision(DocumentRevision revision) {
        Map<String, Object> map = revision.getBody().asMap();
        if (!map.containsKey("type") || !map.get("type").equals(DATA_TYPE.TextDataRecord.toString())) {
            return null;
        }
        TextDataRecord textDataRecord = new TextDataRecord();
        textDataRecord.fromMap(map);
        textDataRecord.setmId(revision.getId());
        textDataRecord.setDocumentRevision(revision);
        textDataRecord.setFromAttachment(revision);
        return textDataRecord;
    }

    /**
     * A parse failure prints the trace and returns null, as does a wrong type; the result has no
     * revision, so it counts as editable.
     */
    static public TextDataRecord getTextDataRecordFromBytes(byte[] bytes) {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> map = null;
        try {
            map = objectMapper.readValue(bytes, new TypeReference<Map<String, Object>>() {
            });
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return getTextDataRecordFromMap(map);
    }

    static public TextDataRecord getTextDataRecordFromMap(Map<String, Object> map) {
        TextDataRecord textDataRecord = null;
        if (!map.containsKey("type") || !map.get("type").equals(DATA_TYPE.TextDataRecord.toString())) {
            textDataRecord = null;
        } else {
            textDataRecord = new TextDataRecord();
            textDataRecord.fromMap(map);
        }
        return textDataRecord;
    }

    /**
     * Removing md5sum leaves the key set asMap hashed, and the stored hash is logged beside one
     * recomputed from these bytes. Returns null on a type mismatch or a serialization failure.
     */
    static public byte[] fromRevisionGetBytes(DocumentRevision revision) {
        byte[] bytes = null;
        Map<String, Object> map = revision.getBody().asMap();
        if (!map.containsKey("type") || !map.get("type").equals(DATA_TYPE.TextDataRecord.toString())) {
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
     * Missing string keys become null rather than "". mReadingType must hold a ReadingType name: a
     * missing key throws NullPointerException and an unknown name throws IllegalArgumentException,
     * while "NONE" restores ReadingType.NONE.
     */
    public void fromMap(Map<String, Object> map) {
        mandatoryfromMap(map);
        mSubject = (String) map.get("mSubject");
        mContent = (String) map.get("mContent");
        mEncounterID = (String) map.get("mEncounterID");
        mReadingType = ReadingType.valueOf(map.get("mReadingType").toString());
        proof = FedLibController.getInstance().getProofFromMap(map.get("proof"));
    }

    public Boolean getLocked() {
        return getmLocked();
    }

    /**
     * A record without a revision is always editable; a stored one is editable only while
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
        data.put("type", DATA_TYPE.TextDataRecord.toString());
        data.put("mSubject", mSubject);
        data.put("mContent", mContent);
        data.put("mEncounterID", mEncounterID);
        // Stored by name so that ReadingType.valueOf in fromMap can restore it.
        data.put("mReadingType", mReadingType.name());

        if (this.proof != null)
            data.put("proof", proof.asMap());
        // md5sum is computed last, over every other key including type and proof; on a
        // serialization failure it is left out.
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            data.put("md5sum", UtilsIPRD.md5Bytes(objectMapper.writeValueAsBytes(data)));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return data;
    }

    //not applicable
    public byte[] getmImage() {
        // These stubs return null or drop their argument, so a text record keeps no image, test or
        // barcode data.
        return null;
    }
    public void setImageDataRecord(byte[] image) {}

    public String getmTestName() {return null;}
    public void setmTestName(String testName) {}

    public String getmTestResult() {return null;}
    public void setmTestResult(String result) {}
    public String getmVaccineName_barcode() {
        return null;
    }
    public void setmVaccineName_barcode(String vaccineName_barcode) {}
}
