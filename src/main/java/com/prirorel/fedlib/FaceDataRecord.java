/*
 * Holds one face image as a data item tied to an encounter through mEncounterID, along with a
 * subject and a Proof. asMap builds the body with an md5sum that covers the image bytes, but the
 * image itself leaves the map and is stored as the ImageData.png attachment made by
 * createAttachment or createAttachments. fromRevision rebuilds a record from the body and reads
 * that attachment back. fromRevisionGetBytes instead puts the image into the JSON as mImageData,
 * so getFaceDataRecordFromBytes can rebuild the whole record from one payload. The content, test
 * and vaccine accessors of DataItem hold nothing here.
 */
package com.prirorel.fedlib;

import android.util.Log;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.UnsavedStreamAttachment;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FaceDataRecord extends SimpleDoc implements  DataItem {
    String mEncounterID;
    /**
     * Defaults to FaceDataRecord and is not written by asMap, which always writes that fixed type
     * name.
     */
    DATA_TYPE mDataType=DATA_TYPE.FaceDataRecord;
    byte[] mImageData=null;
    String mSubject = "";
    Proof proof;

    public byte[] getmImageData() {

        return mImageData;
    }

    public void setmImageData(byte[] mImageData) {
        this.mImageData = mImageData;
    }

    // call this to create from scratch
    public FaceDataRecord() {
        super();
        // Prefixes the base id with FR_, e.g. abc becomes FR_abc; fromRevision later replaces it
        // with the stored id.
        setmId("FR_" + getmId());
        proof = new Proof();
    }




    @Override
    public Boolean getUploaded() {
        return getmUploaded();
    }

    /**
     * A record not yet saved, with no revision, can always be edited; after saving, only while it
     * is not locked.
     */
    @Override
    public boolean isEditable() {
        DocumentRevision rev=getDocumentRevision();
        if(rev==null)
        {
            return true;
        }
        else {
            return !getmLocked();
        }
    }



    @Override
    public String getmSubject() {
        return mSubject;
    }

    @Override
    public void setmSubject(String mSubject) {
        this.mSubject = mSubject;
    }

    /**
     * Same effect as setmImageData.
     */
    @Override
    public void setImageDataRecord(byte[] b) {
        mImageData=b;

    }

    @Override
    public void setProof(Proof p) {
        proof=p;
    }

    @Override
    public Proof getProof() {
        return proof;
    }


    @Override
    public String getID() {
        return getmId();
    }

    @Override
    public long getTime() {
        return  getmTimeEpocSec();

    }

    @Override
    public void setEncounterID(String id) {
        mEncounterID=id;

    }

    @Override
    public String getEncounterID() {
        return mEncounterID;
    }

    @Override
    public byte[] getmImage() {

        return mImageData;
    }

    /**
     * Content is not kept for face records: the setter drops the value and the getter returns
     * null.
     */
    @Override
    public void setmContent(String val) {

    }

    @Override
    public String getmContent() {
        return null;
    }

    @Override
    public void setmDataType(DATA_TYPE mDataType) {
        this.mDataType = mDataType;
    }

    @Override
    public DATA_TYPE getmDataType() {
        return mDataType;
    }

    /**
     * Returns null unless the body's type matches the FaceDataRecord type name; image bytes come
     * from the ImageData.png attachment after fromMap.
     */
    public static FaceDataRecord fromRevision(DocumentRevision rev) {
        Map<String, Object> rawMap = rev.getBody().asMap();
        if (rawMap.containsKey("type") && rawMap.get("type").equals(DATA_TYPE.FaceDataRecord.toString())) {
            FaceDataRecord doc = new FaceDataRecord();
            doc.fromMap(rawMap);
            doc.setmId(rev.getId());
            doc.setDocumentRevision(rev);
            doc.setFromAttachment(rev);
            return doc;
        } else {
            return null;
        }
    }


    /**
     * Malformed JSON is logged and gives null.
     */
    public static FaceDataRecord getFaceDataRecordFromBytes(byte[] data )
    {
        Map<String, Object> rawMap =null;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            rawMap =objectMapper.readValue(data, new TypeReference<Map<String, Object>>() {});
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return getFaceDataRecordFromMap(rawMap);
    }
    /**
     * The image is taken from the mImageData entry that fromRevisionGetBytes inlines; without it
     * the image is null.
     */
    public static FaceDataRecord getFaceDataRecordFromMap( Map<String, Object> rawMap  ) {

        FaceDataRecord doc=null;
        if (rawMap.containsKey("type") && rawMap.get("type").equals("FaceDataRecord")) {

           doc= new FaceDataRecord();
            doc.fromMap(rawMap);
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            doc.mImageData =objectMapper.convertValue(rawMap.get("mImageData"), byte[].class);
        }

        return doc;
    }

    /**
     * Puts the attachment image into the map as mImageData and drops md5sum; gives null for
     * another type or when serialization fails.
     */
    public static byte[] fromRevisionGetBytes(DocumentRevision rev) {
        Map<String, Object> rawMap = rev.getBody().asMap();

        byte[] image = fromAttachmentGetImage(rev);
        if (image != null) {
            rawMap.put("mImageData", image);
        }


        if (rawMap.containsKey("type") && rawMap.get("type").equals("FaceDataRecord")) {
            String  checkMD5 = (String) rawMap.get("md5sum") ;
            rawMap.remove("md5sum");
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                byte [] bytes= objectMapper.writeValueAsBytes(rawMap);
                Log.d("fromRevision" , checkMD5+ " db -> gen " +UtilsIPRD.md5Bytes(bytes));
                return bytes;
            } catch ( JsonProcessingException e) {

                e.printStackTrace();

            }

        }
        return null;
    }


    @Override
    public void setFromAttachment(DocumentRevision rev) {
        this.mImageData = fromAttachmentGetImage(rev,"ImageData.png");

    }

    /**
     * mSubject and proof keep their defaults when their entries are missing; proof maps are turned
     * into objects by the controller.
     */
    @Override
    public void fromMap(Map<String, Object> rawMap) {
        mandatoryfromMap(rawMap);

        mEncounterID = (String) rawMap.get("mEncounterID");
        if (rawMap.containsKey("mSubject"))
            mSubject = rawMap.get("mSubject").toString();

        if (rawMap.containsKey("proof")) {
            proof = FedLibController.getInstance().getProofFromMap(rawMap.get("proof"));

        }

    }

    @Override
    public Boolean getLocked() {

        return getmLocked();
    }


    /**
     * Gives null, not an empty map, when there is no image; createAttachments gives an empty map
     * in that case.
     */
    @Override
    public Map<String, Attachment> createAttachment() {
        HashMap<String, Attachment> attachments= null;
        if (mImageData != null) {
            attachments = new HashMap<>();
            UnsavedStreamAttachment us = new UnsavedStreamAttachment(new ByteArrayInputStream(mImageData), "image/jpeg");
            attachments.put("ImageData.png", us);
        }
        return attachments;
    }

    private HashMap<String, Attachment> addToAttachmentMap(HashMap<String, Attachment> attachments, byte[] data, String name) {

        if (data != null) {

            UnsavedStreamAttachment us = new UnsavedStreamAttachment(new ByteArrayInputStream(data), "image/jpeg");
            attachments.put(name, us);

        }
        return attachments;
    }

    /**
     *
     * @return Map of attachments
     */

    @Override
    public HashMap<String, Attachment> createAttachments() {

        HashMap<String, Attachment> attachments= new HashMap<>();
        attachments =addToAttachmentMap(attachments,mImageData,"ImageData.png");
        return attachments;
    }


    /**
     * The image is put in only so the md5sum covers it, then removed because it is saved as an
     * attachment; if serialization throws, that removal is skipped and the map keeps the image.
     */
    @Override
    public Map<String, Object> asMap() {
        Map<String, Object> rawMap = mandatoryasMap();

        rawMap.put("type", DATA_TYPE.FaceDataRecord.toString());
        rawMap.put("mEncounterID", mEncounterID);
        rawMap.put("mSubject", mSubject);
        try {
            if (proof != null)
                rawMap.put("proof", proof.asMap());

            if(mImageData!=null)
                rawMap.put("mImageData",mImageData);

            ObjectMapper objectMapper = new ObjectMapper();
            byte[] bytes = objectMapper.writeValueAsBytes(rawMap);
            rawMap.put("md5sum", UtilsIPRD.md5Bytes(bytes));
            rawMap.remove("mImageData");
        } catch ( JsonProcessingException e) {

            e.printStackTrace();
        }
        return rawMap;
    }
    /**
     * This record type carries no test result, vaccine name or test name, so these getters return
     * null and the setters do nothing.
     */
    @Override
    public String getmTestResult() {
        return null;
    }

    @Override
    public void setmTestResult(String val) {
    }


    @Override
    public String getmVaccineName_barcode() {
        return null;
    }

    @Override
    public void setmVaccineName_barcode(String val) {
    }

    @Override
    public String getmTestName() {
        return null;
    }

    @Override
    public void setmTestName(String val) {
    }


}
