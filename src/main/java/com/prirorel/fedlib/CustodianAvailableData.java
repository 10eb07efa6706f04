/*
 * Models a document flag record kept in a Cloudant document store, recording whether face, PIN and
 * phone verification are available for an email. fromRevision checks the body's "type"
 * discriminator, builds an instance through the no-argument constructor, fills fields with fromMap
 * and then overwrites the generated id with the stored document id. asMap writes the same keys
 * plus that discriminator, so a record written by asMap can be read back by fromRevision.
 */
package com.prirorel.fedlib;

import android.util.Log;

import com.cloudant.sync.documentstore.DocumentRevision;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class CustodianAvailableData extends SimpleDoc {

    /**
     * Not written by asMap nor read by fromMap, so only the JSON annotation carries it.
     */
    @JsonProperty("mCustDataId")
    private String mCustDataId;

    @JsonProperty("mEmail")
    private String mEmail = "";

    @JsonProperty("mIsPinSet")
    private boolean mIsPinSet = false;

    @JsonProperty("mIsPhoneVerified")
    private boolean mIsPhoneVerified = false;


    public CustodianAvailableData() {
        // Prepends "CSAD_" to whatever getmId() returns at this point, so newly created records
        // carry that prefix.
        setmId("CSAD_" + getmId());
    }

    @Override
    public String getmEmail() {
        return mEmail;
    }

    @Override
    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getmCustDataId() {
        return mCustDataId;
    }

    public void setmCustDataId(String mCustDataId) {
        this.mCustDataId = mCustDataId;
    }

    @JsonProperty("mIsFaceAvailable")
    private boolean mIsFaceAvailable = false;


    public boolean ismIsFaceAvailable() {
        return mIsFaceAvailable;
    }

    public void setmIsFaceAvailable(boolean mIsFaceAvailable) {
        this.mIsFaceAvailable = mIsFaceAvailable;
    }

    public boolean ismIsPinSet() {
        return mIsPinSet;
    }

    public void setmIsPinSet(boolean mIsPinSet) {
        this.mIsPinSet = mIsPinSet;
    }

    public boolean ismIsPhoneVerified() {
        return mIsPhoneVerified;
    }

    public void setmIsPhoneVerified(boolean mIsPhoneVerified) {
        this.mIsPhoneVerified = mIsPhoneVerified;
    }

    public static CustodianAvailableData fromRevision(DocumentRevision rev) {
        Map<String, Object> map = rev.getBody().asMap();
        // Any body without this exact type string gives null, so callers can try several document
        // kinds in turn.
        if (map.containsKey("type") && map.get("type").equals("CustodianAvailableData")) {
            CustodianAvailableData cad = new CustodianAvailableData();
            cad.fromMap(map);
            // Runs after fromMap so the revision's id is the one kept, whatever id fromMap
            // assigned.
            cad.setmId(rev.getId());
            cad.setDocumentRevision(rev);
            cad.setFromAttachment(rev);
            return cad;
        }
        return null;
    }


    public void fromMap(Map<String, Object> map) {

        mandatoryfromMap(map);
        mEmail = (String) map.get("mEmail");
        // Unboxing cast: a missing key yields null and throws NullPointerException, and a
        // non-Boolean value throws ClassCastException.
        mIsFaceAvailable = (boolean)map.get("mIsFaceAvailable");
        mIsPinSet = (boolean)map.get("mIsPinSet");
        mIsPhoneVerified = (boolean)map.get("mIsPhoneVerified");

        Log.d("CustodianAvailableData", getmId());
    }

    public Map<String, Object> asMap() {
        HashMap<String, Object> map = mandatoryasMap();

        // Must match the literal checked in fromRevision, or stored records are no longer
        // recognized.
        map.put("type", "CustodianAvailableData");
        map.put("mEmail", mEmail);
        map.put("mIsFaceAvailable", mIsFaceAvailable);
        map.put("mIsPinSet",mIsPinSet);
        map.put("mIsPhoneVerified",mIsPhoneVerified);

        return map;
    }
}
