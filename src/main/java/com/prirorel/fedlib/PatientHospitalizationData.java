/*
 * Holds a patient's hospitalisation details read from a loosely typed map, where missing or null
 * keys keep the defaults false, 0 and null. The string getters turn a null into "", so callers
 * never receive null for name, city or state.
 */
package com.prirorel.fedlib;

import java.util.Map;

public class PatientHospitalizationData{
    private boolean mIsHospitalized ;
    private int mNoOfDays ;
    private String mHospitalName ;
    private String mHospitalCity ;
    private String mHospitalState ;

    public PatientHospitalizationData() {
    }

    public static PatientHospitalizationData getHospitalizationData(Map<String, Object> map) {

        PatientHospitalizationData hospitalizationData = new PatientHospitalizationData();

        // A present but null value is skipped just like a missing key.
        if (map.containsKey("mIsHospitalized"))
            if (map.get("mIsHospitalized")!=null)
                hospitalizationData.setmIsHospitalized(Boolean.parseBoolean(map.get("mIsHospitalized").toString()));

        if (map.containsKey("mNoOfDays"))
            if (map.get("mNoOfDays")!=null)
                hospitalizationData.setmNoOfDays(Integer.parseInt(map.get("mNoOfDays").toString()));

        if (map.get("mHospitalName")!=null)
            hospitalizationData.setmHospitalName(map.get("mHospitalName").toString());

        if (map.get("mHospitalCity")!=null)
            hospitalizationData.setmHospitalCity(map.get("mHospitalCity").toString());

        if (map.get("mHospitalState")!=null)
            hospitalizationData.setmHospitalState(map.get("mHospitalState").toString());

        return hospitalizationData;

    }

    public boolean ismIsHospitalized() {
        return mIsHospitalized;
    }

    public void setmIsHospitalized(boolean mIsHospitalized) {
        this.mIsHospitalized = mIsHospitalized;
    }

    public int getmNoOfDays() {
        return mNoOfDays;
    }

    public void setmNoOfDays(int mNoOfDays) {
        this.mNoOfDays = mNoOfDays;
    }

    /**
     * Returns "" instead of null, both before any name is set and when the map lacked one.
     */
    public String getmHospitalName() {
        return mHospitalName==null?"":mHospitalName;
    }

    public void setmHospitalName(String mHospitalName) {
        this.mHospitalName = mHospitalName;
    }

    public String getmHospitalCity() {
        return mHospitalCity==null?"":mHospitalCity;
    }

    public void setmHospitalCity(String mHospitalCity) {
        this.mHospitalCity = mHospitalCity;
    }

    public String getmHospitalState() {
        return mHospitalState==null?"":mHospitalState;
    }

    public void setmHospitalState(String mHospitalState) {
        this.mHospitalState = mHospitalState;
    }
}
