/*
 * Holds a user's contact details, pin and face biometric, and exports them as a flat map. A face
 * image given to setmFaceImage is kept in three forms: an item appended to the BiometricData list,
 * a Base64 string and raw bytes; it also sets mFaceAvailable. mandatoryasMap writes the contact
 * fields, pin, flags and the Base64 face string, but neither the BiometricData nor the raw bytes.
 */
package com.prirorel.fedlib;

import android.util.Base64;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

public class UserAttributes {

    @JsonProperty("mEmail")
    private String mEmail = "";

    public String getmEmail() {
        return mEmail;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    @JsonProperty("mPhone")
    private String mPhone = "";

    public String getmPhone() {
        return mPhone;
    }

    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    @JsonProperty("mCountryCode")
    private String mCountryCode = "";

    public String getmCountryCode() {
        return mCountryCode;
    }

    public void setmCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    @JsonProperty("mFaceAvailable")
    boolean mFaceAvailable = false;
    @JsonProperty("mPhoneVerified")
    boolean mPhoneVerified = false;


    public boolean ismPhoneVerified() {
        return mPhoneVerified;
    }

    public void setmPhoneVerified(boolean mPhoneVerified) {
        this.mPhoneVerified = mPhoneVerified;
    }

    public boolean ismIsPin() {
        return mIsPin;
    }

    public void setmIsPin(boolean mIsPin) {
        this.mIsPin = mIsPin;
    }

    @JsonProperty("mIsPin")
    boolean mIsPin=false;


    public boolean ismFaceAvailable() {
        return mFaceAvailable;
    }

    public void setmFaceAvailable(boolean mFaceAvailable) {
        this.mFaceAvailable = mFaceAvailable;
    }

    @JsonProperty("mPin")
    private String mPin;


    public String getmPin() {
        return mPin;
    }

    /**
     * Any non-null value marks a pin as set, even an empty one.
     */
    public void setmPin(String mPin) {
        this.mPin = mPin;
        if (mPin != null)
            this.setmIsPin(true);
    }

    @JsonProperty("mFace")
    private BiometricData mFace;

    @JsonProperty("mFaceStr")
    private String mFaceStr;

    /**
     * Excluded from Jackson serialization and from mandatoryasMap; only mFaceStr carries the face
     * out.
     */
    @JsonIgnore
    private byte[] mFaceByte;

    public BiometricData getmFace() {
        return mFace;
    }

    public void setmFace(BiometricData mFace) {
        this.mFace = mFace;
    }

    public String getmFaceStr() {
        return mFaceStr;
    }

    /**
     * Null or empty input gives "" rather than null; otherwise the bytes are encoded with
     * Base64.DEFAULT, which wraps the output with newlines.
     */
    public void setmFaceStr(byte[] image) {
        if (image == null || image.length == 0) {
            this.mFaceStr = "";
        }else{
            this.mFaceStr = Base64.encodeToString(image,Base64.DEFAULT);
        }
    }

    public byte[] getmFaceByte() {
        return mFaceByte;
    }

    public void setmFaceByte(byte[] mFaceByte) {
        this.mFaceByte = mFaceByte;
    }

    UserAttributes() {}

    public HashMap<String, Object> mandatoryasMap() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("mPin", getmPin());
        data.put("mCountryCode", getmCountryCode());
        data.put("mPhone", getmPhone());
        data.put("mEmail", getmEmail());
        data.put("mFaceAvailable",mFaceAvailable);
        data.put("mFaceStr",mFaceStr);
        data.put("mIsPin",mIsPin);
        data.put("mPhoneVerified",mPhoneVerified);

        return data;
    }

    /**
     * A null image changes nothing. Each call appends a new FACE item instead of replacing the old
     * one, so after setting A then B, getmFaceImage still returns A while getmFaceStr and
     * getmFaceByte reflect B.
     */
    public void setmFaceImage(byte[] image) {
        if(image == null ){
            return;
        }
        if (this.mFace == null) {
            this.mFace = new BiometricData();
        }

        BiometricDataItem item = new BiometricDataItem();
        item.mBiometricType = BIOMETRIC_TYPE.FACE;
        item.mImageData = image;
        mFaceAvailable = true;
        this.mFace.mBiometricData.add(item);
        setmFaceStr(image);
        setmFaceByte(image);
    }

    /**
     * Only the item list is emptied. mFaceAvailable, mFaceStr and mFaceByte keep their values, so
     * afterwards getmFaceImage returns null while getmFaceByte still returns the last image.
     */
    public void clearFace()
    {
        if (mFace != null) {
            this.mFace.mBiometricData.clear();
        }
    }
    /**
     * Returns the first stored item's bytes, or null when there is no BiometricData, no list or an
     * empty list.
     */
    public byte[] getmFaceImage()
    {
        if (mFace == null) {
            return null;
        }
        if (this.mFace.mBiometricData == null) {
            return null;
        }
        if (this.mFace.mBiometricData.size() > 0) {
            return mFace.mBiometricData.elementAt(0).mImageData;
        }
        return null;
    }
}
