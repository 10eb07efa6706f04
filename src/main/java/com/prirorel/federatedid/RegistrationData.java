/*
 * Holds one registration record; the constructor sets every string to empty and the timestamp to
 * 0, while both byte arrays stay null.
 */
package com.prirorel.federatedid;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RegistrationData {
    public String mName;
    public long mTimeStamp;
    public byte[] mFaceImage;
    public byte[] mQR;
    public String mPersonalID;
    public String mClinicName;
    public String mId;
    public String mEmail;
    public String mBarCode;
    public String mPhone;
    public String mShortID;

    public RegistrationData() {
        mTimeStamp = 0;
        mName = "";
        mPersonalID = "";
        mClinicName = "";
        mId = "";
        mEmail = "";
        mBarCode = "";
        mPhone = "";
        mShortID = "";
    }

    /**
     * Names the JSON property after the field instead of the getter-derived timeStamp.
     */
    @JsonProperty("mTimeStamp")
    public long getTimeStamp() {
        return mTimeStamp;
    }
}
