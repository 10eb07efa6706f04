/*
 * Holds the outcomes recorded for an adverse event: six outcome flags, a no-effect flag, and
 * hospitalization and death detail objects. Every setter updates its field and keeps mAllResults
 * in step. It adds the key when a flag is true or an object is non-null, and removes it otherwise.
 * getAdverseResultFromMap rebuilds an instance from a plain map, such as one read back from
 * storage. addAdverseEventResult overwrites an existing instance from a map that holds typed
 * detail objects.
 */
package com.prirorel.fedlib;

import java.util.HashMap;
import java.util.Map;

public class AdverseEventResult {

    /**
     * Outcome codes run consecutively from 1, each one more than the last: DOCTOR_VISIT 1,
     * EMERGENCY_VISIT 2, HOSPITALIZATION 3, and so on up to NO_EFFECT 9; inserting a constant
     * mid-chain shifts every later value.
     */
    public static final int DOCTOR_VISIT = 1;
    public static final int EMERGENCY_VISIT = DOCTOR_VISIT + 1;
    public static final int HOSPITALIZATION = EMERGENCY_VISIT + 1;
    public static final int PROLONG_HOSP = HOSPITALIZATION + 1;
    public static final int LIFE_THREATENING_ILLNESS = PROLONG_HOSP + 1;

    public static final int DISABILITY = LIFE_THREATENING_ILLNESS + 1;
    public static final int PATIENT_DEATH = DISABILITY + 1;
    public static final int BIRTH_DEFECT = PATIENT_DEATH + 1;
    public static final int NO_EFFECT = BIRTH_DEFECT + 1;

    private boolean mBirthDefect = false;
    private boolean mDisability = false;
    private boolean mLifeThreateningIllness = false;
    private boolean mProlongHospitalization = false;
    private boolean mEmergencyRoomVisit = false;
    private boolean mDoctorVisit = false;

    private boolean mNoEffect;  // No effect

    /**
     * Field initializers set these two directly rather than through the setters, so a new instance
     * has non-null detail objects but no entry for them in mAllResults.
     */
    private PatientHospitalizationData mHospitalizationData = new PatientHospitalizationData();
    private PatientDeath mPatientDeath = new PatientDeath();

    // Only outcomes that are set are kept here
    private Map<String, Object> mAllResults = new HashMap<>();

    public AdverseEventResult() {
        // Passing false removes any mNoEffect key, so a fresh instance starts with an empty
        // results map.
        setmNoEffect(false);
    }

    public static AdverseEventResult getAdverseResultFromMap(Map<String, Object> data) {

        AdverseEventResult res = new AdverseEventResult();
        // Null or empty input gives the default instance rather than an error, and any flag whose
        // key is absent reads as false.
        if (data == null || data.size()<=0) return res;
        res.setmDoctorVisit(getBoolResultFromMap("mDoctorVisit", data));
        res.setmEmergencyRoomVisit(getBoolResultFromMap("mEmergencyRoomVisit", data));
        res.setmProlongHospitalization(getBoolResultFromMap("mProlongHospitalization", data));
        res.setmLifeThreateningIllness(getBoolResultFromMap("mLifeThreateningIllness", data));
        res.setmDisability(getBoolResultFromMap("mDisability", data));
        res.setmBirthDefect(getBoolResultFromMap("mBirthDefect", data));
        res.setmNoEffect(getBoolResultFromMap("mNoEffect", data));

        // Detail entries arrive as raw maps and go to each class's own factory; the cast is
        // unchecked, so a non-Map value here throws ClassCastException.
        res.setmPatientDeath(PatientDeath.getPatientDeathData((Map)data.get("mPatientDeath")));

        res.setmHospitalizationData(PatientHospitalizationData.getHospitalizationData((Map)data.get("mHospitalizationData")));

        return res;
    }

    /**
     * Unlike getAdverseResultFromMap, this needs a non-null map, and the detail entries must
     * already be PatientDeath and PatientHospitalizationData objects; a missing key sets the field
     * to null and drops it from mAllResults.
     */
    public void addAdverseEventResult(Map<String, Object> data) {
        setmDoctorVisit(getBoolResultFromMap("mDoctorVisit", data));
        setmEmergencyRoomVisit(getBoolResultFromMap("mEmergencyRoomVisit", data));
        setmProlongHospitalization(getBoolResultFromMap("mProlongHospitalization", data));
        setmLifeThreateningIllness(getBoolResultFromMap("mLifeThreateningIllness", data));
        setmDisability(getBoolResultFromMap("mDisability", data));
        setmBirthDefect(getBoolResultFromMap("mBirthDefect", data));
        setmNoEffect(getBoolResultFromMap("mNoEffect", data));

        setmPatientDeath((PatientDeath) data.get("mPatientDeath"));

        setmHospitalizationData((PatientHospitalizationData) data.get("mHospitalizationData"));
    }

