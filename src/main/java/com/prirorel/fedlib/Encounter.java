/*
 * Encounter is a person record kept as a document-store revision: contact and identity strings, a
 * date of birth, linked data-item GUIDs, biometric images and a QR image. asMap flattens the
 * fields into a map tagged type "Encounter" and adds an md5sum of that map, while fromMap,
 * fromRevision and getEncounterFromMap rebuild an instance and return null for any other type tag.
 * Biometric images do not go through the map; createAttachment turns them into JPEG attachments
 * and setFromAttachment reads them back from a revision. The two generateQR methods serialize
 * short contact keys as JSON, render them into a bitmap and encode it as PNG.
 */
package com.prirorel.fedlib;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;

import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.UnsavedStreamAttachment;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Jackson leaves out null and empty values, such as empty strings, lists and arrays, when it
 * serializes this object directly.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)

public class Encounter extends SimpleDoc {
    /**
     * Holds the PNG bytes set by generateQR(Bitmap, Bitmap, Typeface), or the bytes restored from
     * a stored map.
     */
    @JsonProperty("mQR")
    public byte[] mQR;
    @JsonProperty("mEName")
    private String mEName = "";
    @JsonProperty("mDob")
    private Dob mDob = new Dob();
    @JsonProperty("mSex")
    private String mSex = "";
    @JsonProperty("mBarCode")
    private String mBarCode = "";
    @JsonProperty("mPin")
    private String mPin = "";



    @JsonProperty("mLName")
    private String mLName = "";


    @JsonProperty("mFName")
    private String mFName = "";

    public byte[] getmQR() {
        return mQR;
    }

    public void setmQR(byte[] mQR) {
        this.mQR = mQR;
    }

    public String getmPin() {
        return mPin;
    }

    public void setmPin(String mPin) {
        this.mPin = mPin;
    }

    @JsonProperty("mEyes")
    private BiometricData mEyes;
    @JsonProperty("mFace")
    private BiometricData mFace;
    @JsonProperty("mFingers")
    private BiometricData mFingers;

    @JsonProperty("mPersonalID")
    private String mPersonalID = "";

    /**
     * asMap and fromMap do not carry this list; only the GUIDs in mDataItemGUID pass through them.
     */
    private ArrayList<DataItem>mDataItemArrayList = new ArrayList<>();

    public String getmBarCode() {
        return mBarCode;
    }

    public void setmBarCode(String mBarCode) {
        this.mBarCode = mBarCode;
    }

    public String getmEName() {
        return mEName;
    }

    public void setmEName(String mEName) {
        this.mEName = mEName;
    }

    /**
     * Identifiers of linked data items; asMap writes them and fromMap restores them.
     */
    @JsonProperty("mDataItemGUID")
    private ArrayList<String > mDataItemGUID= new ArrayList<String >();

    public ArrayList<String> getmDataItemGUID() {
        return mDataItemGUID;
    }

    public void setmDataItemGUID(ArrayList<String> mDataItemGUID) {
        this.mDataItemGUID = mDataItemGUID;
    }

    public ArrayList<DataItem> getmDataItemArrayList() {
        return mDataItemArrayList;
    }

    public void setmDataItemArrayList(ArrayList<DataItem> mDataItemArrayList) {
        this.mDataItemArrayList = mDataItemArrayList;
    }

    /**
     * Prefixes "E_" to the id that SimpleDoc has already assigned, so an id "abc" becomes "E_abc";
     * fromRevision later replaces it with the revision's id.
     */
    public Encounter() {
        this.setmId("E_"+this.getmId());

    }

    public Dob getmDob() {
        return mDob;
    }

    public void setmDob(Dob mDob) {
        this.mDob = mDob;
    }

    public boolean match(Encounter person) {
        boolean bMatch = false;
        if ((person.getmEmail() != null) && (getmEmail() != null)) {
            if (person.getmEmail().length() > 0)
                bMatch |= getmEmail().equalsIgnoreCase(person.getmEmail());
        }
        return bMatch;
    }

    public void createSubject() {
    }

