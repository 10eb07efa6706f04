/*
 * Public-field record for one registration card: ids, names, contact data, a timestamp, read/write
 * text, QR and face image bytes, a barcode and a clinic name.
 */
package com.prirorel.federatedid;

public class TobeDisplayInCardViewRegistration {
    public String mId;
    public String mShortID;
    public String mEName;
    public String mEmail;
    public String mPhone;
    public String mPersonalID;
    public String mName;

    public long mTimeStamp;
    public String mReadWrite;

    public byte[] mQR; //qr image.
    public byte[] mFaceImage;

    public String mBarCode;
    public String mClinicName;
}
