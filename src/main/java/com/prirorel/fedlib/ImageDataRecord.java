/*
 * Maps an image record to and from a document-store revision, a JSON byte array and a plain map.
 * The image bytes travel outside the document body: asMap digests the body with the image
 * included, then drops it, and createAttachment(s) supply the bytes as the "ImageData.png"
 * attachment. fromRevision rebuilds the fields with fromMap and reloads the image from that same
 * attachment. fromRevisionGetBytes puts the attachment back into the body to produce transferable
 * JSON. getImageDataRecordFromBytes and getImageDataRecordFromMap turn such JSON back into a
 * record, decoding the embedded image.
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
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Text-style getters and setters that do not apply to an image (content, test name, test result,
 * vaccine barcode) return null or do nothing, so callers of DataItem must expect null from them.
 */
public class ImageDataRecord extends SimpleDoc implements DataItem {

    /**
     * Starts as ImageDataRecord, but setmDataType can change it; asMap still writes the fixed
     * "ImageDataRecord" type, so the stored type ignores this field.
     */
    DATA_TYPE mDataType = DATA_TYPE.ImageDataRecord;
    byte [] mImageData = null;
    String mSubject="";
    String mEncounterID;

    public byte[] getmImageData() {
        return mImageData;
    }

    public void setmImageData(byte[] mImageData) {
        this.mImageData = mImageData;
    }

    /**
     * Defaults to an empty Proof, so getProof returns non-null unless setProof(null) is called or
     * fromMap reads a "proof" value that yields null.
     */
    Proof proof =  new Proof();


    public ImageDataRecord()
    {
        super();
        // Prefixes whatever id the base constructor set with "IR_"; fromRevision later replaces it
        // with the stored document id.
        setmId("IR_"+getmId());
    }

    @Override
    public Boolean getUploaded() {return getmUploaded();}

    @Override
    public boolean isEditable() {
        // A record with no revision has not been saved yet, so it is always editable; a saved one
        // is editable only while unlocked.
        if (getDocumentRevision()==null)
            return true;
        return !getmLocked();
    }

    @Override
    public void setImageDataRecord(byte[] imageDataRecord) {
        mImageData = imageDataRecord;
    }

    public void setProof(Proof proof) {
        this.proof = proof;
    }

    @Override
    public Proof getProof() {
        return proof;
    }