    /**
     * Creates mFace on first use and appends rather than replaces, so two calls leave two items
     * and getFaceFromImage still returns the first; call clearFaceImage first to replace the
     * image.
     */
    public void setFaceFromImage(byte[] imageData) {
       if (mFace == null)
           mFace = new BiometricData();
       BiometricDataItem item = new BiometricDataItem();
       item.mBiometricType = BIOMETRIC_TYPE.FACE;
       item.mImageData = imageData;
       mFace.mBiometricData.add(item);
    }
    public void clearFaceImage() {
        if (mFace != null)
            mFace.mBiometricData.clear();
    }

    /**
     * Returns the image bytes of the first face item, or null when there is no face data or the
     * list is empty.
     */
    public byte[] getFaceFromImage() {
        if (mFace == null)
            return null;
        if (mFace.mBiometricData == null)
            return null;
        if (mFace.mBiometricData.size() > 0)
            return mFace.mBiometricData.elementAt(0).mImageData;
        return null;
    }

    /**
     * Creates mEyes on first use and appends one IRIS-typed item on each call.
     */
    public void setEyeFromImage(byte[] imageData, EYE_INDEX index) {
        if (mEyes == null)
            mEyes = new BiometricData();
        BiometricDataItem item = new BiometricDataItem();
        item.mBiometricType = BIOMETRIC_TYPE.IRIS;
        item.mImageData = imageData;
        mEyes.mBiometricData.add(item);
    }
    public void setFingerFromImage(byte[] imageData, FINGER_INDEX index) {
    }

    public String getmFName() {
        return mFName;
    }

    public String getmLName() {
        return mLName;
    }
    /**
     * Joins first and last name with a single space only when the first name is non-empty: "Ann"
     * and "Lee" give "Ann Lee", "" and "Lee" give "Lee", and two nulls give "".
     */
    public String getmName() {
        String aName = mFName != null?mFName:"";
        if (aName.length() > 0)
            aName += " ";
        aName += mLName != null?mLName:"";
        return aName;
    }


    public void setmFName(String mFName) {
        this.mFName = mFName;
    }

    public void setmLName(String mLName) {
        this.mLName = mLName;
    }

    public BiometricData getmFace() {
        return mFace;
    }

    public void setmFace(BiometricData mFace) {
        this.mFace = mFace;
    }


    public BiometricData getmEyes() {
        return mEyes;
    }

    public void setmEyes(BiometricData mEyes) {
        this.mEyes = mEyes;
    }



    public BiometricData getmFingers() {
        return mFingers;
    }

    public void setmFingers(BiometricData mFingers) {
        this.mFingers = mFingers;
    }

    public String getmPersonalID() {
        return mPersonalID;
    }

    public void setmPersonalID(String mPersonalID) {
        this.mPersonalID = mPersonalID;
    }

    /**
     * Returns null unless the body's type is "Encounter". setmId runs after fromMap, so any id
     * read from the map is replaced by the revision's id. The revision is then kept and the
     * attachments are read back.
     */
    public static Encounter fromRevision(DocumentRevision revision) {
        Map<String, Object> map = revision.getBody().asMap();
        if(map.containsKey("type") && map.get("type").equals("Encounter")){
            Encounter encounter = new Encounter();
            encounter.fromMap(map);
            encounter.setmId(revision.getId());
            encounter.setDocumentRevision(revision);
            encounter.setFromAttachment(revision);
            return encounter;
        }
        return null;
    }


    /**
     * Parses the JSON bytes into a map. On a parse failure it prints the stack trace and returns
     * null; otherwise the type check in getEncounterFromMap decides.
     */
    public static Encounter getEncounterFromBytes(byte[] buff) {

        Map<String, Object> map = new HashMap<String, Object>();
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            map = objectMapper.readValue(buff, new TypeReference<Map<String, Object>>(){});
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
return getEncounterFromMap(map);

    }
    /**
     * Builds from the map alone, with no revision, so attachment images are not restored. mQR is
     * converted again after fromMap with unknown properties ignored.
     */
    public static Encounter getEncounterFromMap(Map<String, Object> map)
    {


        if(map.containsKey("type") && map.get("type").equals("Encounter")){
            Encounter encounter = new Encounter();
            encounter.fromMap(map);
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            encounter.mQR = objectMapper.convertValue(map.get("mQR"), byte[].class);
            return encounter;
        }
        return null;

    }

