/*
 * Models a full per-email document stored in a Cloudant document store, with contact details, face
 * and PIN strings, their enabled flags, phone verification and a default validity. fromRevision
 * accepts only bodies whose "type" is "CustodianData", fills fields through fromMap and then
 * replaces the generated id with the stored document id. asMap writes every field plus the
 * discriminator, and fromMap reads the same keys back, with mDefaultValidity parsed from its text
 * form. Each key therefore has to stay identical in both methods.
 */
package com.prirorel.fedlib;

import android.util.Log;

import com.cloudant.sync.documentstore.DocumentRevision;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CustodianData extends SimpleDoc {


    @JsonProperty("mEmail")
    private String mEmail = "";

    @JsonProperty("mPhoneNumber")
    private String mPhoneNumber = "";

    @JsonProperty("mCountryCode")
    private String mCountryCode = "";

    @JsonProperty("mFace")
    private String mFace = "";

    @JsonProperty("mPin")
    private String mPin = "";

    @JsonProperty("mIsPin")
    private boolean mIsPin = false;

    @JsonProperty("mIsPhoneVerified")
    private boolean mIsPhoneVerified = false;

    @JsonProperty("mIsFace")
    private boolean mIsFace = false;

    /**
     * Starts at zero; its unit is not fixed by this class, which stores and returns it unchanged.
     */
    @JsonProperty("mDefaultValidity")
    private long mDefaultValidity = 0;

    public CustodianData() {

        // Prefixes the id from getmId() with "CST_"; fromRevision later overwrites it with the
        // stored id.
        setmId("CST_" + getmId());
    }


    public static CustodianData fromRevision(DocumentRevision rev) {
        Map<String, Object> map = rev.getBody().asMap();
        if (map.containsKey("type") && map.get("type").equals("CustodianData")) {
            CustodianData custdata = new CustodianData();
            custdata.fromMap(map);
            // After fromMap, so the revision id overrides any id read from the map.
            custdata.setmId(rev.getId());
            custdata.setDocumentRevision(rev);
            custdata.setFromAttachment(rev);
            return custdata;
        }
        return null;
    }


    public void fromMap(Map<String, Object> map) {

        mandatoryfromMap(map);
        mEmail = (String) map.get("mEmail");
        mCountryCode = (String) map.get("mCountryCode");
        mPhoneNumber = (String) map.get("mPhoneNumber");
        mFace = (String) map.get("mFace");
        // asMap stores this as a number, so accept both numeric and string forms
        mDefaultValidity = Long.parseLong(String.valueOf(map.get("mDefaultValidity")));
        mPin = (String) map.get("mPin");
        // Each boolean cast unboxes directly, so a missing key throws NullPointerException before
        // the remaining fields are read.
        mIsFace = (boolean) map.get("mIsFace");
        mIsPin = (boolean) map.get("mIsPin");
        mIsPhoneVerified = (boolean) map.get("mIsPhoneVerified");

        Log.d("CustodianData", getmId());
    }

    public Map<String, Object> asMap() {
        HashMap<String, Object> map = mandatoryasMap();

        map.put("type", "CustodianData");
        map.put("mEmail", mEmail);
        map.put("mCountryCode", mCountryCode);
        map.put("mPhoneNumber", mPhoneNumber);
        map.put("mFace", mFace);
        map.put("mPin", mPin);
        map.put("mIsFace", mIsFace);
        map.put("mIsPin", mIsPin);
        map.put("mIsPhoneVerified", mIsPhoneVerified);
        // Boxed as a Long, which fromMap reads back through its string form.
        map.put("mDefaultValidity", mDefaultValidity);
        return map;
    }

    @Override
    public String getmEmail() {
        return mEmail;
    }

    @Override
    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getmPhoneNumber() {
        return mPhoneNumber;
    }

    public void setmPhoneNumber(String mPhoneNumber) {
        this.mPhoneNumber = mPhoneNumber;
    }

    @Override
    public String getmCountryCode() {
        return mCountryCode;
    }

    @Override
    public void setmCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    public String getmPin() {
        return mPin;
    }

    public void setmPin(String mPin) {
        this.mPin = mPin;
    }

    public String getmFace() {
        return mFace;
    }

    public void setmFace(String mFace) {
        this.mFace = mFace;
    }


    public boolean ismIsPhoneVerified() {
        return mIsPhoneVerified;
    }

    public void setmIsPhoneVerified(boolean mIsPhoneVerified) {
        this.mIsPhoneVerified = mIsPhoneVerified;
    }

    public boolean ismIsFace() {
        return mIsFace;
    }

    public void setmIsFace(boolean mIsFace) {
        this.mIsFace = mIsFace;
    }

    public boolean ismIsPin() {
        return mIsPin;
    }

    public void setmIsPin(boolean mIsPin) {
        this.mIsPin = mIsPin;
    }

    public long getmDefaultValidity() {
        return mDefaultValidity;
    }

    public void setmDefaultValidity(long mDefaultValidity) {
        this.mDefaultValidity = mDefaultValidity;
    }
}
