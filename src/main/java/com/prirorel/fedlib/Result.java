/*
 * Holds one record's fields as public members for Jackson, which ignores JSON properties that have
 * no matching member; unlike the strings, the two byte arrays start null.
 */
package com.prirorel.fedlib;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Result {

	public boolean shouldDisplay = false;
	public long mTimeStamp = 0;
	public byte[] mFaceImage;
	public byte[] mQR;
	public String mName = "";
	public String mPersonalID = "";
	public String mClinicName = "";
	public String mId = "";
	public String mEmail = "";
	public String mBarCode = "";
	public String mPhone = "";
	public String mShortID = "";
	public boolean mLocked = false;
	public boolean mUploaded = false;

	public List<CustodianPermissionAndExpiration> mCustodianPermissionAndExpiration = new ArrayList<CustodianPermissionAndExpiration>();

	/**
	 * Gives the getter the same JSON name as the public field, so Jackson does not add a separate
	 * timeStamp property.
	 */
	@JsonProperty("mTimeStamp")
	public long getTimeStamp() {
		return mTimeStamp;
	}
}
