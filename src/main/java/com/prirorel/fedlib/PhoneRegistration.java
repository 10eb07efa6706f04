/*
 * Models a phone registration record kept in a Cloudant Sync document store and converts it to and
 * from the document body map. fromRevision reads a stored revision and accepts it only when its
 * "type" entry is "PhoneREG". It then fills the fields through fromMap and attaches the revision
 * id and the revision itself. asMap goes the other way: it starts from the inherited mandatory
 * entries and adds each field under a key equal to its field name, so the keys in fromMap and
 * asMap must stay in step.
 */
package com.prirorel.fedlib;

import com.cloudant.sync.documentstore.DocumentRevision;

import java.util.HashMap;
import java.util.Map;

public class PhoneRegistration extends SimpleDoc {
    /**
     * Filled from the stored "type" entry by fromMap, but asMap ignores it and always writes
     * "PhoneREG".
     */
    String type;
    String mClinicID;
    String mRegistrationStatus;
    String mOtpRegistrationStatus;
    String mClinicName;
    String mRegistrationKey;
    String mCountryCode;
    String mPhone;
    String mEmail;
    String mLogo;

    public String getmOtpRegistrationStatus() {
        return mOtpRegistrationStatus;
    }

    public void setmOtpRegistrationStatus(String mOtpRegistrationStatus) {
        this.mOtpRegistrationStatus = mOtpRegistrationStatus;
    }

    @Override
    public String getmCountryCode() {
        return this.mCountryCode;
    }

    @Override
    public void setmCountryCode(String mCountryCode) {
        this.mCountryCode = mCountryCode;
    }

    public String getmClinicID() {
        return mClinicID;
    }

    public void setmClinicID(String mClinicID) {
        this.mClinicID = mClinicID;
    }

    public String getmRegistrationStatus() {
        return mRegistrationStatus;
    }

    public void setmRegistrationStatus(String mRegistrationStatus) {
        this.mRegistrationStatus = mRegistrationStatus;
    }

    public String getmClinicName() {
        return mClinicName;
    }

    public void setmClinicName(String mClinicName) {
        this.mClinicName = mClinicName;
    }

    public String getmRegistrationKey() {
        return mRegistrationKey;
    }

    public void setmRegistrationKey(String mRegistrationKey) {
        this.mRegistrationKey = mRegistrationKey;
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
    }

    public String getmLogo() {
        return mLogo;
    }

    public void setmLogo(String mLogo) {
        this.mLogo = mLogo;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Package-private, so outside the package instances come from fromRevision. The id "PhoneREG"
     * holds only until a stored revision's id replaces it. Five fields start as empty strings,
     * while clinic name, country code, phone and email start null.
     */
    PhoneRegistration() {
        setmId("PhoneREG");
        this.mOtpRegistrationStatus = "";
        this.mRegistrationStatus = "";
        this.mRegistrationKey = "";
        this.mLogo = "";
        this.mClinicID = "";
    }

    public static PhoneRegistration fromRevision(DocumentRevision rev) {
        Map<String, Object> map = rev.getBody().asMap();
        // Any other or missing type returns null instead of an object.
        if (map.containsKey("type") && map.get("type").equals("PhoneREG")) {
            PhoneRegistration phoneRegistration = new PhoneRegistration();
            phoneRegistration.fromMap(map);
            // Set after fromMap, so the revision's id overrides any id applied earlier.
            phoneRegistration.setmId(rev.getId());
            phoneRegistration.setDocumentRevision(rev);
            return phoneRegistration;
        }
        return null;
    }

    /**
     * Each value is cast to String, so each entry must be a String or absent. An absent key sets
     * the field to null, replacing the empty-string default from the constructor.
     */
    public void fromMap(Map<String, Object> data) {
        mandatoryfromMap(data);
        this.type = (String) data.get("type");
        this.mClinicID = (String) data.get("mClinicID");
        this.mRegistrationStatus = (String) data.get("mRegistrationStatus");
        this.mOtpRegistrationStatus = (String) data.get("mOtpRegistrationStatus");
        this.mClinicName = (String) data.get("mClinicName");
        this.mCountryCode = (String) data.get("mCountryCode");
        this.mPhone = (String) data.get("mPhone");
        this.mEmail = (String) data.get("mEmail");
        this.mRegistrationKey = (String) data.get("mRegistrationKey");
        this.mLogo = (String) data.get("mLogo");
    }

    public Map<String, Object> asMap() {
        // Starts from the inherited entries; any put below replaces an inherited entry that has
        // the same key.
        HashMap<String, Object> data = mandatoryasMap();
        data.put("type", "PhoneREG");
        data.put("mClinicID", this.mClinicID);
        data.put("mRegistrationStatus", this.mRegistrationStatus);
        data.put("mOtpRegistrationStatus", this.mOtpRegistrationStatus);
        data.put("mClinicName", this.mClinicName);
        data.put("mCountryCode", this.mCountryCode);
        data.put("mPhone", this.mPhone);
        data.put("mEmail", this.mEmail);
        data.put("mRegistrationKey", this.mRegistrationKey);
        data.put("mLogo", this.mLogo);
        return data;
    }

}
