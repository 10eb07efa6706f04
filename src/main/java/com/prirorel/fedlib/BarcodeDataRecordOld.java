/*
 * Keeps the earlier form of the barcode record: plain text fields only, with image, proof, test
 * result and vaccine name fixed to empty or null values. It writes and reads the same
 * BarcodeDataRecord type string as the newer record, so fromRevision accepts the same documents,
 * but asMap adds no md5sum. fromRevisionGetBytes rebuilds a revision body as JSON, with its
 * ImageData.png attachment put back inline and md5sum stripped, and logs the stored hash beside a
 * freshly computed one.
 */
package com.prirorel.fedlib;

import android.util.Log;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BarcodeDataRecordOld extends SimpleDoc implements DataItem {

    DATA_TYPE mDataType=DATA_TYPE.BarcodeDataRecord;
    String mEncounterID;
    String mTestName="";
    String mSubject="";
    String mContent="";

    @Override
    public String getID() {
        return getmId();
    }

    @Override
    public long getTime() {
        return getmTimeEpocSec();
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
    public String getmContent() {
        return mContent;
    }

    @Override
    public void setmContent(String mContent) {
        this.mContent = mContent;
    }

    @Override
    public String getmSubject() {
        return mSubject;
    }

    @Override
    public void setmSubject(String mSubject) {
        this.mSubject = mSubject;
    }

    @Override
    public void setImageDataRecord(byte[] mImageData) {
    }

    /**
     * Returns a new empty array rather than null; this form holds no image.
     */
    @Override
    public byte[] getmImage() {
        return new byte[0];
    }

    @Override
    public String getmTestResult() {
        return null;
    }
    @Override
    public void setmTestResult(String mTestResult) {
    }

    /**
     * Returns null, since the vaccine name is not kept; the setter below discards its input.
     */
    @Override
    public String getmVaccineName_barcode() {
        return null;
    }

    @Override
    public void setmVaccineName_barcode(String mVaccineName_barcode) {
    }

    @Override
    public boolean isEditable() {
        // An unsaved record, one with no revision, is always editable; a saved one is editable
        // only while unlocked.
        if (getDocumentRevision()==null) return true;
        else
            return !getmLocked();
    }

    /**
     * The proof is discarded, and getProof always returns null.
     */
    @Override
    public void setProof(Proof proofNew) {
    }

    @Override
    public Proof getProof() {
        return null;
    }


    @Override
    public String getmTestName() {
        return mTestName;
    }

    @Override
    public void setmTestName(String mTestName) {
        this.mTestName = mTestName;
    }

    @Override
    public Boolean getUploaded() {
        return getmUploaded();
    }

    /**
     * fromRevision replaces the BR_ id set in this constructor with the revision id.
     */
    public BarcodeDataRecordOld() {
        this.setmId("BR_"+this.getmId());// prefix the generated id with the record type
    }

    @Override
    public void setmDataType(DATA_TYPE mDataType) {
        this.mDataType = mDataType;
    }

    @Override
    public DATA_TYPE getmDataType() {
        return mDataType;
    }


    /*
    Above are all the elements that are specific to this object. The skeleton is all part of the superclass
     */

    /* Conversion from a document revision to this object
     */
    public static BarcodeDataRecordOld fromRevision(DocumentRevision rev) {
        Map<String,Object> map = rev.getBody().asMap();

        // Checks for the BarcodeDataRecord type, the same string asMap writes, so records saved by
        // either barcode class load here.
        if(map.containsKey("type") && map.get("type").equals(DATA_TYPE.BarcodeDataRecord.toString())) {
            BarcodeDataRecordOld record = new BarcodeDataRecordOld();

            record.fromMap(map);

            //parse set fields
            record.setmId( rev.getId());
            record.setDocumentRevision(rev);

            // setFromAttachment is not overridden in this class, which keeps no image field to
            // fill.
            record.setFromAttachment(rev);
            return record;

        }
        else
            return null;

    }


    public static BarcodeDataRecordOld getBarcodeDataRecordFromMap(Map<String, Object> map){
        BarcodeDataRecordOld barcodeDataRecord = null;
        // Accepts only maps typed BarcodeDataRecordOld, not the BarcodeDataRecord type that asMap
        // writes; any other map returns null.
        if(map.containsKey("type") && map.get("type").equals(DATA_TYPE.BarcodeDataRecordOld.toString())){
            barcodeDataRecord = new BarcodeDataRecordOld();
            barcodeDataRecord.fromMap(map);
            ObjectMapper mapper =new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return barcodeDataRecord;
    }

    /**
     * Returns null for other record types or when Jackson fails to serialize the map.
     */
    public static byte [] fromRevisionGetBytes(DocumentRevision rev) {
        Map<String,Object> map = rev.getBody().asMap();

        //the md5sum is computed over the entire doc rev, including the attachment image
        byte[] image=fromAttachmentGetImage(rev);
        if(image!=null) {
            map.put("mImageData", image);
        }


        if(map.containsKey("type") && map.get("type").equals(DATA_TYPE.BarcodeDataRecord.toString())) {
            byte [] indata=null;
            //create hash
            String md5localGenHash = "";
            String md5 = (String) map.get("md5sum");
            // Removing md5sum lets the recomputed hash be compared with the stored one in the log.
            map.remove("md5sum");
            //hmm md5sum differs if there is an image as inline or attachment!!
            try {
                ObjectMapper mapper = new ObjectMapper();
                indata=mapper.writeValueAsBytes(map);
                md5localGenHash = UtilsIPRD.md5Bytes(indata);
                Log.d("fromRevision",map.get("type")+" "+md5+" db -> gen "+md5localGenHash);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            return indata;
        }
        else
            return null;

    }

    /**
     * Reads the ImageData.png attachment into an array sized from its recorded length, and returns
     * null when there is no such attachment. A length beyond int range wraps on the cast. If
     * reading fails after the array is allocated, for example when the stream is shorter and
     * readFully throws EOFException, the error is printed and the possibly partly filled array is
     * returned.
     */
    public static byte[] fromAttachmentGetImage(DocumentRevision rev) {
        Attachment attachment=rev.getAttachments().get("ImageData.png");
        byte[] image=null;
        if (attachment!=null) {
            try  {
                InputStream iss=attachment.getInputStream();
                image = new byte[(int) attachment.length];
                new java.io.DataInputStream(iss).readFully(image);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image;

    }



    @Override
    public void fromMap(Map<String, Object> map) {
        // Reads the shared fields and four strings; a missing key gives null, and a non-String
        // value throws ClassCastException.
        mandatoryfromMap(map);

        mTestName = (String) map.get("mTestName");
        mSubject = (String) map.get("mSubject");
        mContent = (String) map.get("mContent");
        mEncounterID = (String) map.get("mEncounterID");
    }

    @Override
    public Boolean getLocked() {
        return getmLocked();
    }

    @Override
    public Map<String, Object> asMap() {
        HashMap<String, Object> map = mandatoryasMap();

        // No md5sum or images are added, so for records saved this way the hash logged by
        // fromRevisionGetBytes has no stored value to match.
        map.put("type", DATA_TYPE.BarcodeDataRecord.toString());//add "type"
        map.put("mTestName", mTestName);
        map.put("mSubject", mSubject);
        map.put("mContent", mContent);
        map.put("mEncounterID", mEncounterID);

        return map;
    }
}
