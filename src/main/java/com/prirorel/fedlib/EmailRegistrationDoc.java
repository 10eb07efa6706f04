/*
 * Stores an email registration as a document tagged "EmailREG": clinic name, country code, phone,
 * email, pin, server auth code and an optional face image. The text fields travel in the document
 * body through asMap and fromMap. The face bytes go into an attachment named "P.png" via
 * createAttachment and are read back by fromAttachmentGetFace. Because asMap's MD5 checksum covers
 * the face, fromRevisionGetBytes puts the attachment bytes back into the body map before
 * serializing, so the result can be hashed against the stored sum or parsed again.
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

public class EmailRegistrationDoc extends SimpleDoc {
    private  String mClinicName="";
    private String mCountryCode;
    private String mPhone;
    private String mEmail;
    private String mPin = "";
    private String mServerAuthCode = "";
    String type;
    private byte[] mFace;

    public String getmServerAuthCode() {
        return mServerAuthCode;
    }

    public void setmServerAuthCode(String mServerAuthCode) {
        this.mServerAuthCode = mServerAuthCode;
    }

    public String getmPin() {
        return mPin;
    }

    public void setmPin(String mPin) {
        this.mPin = mPin;
    }

    @Override
    public String getmCountryCode() {
        return mCountryCode;
    }

    @Override
    public void setmCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    @Override
    public String getmPhone() {
        return mPhone;
    }

    @Override
    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    @Override
    public String getmEmail() {
        return mEmail;
    }

    @Override
    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
        // The document id follows the email as "R_" plus the address, so changing the email
        // changes which document this maps to.
        setmId("R_"+mEmail);
    }

    public byte[] getmFace() {
        return mFace;
    }

    public void setmFace(byte[] mFace) {
        this.mFace = mFace;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    EmailRegistrationDoc() {
    }

    /**
     * Returns null unless the body's "type" is "EmailREG"; otherwise it fills the fields, takes
     * the store's id and revision, and loads the face from the attachment.
     */
    public static EmailRegistrationDoc fromRevision(DocumentRevision rev){
        EmailRegistrationDoc registration = null;
        Map<String, Object> map = rev.getBody().asMap();
        if (map.containsKey("type")) {
            Object type = map.get("type");
            if (type.equals("EmailREG")) {
                registration = new EmailRegistrationDoc();
                registration.fromMap(map);
                registration.setmId(rev.getId());
                registration.setDocumentRevision(rev);
                registration.fromAttachment(rev);
            }
        }
        return registration;
    }

    /**
     * Parses JSON bytes into a map and builds a registration from it; parse errors are logged and
     * give null.
     */
    public static EmailRegistrationDoc getEmailRegistrationDocFromBytes(byte[] dataBytes) {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> map;
        try {
            map = mapper.readValue(dataBytes, new
                    TypeReference<Map<String, Object>>() {
                    });
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return getEmailRegistrationFromMap(map);
    }

    /**
     * Besides the body fields, it also reads "mFace" from the map, because byte arrays produced by
     * fromRevisionGetBytes carry the face inline.
     */
    public static EmailRegistrationDoc getEmailRegistrationFromMap(Map<String, Object> map) {
        EmailRegistrationDoc registration = null;
        if (map.containsKey("type")) {
            Object type = map.get("type");
            if (type.equals("EmailREG")) {
                registration = new EmailRegistrationDoc();
                registration.fromMap(map);
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                        false);
                // Jackson writes byte arrays as base64 text, and convertValue decodes that text
                // back into bytes here; with no "mFace" key the face stays null.
                registration.mFace = mapper.convertValue(map.get("mFace"), byte[].class);
            }
        }
        return registration;
    }

    /**
     * Returns null when the type is not "EmailREG" or serialization fails.
     */
    public static byte[] fromRevisionGetBytes(DocumentRevision rev) {

        byte[] dataBytes = null;
        Map<String, Object> map = rev.getBody().asMap();
        // The face is restored into the body before hashing because asMap included it in the
        // checksum input.
        byte[] face = fromAttachmentGetFace(rev);
        if (face != null) {
            map.put("mFace", face);
        }
        if (map.containsKey("type")) {
            Object type = map.get("type");
            if (type.equals("EmailREG")) {
                String md5sum = (String) map.get("md5sum");
                map.remove("md5sum"); // Must, cannot validate md5sum field if it is amongst the md5 of contents
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    dataBytes = mapper.writeValueAsBytes(map);
                    String md5sumFromDBContents = UtilsIPRD.md5Bytes(dataBytes);
                    // The comparison is only logged; the bytes are returned whether or not the
                    // sums match.
                    Log.d("fromRevision", md5sum + " db -> gen " + md5sumFromDBContents);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        }
        return dataBytes;
    }

    public void fromAttachment(DocumentRevision revision) {
        mFace = fromAttachmentGetFace(revision);
    }

    public static byte[] fromAttachmentGetFace(DocumentRevision revision) {

        byte[] face = null;
        Map<String, Attachment> allAttachments = revision.getAttachments();
        Attachment pAttachment = allAttachments.get("P.png");

        if (pAttachment != null) {
            try {
                InputStream is = pAttachment.getInputStream();
                // The buffer is sized from the attachment's declared length, and readFully fills
                // it completely or throws.
                face = new byte[(int) pAttachment.length];
                new java.io.DataInputStream(is).readFully(face);
                return face;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Without a "P.png" attachment this returns null.
        return face;
    }

    /**
     * mEmail is assigned directly rather than through setmEmail, so reading a map does not rebuild
     * the document id.
     */
    public void fromMap(Map<String, Object> map) {
        mandatoryfromMap(map);
        type = (String) map.get("type");
        mClinicName = (String) map.get("mClinicName");
        mCountryCode = (String) map.get("mCountryCode");
        mPhone = (String) map.get("mPhone");
        mEmail = (String) map.get("mEmail");
        mPin = (String) map.get("mPin");
        mServerAuthCode = (String) map.get("mServerAuthCode");
    }

    /**
     * Returns null when there is no face; otherwise it returns a single "P.png" attachment
     * streamed from the face bytes.
     */
    @Override
    public Map<String, Attachment> createAttachment() {
        Map<String, Attachment>  mapAttachments = null;

        if(mFace!=null) {
            mapAttachments = new HashMap<>();
            mapAttachments.put("P.png", new UnsavedStreamAttachment(new ByteArrayInputStream(mFace), "image/jpeg"));

        }
        return mapAttachments;
    }

    /**
     * Writes the body fields and a checksum that also covers the face.
     */
    public Map<String, Object> asMap() {
        HashMap<String, Object> map = mandatoryasMap();
        map.put("type","EmailREG");
        map.put("mClinicName", mClinicName);
        map.put("mCountryCode", mCountryCode);
        map.put("mPhone", mPhone);
        map.put("mEmail", mEmail);
        map.put("mPin", mPin);
        map.put("mServerAuthCode", mServerAuthCode);
        try {
            // The face is part of the checksum but is stored as an attachment, not in the body
            if(mFace!=null)
                map.put("mFace", mFace);
            // Serializing with mFace present makes Jackson encode the face as base64 text inside
            // the hashed bytes.
            ObjectMapper mapper = new ObjectMapper();
            byte[] dataBytes = mapper.writeValueAsBytes(map);
            String md5sum = UtilsIPRD.md5Bytes(dataBytes);

            map.put("md5sum", md5sum);
            // The face is dropped from the body after hashing, leaving createAttachment to store
            // it.
            map.remove("mFace");
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return map;
    }

}
