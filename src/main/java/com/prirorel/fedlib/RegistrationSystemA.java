/*
 * Registration record whose JSON names are fixed by Jackson annotations. The constructor gives
 * each new instance a fresh GUID as its id and a short id derived from that GUID through
 * UtilsIPRD.
 */
package com.prirorel.fedlib;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

	public class RegistrationSystemA extends SimpleDoc {

    @JsonProperty("_id")
    private String id;
    @JsonProperty("_rev")
    private String rev;

    @JsonProperty("mEmail")
    String mEmail=null;
    @JsonProperty("mCredentials")
    private String mCredentials=null;
    /**
     * Public and unannotated, so Jackson's default field visibility still serializes it under the
     * name type.
     */
    public String type = "RegistrationUserSystemA";
    @JsonProperty("mTimeEpoc")
    private long mTimeEpocSec=new Date().getTime();
    @JsonProperty("mShortId")
    private String mShortId;
    public String getmServerAuthCode() {
        return mServerAuthCode;
    }

    public void setmServerAuthCode(String mServerAuthCode) {
        this.mServerAuthCode = mServerAuthCode;
    }

    @JsonProperty("mServerAuthCode")
    private String mServerAuthCode;
    @Override
    public String getmEmail() {
        return mEmail;
    }

    @Override
    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getmCredentials() {
        return mCredentials;
    }

    public void setmCredentials(String mCredentials) {
        this.mCredentials = mCredentials;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getRev() {
        return rev;
    }

    public void setRev(String rev) {
        this.rev = rev;
    }
    public RegistrationSystemA(){

                String uniqueID = UtilsIPRD.getGUID();
		this.mShortId=UtilsIPRD.getShortIDFromGUID(uniqueID);
        this.setId(uniqueID);

    }

}
