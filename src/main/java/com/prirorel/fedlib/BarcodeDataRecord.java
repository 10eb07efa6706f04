/*
 * Stores one barcode record as a document-store revision, with text fields, an optional proof and
 * two image byte arrays: the scan image and a certificate QR. asMap flattens the record into a
 * map, puts the scan image inline and adds an md5sum taken over the JSON bytes of that map.
 * fromRevisionGetBytes rebuilds that JSON from a saved revision so the hash can be recomputed and
 * logged beside the stored one. fromRevision and getBarcodeDataRecordFromMap go the other way,
 * filling the record through fromMap. The images travel as attachments named ImageData.png and
 * QRData.png, built by createAttachments and read back by setFromAttachment.
 */
package com.prirorel.fedlib;

import android.util.Log;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.UnsavedStreamAttachment;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BarcodeDataRecord extends SimpleDoc implements DataItem {

    /**
     * Defaults to the BarcodeDataRecord type; setmDataType can change it, but asMap always writes
     * the BarcodeDataRecord type string.
     */
    DATA_TYPE mDataType=DATA_TYPE.BarcodeDataRecord;
    String mEncounterID;
    String mTestName="";
    String mSubject="";
    String mContent="";
    /**
     * Stays null until set; while null, createAttachments adds no ImageData.png and asMap puts no
     * mImageData key.
     */
    byte[] mImageData =null;
    Proof proof;
    String mVaccineName_barcode;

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

    /**
     * Ignores its argument; the scan image is set through setmImageData or loaded by
     * setFromAttachment.
     */
    @Override
    public void setImageDataRecord(byte[] mImageData) {
    }


    public byte[] getmImageData() {
        return mImageData;
    }
    public void setmImageData(byte[] mImageData) {
        // A null argument is ignored, so an image once set cannot be cleared through this setter.
        if(mImageData!=null) this.mImageData = mImageData;
    }

    @Override
    public String getmTestResult() {
        // Always null: this record keeps no test result, and setmTestResult below discards its
        // input.
        return null;
    }
    @Override
    public void setmTestResult(String mTestResult) {
    }

    @Override
    public String getmVaccineName_barcode() {
        return mVaccineName_barcode;
    }

    @Override
    public void setmVaccineName_barcode(String mVaccineName_barcode) {
        this.mVaccineName_barcode = mVaccineName_barcode;
    }

    @Override
    public byte[] getmImage() {
        // Returns the same array as getmImageData, not a copy.
        return mImageData;
    }

    public String getmVaccineCertificate() {
        return mVaccineCertificate;
    }

    public void setmVaccineCertificate(String mVaccineCertificate) {
        this.mVaccineCertificate = mVaccineCertificate;
    }

    String mVaccineCertificate="";

    private byte[] mCertificateQR=null;

    public byte[] getmCertificateQR() {
        return mCertificateQR;
    }

    public void setmCertificateQR(byte[] mCertificateQR) {
        // As in setmImageData, null is ignored, so the QR bytes are never cleared here.
        if(mCertificateQR!=null) this.mCertificateQR = mCertificateQR;
    }

    @Override
    public boolean isEditable() {
        // A record with no revision has never been saved and is always editable; a saved one is
        // editable only while its lock flag is off.
        if (getDocumentRevision()==null) return true;
        else
            return !getmLocked();
    }

    @Override
    public void setProof(Proof proofNew) {
        this.proof = proofNew;
    }

    @Override
    public Proof getProof() {
        return this.proof;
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
     * Records loaded through fromRevision lose this BR_ id, because the revision's id overwrites
     * it.
     */
    public BarcodeDataRecord () {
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
    public static BarcodeDataRecord fromRevision(DocumentRevision rev) {
        Map<String,Object> map = rev.getBody().asMap();

        // Only revisions whose type is the BarcodeDataRecord string are converted; any other body
        // yields null.
        if(map.containsKey("type") && map.get("type").equals(DATA_TYPE.BarcodeDataRecord.toString())) {
            BarcodeDataRecord record = new BarcodeDataRecord();

            record.fromMap(map);

            //parse set fields
            record.setmId( rev.getId());
            // The revision is kept so that isEditable treats the record as saved and the lock flag
            // applies.
            record.setDocumentRevision(rev);

            // The images come from the attachments here, replacing whatever fromMap set for
            // mCertificateQR.
            record.setFromAttachment(rev);
            return record;

        }
        else
            return null;

    }


    public static BarcodeDataRecord getBarcodeDataRecordFromMap(Map<String, Object> map){
        BarcodeDataRecord barcodeDataRecord = null;
        // Same type guard as fromRevision; a map of any other type returns null.
        if(map.containsKey("type") && map.get("type").equals(DATA_TYPE.BarcodeDataRecord.toString())){
            barcodeDataRecord = new BarcodeDataRecord();
            barcodeDataRecord.fromMap(map);
            ObjectMapper mapper =new ObjectMapper();
            // Unknown-property failure is switched off on this mapper; convertValue then turns the
            // stored values into byte arrays, decoding base64 text the way Jackson writes byte[]
            // values.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            barcodeDataRecord.mImageData = mapper.convertValue(map.get("mImageData"), byte[].class);
            // This overwrites the mCertificateQR that fromMap built from the bytes of the value's
            // text form.
            barcodeDataRecord.mCertificateQR = mapper.convertValue(map.get("mCertificateQR"), byte[].class);
        }
        return barcodeDataRecord;
    }

    /**
     * Rebuilds the JSON that the stored md5sum is meant to cover: the body map with the attachment
     * image put back under mImageData and md5sum removed, serialized by Jackson. Returns null for
     * another record type or when serialization fails.
     */
    public static byte [] fromRevisionGetBytes(DocumentRevision rev) {
        Map<String,Object> map = rev.getBody().asMap();

        //the md5sum is computed over the entire doc rev, including the attachment image
        byte[] image=fromAttachmentGetImage(rev);
        if(image!=null) {
            // The image is added before the type check, so the map gets it even when the method
            // then returns null.
            map.put("mImageData", image);
        }


        if(map.containsKey("type") && map.get("type").equals(DATA_TYPE.BarcodeDataRecord.toString())) {
            byte [] indata=null;
            //create hash
            String md5localGenHash = "";
            String md5 = (String) map.get("md5sum");
            // asMap computed md5sum before adding that key, so it must be removed here or the hash
            // would cover itself.
            map.remove("md5sum");
            //hmm md5sum differs if there is an image as inline or attachment!!
            try {
                ObjectMapper mapper = new ObjectMapper();
                indata=mapper.writeValueAsBytes(map);
                md5localGenHash = UtilsIPRD.md5Bytes(indata);
                // Only logs the stored hash beside the recomputed one; no comparison result is
                // returned, and the caller gets the bytes.
                Log.d("fromRevision",map.get("type")+" "+md5+" db -> gen "+md5localGenHash);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            // This is null if writeValueAsBytes threw, since indata is set only on success.
            return indata;
        }
        else
            return null;

    }



    @Override
    public void setFromAttachment(DocumentRevision rev) {
        // These names match the ones createAttachments uses, so a saved record reloads both
        // images; each field takes whatever the lookup returns, even when that attachment is
        // missing.
        mImageData =fromAttachmentGetImage(rev, "ImageData.png");
        mCertificateQR =fromAttachmentGetImage(rev, "QRData.png");
    }



    @Override
    public void fromMap(Map<String, Object> map) {
        // The superclass reads the shared fields first; the casts below throw ClassCastException
        // if a stored value is not a String.
        mandatoryfromMap(map);

        mTestName = (String) map.get("mTestName");
        mSubject = (String) map.get("mSubject");
        mContent = (String) map.get("mContent");
        mEncounterID = (String) map.get("mEncounterID");
        // A missing vaccine field becomes an empty string, while a missing mTestName, mSubject,
        // mContent or mEncounterID stays null.
        mVaccineName_barcode = (String) (map.get("mVaccineName_barcode")==null?"":map.get("mVaccineName_barcode"));
        mVaccineCertificate = (String) (map.get("mVaccineCertificate")==null?"":map.get("mVaccineCertificate"));
        if(map.get("mCertificateQR")!=null){
            // Takes the bytes of the value's text form; fromRevision and
            // getBarcodeDataRecordFromMap both replace this afterwards.
            mCertificateQR =  map.get("mCertificateQR").toString().getBytes();
        }
        // Proof parsing is handed to the FedLibController singleton, passing whatever the map
        // holds under proof, which may be null.
        proof = FedLibController.getInstance().getProofFromMap((map.get("proof")));
    }

    @Override
    public Boolean getLocked() {
        return getmLocked();
    }


    @Override
    public Map<String, Attachment> createAttachment(){
        Map<String, Attachment> attachments = null;
        // Returns null, not an empty map, when there is no scan image; the QR image is not
        // included here, but createAttachments adds it.
        if(mImageData != null)
        {
            //exception could be thrown
            attachments = new HashMap<String, Attachment>();
            attachments.put("ImageData.png",new UnsavedStreamAttachment(new ByteArrayInputStream(mImageData), "image/jpeg"));
        }

        return attachments;
    }

    @Override
    public Map<String, Attachment> createAttachment(byte [] imageData, String name){
        //exception could be thrown
        Map<String, Attachment> attachments = new HashMap<String, Attachment>();
        // Always returns a map, which is empty when imageData is null.
        if(imageData != null) attachments.put(name,new UnsavedStreamAttachment(new ByteArrayInputStream(imageData), "image/jpeg"));
        return attachments;
    }

    private HashMap<String, Attachment> addToAttachmentMap(HashMap<String, Attachment> attachments, byte[] imageData, String attachmentName) {
        if (imageData != null) attachments.put(attachmentName, new UnsavedStreamAttachment(new ByteArrayInputStream(imageData), "image/jpeg"));
        return attachments;
    }

    @Override
    public HashMap<String, Attachment> createAttachments() {
        // Both images go in under fixed names; the map is empty when neither is set.
        HashMap<String, Attachment> allAttchments = new HashMap<String, Attachment>();
        allAttchments = addToAttachmentMap(allAttchments,mImageData,"ImageData.png");
        allAttchments = addToAttachmentMap(allAttchments, mCertificateQR, "QRData.png");
        return allAttchments;
    }

    @Override
    public Map<String, Object> asMap() {
        HashMap<String, Object> map = mandatoryasMap();

        // This type string is what fromRevision and getBarcodeDataRecordFromMap check on load.
        map.put("type", DATA_TYPE.BarcodeDataRecord.toString());//add "type"
        map.put("mTestName", mTestName);
        map.put("mSubject", mSubject);
        map.put("mContent", mContent);
        map.put("mEncounterID", mEncounterID);
        map.put("mVaccineName_barcode", mVaccineName_barcode);
        map.put("mVaccineCertificate", mVaccineCertificate);
        // The QR bytes stay inline in the map and are also written out as an attachment.
        map.put("mCertificateQR", mCertificateQR);

        // The proof key is left out entirely when proof is null.
        if(proof != null) map.put("proof",proof.asMap());

        //now adding md5sum to doc
        try {
            ObjectMapper mapper = new ObjectMapper();
            String md5localGenHash = "";
            // The scan image is added just before hashing so the hash covers it;
            // fromRevisionGetBytes puts it back from the attachment for the same reason.
            if(mImageData!=null) map.put("mImageData", mImageData);
            md5localGenHash = UtilsIPRD.md5Bytes(mapper.writeValueAsBytes(map));
            // md5sum is added last so it is not part of the hashed bytes; on a serialization error
            // the map is returned without it.
            map.put("md5sum", md5localGenHash);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return map;
    }
}
