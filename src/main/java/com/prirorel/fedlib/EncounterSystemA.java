/*
 * Models an encounter document for a Cloudant document store: creator attributes, a rendered QR
 * image, a display name, custodian and creator emails, custodian permissions and the GUIDs of
 * linked data items. It loads either through fromRevision, which fills fields with fromMap and
 * then takes the creator face from "C" attachments, or through fromRevisionGetBytes,
 * getEncounterSystemAFromBytes and getEncounterSystemAFromMap, where the face bytes travel inside
 * the JSON as mCFace. Saving pairs asMap, which ends with an md5sum of the other entries, with
 * createAttachment for the creator face images. generateQR renders contact fields and the app
 * version into a PNG and keeps it in mQR, so the next asMap stores it. Every loader accepts a map
 * only when its "type" entry equals "EncounterSystemA".
 */
package com.prirorel.fedlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import java.util.List;
import java.util.Map;

/**
 * Jackson leaves out null and empty fields when it serializes this object directly; the document
 * store body is built by hand in asMap instead.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class EncounterSystemA extends SimpleDoc {

    /**
     * Only the fields returned by mandatoryasMap go into the body; the face image is saved as
     * attachments and comes back through setFromAttachment or the mCFace entry.
     */
    @JsonProperty("mCreator")
    UserAttributes mCreator;

    /**
     * PNG bytes of the last QR image made by generateQR; Jackson writes byte arrays as base64
     * text, and fromMap converts that text back to bytes.
     */
    @JsonProperty("mQR")
    public byte[] mQR;




    @JsonProperty("mEName")
    public String mEName="";




    @JsonProperty("mCustodianEmail")
    private String mCustodianEmail = "";

    @JsonProperty("mCreatorEmail")
    private String mCreatorEmail = "";


    /**
     * Set through fromMap from the value's string form, so both a boolean true and the text "true"
     * load as true; a missing entry loads as false.
     */
    @JsonProperty("mAllDocsUploaded")
    private boolean mAllDocsUploaded=false;

    @JsonProperty("mGranter")
    UserAttributes mGranter;

    @JsonProperty("mCustodianPermissionAndExpiration")
    public List<CustodianPermissionAndExpiration> mCustodianPermissionAndExpiration;

    public List<CustodianPermissionAndExpiration> getmCustodianPermissionAndExpiration() {
        return mCustodianPermissionAndExpiration;
    }

    public void setmCustodianPermissionAndExpiration(List<CustodianPermissionAndExpiration> mCustodianPermissionAndExpiration) {
        this.mCustodianPermissionAndExpiration = mCustodianPermissionAndExpiration;
    }


    public byte[] getmQR() {
        return mQR;
    }

    public void setmQR(byte[] mQR) {
        this.mQR = mQR;
    }

    public String getmEName() {
        return mEName;
    }

    public void setmEName(String mEName) {
        this.mEName = mEName;
    }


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
     * Only mDataItemGUID, not this list, is written by asMap and read by fromMap.
     */
    private ArrayList<DataItem> mDataItemArrayList;
    private ArrayList<String> mDataItemGUID;




    /**
     * Starts with an empty email, a blank creator and empty lists so a fresh document can be
     * serialized at once, then prefixes whatever id the base constructor gave, e.g. abc becomes
     * ESA_abc.
     */
    public EncounterSystemA()
    {
        super();
        setmEmail("");
        mCreator            =   new UserAttributes();
        mDataItemArrayList  =   new ArrayList<DataItem>();
        mDataItemGUID       =   new ArrayList<String>();
        mCustodianPermissionAndExpiration = new ArrayList<>();

        setmId(  "ESA_"+ getmId());
    }


    /**
     * Returns null unless the body's type is EncounterSystemA; the stored revision id replaces the
     * ESA_ id from the constructor, and attachments are read only after fromMap because fromMap
     * replaces mCreator.
     */
    public static EncounterSystemA fromRevision(DocumentRevision rev) {
        Map<String, Object> rawMap = rev.getBody().asMap();
        if (rawMap.containsKey("type") && rawMap.get("type").equals("EncounterSystemA")) {
            EncounterSystemA doc = new EncounterSystemA();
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
     * Parses JSON bytes, such as those from fromRevisionGetBytes, into a map; malformed input is
     * logged and gives null instead of an exception.
     */
    public static EncounterSystemA getEncounterSystemAFromBytes(byte[] data )
    {
        Map<String, Object> rawMap =null;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            rawMap =objectMapper.readValue(data, new TypeReference<Map<String, Object>>() {});
        } catch (IOException e) {
        e.printStackTrace();
            return null;
        }
        return getEncounterSystemAFromMap(rawMap);
    }

    /**
     * Returns null for a wrong or missing type; the result has no DocumentRevision attached,
     * unlike one from fromRevision.
     */
    public static EncounterSystemA getEncounterSystemAFromMap( Map<String, Object> rawMap  ) {

        EncounterSystemA doc=null;
        if (rawMap.containsKey("type") && rawMap.get("type").equals("EncounterSystemA")) {

             doc= new EncounterSystemA();
            doc.fromMap(rawMap);
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            doc.mQR =objectMapper.convertValue(rawMap.get("mQR"), byte[].class);
            doc.mCreator.setmFaceImage(objectMapper.convertValue(rawMap.get("C_FACE0"), byte[].class));
        }



        return doc;
    }

    /**
     * Flattens a stored revision into one JSON payload: C_FACE0 and G_FACE0 attachment bytes are
     * put in as mCFace and mGFace, and md5sum is dropped before writing. Returns null when the
     * type doesn't match or serialization fails.
     */
    public static byte[] fromRevisionGetBytes(DocumentRevision rev) {
        Map<String, Object> rawMap = rev.getBody().asMap();

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {
        };
        byte[] faceC = fromAttachmentGetImage(rev, "C_FACE0");
        if (faceC != null) {
            rawMap.put("mCFace", faceC);
        }
        byte[] faceG = fromAttachmentGetImage(rev, "G_FACE0");
        if (faceG != null) {
            rawMap.put("mGFace", faceG);
        }




        if (rawMap.containsKey("type") && rawMap.get("type").equals("EncounterSystemA")) {
            String  checkMD5 = (String) rawMap.get("md5sum") ;
            rawMap.remove("md5sum");
            try {
                byte [] bytes= objectMapper.writeValueAsBytes(rawMap);
                // Debug output only: puts the stored checksum beside a hash of the outgoing bytes
                // and doesn't change the return value.
                Log.d("fromRevision" , checkMD5+ " db -> gen " +UtilsIPRD.md5Bytes(bytes));
                return bytes;
            } catch ( JsonProcessingException e) {

                e.printStackTrace();

            }

        }
        return null;
    }
    /**
     * Ignores this document and is true only when e's email equals the controller's current email,
     * ignoring case; null gives false.
     */
    public boolean  match(EncounterSystemA e)
    {
       if (e==null)
           return false;

       if(e.getmEmail().equalsIgnoreCase(FedLibController.getInstance().getEmail()))
       {
           return true;
       }


        return false;
    }



    /**
     * Gives an empty map when the creator has no face image; otherwise it holds one attachment for
     * each item in the creator's face data.
     */
    @Override
    public Map<String, Attachment> createAttachment() {
        HashMap<String, Attachment> attachments = new HashMap<String, Attachment>();

        if (mCreator.getmFaceImage() != null) {
            updateAttachments(attachments, mCreator.getmFace(), "C");
        }

        return attachments;

    }

    /**
     * Keys are prefix, underscore, biometric type and "0"; a FACE item under prefix C becomes
     * C_FACE0 when the type prints as FACE, the name fromRevisionGetBytes reads back. Items of the
     * same type share one key, so the last one wins.
     */
    private void updateAttachments(HashMap<String, Attachment> attachments, BiometricData face, String prefix) {
        if (face != null && face.mBiometricData != null && face.mBiometricData.size() > 0) {
            for (BiometricDataItem it : face.mBiometricData) {
                UnsavedStreamAttachment us = new UnsavedStreamAttachment(new ByteArrayInputStream(it.mImageData), "image/jpeg");
                attachments.put(prefix + "_" + it.mBiometricType + "0", us);
            }
        }
    }

    /**
     * Null when the revision has no attachment under key; otherwise the buffer is sized from the
     * attachment length cast to int, and readFully fills it exactly.
     */
    public static byte[] fromAttachmentGetImage(DocumentRevision rev, String key) {
        byte[] data = null;
        Attachment attachment = rev.getAttachments().get(key);

        if(attachment!=null) {
            try {
                InputStream in = attachment.getInputStream();
                data = new byte[(int) attachment.length];
                new java.io.DataInputStream(in).readFully(data);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;

    }


    /**
     * Reads every attachment whose key starts with prefix; under C the bytes become the creator's
     * face image, and if several keys match, each one read overwrites the one before.
     */
    private void populateAttachments(Map<String, Attachment> attachments, BiometricData face, String prefix) {
        for (Map.Entry<String, Attachment> at : attachments.entrySet()) {
            if (at.getKey().startsWith(prefix)) {

                try {
                    InputStream in = at.getValue().getInputStream();

                    byte[] data = new byte[(int) at.getValue().length];
                    new java.io.DataInputStream(in).readFully(data);

                    if (prefix.startsWith("C")) {
                        mCreator.setmFaceImage(data);
                    }
                    if (prefix.startsWith("G")) {
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Must run after fromMap, since fromMap swaps in a new mCreator that would drop a face set
     * here first.
     */
    @Override
    public void setFromAttachment(DocumentRevision rev) {


        Map<String, Attachment> attachments = rev.getAttachments();
        populateAttachments(attachments, mCreator.getmFace(), "C");

    }

    /**
     * Needs an mEmail entry, because its toString would throw on a missing value; the other string
     * fields simply become null when absent.
     */
    public void fromMap(Map<String, Object> rawMap) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mandatoryfromMap(rawMap);

        mEName                      =    (String)           rawMap.get("mEName");
        mCustodianEmail             =    (String)           rawMap.get("mCustodianEmail");
        mCreatorEmail               =    (String)           rawMap.get("mCreatorEmail");
        setmEmail(rawMap.get("mEmail").toString());

        // Taken from the map as it is, with no conversion of its elements.
        mCustodianPermissionAndExpiration  =(List<CustodianPermissionAndExpiration>) rawMap.get("mCustodianPermissionAndExpiration");

        if ( rawMap.get("mAllDocsUploaded")==null)
            this.mAllDocsUploaded=false;
        else
          this.mAllDocsUploaded=Boolean.parseBoolean(rawMap.get("mAllDocsUploaded").toString());
        if ( rawMap.get("mQR")!=null)
            mQR = objectMapper.convertValue(rawMap.get("mQR"), byte[].class);

        // Replaces the creator built by the constructor; its face image comes back from mCFace
        // below or from attachments afterwards.
        mCreator                    =   objectMapper.convertValue(rawMap.get("mCreator"), UserAttributes.class);
        if(rawMap.containsKey("mCFace")) {
            mCreator.setmFaceImage(objectMapper.convertValue(rawMap.get("mCFace"), byte[].class));
        }
        if(rawMap.containsKey("mGFace")) {
        }




        TypeReference<ArrayList<String>> typeRef = new TypeReference<ArrayList<String>>()

        {

        };
        Log.d("EncounterSystemA",getmId() + " "+ getmShortId());
        // If conversion fails the error is logged and the list stays as it was, empty for a new
        // document.
        if (rawMap.containsKey("mDataItemGUID")) {

            try {
                mDataItemGUID =   objectMapper.convertValue(rawMap.get("mDataItemGUID"), typeRef);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The md5sum is computed over all other entries and added last, so a reader must remove md5sum
     * before hashing again, as fromRevisionGetBytes does.
     */
    public Map<String, Object> asMap() {
        Map<String, Object> rawMap =mandatoryasMap();
        rawMap.put("type", "EncounterSystemA");
        rawMap.put("mCustodianEmail",  mCustodianEmail);
        rawMap.put("mCreatorEmail",    mCreatorEmail);
        rawMap.put("mEmail",           getmEmail());
        rawMap.put("mAllDocsUploaded", mAllDocsUploaded);
        rawMap.put("mCreator",         mCreator.mandatoryasMap());
        rawMap.put("mCustodianPermissionAndExpiration",mCustodianPermissionAndExpiration);
        rawMap.put("mEName",mEName);
        rawMap.put("mQR",mQR);
        rawMap.put("mDataItemGUID", mDataItemGUID);


        try {
            ObjectMapper objectMapper = new ObjectMapper();
            byte[] bytes = objectMapper.writeValueAsBytes(rawMap);
            rawMap.put("md5sum", UtilsIPRD.md5Bytes(bytes));
        } catch (  JsonProcessingException e) {
            e.printStackTrace();
        }

        return rawMap;
    }




    public boolean ismAllDocsUploaded() {
        return mAllDocsUploaded;
    }

    public void setmAllDocsUploaded(boolean mAllDocsUploaded) {
        this.mAllDocsUploaded = mAllDocsUploaded;
    }

    public String getmCustodianEmail() {
        return mCustodianEmail;
    }

    public void setmCustodianEmail(String mCustodianEmail) {
        this.mCustodianEmail = mCustodianEmail;
    }

    /**
     * Gives an empty string when the package can't be found.
     */
    private String getAppVersion(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Package exception: ", e.toString());
        }
        return versionName;
    }

    public String getmCreatorEmail() {
        return mCreatorEmail;
    }

    public void setmCreatorEmail(String mCreatorEmail) {
        this.mCreatorEmail = mCreatorEmail;
    }

    /**
     * Encodes country code, phone, email, short id and app version as a JSON object under the
     * one-letter keys C, P, E, S and V, draws it onto the receipt template with date, short id and
     * name, and keeps the PNG in mQR as well as returning it.
     */
    public byte[] generateQR(Bitmap template, Bitmap logo, Typeface myTypeface, Context c) {
        Map<String, Object> qr = new HashMap<>();
        qr.put("C", getmCountryCode());
        qr.put("P", getmPhone());
        qr.put("E", getmEmail());
        qr.put("S", getmShortId());
        qr.put("V", getAppVersion(c));
        // Stays empty if JSON writing fails, so the QR then holds an empty string.
        String out = "";

        try {
            out = new ObjectMapper().writeValueAsString(qr);
        } catch ( JsonProcessingException e) {
            e.printStackTrace();
        }

        Date epocDate = new Date(getmTimeEpocSec());
        // The date is written as two-digit day, short month name and four-digit year, then
        // upper-cased so the month reads in capitals.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
        String dateText = dateFormat.format(epocDate);
        dateText = dateText.toUpperCase();

        Bitmap image= QRCode.generateTestReceipt(out, template, logo, dateText, getmShortId(), myTypeface, mEName);



        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        mQR = stream.toByteArray();
        Log.d("Qr Length " , getmId() +" " +mQR.length);
        return mQR;

    }


    /**
     * Builds the same JSON payload but renders a bare QR code and returns the PNG without storing
     * it in mQR.
     */
    byte[] generateQR(Context c)
    {
        Map<String, Object> qr = new HashMap<>();
        qr.put("C", getmCountryCode());
        qr.put("P", getmPhone());
        qr.put("E", getmEmail());
        qr.put("S", getmShortId());
        qr.put("V", getAppVersion(c));
        String out="";
        try {
            out = new ObjectMapper().writeValueAsString(qr);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        Bitmap image= QRGenerator.generateQR(out);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();

    }

    /**
     * Returns the fixed label "person" whatever the field values are.
     */
    @Override
    public String toString()
    {
        return  "person";
    }




}