    /**
     * Reads a flag through its string form, so Boolean.TRUE and the text "true" in any letter case
     * both give true, while a missing key, "yes" or "1" give false.
     */
    private static boolean getBoolResultFromMap(String key, Map<String, Object> data) {
        Object tmp = data.get(key);
        if (tmp == null) return false;
        return Boolean.parseBoolean(tmp.toString());
    }

    /**
     * Returns the live internal map, not a copy, so callers see later setter changes and can alter
     * the map directly.
     */
    public Map<String, Object> getAllAdverseResults() {
        return mAllResults;
    }

    public boolean ismDoctorVisit() {
        return mDoctorVisit;
    }

    /**
     * Each setter keeps one invariant: a key is present in mAllResults exactly when its flag is
     * true or its object is non-null, so turning a flag off leaves no stale false entry.
     */
    public void setmDoctorVisit(boolean mDoctorVisit) {
        this.mDoctorVisit = mDoctorVisit;
        if (mDoctorVisit) mAllResults.put("mDoctorVisit", mDoctorVisit);
        else mAllResults.remove("mDoctorVisit");
    }

    public boolean ismEmergencyRoomVisit() {
        return mEmergencyRoomVisit;
    }

    public void setmEmergencyRoomVisit(boolean mEmergencyRoomVisit) {
        this.mEmergencyRoomVisit = mEmergencyRoomVisit;
        if (mEmergencyRoomVisit) mAllResults.put("mEmergencyRoomVisit", mEmergencyRoomVisit);
        else mAllResults.remove("mEmergencyRoomVisit");
    }

    public boolean ismProlongHospitalization() {
        return mProlongHospitalization;
    }

    public void setmProlongHospitalization(boolean mProlongHospitalization) {
        this.mProlongHospitalization = mProlongHospitalization;
        if (mProlongHospitalization) mAllResults.put("mProlongHospitalization", mProlongHospitalization);
        else mAllResults.remove("mProlongHospitalization");
    }

    public boolean ismLifeThreateningIllness() {
        return mLifeThreateningIllness;
    }

    public void setmLifeThreateningIllness(boolean mLifeThreateningIllness) {
        this.mLifeThreateningIllness = mLifeThreateningIllness;
        if (mLifeThreateningIllness) mAllResults.put("mLifeThreateningIllness", mLifeThreateningIllness);
        else mAllResults.remove("mLifeThreateningIllness");
    }

    public boolean ismDisability() {
        return mDisability;
    }

    public void setmDisability(boolean mDisability) {
        this.mDisability = mDisability;
        if (mDisability) mAllResults.put("mDisability", mDisability);
        else mAllResults.remove("mDisability");
    }

    public boolean ismBirthDefect() {
        return mBirthDefect;
    }

    public void setmBirthDefect(boolean mBirthDefect) {
        this.mBirthDefect = mBirthDefect;
        if (mBirthDefect) mAllResults.put("mBirthDefect", mBirthDefect);
        else mAllResults.remove("mBirthDefect");
    }

    public boolean ismNoEffect() {
        return mNoEffect;
    }

    public void setmNoEffect(boolean mNoEffect) {
        this.mNoEffect = mNoEffect;
        if (mNoEffect) mAllResults.put("mNoEffect", mNoEffect);
        else mAllResults.remove("mNoEffect");
    }

    public PatientHospitalizationData getmHospitalizationData() {
        return mHospitalizationData;
    }

    /**
     * A null argument clears both the field and its results entry, and the getter then returns
     * null.
     */
    public void setmHospitalizationData(PatientHospitalizationData mHospitalizationData) {
        this.mHospitalizationData = mHospitalizationData;
        if (mHospitalizationData != null) mAllResults.put("mHospitalizationData", mHospitalizationData);
        else mAllResults.remove("mHospitalizationData");
    }

    public PatientDeath getmPatientDeath() {
        return mPatientDeath;
    }

    public void setmPatientDeath(PatientDeath mPatientDeath) {
        this.mPatientDeath = mPatientDeath;
        if (mPatientDeath != null) mAllResults.put("mPatientDeath", mPatientDeath);
        else mAllResults.remove("mPatientDeath");
    }
}