    /**
     * Removes md5sum, re-serializes the rest of the body and logs the stored sum beside the new
     * one for comparison; a mismatch is only logged and the bytes are still returned. The result
     * is null for a non-Encounter type or a serialization failure.
     */
    public static byte[] fromRevisionGetBytes(DocumentRevision revision)
    {


        Map<String, Object> map = revision.getBody().asMap();
        byte[] barr = null;

        if(map.containsKey("type") && map.get("type").equals("Encounter")){

                    String storedSum = (String) map.get("md5sum");
                    map.remove("md5sum");
                    ObjectMapper mapper = new ObjectMapper();
                    try {
                        barr=mapper.writeValueAsBytes(map);
                        String generatedSum = UtilsIPRD.md5Bytes(barr);
                        Log.d("fromRevision", "" + storedSum + " db -> gen " + generatedSum);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
        }
        return barr;
    }





    /**
     * One attachment per biometric item, grouped by prefix: "P" for face, "E" for eyes, "F" for
     * fingers.
     */
    @Override
    public Map<String, com.cloudant.sync.documentstore.Attachment> createAttachment(){
        HashMap<String, com.cloudant.sync.documentstore.Attachment> attachments = new HashMap<>();
        updateAttachments(attachments, mFace, "P");
        updateAttachments(attachments, mEyes, "E");
        updateAttachments(attachments, mFingers, "F");
        return attachments;
    }

    /**
     * Skips a null group or an empty list. The key is code + "_" + type + "0", so two items of the
     * same type in one group share a key and the later one replaces the earlier. Each item needs
     * non-null image data, because ByteArrayInputStream throws on a null array.
     */
    private void updateAttachments(HashMap<String, com.cloudant.sync.documentstore.Attachment> attachments, BiometricData biometricData, String biometricAttachmentCode) {
        if (biometricData != null) {
            if (biometricData.mBiometricData != null) {
                if (biometricData.mBiometricData.size() > 0) {
                    for(BiometricDataItem dataItem: biometricData.mBiometricData) {
                        InputStream fis = new ByteArrayInputStream(dataItem.mImageData);
                        UnsavedStreamAttachment usa = new UnsavedStreamAttachment( fis, "image/jpeg");
                        attachments.put(biometricAttachmentCode+"_"+dataItem.mBiometricType+"0", usa);
                    }
                }
            }
        }

    }

    /**
     * Selects attachments whose key starts with the group code and reads each one fully into an
     * array sized by its stated length. An IOException is printed and only that attachment is
     * skipped.
     */
    private void populateAttachments(Map<String, com.cloudant.sync.documentstore.Attachment> attachments, BiometricData biometricData, String biometricAttachmentCode) {
        for (Map.Entry<String, Attachment> entry : attachments.entrySet() ) {

            if (entry.getKey().startsWith(biometricAttachmentCode)){
                try {
                    InputStream ios = entry.getValue().getInputStream();
                    byte[] barr = new byte[(int) entry.getValue().length];
                    new java.io.DataInputStream(ios).readFully(barr);
                    // only face attachments are restored
                    if (biometricAttachmentCode.startsWith("P")) {
                       setFaceFromImage(barr);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Faces are appended through setFaceFromImage, so calling this on an instance that already has
     * face data adds duplicates; fromRevision calls it on a fresh instance. The "E" and "F" passes
     * read their attachments without storing them.
     */
    @Override
    public void setFromAttachment(DocumentRevision revision) {
        Map <String,com.cloudant.sync.documentstore.Attachment> attachments = revision.getAttachments();
        populateAttachments(attachments, mFace, "P");
        populateAttachments(attachments, mEyes, "E");
        populateAttachments(attachments, mFingers, "F");
    }

    @Override
    public String toString() {
        return "person";
    }

    /**
     * Each string field is taken straight from the map, so a missing key sets it to null in place
     * of its "" default, and a value that is not a String throws ClassCastException. mQR is
     * overwritten only when present; an absent mDob converts to null.
     */
    public void fromMap(Map<String, Object> map) {



        // Unknown properties are ignored so that extra keys in the stored mDob or list values do
        // not fail conversion.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      mandatoryfromMap(map);
        mPin = (String) map.get("mPin");
        mEName = (String) map.get("mEName");
        mFName = (String) map.get("mFName");
        mLName = (String) map.get("mLName");
        mBarCode=(String)map.get("mBarCode");
        mPersonalID=(String)map.get("mPersonalID");

        mSex = (String) map.get("mSex");
        if (map.get("mQR") != null)
        mQR=objectMapper.convertValue(map.get("mQR"), byte[].class);

        mDob=objectMapper.convertValue(map.get("mDob"), Dob.class);

        TypeReference<ArrayList<String >>typeRef= new TypeReference<ArrayList<String >>(){};


        Log.d("Encounter", this.getmId()+" "+this.getmShortId());
        // If the GUID list cannot be converted, the error is printed and the previous list is
        // kept.
        if (map.containsKey("mDataItemGUID")) {

            try {
                mDataItemGUID = objectMapper.convertValue(map.get("mDataItemGUID"), typeRef);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Biometric images and mDataItemArrayList are not part of this map; the images travel as
     * attachments.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = mandatoryasMap();

        map.put("type", "Encounter");
        map.put("mPin", mPin);
        map.put("mEName",mEName);
        map.put("mFName", mFName);
        map.put("mLName", mLName);
        map.put("mPersonalID",this.getmPersonalID());
        map.put("mSex", mSex);
        map.put("mDob", mDob);
        map.put("mBarCode",this.getmBarCode());
        map.put("mDataItemGUID", mDataItemGUID);
        map.put("mQR", mQR);
        ObjectMapper mapper = new ObjectMapper();

        try {
            // The checksum covers every entry except md5sum itself, because it is computed before
            // that key is added. fromRevisionGetBytes removes the key again before re-hashing. If
            // serialization fails, the map is returned without md5sum.
            byte[] barr=mapper.writeValueAsBytes(map);
            map.put("md5sum",UtilsIPRD.md5Bytes(barr));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }



        return map;
    }

    /**
     * Payload keys: C country code, P phone, E email, S short id. The receipt also shows a date,
     * the short id and mEName. The PNG is stored in mQR and returned.
     */
    public byte[] generateQR(Bitmap logo, Bitmap personImage, Typeface bigFont) {
        byte[] barr=null;
        Map<String, Object> map = new HashMap<String, Object>();
        ObjectMapper objectMapper = new ObjectMapper();

        map.put("C", getmCountryCode());
        map.put("P", getmPhone());
        map.put("E", getmEmail());
        map.put("S", getmShortId());

        String qrsrc= "";
        try {
            // If serialization fails, qrsrc stays "" and the receipt is drawn from an empty
            // payload.
            qrsrc = objectMapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }


        Date dd = new Date(getmTimeEpocSec());
        // The date is formatted as day, abbreviated month and four-digit year, then upper-cased.
        String date = new SimpleDateFormat("dd MMM yyyy").format(dd).toUpperCase();
        Bitmap receipt = QRCode.generateTestReceipt(qrsrc, logo, personImage,date, getmShortId(),bigFont,mEName);


        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // PNG is lossless, so the quality value of 100 has no effect on the output.
        receipt.compress(Bitmap.CompressFormat.PNG, 100, baos);

        barr = baos.toByteArray();
        Log.d("Qr Length ", this.getmId()+" "+barr.length);

        this.mQR=barr;

        return barr;
    }

    /**
     * A plain QR bitmap whose payload adds B for the barcode and G for the full id. The bytes are
     * returned but not stored in mQR.
     */
    byte[] generateQR() {
        byte[] barr=null;
        Map<String, Object> map = new HashMap<String, Object>();
        ObjectMapper objectMapper = new ObjectMapper();

        map.put("C", getmCountryCode());
        map.put("P", getmPhone());
        map.put("E", getmEmail());
        map.put("B", mBarCode);
        map.put("S", getmShortId());
        map.put("G", this.getmId());

        String qrsrc= "";
        try {
            qrsrc = objectMapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
      Bitmap  qrBitmap =QRGenerator.generateQR(qrsrc);


        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Encodes the bitmap as PNG; the result is returned only, so mQR keeps its previous value.
        qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        barr = baos.toByteArray();

        return barr;
    }
}
