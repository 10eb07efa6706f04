/*
 * Holds whether a patient is dead and the death date, read from a loosely typed map. Missing or
 * null keys leave the defaults false and null.
 */
package com.prirorel.fedlib;

import java.util.Map;

public class PatientDeath {
    private boolean mIsPatientDead ;
    private String mDeathDate ;

    public PatientDeath() {
    }

    public String getmDeathDate() {
        return mDeathDate;
    }

    public void setmDeathDate(String mDeathDate) {
        this.mDeathDate = mDeathDate;
    }

    public static PatientDeath getPatientDeathData(Map<String, Object> map) {

        PatientDeath patientDeath = new PatientDeath();

        if (map.get("mIsPatientDead")!=null)
            patientDeath.setmIsPatientDead(Boolean.parseBoolean(map.get("mIsPatientDead").toString()));

        if (map.get("mDeathDate")!=null)
            patientDeath.setmDeathDate(map.get("mDeathDate").toString());

        return patientDeath;

    }

    public boolean ismIsPatientDead() {
        return mIsPatientDead;
    }

    public void setmIsPatientDead(boolean mIsPatientDead) {
        this.mIsPatientDead = mIsPatientDead;
    }
}