    @Override
    public void setmContent(String s) {
    }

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
        return null;
    }

    @Override
    public byte[] getmImage() {
        return mImageData;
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
    public String getmSubject() {
        return mSubject;
    }

    @Override
    public void setmSubject(String subject) {
        mSubject = subject;
    }

    @Override
    public void setmDataType(DATA_TYPE dataType) {
        mDataType = dataType;
    }

    @Override
    public DATA_TYPE getmDataType() {
        return mDataType;
    }

    public void setmTestName(String s)
    {

    }

    public void setmTestResult(String s)
    {

    }

    public void setmVaccineName_barcode(String s)
    {

    }

    /**
     * Returns null when the body has no "type" or a different type, so callers can try each record
     * class in turn on the same revision.
     */
    static public ImageDataRecord fromRevision(DocumentRevision dr){
        Map<String, Object> dbMap = dr.getBody().asMap();
        ImageDataRecord imageDataRecord=null;
        if (dbMap.containsKey("type")&&dbMap.get("type").equals(DATA_TYPE.ImageDataRecord.toString())) {
            imageDataRecord= new ImageDataRecord();
            imageDataRecord.fromMap(dbMap);
            // The id comes from the revision rather than the body, which overrides the "IR_" id
            // made by the constructor.
            imageDataRecord.setmId(dr.getId());
            imageDataRecord.setDocumentRevision(dr);
            imageDataRecord.setFromAttachment(dr);
        }
        return imageDataRecord;
    }

    static public ImageDataRecord getImageDataRecordFromBytes (byte[] dataRecordBytes)
    {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> dbMap = null;
        try {
            // Any parse failure, such as malformed JSON, is printed and returns null rather than
            // propagating.
            dbMap = mapper.readValue(dataRecordBytes, new TypeReference<Map<String, Object>>() {});
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return getImageDataRecordFromMap(dbMap);

    }

    static public ImageDataRecord getImageDataRecordFromMap(Map<String, Object> dbMap)
    {
        ImageDataRecord imageDataRecord = null;
        // Compares with the literal "ImageDataRecord", which matches the type string that asMap
        // writes.
        if (dbMap.containsKey("type")&&dbMap.get("type").equals("ImageDataRecord")) {
            imageDataRecord = new ImageDataRecord();
            imageDataRecord.fromMap(dbMap);
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // After a JSON parse the image arrives as Base64 text; convertValue decodes it back
            // into bytes, and a missing key leaves the image null.
            imageDataRecord.mImageData = mapper.convertValue( dbMap.get("mImageData"), byte[].class);
        }

         return imageDataRecord;
    }

    /**
     * Rebuilds the full JSON that asMap digested: the attachment bytes go back under "mImageData"
     * and "md5sum" is removed before serialising. The result is null when the type does not match
     * or serialisation fails.
     */
    static public byte[] fromRevisionGetBytes(DocumentRevision dr){
        byte[] retBytes = null;
        Map<String, Object> dbMap = dr.getBody().asMap();
        byte[] imageBytes=fromAttachmentGetImage(dr);
        // Without an attachment the body is serialised with no image key.
        if (imageBytes!= null) // Value of byte array will be placed by jackson.
            dbMap.put("mImageData", imageBytes);
        if (dbMap.containsKey("type")&&dbMap.get("type").equals("ImageDataRecord")) {
            String dbMd5sum=(String)dbMap.get("md5sum");
            dbMap.remove("md5sum");
            try {
                ObjectMapper mapper = new ObjectMapper();
                retBytes= mapper.writeValueAsBytes(dbMap);
                String calculatedMd5=UtilsIPRD.md5Bytes(retBytes);

                // The stored and recomputed digests are only logged for comparison; a mismatch
                // does not change the returned bytes.
                Log.d("fromRevision", dbMd5sum+" db -> gen "+calculatedMd5);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        return retBytes;
    }


    public void setFromAttachment(DocumentRevision dr)
    {
        // Loads the image from the "ImageData.png" attachment.
        mImageData = fromAttachmentGetImage(dr, "ImageData.png");
    }

    /**
     * Shared fields are read first by the base class; mSubject and proof are only overwritten when
     * their keys exist, so the defaults "" and an empty Proof survive otherwise.
     */
    public void fromMap(Map<String, Object> dbMap)
    {
        mandatoryfromMap(dbMap);
        mEncounterID= (String) dbMap.get("mEncounterID");
        if(dbMap.containsKey("mSubject"))
            mSubject= dbMap.get("mSubject").toString();
        if(dbMap.containsKey("proof"))
            proof= FedLibController.getInstance().getProofFromMap(dbMap.get("proof"));
    }

    public Boolean getLocked() {
        return getmLocked();
    }

    /**
     * Returns null when there is no image, unlike createAttachments, which returns an empty map in
     * that case.
     */
    public Map<String, Attachment> createAttachment()
    {
        Attachment attachment = null;
        HashMap<String, Attachment> stringAttachmentHashMap = null;
        if( mImageData != null)
        {
            stringAttachmentHashMap = new HashMap<String,Attachment>();
            InputStream ips = new ByteArrayInputStream(mImageData);
            attachment = new UnsavedStreamAttachment(ips, "image/jpeg");
            stringAttachmentHashMap.put("ImageData.png",attachment);
        }
        return stringAttachmentHashMap;
    }

    /**
     * Mutates and returns the map it is given; null data leaves the map unchanged.
     */
    private HashMap<String, Attachment> addToAttachmentMap(HashMap<String, Attachment> stringAttachmentHashMap,
                                                           byte [] AttachmentData, String attachmentName)
    {
        Attachment attachment = null;
        InputStream ips = null;

        if( AttachmentData != null)
        {
            ips = new ByteArrayInputStream(AttachmentData);
            attachment = new UnsavedStreamAttachment(ips, "image/jpeg");
            stringAttachmentHashMap.put(attachmentName,attachment);

        }
        return stringAttachmentHashMap;

    }

    public HashMap<String, Attachment> createAttachments()
    {
        HashMap<String, Attachment> stringAttachmentHashMap = new HashMap<String,Attachment>();

        stringAttachmentHashMap= addToAttachmentMap(stringAttachmentHashMap, mImageData, "ImageData.png");

        return stringAttachmentHashMap;
    }

    public void printAllFields() {
        Log.d("Check img fields", this.mEncounterID);
        Log.d("Check img fields", getID());
    }

    /**
     * The digest is taken over the body with the image embedded, then the image is removed so it
     * is stored only as an attachment. If serialisation fails, the map is returned without
     * "md5sum" and may still hold the image bytes.
     */
    public Map<String, Object> asMap(){
        Map<String, Object> dbMap = mandatoryasMap(); // Get shared fields.
        dbMap.put("type", DATA_TYPE.ImageDataRecord.toString());
        dbMap.put("mEncounterID", mEncounterID);
        dbMap.put("mSubject", mSubject);
        try {
            if (proof!=null)
                dbMap.put("proof", proof.asMap());
            if (mImageData!=null)
                dbMap.put("mImageData", mImageData);
            ObjectMapper mapper = new ObjectMapper();
            byte[] jsonBytes = mapper.writeValueAsBytes(dbMap);
            String md5=UtilsIPRD.md5Bytes(jsonBytes);
            dbMap.put("md5sum", md5);
            dbMap.remove("mImageData");
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return dbMap;
    }
}
